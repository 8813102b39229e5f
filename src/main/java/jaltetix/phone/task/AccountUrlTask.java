/*
 * Defines the account-URL sync task, which parses a status-style XML response and also records a
 * request path.
 */
package jaltetix.phone.task;

import android.content.Context;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.model2.StatusXmlHandler;

/**
 * The task of handling account url.
 * 
 */
public final class AccountUrlTask extends SyncTask {

	@Override
	public final void initHandler() {
		handler = new StatusXmlHandler();
	}

	public AccountUrlTask(Context context, UserSession user, String action,
			String request) {
		super(context, user, action);
		// Runs after the superclass constructor, so requestPath is not yet set while initHandler
		// executes.
		this.requestPath = request;
	}
}
