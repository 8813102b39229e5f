/*
 * Login callback that, once login succeeds, calls loadPage on the held PagedListFragment so that
 * the page waiting on the login is fetched.
 */
package jaltetix.phone.targettype.hylib;

import jaltetix.phone.app.AppConfig;

/**
 * Reloads the fragment's current page once login succeeds.
 */
final class SessionLoginCallback implements AppConfig.LoginCallback {
	final PagedListFragment fragment;

	SessionLoginCallback(PagedListFragment paramPagedListFragment) {
		fragment = paramPagedListFragment;
	}

	@Override
	public final void onLoginSuccess() {
		fragment.loadPage();
	}
}
