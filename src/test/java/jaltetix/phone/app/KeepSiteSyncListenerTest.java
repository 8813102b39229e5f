/*
 * Checks that KeepSiteSyncListener.onFinished replaces the stored branches with the sync task's
 * list only when the task's status is "success". A null status or "fail" must leave the earlier
 * rows in the KeepSiteInfo table untouched.
 */
package jaltetix.phone.app;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jaltetix.phone.lbs.Branch;
import jaltetix.phone.lbs.KeepSiteDatabase;
import jaltetix.phone.lbs.KeepSiteSyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeepSiteSyncListenerTest {

    /**
     * Reads every stored branch id through findAllByStroke(null), which the assertions use as "all
     * branches".
     */
    static List<String> ids(IndexCheck index) {
        List<String> ids = new ArrayList<>();
        for (Branch b : new KeepSiteDatabase(index).findAllByStroke(null)) ids.add(b.keepsiteId);
        return ids;
    }

    @Test
    public void onlyASuccessfulSyncReplacesTheBranches() {
        // get() without setup() builds the activity without running its lifecycle, so IndexCheck
        // starts no sync of its own that could change the table during the test.
        IndexCheck index = Robolectric.buildActivity(IndexCheck.class).get();
        ContentValues kept = new ContentValues();
        kept.put("name", "舊分館");
        kept.put("keepsiteId", "K01");
        // The old row is written straight into the table; insertOrThrow makes the test fail at
        // once if the insert fails.
        new KeepSiteDatabase(index).database.insertOrThrow("KeepSiteInfo", null, kept);
        Branch fresh = new Branch();
        fresh.name = "新分館";
        fresh.keepsiteId = "K02";
        fresh.strokeCount = "13";
        index.keepSiteLoader = new KeepSiteSyncTask(index);
        // The task never runs; its result is filled in by hand, so only the listener's handling of
        // the status is tested.
        index.keepSiteLoader.branches = Arrays.asList(fresh);

        // Both a missing status and "fail" are tried, and after each one only the seeded "K01" may
        // remain.
        for (String status : new String[] { null, "fail" }) {
            index.keepSiteLoader.status = status;
            new KeepSiteSyncListener(index).onFinished();
            assertEquals(Arrays.asList("K01"), ids(index));
        }
        // Only "success" swaps the table's contents: "K01" goes and "K02" alone is left.
        index.keepSiteLoader.status = "success";
        new KeepSiteSyncListener(index).onFinished();
        assertEquals(Arrays.asList("K02"), ids(index));
    }
}
