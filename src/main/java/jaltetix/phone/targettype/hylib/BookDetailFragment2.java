/*
 * Extends the book detail page with up to four actions taken from the server's action list: a hold
 * count, a reserve button, a share button and a favorite button. showDetail runs the parent's
 * rendering first. For each action name it then looks up a matching entry with findActionByMethod,
 * and shows and wires the view only when one is found. Most click handlers look the action up
 * again, ask for login through SessionLoginCallback when needLogin is "true" and the session is
 * incomplete, and build a "module:method&parameter=name:value" action string. Reserving runs a
 * BookHoldTask and on success opens ReserveBookFragment; the hold count opens a
 * TargetTypeListFragment.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.model2.BookDetailResult;
import jaltetix.phone.task.BookHoldTask;
import jaltetix.phone.task.TaskListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

 /**
 *繼承自BookDetailFragment，另外在畫面下方顯示預約人數、預約、分享及收藏功能
 *
 */
public final class BookDetailFragment2 extends BookDetailFragment{
	/**
	 * Holds the latest reserve task, replaced on each reserve click, so that onStop, onDetach and
	 * onDestroy can cancel it while it runs.
	 */
	private BookHoldTask reserveTask;
	/**
	 * These four names are matched case-insensitively against each action's itemAction.method.
	 */
	private final String holdMethod = "GetHoldByBid";
	private final String reserveMethod = "BookReservedAdd";
	private final String shareMethod = "share";
	private final String favoriteMethod = "MyCollectionQueryItems" ;

	@Override
	public void onCreate(Bundle savedInstanceState){
		 super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MainTabActivity.setTitleText(title);

		AppConfig.setTitleAndResetIcon(getActivity(),title);
		container.removeAllViews();
		contentView = inflater.inflate(ResourceIds.LayoutRes.hylib_get_book_detail_for_tpml, container, false);

		// Read later by every login check in the click handlers.
		accountSession =  UserSession.getInstance();
		loadPage();

		// If the header asset can't be opened, the action bar background is left as it was and the
		// view is still returned.
		try {
			Drawable test=Drawable.createFromStream(getActivity().getAssets().open("tpml/images/header.png"), null);
			AppConfig.setActionBarBackground(getActivity(),test);
		} catch (IOException e) {
			new StringBuilder().append(e.toString());
		}

		return contentView;
	}


	 /**
	 *將書目資料與可用的動作顯示到畫面上
	 *
	 *@param test 書目詳細資料
	 */
	@Override
	protected void showDetail(BookDetailResult test){
		super.showDetail(test);
		// hold info
		Map holdAction = findActionByMethod(holdMethod);
		if (holdAction != null) {
			RelativeLayout holdCountLayout = (RelativeLayout) contentView.findViewById(ResourceIds.IdRes2.holdCountLayout);
			holdCountLayout.setVisibility(View.VISIBLE);
			// The action's display name carries the count in parentheses. For "Holds(3)", the
			// count view shows "3" and the background view shows "Holds".
			final String holdCountText = ((Map)holdAction.get("itemAction")).get("name").toString();
			TextView countTv = (TextView) contentView.findViewById(ResourceIds.IdRes2.holdCountTextView);
			// The > 0 test needs "(" past the first character, so a name starting with "(" or
			// missing a bracket leaves the count view unset. The label still shows the text before
			// any "(", or the whole name.
			if (holdCountText.indexOf("(") > 0 && holdCountText.indexOf(")") >0) {
				countTv.setText(holdCountText.subSequence(holdCountText.indexOf("(")+1, holdCountText.indexOf(")")));
			}
			TextView bgTv = (TextView) contentView.findViewById(ResourceIds.IdRes2.holdCountBg);
			bgTv.setText(holdCountText.indexOf("(") >= 0 ? holdCountText.subSequence(0, holdCountText.indexOf("(")) : holdCountText);

			holdCountLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					//登入檢查
					Map test=findActionByMethod(holdMethod);
					Map test2=(Map)test.get("itemAction");
					// A missing needLogin counts as "false"; only the exact string "true" triggers
					// the session check.
					String needLogin=test2.get("needLogin")!=null?test2.get("needLogin").toString() : "false";
					if(needLogin.equals("true")){
						// The user counts as logged in only when the session, its userId and its
						// tokenId are all non-null. Otherwise the login dialog is shown and this
						// click does nothing else.
						if (accountSession ==null||accountSession.userId==null||accountSession.tokenId==null)
						{
							AppConfig.showLoginDialog(getActivity(),
								new SessionLoginCallback(BookDetailFragment2.this), true);
								return;
						}
					}

					Map o = findActionByMethod(holdMethod);

					Map repModel = (Map) o.get("itemAction");

					final String method = repModel.get("method").toString();
					final String module = repModel.get("module").toString();
					final String text = repModel.get("name").toString();
					ArrayList param = (ArrayList)o.get ("param");
					// Each param adds "&parameter=name:value". With module "M", method "X" and one
					// param bid=7, the action is "M:X&parameter=bid:7". With no params it is
					// "M:X".
					String para="";
					for(int i=0 ; i<param.size();i++){
				    	para+= "&parameter="+((Map)param.get(i)).get("name")+":"+((Map)param.get(i)).get("value");
					}

					final String action = module+":"+method+para;
					FragmentTransaction transaction = getActivity().getSupportFragmentManager()
							.beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putString("text", text);
					bundle.putString("action", action);
					bundle.putString("method", method);
					bundle.putString("module", module);
					bundle.putBoolean("zero", true);
					TargetTypeListFragment request = new TargetTypeListFragment();
					request.setArguments(bundle);
					transaction.replace(ResourceIds.IdRes2.realtabcontent, request);
					transaction.setTransition(0);
					// Lets the back key return to this detail page.
					transaction.addToBackStack(null);
					transaction.commit();
				}
			});
		}

		// reserve
		Map reserveMap = findActionByMethod(reserveMethod);
		if (reserveMap != null) {
			final Map reserveAction = ((Map) reserveMap.get("itemAction"));
			final String text = reserveAction.get("name").toString();
			String method = reserveAction.get("method").toString();
			String module = reserveAction.get("module").toString();
			ArrayList param = (ArrayList) reserveMap.get("param");
			String para = "";
			for (int i = 0; i < param.size(); i++) {
				para += "&parameter=" + ((Map) param.get(i)).get("name") + ":"
						+ ((Map) param.get(i)).get("value");
			}
			final String action = module + ":" + method + para;
			final TextView reserveTextView = (TextView) contentView
					.findViewById(ResourceIds.IdRes2.detial_reserve_textview);
			reserveTextView.setVisibility(View.VISIBLE);
			reserveTextView.setText(text);
			reserveTextView
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Map reserveMap=findActionByMethod(reserveMethod);
							Map reserveAction=(Map)reserveMap.get("itemAction");

							String needLogin=reserveAction.get("needLogin")!=null?reserveAction.get("needLogin").toString() : "false";
							if(needLogin.equals("true")){
								if (accountSession == null||accountSession.userId==null||accountSession.tokenId==null) {
									AppConfig.showLoginDialog(getActivity(),
													new SessionLoginCallback(BookDetailFragment2.this),
													true);
									return;
								}
							}
							// When disabled is "true" and disabledMessage is non-empty, the
							// message is shown and no task starts. Disabled with no message, or
							// any disabled value other than "true", still runs the task.
							Map reserveMap2=findActionByMethod(reserveMethod);
							Map reserveAction2=(Map)reserveMap2.get("itemAction");
							String disabledMessage="";
							if(reserveAction2.get("disabled")!=null&&reserveAction2.get("disabled").toString().equals("true")){
								disabledMessage=reserveAction2.get("disabledMessage")==null?"":reserveAction2.get("disabledMessage").toString();
							}
							//如果停用時提供的訊息不為空值，就跳出該訊息
							if(!disabledMessage.equals("")){
								AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(getActivity())
										.setTitle(title)
										.setMessage(disabledMessage)
										.setPositiveButton(
										ResourceIds.StringRes.common_confirm,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});
								confirmBuilder.show();
								return;
							}

							// A new task is created on each click; an AsyncTask instance can be
							// executed only once.
							reserveTask = new BookHoldTask(getActivity(), accountSession,
									action);
							reserveTask.addListener(new TaskListener() {
								@Override
								public void onFinished() {
									// Nothing is shown when the task has no handler or did not
									// succeed.
									if (reserveTask.getHandler()!=null&&reserveTask.isSucceeded()) {
										// A hold info of "fail" shows a dialog whose positive
										// button clicks the reserve view again, repeating the
										// whole login, disabled and task path.
										if (reserveTask.getHoldInfo()!=null&&reserveTask.getHoldInfo().equals("fail")) {
											new AlertDialog.Builder(getActivity())
												.setTitle(ResourceIds.StringRes.hylib_reserve_btn1)
												.setMessage(ResourceIds.StringRes.hylib_reserve_system_busy)
												.setPositiveButton(ResourceIds.StringRes.hylib_reserve_btn1,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															reserveTextView.performClick();
														}
													})
												.setNegativeButton(ResourceIds.StringRes.hylib_login_cancel,
																	null).show();
											return;
										}else {
											// The handler is read as a BookDetailResult. The first
											// submitInfos entry gives the form title and the
											// submit action "submitModule:submitMethod", and the
											// first fieldGroups entry becomes the form data. Both
											// lists must be non-empty.
											ArrayList<ArrayList<Map<String, Object>>> dataList = ((BookDetailResult) reserveTask.getHandler()).fieldGroups;
											Map requestMap2 = ((BookDetailResult) reserveTask.getHandler()).submitInfos.get(0);
											String operationHint = ((BookDetailResult) reserveTask.getHandler()).operationHint;
											FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
											Bundle bundle = new Bundle();
											bundle.putString("title", ((String) requestMap2.get("name")).toString());
											bundle.putString("action", ((String) requestMap2.get("submitModule")).toString() + ":" + ((String) requestMap2.get("submitMethod")).toString());
											bundle.putString("name", ((String) requestMap2.get("name")).toString());
											bundle.putString("operationHint", operationHint);
											bundle.putSerializable("data", dataList.get(0));
											ReserveBookFragment request =new ReserveBookFragment();
											request.setArguments(bundle);
											transaction.replace(ResourceIds.IdRes2.realtabcontent,request);
											transaction.setTransition(0);
											transaction.addToBackStack(null);
											transaction.commit();
										}
									}
								}
							});
							reserveTask.execute();
						}
					});
		}

		// share
		Map shareAction = findActionByMethod(shareMethod);
		if (shareAction != null) {
			final String text = ((Map) shareAction.get("itemAction")).get("name").toString();
			TextView shareTv = (TextView) contentView.findViewById(ResourceIds.IdRes2.detial_share_textview);
			shareTv.setVisibility(View.VISIBLE);
			shareTv.setText(text);
			shareTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The first param supplies the share target: its name becomes targetType and
					// its value becomes targetUrl. The param list must hold at least one entry.
					Map shareMap = findActionByMethod(shareMethod);
					if(shareMap != null) {
						ArrayList list = (ArrayList) shareMap.get("param");
						Map msg = (Map) list.get(0);

						Bundle args = new Bundle();
						args.putString("targetType", (String) msg.get("name"));
						args.putString("targetUrl", (String) msg.get("value"));
						AppConfig.openTargetFragment(getActivity(), args);
					}
				}
			});
		}

		// favorite
		Map favoriteAction = findActionByMethod(favoriteMethod);
		if (favoriteAction != null) {
			final String text = ((Map) favoriteAction.get("itemAction")).get("name").toString();
			TextView favoriteTv = (TextView) contentView.findViewById(ResourceIds.IdRes2.detial_favorite_textview);
			favoriteTv.setVisibility(View.VISIBLE);
			favoriteTv.setText(text);
			favoriteTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Map test=findActionByMethod(favoriteMethod);
					Map test2=(Map)test.get("itemAction");
					String needLogin=test2.get("needLogin")!=null?test2.get("needLogin").toString() : "false";
					if(needLogin.equals("true")){
						if (accountSession ==null||accountSession.userId==null||accountSession.tokenId==null){
								AppConfig.showLoginDialog(getActivity(), new SessionLoginCallback(
								BookDetailFragment2.this), true);
								return;
						}
					}
					// The action string is built the same way as for hold, but it is stored
					// through addToCollection under the action's name instead of opening a page.
					Map favoriteMap = findActionByMethod(favoriteMethod);
					Map favoriteAction= (Map) favoriteMap.get("itemAction");
					String method = favoriteAction.get("method").toString();
					String module = favoriteAction.get("module").toString();
					String text = favoriteAction.get("name").toString();
					ArrayList param =(ArrayList)favoriteMap.get ("param");
					String para="";
					for(int i=0 ; i<param.size();i++){
				    	para = para + "&parameter="+((Map)param.get(i)).get("name")+":"+((Map)param.get(i)).get("value");
					}
					String action = module+":"+method+para;
					// Collection entries use the same "module:method&parameter=..." action format
					// as hold and reserve.
					addToCollection(text, action);
				}
			});
		}

	}
	 /**
	 *依method名稱（不分大小寫）找出對應的動作
	 *
	 *@return      返回動作資訊，找不到時為null
	 */
	private Map<String, Object> findActionByMethod(String method) {
		if (actionList != null && method != null) {
			Map requestMap;
			// Only the first element of actionList is searched, and it is cast to the list of
			// action maps.
			final ArrayList<Map> actions = (ArrayList<Map>) actionList.get(0);
			for (int i = 0; i < actions.size(); i++) {
				// 找出符合search的action
				requestMap = actions.get(i);

				// Case is ignored, so "bookreservedadd" matches "BookReservedAdd". The first match
				// wins, and every action scanned must have an itemAction with a non-null method.
				if (((Map) requestMap.get("itemAction")).get("method").toString().toLowerCase().equals(method.toLowerCase())) {
					return requestMap;
				}
			}
		}
		return null;
	}
	 /**
	 *開啟LBS且為書目詳細頁時，加入LBS選單項目
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Both checks use exact string equality, and a null pageName skips the item. Item id 300
		// is the value a selection handler would match.
		if(getString(ResourceIds.StringRes.isOpenLBS).equals("true") && pageName != null && pageName.equals("GetBookDetail")) {
			menu.add(0, 300, 0, "LBS").setIcon(ResourceIds.DrawableRes.ic_menu_lbs)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}
	@Override
	public void onDetach(){
		super.onDetach();
		// cancel(true) may interrupt the running work, and a finished task is left alone. onStop
		// and onDestroy repeat the check, so whichever runs first cancels it.
		if ((reserveTask != null) && (reserveTask.getStatus() != AsyncTask.Status.FINISHED)){
			reserveTask.cancel(true);
		}
	}
	@Override
	public void onStop(){
		super.onStop();
		if ((reserveTask != null) && (reserveTask.getStatus() != AsyncTask.Status.FINISHED)){
			reserveTask.cancel(true);
		}
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		if ((reserveTask != null) && (reserveTask.getStatus() != AsyncTask.Status.FINISHED)){
			reserveTask.cancel(true);
		}
	}
}
