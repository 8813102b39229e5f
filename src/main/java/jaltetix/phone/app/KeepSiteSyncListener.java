/*
 * When the keep-site sync task finishes, replaces the rows of the KeepSiteInfo table with the
 * branches the task fetched. This happens only when the task's status is set, isn't "fail", and it
 * returned a list.
 */
package jaltetix.phone.app;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import jaltetix.phone.lbs.Branch;
import jaltetix.phone.lbs.KeepSiteDatabase;
import jaltetix.phone.task.TaskListener;

import java.util.List;

final class KeepSiteSyncListener implements TaskListener {
	final IndexCheck activity;

	KeepSiteSyncListener(IndexCheck activity) {
		this.activity = activity;
	}

	@Override
	public void onFinished() {
		// A null status counts as no result, so the table is left as it is.
		if (activity.keepSiteLoader.status != null
				&& !activity.keepSiteLoader.status.equals("fail")) {
			List<Branch> branches = activity.keepSiteLoader.branches;
			if (branches != null) {
				KeepSiteDatabase KeepSiteDb = new KeepSiteDatabase(activity);
				int cortcount = KeepSiteDb.count();
				// 檢查資料庫是否有資料
				if (cortcount > 0) {
					// Old rows are deleted only when the table has any. A failed delete is ignored
					// and the inserts still go ahead.
					try {
						KeepSiteDb.database.delete("KeepSiteInfo", null, null);
					} catch (Exception e) {

					} finally {
						SQLiteDatabase.releaseMemory();
					}
				}
				for (int i = 0; i < branches.size(); i++) {
					Branch branch = branches.get(i);
					ContentValues values = new ContentValues();
					values.put("name", branch.name);
					values.put("district", branch.district);
					values.put("strokeCount", branch.strokeCount);
					values.put("keepsiteId", branch.keepsiteId);
					values.put("longitude", branch.longitude);
					values.put("latitude", branch.latitude);
					values.put("address", branch.address);
					values.put("tel", branch.tel);
					values.put("period", branch.period);
					try {
						// insertOrThrow raises an exception on failure. Each row's exception is
						// swallowed, so one bad branch does not stop the remaining inserts.
						if (KeepSiteDb.database.insertOrThrow("KeepSiteInfo", null, values) != -1L) {
							KeepSiteDb.database.setTransactionSuccessful();
						}
					} catch (Exception e) {

					} finally {
						SQLiteDatabase.releaseMemory();
					}
				}
			}
		}
	}

}
