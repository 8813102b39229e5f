/*
 * Base class for lists fetched one page at a time. It keeps the current page, a page size read
 * from a string resource and the total count. pageScrollListener, which subclasses attach to a
 * ListView, turns long vertical swipes into page changes and calls the abstract loadPage. doAction
 * runs an account URL task and shows its result in a dialog whose confirm button calls loadPage
 * again. An unfinished action task is cancelled in onStop and onDestroy.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds.StringRes;
import jaltetix.phone.model2.StatusXmlHandler;
import jaltetix.phone.task.AccountUrlTask;
import jaltetix.phone.task.TaskListener;

public abstract class PagedListFragment extends Fragment{
	/**
	 * Pages are numbered from 1.
	 */
	protected int currentPage = 1;
	protected int pageSize;
	protected int totalCount;
	public int pageOffset = 0;
	protected boolean loading = false;
	protected boolean loadingBefore = false;
	public View contentView;
	private AccountUrlTask actionTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		AppConfig.setActionBarSubtitle(getActivity(), null);
		// The pagesize string resource must parse as an int, otherwise a NumberFormatException is
		// thrown.
		pageSize = Integer.parseInt(getString(StringRes.pagesize));

	}
	
	/**
	 * Records Y on ACTION_DOWN and compares it on ACTION_UP; it always returns false, so the
	 * ListView still scrolls normally, and it is ignored entirely while AppConfig.loadingData is
	 * set.
	 */
	protected View.OnTouchListener pageScrollListener = new View.OnTouchListener() {
		private float startY = 0;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{	// 上下拉動清單以載入下一頁或上一頁
			if (AppConfig.loadingData)
				return false;
			
			// A finger that ends more than 200 px above its start counts as a pull up, and it only
			// acts when the last item is visible.
			if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < startY-200) { // pull
																						// up

				if (((ListView) v).getAdapter().getCount() == ((ListView) v).getLastVisiblePosition() + 1) {
					// Counts earlier pages as full. For example, page 3 with size 20 and 15 items
					// gives 55 displayed; with a total of 60, page 4 is loaded.
					int displayed = (currentPage - 1) * pageSize + ((ListView) v).getAdapter().getCount();
					if (totalCount > displayed) {
						AppConfig.logDebug("need to load next data");
						currentPage++;
						loadingBefore = false;
						loading = true;
						loadPage();
					} else if (totalCount == displayed) {
						AppConfig.logDebug("no next data");
					}
				}
			}
			// A finger that ends more than 200 px below its start, with the first item visible and
			// a page above 1, loads the previous page; loadingBefore is true only in this
			// direction.
			if (event.getAction() == MotionEvent.ACTION_UP && event.getY()-200 > startY) { // pull
																						// down

				if (((ListView) v).getFirstVisiblePosition() == 0 && currentPage > 1) {
					AppConfig.logDebug("need to load before data");
					currentPage--;
					loadingBefore = true;
					loading = true;
					loadPage();
				}
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) { // finger
																// down
				startY = event.getY();
			}
			return false;
		}
	};
	
	protected abstract void loadPage();
	
	/**
	 * A null or empty URL does nothing. The message defaults to the common_faild text with type
	 * "normal" and is replaced by the server's message and type only when the task succeeded and
	 * its status is "success" or "fail".
	 */
	public final void doAction(String actionUrl, final String title) {
		if (actionUrl == null || (actionUrl != null && actionUrl.length() == 0))
			return;
		AppConfig.logDebug("DO ACTION, actionUrl = " + actionUrl);
		actionTask = new AccountUrlTask(
				getActivity(), UserSession.getInstance(), actionUrl, title);
		actionTask.addListener(new TaskListener() {

			@Override
			public void onFinished() {
				String msgType = "normal";
				String msg = getResources().getText(StringRes.common_faild).toString();
				if (actionTask.isSucceeded()
						&& actionTask.getHandler() != null
						&& (((StatusXmlHandler) actionTask.getHandler()).status
								.equals("success")
						|| ((StatusXmlHandler) actionTask.getHandler()).status
								.equals("fail"))) {
					msg = ((StatusXmlHandler) actionTask.getHandler()).message;
					msgType = ((StatusXmlHandler) actionTask.getHandler()).messageType;
				}

				// Type "error", compared ignoring case, shows the message in red via HTML; either
				// dialog is non-cancelable, so closing it always goes through loadPage.
				if (msgType.equalsIgnoreCase("error")) {
					new AlertDialog.Builder(
							getActivity())
							.setTitle(title)
							.setCancelable(false)
							.setMessage(Html.fromHtml("<font color='#FF0000'>"+msg+"</font>"))
							.setPositiveButton(StringRes.common_confirm, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									loadPage();
								}
							}).show();
				} else {
					new AlertDialog.Builder(
							getActivity())
							.setTitle(title)
							.setCancelable(false)
							.setMessage(msg)
							.setPositiveButton(StringRes.common_confirm, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									loadPage();	
								}
							}).show();
				}
			}
		});

		actionTask.execute();
	}
	
	/**
	 * Cancels actionTask only when it exists and has not reached FINISHED.
	 */
	private void cancelAction() {
		if (actionTask != null && actionTask.getStatus() != AsyncTask.Status.FINISHED) {
			actionTask.cancel(true);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		cancelAction();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelAction();
	}
}
