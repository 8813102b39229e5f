/*
 * Defines a sync task for guest requests: it sends no credentials and parses the reply with the
 * response XML handler.
 */
package jaltetix.phone.task;

import android.content.Context;

import jaltetix.phone.model2.ResponseXmlHandler;

public final class GuestRequestTask extends SyncTask {

	@Override
	public final void initHandler() {
		handler = new ResponseXmlHandler();
	}

	public GuestRequestTask(Context context, String action) {
		super(context, null, action);
	}
}
