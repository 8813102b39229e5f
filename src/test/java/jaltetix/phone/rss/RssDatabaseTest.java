/*
 * Checks the RSS tables that RssDatabaseHelper creates, using a Robolectric database. Two feed
 * rows with the same url can both be stored, and an item's guid has to be unique only within one
 * rssid. Marking an item read changes exactly one row. The single test inserts feeds and items,
 * updates one item, reads it back with a raw query, and closes the cursor and the database.
 */
package jaltetix.phone.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RssDatabaseTest {

    /**
     * The title is "T" plus the feed id, so the read-back can tell whose row it got; description
     * is never set here.
     */
    private static ContentValues item(long rssid, String guid) {
        ContentValues v = new ContentValues();
        v.put("rssid", rssid);
        v.put("guid", guid);
        v.put("title", "T" + rssid);
        return v;
    }

    @Test
    public void itemsAreStoredOncePerFeedAndMarkedRead() {
        SQLiteDatabase db = new RssDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues feed = new ContentValues();
        feed.put("url", "http://x/a.rss");
        long a = db.insertOrThrow("RSS_feeds", null, feed);
        // The same values go in twice and both inserts succeed, so url is not unique and a and b
        // are different ids.
        long b = db.insertOrThrow("RSS_feeds", null, feed);

        db.insertOrThrow("RSS_content", null, item(a, "g1"));
        // The same guid under the other feed is accepted, which shows that uniqueness covers the
        // rssid and guid pair, not guid alone.
        db.insertOrThrow("RSS_content", null, item(b, "g1"));
        try {
            db.insertOrThrow("RSS_content", null, item(a, "g1"));
            fail("the same guid was stored twice for one feed");
        } catch (SQLiteConstraintException expected) {
        }

        // Marked read the way RssContentFragment does it.
        ContentValues read = new ContentValues();
        // is_read is stored as the text "true", and the read-back compares exactly that text.
        read.put("is_read", String.valueOf(true));
        assertEquals(1, db.update("RSS_content", read, "`rssid` = ? and `guid`=?", new String[]{String.valueOf(a), "g1"}));
        Cursor c = db.rawQuery("SELECT title, is_read, description FROM RSS_content WHERE rssid=?", new String[]{String.valueOf(a)});
        c.moveToFirst();
        // The three columns are joined with "|" so one comparison checks them all; the empty last
        // field shows description comes back as an empty string, not null, for a row that never
        // set it.
        assertEquals("T" + a + "|true|", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
        c.close();
        db.close();
    }
}
