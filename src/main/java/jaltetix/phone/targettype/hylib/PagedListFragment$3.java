package jaltetix.phone.targettype.hylib;

import jaltetix.phone.app.AppConfig;

/**
 * Reloads the fragment's current page once login succeeds.
 */
final class PagedListFragment$3 implements AppConfig.LoginCallback {
	final PagedListFragment fragment;

	PagedListFragment$3(PagedListFragment paramPagedListFragment) {
		fragment = paramPagedListFragment;
	}

	@Override
	public final void onLoginSuccess() {
		fragment.loadPage();
	}
}
