/*
 * Defines the account sync task, which reuses SyncTask's request flow and parses the response with
 * a multi-section XML handler.
 */
package jaltetix.phone.task;

import android.content.Context;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.model2.MultiSectionXmlHandler;

/**
 * The task of handling account.
 * 
 */
public final class AccountTask extends SyncTask {
	
	@Override
	public final void initHandler() {
		// SyncTask's constructor calls this, so the handler exists before any request runs.
		handler = new MultiSectionXmlHandler();
	}
	

	public AccountTask(Context context, UserSession user, String action) {
		super(context, user, action);
	}
}
