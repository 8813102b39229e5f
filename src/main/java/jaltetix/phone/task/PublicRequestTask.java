/*
 * Defines a sync task for public pages: it sends no user credentials and parses the reply with a
 * base page handler.
 */
package jaltetix.phone.task;

import android.content.Context;

import jaltetix.phone.model2.BasePageHandler;

public final class PublicRequestTask extends SyncTask {

	@Override
	public final void initHandler() {
		handler = new BasePageHandler();
	}


	public PublicRequestTask(Context context, String action) {
		super(context, null, action);
	}
}
