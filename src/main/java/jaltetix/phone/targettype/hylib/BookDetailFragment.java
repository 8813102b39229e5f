/*
 * Shows one catalogue record and the actions the server offers for it, plus a barcode
 * borrow-confirmation mode chosen by an argument. onCreate reads the arguments and derives
 * actionUrl. onCreateView inflates the layout, sets which panels are visible and calls loadPage.
 * loadPage runs a BookHoldTask whose finish callback passes the result to showDetail, which
 * renders the fields and stores actionList. The callback then turns each recognised entry of
 * actionList into a visible button, using findActionByMethod and buildActionUrl. Every request is
 * stored in the shared loadTask field, and the lifecycle callbacks cancel whichever task is still
 * running.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import at.blogc.android.views.ExpandableTextView;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.lbs.LbsMapFragment;
import jaltetix.phone.task.BookHoldTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.GipApplication;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.model2.BookDetailResult;
import jaltetix.phone.utils.CryptoUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Relies on contentView, currentPage and pageSize, which it uses but does not declare, so they
 * come from PagedListFragment; loadPage overrides the paging hook of that class.
 */
public class BookDetailFragment extends PagedListFragment {

	final static String TAG = "j";
	private String nodeId;
	/**
	 * Holds the most recent request, whether it is the page load, the borrow submit or the
	 * collection lookup. Each new request replaces it, and cancelLoadTask only ever sees the
	 * current one.
	 */
	protected BookHoldTask loadTask;
	protected String title;
	protected String pageName;
	/**
	 * Rows of the detail response; showDetail renders only the first row.
	 */
	protected List<Map<String, Object>> detailRows;
	protected List<Map<String, Object>> extraRows;
	protected List<String> fieldLabels;
	protected List<String> fieldKeys;
	protected List<String> fieldStyles;
	/**
	 * Server action descriptions. Going by the casts, element 0 is a list of maps, each with an
	 * "itemAction" map (name, method, module, needLogin, disabled, disabledMessage) and a "param"
	 * list of name/value maps. Code reading it assumes element 0 exists.
	 */
	protected ArrayList<Object> actionList;
	private String module;
	private String method;
	/**
	 * Request string of the form module:method, sent with paging parameters appended.
	 */
	private String actionUrl;
	protected UserSession accountSession;
	Context context;
	private int retryCount = 0;

	/**
	 * Set from the "forBorrowDIY" argument. It switches the view to the barcode borrow panels and
	 * suppresses the options menu.
	 */
	private boolean borrowMode = false;
	String barcode;
	
	private TextView barcodeText;
	LinearLayout borrowConfirmPanel;
	LinearLayout borrowResultPanel;

	private LinearLayout displayTextZone;
	private TextView displayTextView;
	
	/**
	 * Last successful result of either the page load or the borrow submit.
	 */
	BookDetailResult bookData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logDebug(" onCreate");
		context = getActivity();

		Bundle b = getArguments();
		this.nodeId = b.getString(AppConfig.idAttr);
		this.title = b.getString(AppConfig.textAttr);
		this.module = b.getString(AppConfig.moduleAttr);
		this.pageName = b.getString(AppConfig.methodAttr);
		this.method = b.getString(AppConfig.needLoginAttr);
		this.actionUrl = b.getString(AppConfig.actionAttr);

		// The barcode is read only in borrow mode; otherwise it stays null.
		borrowMode = b.getBoolean("forBorrowDIY", false);
		if (borrowMode) {
			barcode = b.getString("barcode");
		}

		// When no action argument is given, the request is built from module and page name, e.g.
		// module "Lib" and page "GetBookDetail" give "Lib:GetBookDetail".
		if (actionUrl == null || actionUrl.length() == 0) {
			actionUrl = module + ":" + pageName;
		}
		AppConfig.logDebug("node2Id=" + nodeId);
		AppConfig.logDebug("action=" + actionUrl);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppConfig.logDebug("onCreateView");

		MainTabActivity.setTitleText(title);
		AppConfig.setTitleAndResetIcon(getActivity(), title);

		container.removeAllViews();
		contentView = inflater.inflate(R.layout.hylib_get_book_detail, container, false);
		
		borrowConfirmPanel = (LinearLayout) contentView.findViewById(R.id.panel_borrow_conform);
		borrowResultPanel = (LinearLayout) contentView.findViewById(R.id.panel_borrow_result);
		barcodeText = (TextView) contentView.findViewById(R.id.txt_barcode);

		displayTextZone = (LinearLayout) contentView.findViewById(R.id.linear_display_text);
		displayTextView = (TextView) contentView.findViewById(R.id.display_text);
		
		accountSession = UserSession.getInstance();

		// In borrow mode the search actions and the text zone are hidden, and only the confirm
		// panel shows, holding the barcode and a send button.
		if (borrowMode) {
			LinearLayout searchZone = (LinearLayout) contentView.findViewById(R.id.linear_book_search_action_zone);
			searchZone.setVisibility(View.GONE);
			Button btnSendQuery = (Button) contentView.findViewById(R.id.btn_send_borrow_query);
			btnSendQuery.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					// The session is fetched again at click time so that a login made after the
					// view was built is picked up.
					accountSession = UserSession.getInstance();

					// Does nothing until loadPage has filled actionList. The borrow request always
					// uses the first action of the first group.
					if (actionList != null && actionList.size() > 0) {
						AppConfig.logDebug(actionList.get(0).toString());
						@SuppressWarnings("unchecked")
						ArrayList<Map<String, Object>> actions = (ArrayList<Map<String, Object>>) actionList.get(0);
						if (actions.size() > 0) {
							@SuppressWarnings("unchecked")
							Map<String, Object> actionObj = (Map<String, Object>) actions.get(0);
							AppConfig.logDebug(actionObj.get("itemAction").toString());
							@SuppressWarnings("unchecked")
							Map<String, Object> itemAction = (Map<String, Object>) actionObj
									.get("itemAction");
							// Builds module:method plus the barcode parameter, e.g.
							// "Circ:Borrow&parameter=barcode:123" for module "Circ", method
							// "Borrow" and barcode "123".
							String submitAction = itemAction.get("module").toString() + ":"
									+ itemAction.get("method").toString() + "&parameter=barcode:" + barcode;
							loadTask = new BookHoldTask(getActivity(), accountSession, submitAction);
							loadTask.addListener(new TaskListener() {
								@SuppressWarnings("unchecked")
								@Override
								public void onFinished() {
									// A missing handler or a failed task leaves the confirm panel
									// as it is, with no message.
									if (loadTask.getHandler() != null) {
										if (loadTask.isSucceeded()) {
											AppConfig.logDebug(
													"got rows => " + ((BookDetailResult) loadTask.getHandler()).detailRows.size());
	
											bookData = (BookDetailResult) loadTask.getHandler();
	
											String holdId = bookData.holdId;
											String errorMessage = bookData.errorMessage;
											AppConfig.logDebug("holdId = " + holdId);
	
											// A null holdId or "-1" counts as a failed borrow. The
											// dialog cannot be cancelled, and its confirm button
											// pops the back stack, leaving this page.
											if (holdId == null || holdId.equals("-1")) {
												AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
														.setTitle("借閱失敗").setMessage(errorMessage)
														.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
	
															@Override
															public void onClick(DialogInterface dialog, int which) {
																getActivity().getSupportFragmentManager().popBackStack();
															}
														});
												alert.setCancelable(false);
												alert.create().show();
	
												return;
	
											} else {
												String resultBarcode = bookData.barcode;
												String returnDate = bookData.returnDate;
	
												AppConfig.logDebug("barcode = " + resultBarcode);
												AppConfig.logDebug("returnDate = " + returnDate);
	
												// On success the confirm panel is swapped for the
												// result panel, which shows the barcode and the
												// return date from the response.
												borrowConfirmPanel.setVisibility(View.GONE);
												borrowResultPanel.setVisibility(View.VISIBLE);
	
												TextView borrowResultText = (TextView) contentView
														.findViewById(R.id.txt_borrow_result);
												borrowResultText.setText("館藏條碼：" + barcode + "\n借閱結果：借閱成功\n應還日期："
														+ returnDate + "\n系統訊息：如需要確認借閱紀錄，請到讀者專區進行查詢");
	
												Button btnResultFinished = (Button) contentView
														.findViewById(R.id.btn_borrow_finished);
												// The finish button leaves the page by popping the
												// back stack.
												btnResultFinished.setOnClickListener(new View.OnClickListener() {
	
													@Override
													public void onClick(View v) {
														getActivity().getSupportFragmentManager().popBackStack();
													}
												});
											}
										}
									}
								}
							});
	
							// The borrow request is sent only after its listener is attached, so
							// the result is not missed.
							loadTask.execute();
						}
					}
				}
	
			});
			
			barcodeText.setText(barcode);
			
			// The result panel starts hidden and appears only after a successful borrow.
			borrowResultPanel.setVisibility(View.GONE);

			displayTextZone.setVisibility(View.GONE);

		} else {
			// Normal mode hides both borrow panels and shows the text zone that loadPage may fill
			// with the notice.
			borrowConfirmPanel.setVisibility(View.GONE);
			borrowResultPanel.setVisibility(View.GONE);

			displayTextZone.setVisibility(View.VISIBLE);
		}

		// The record is fetched each time the view is created, so recreating the view issues a new
		// request.
		loadPage();
		return contentView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		AppConfig.logDebug("onCreateOptionsMenu");
		AppConfig.logDebug("" + actionList);

		if (borrowMode) {
			return;
		}
		
		if (getString(R.string.isOpenLBS).equals("true")) {
			if (pageName != null && pageName.equals("GetBookDetail")) {
				menu.add(0, 300, 0, "LBS").setIcon(R.drawable.ic_menu_lbs)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AppConfig.logDebug("onOptionsItemSelected item.getItemId():" + item.getItemId());
		ArrayList<Map<String, Object>> actions = null;
		if (actionList != null) {
			actions = (ArrayList<Map<String, Object>>) actionList.get(0);
			AppConfig.logDebug(String.valueOf(actions));
		}

		if (item.getItemId() == 300 && actions != null) { // LBS
			FragmentManager manager = getActivity().getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();

			// findMarcId may return null, and the map fragment then receives a null "marcId".
			String marcId = findMarcId();
			Bundle mArguments = new Bundle();
			mArguments.putString("marcId", marcId);
			LbsMapFragment fragment = new LbsMapFragment();
			fragment.setArguments(mArguments);
			transaction.replace(R.id.realtabcontent, fragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			transaction.addToBackStack(null);
			transaction.commit();

		}

		// The call is always passed to the superclass, even after the item has been handled.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns the first action of group 0 whose itemAction method equals the given one, ignoring
	 * case; e.g. "getholdbybid" matches "GetHoldByBid". Returns null when actionList or method is
	 * null or nothing matches. Every action must have an itemAction with a method.
	 */
	private Map<String, Object> findActionByMethod(String method) {
		if (actionList != null && method != null) {
			@SuppressWarnings("unchecked")
			ArrayList<Map<String, Object>> actions = (ArrayList<Map<String, Object>>) actionList.get(0);
			for (int i = 0; i < actions.size(); i++) {
				@SuppressWarnings("unchecked")
				Map<String, Object> actionObj = (Map<String, Object>) actions.get(i);
				@SuppressWarnings("unchecked")
				Map<String, Object> itemAction = (Map<String, Object>) actionObj.get("itemAction");
				if (itemAction.get("method").toString().toLowerCase().equals(method.toLowerCase())) {
					return actionObj;
				}
			}
		}
		return null;
	}

	/**
	 * Appends each param as "&parameter=name:value" after module:method. For example, module "M",
	 * method "GetHoldByBid" and params id=5 and type=b give
	 * "M:GetHoldByBid&parameter=id:5&parameter=type:b". An empty list gives just "M:GetHoldByBid".
	 * The param list must not be null.
	 */
	private static String buildActionUrl(Map<String, Object> action, String method, String module) {
		String actionUrl = "";
		@SuppressWarnings("unchecked")
		List<Map<String, String>> params = (ArrayList<Map<String, String>>) action.get("param");
		for (int i = 0; i < params.size(); i++) {
			actionUrl += "&parameter=" + params.get(i).get("name") + ":"
					+ params.get(i).get("value");
		}
		actionUrl = module + ":" + method + actionUrl;
		AppConfig.logDebug("actionUrl=" + actionUrl);
		return actionUrl;
	}

	/**
	 * Scans all actions in order and returns the value of the first param named "id" or "marcId".
	 * Returns null when actionList is null or no such param exists. Every action must carry a
	 * param list whose entries have a name.
	 */
	private String findMarcId() {
		if (actionList != null) {
			@SuppressWarnings("unchecked")
			ArrayList<Map<String, Object>> actions = (ArrayList<Map<String, Object>>) actionList.get(0);
			for (int i = 0; i < actions.size(); i++) {
				@SuppressWarnings("unchecked")
				Map<String, Object> actionObj = (Map<String, Object>) actions.get(i);
				@SuppressWarnings("unchecked")
				ArrayList<Map<String, String>> params = (ArrayList<Map<String, String>>) actionObj.get("param");
				for (int j = 0; j < params.size(); j++) {
					if (params.get(j).get("name").equals("id")
							|| params.get(j).get("name").equals("marcId")) {
						return params.get(j).get("value");
					}
				}
			}
		}
		return null;
	}

	/**
	 * Fetches the collection form for this record, then opens QuestionnaireFragment with the first
	 * submit item and the first data row. It does nothing if the handler is missing or the task
	 * failed.
	 */
	protected final void addToCollection(String title, String actionUrl) {
		AppConfig.logDebug("excuteAddMyCollection actionUrl=" + actionUrl);
		loadTask = new BookHoldTask(getActivity(), accountSession, actionUrl);
		loadTask.addListener(new TaskListener() {
			@Override
			public void onFinished() {
				if (loadTask.getHandler() != null) {
					if (loadTask.isSucceeded()) {
						BookDetailResult result = (BookDetailResult) loadTask.getHandler();
						AppConfig.logDebug("got rows => " + result.detailRows.size());
						AppConfig.logDebug("" + result.dataRows);
						ArrayList<ArrayList<Map<String, Object>>> dataRows = result.dataRows;
						Map<String, Object> submitItem = (Map<String, Object>) result.submitItems.get(0);

						FragmentManager manager = getActivity().getSupportFragmentManager();
						FragmentTransaction transaction = manager.beginTransaction();

						Fragment fragment = null;
						Bundle oBundle = new Bundle();
						oBundle.putString("title", title);
						// The target fragment's action is the submit item's submitModule and
						// submitMethod joined by a colon, in the same module:method form used for
						// requests here.
						oBundle.putString("action", submitItem.get("submitModule").toString() + ":"
								+ submitItem.get("submitMethod").toString());
						oBundle.putString("name", submitItem.get("name").toString());
						oBundle.putSerializable("data", dataRows.get(0));
						// The bundle was created a few lines above, so submitType is never present
						// yet and is always set to "insert".
						if (oBundle.getString("submitType") == null) {
							oBundle.putString("submitType", "insert");
						}
						fragment = new QuestionnaireFragment();
						fragment.setArguments(oBundle);
						transaction.replace(R.id.realtabcontent, fragment);
						transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
						transaction.addToBackStack(null);
						transaction.commit();

					}
				}
			}

		});
		loadTask.execute();
	}

	/**
	 * Copies the result lists into the fields that the action buttons, the menu and findMarcId
	 * read, then draws one view per field key. An empty or null detailRows leaves actionList
	 * unchanged and shows a no-data alert that closes the page.
	 */
	protected void showDetail(BookDetailResult results) {
		AppConfig.logDebug("setCustomView");

		detailRows = results.detailRows;
		if (detailRows != null && detailRows.size() > 0) {
			AppConfig.logDebug("" + detailRows);
			extraRows = results.extraRows;
			fieldLabels = results.fieldLabels;
			fieldKeys = results.fieldKeys;
			fieldStyles = results.fieldStyles;
			actionList = results.actionList;
			AppConfig.logDebug("" + actionList);

			// Only the first action is checked for a disabled flag. If it is set, its
			// disabledMessage is shown in an alert that closes the page when confirmed, and the
			// disabledMessage must then be present.
			if (actionList != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> actionObj = (Map<String, Object>) ((ArrayList<Map<String, Object>>) actionList.get(0))
						.get(0);
				@SuppressWarnings("unchecked")
				Map<String, Object> itemAction = (Map<String, Object>) actionObj.get("itemAction");
				if (itemAction.get("disabled") != null
						&& "true".equals(itemAction.get("disabled").toString())) {
					showAlert(itemAction.get("disabledMessage").toString());
				}
			}
			try {
				// Rebuilds the options menu now that actionList is known, so the location item can
				// appear. A NullPointerException, as when no activity is attached, is swallowed.
				getActivity().invalidateOptionsMenu();
			} catch (NullPointerException e) {
			}

			LinearLayout mainLayout = (LinearLayout) contentView.findViewById(R.id.text);
			// Clearing the container first keeps a second render from doubling the field views.
			mainLayout.removeAllViews();

			String fKey = "";
			String fLabel = "";
			String value = "";
			String label = "";

			// fieldKeys, fieldLabels and fieldStyles are parallel lists indexed together, so the
			// labels and styles must be at least as long as the keys.
			for (int i = 0; i < fieldKeys.size(); i++) {
				AppConfig.logDebug(fieldKeys.get(i).toString());
				fKey = fieldKeys.get(i).toString();
				AppConfig.logDebug(fieldLabels.get(i));
				fLabel = fieldLabels.get(i);
				if (fLabel.length() > 0) {
					label = fLabel + ":";
				}
				// A key missing from the first row makes get return null and toString throw. That
				// field is then skipped without a view.
				try {
					value = detailRows.get(0).get(fKey).toString();
				} catch (NullPointerException e) {
					continue;
				}
				// A null style sends "bookDesc" to the collapsible description area, and every
				// other field to a plain text line at normal size.
				if (fieldStyles.get(i) == null) {
					if ("bookDesc".equals(fKey)) {
						
						if (!TextUtils.isEmpty(value)) {
							// The label and the value are unescaped together, because the
							// description may hold XML entities.
							value = AppConfig.unescapeXml(label+value);

							LinearLayout expandZone = (LinearLayout) contentView
									.findViewById(R.id.linear_expand_textView_zone);
							expandZone.setVisibility(View.VISIBLE);
							ExpandableTextView expandableTextView = (ExpandableTextView) contentView
									.findViewById(R.id.expandableTextView);

							expandableTextView.setText(value);

							Button buttonToggle = (Button) contentView.findViewById(R.id.button_toggle);

							expandableTextView.setAnimationDuration(300L);
							expandableTextView.setInterpolator(new LinearInterpolator());
							expandableTextView.setExpandInterpolator(new LinearInterpolator());
							expandableTextView.setCollapseInterpolator(new LinearInterpolator());

							buttonToggle.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The button text is chosen from the state before toggling: an
									// expanded view is about to collapse, so the button offers
									// "more".
									buttonToggle.setText(expandableTextView.isExpanded() ? "more" : "less");
									expandableTextView.toggle();
								}
							});

							// Posted so that the check runs after layout. Before layout getLayout
							// can be null and no ellipsis can be measured.
							expandableTextView.post(new Runnable() {
								@Override
								public void run() {
									final Layout layout = expandableTextView.getLayout();
									if (layout != null) {
										final int lines = layout.getLineCount();
										if (lines > 0) {
											// 取得摘要位置
											final int ellipsisCount = layout.getEllipsisCount(lines - 1);
											// An ellipsis on the last visible line means the
											// collapsed text is cut off, so the toggle is shown.
											// Text that fits hides it.
											if (ellipsisCount > 0) {
												buttonToggle.setVisibility(View.VISIBLE);
												return;
											}
										}
										buttonToggle.setVisibility(View.GONE);
									}
								}
							});

						}
					} else {
						// 其他欄位，一般TextView
						TextView item = new TextView(context);
						value = label + value;
						item.setText(value);
						item.setTextColor(Color.parseColor("#" + "000000"));
						item.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								context.getResources().getInteger(R.integer.lib_list_normal));

						mainLayout.addView(item);
					}
				} else if (fieldStyles.get(i).equals("title")) {
					value = label + AppConfig.unescapeXml(value);
					TextView item = new TextView(context);
					item.setText(value);
					item.setTextColor(Color.parseColor("#" + "000000"));
					item.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							context.getResources().getInteger(R.integer.lib_list_title));

					mainLayout.addView(item);
				} else if (fieldStyles.get(i).equals("normal")) {
					TextView item = new TextView(context);
					value = label + value;
					item.setText(value);
					item.setTextColor(Color.parseColor("#" + "000000"));
					item.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							context.getResources().getInteger(R.integer.lib_list_normal));

					mainLayout.addView(item);
				} else if (fieldStyles.get(i).equals("notice")) {
					TextView item = new TextView(context);
					value = label + value;
					item.setText(value);
					item.setTextColor(Color.parseColor("#" + "228b22"));
					item.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							context.getResources().getInteger(R.integer.lib_list_notice));

					mainLayout.addView(item);
				} else if (fieldStyles.get(i).equals("warning")) {
					TextView item = new TextView(context);
					value = label + value;
					item.setText(value);
					item.setTextColor(Color.parseColor("#" + "dc143c"));
					item.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							context.getResources().getInteger(R.integer.lib_list_warning));

					mainLayout.addView(item);
				} else if (fieldStyles.get(i).equals("image")) {
					AppConfig.logDebug(value);
					ImageView item = (ImageView) contentView.findViewById(R.id.image);
					item.setVisibility(View.VISIBLE);
					if (!value.contains("http")) {
						item.setImageDrawable(AppConfig.loadDrawable(context, value));
					} else {
						ProgressBar pb = (ProgressBar) contentView.findViewById(R.id.progress_bar);
						pb.setVisibility(View.VISIBLE);
						AppConfig.loadImageWithGlide(getActivity(), value, item, pb);
					}
				}
			}
			LinearLayout primaryLayout = (LinearLayout) contentView.findViewById(R.id.main);
			// The main area is shown only after all fields have been added, so a partly filled
			// view is never seen.
			primaryLayout.setVisibility(View.VISIBLE);

		} else {
			showAlert("查無資料");
		}
	}

	/**
	 * The dialog cannot be cancelled, and its only button pops the back stack, so every alert
	 * shown this way leaves the detail page.
	 */
	private void showAlert(String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title)
				.setMessage(message).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().getSupportFragmentManager().popBackStack();
					}
				});
		alert.show();
	}

	@Override
	protected final void loadPage() {
		accountSession = UserSession.getInstance();
		AppConfig.logDebug("toLoadData");
		String pageSettings = "&parameter=nowpage:" + this.currentPage + "&parameter=pagesize:" + this.pageSize;
		loadTask = new BookHoldTask(getActivity(), accountSession, actionUrl + pageSettings);
		loadTask.addListener(new TaskListener() {

			@Override
			public void onFinished() {
				if (loadTask.getHandler() != null) {
					if (loadTask.isSucceeded()) {
						AppConfig.logDebug("got rows => " + ((BookDetailResult) loadTask.getHandler()).detailRows.size());

						bookData = (BookDetailResult) loadTask.getHandler();

						showDetail(bookData);

						// For GetBookDetail pages under one particular appFolderName, no action
						// buttons or notice are built at all.
						if (pageName.equals("GetBookDetail") && AppConfig.appFolderName.equals("tpml")) {

						} else {

							TextView addToFavorite = (TextView) contentView.findViewById(R.id.text_detail_favorite);
							TextView detailBranchBorrowIllBook = (TextView) contentView
									.findViewById(R.id.text_detail_branch_borrow);
							TextView launchApp = (TextView) contentView.findViewById(R.id.text_detail_launch_hyread);
							TextView detailReserve = (TextView) contentView.findViewById(R.id.text_detail_reserve);
							TextView shareSocial = (TextView) contentView.findViewById(R.id.text_detail_share);
							TextView detailCollections = (TextView) contentView
									.findViewById(R.id.text_detail_collections_title);
							TextView tpmlAdjustNumber = (TextView) contentView
									.findViewById(R.id.text_detail_collections_dynamic);

							// Add to my collections
							Map<String, Object> actionMap = findActionByMethod("MyCollectionQueryItems");
							if (actionMap != null) {
								@SuppressWarnings("unchecked")
								Map<String, Object> itemAction = (Map<String, Object>) actionMap
										.get("itemAction");
								final String name = itemAction.get("name").toString();
								final String method = itemAction.get("method").toString();
								final String module = itemAction.get("module").toString();
								final String actionUrl = buildActionUrl(actionMap, method, module);

								addToFavorite.setText(name);
								addToFavorite.setVisibility(View.VISIBLE);

								addToFavorite.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The action is looked up again at click time, so the
										// login check reads the itemAction as it stands now.
										@SuppressWarnings("unchecked")
										Map<String, Object> actionMap = findActionByMethod("MyCollectionQueryItems");

										@SuppressWarnings("unchecked")
										Map<String, Object> itemAction = ((Map<String, Object>) actionMap
												.get("itemAction"));
										// A missing needLogin counts as "false". When login is
										// needed, the user counts as logged in only if the session
										// has both a userId and a password. Otherwise
										// LoginFragment replaces this page with the same
										// arguments, the tabs are hidden and the click ends.
										String needLogon = (itemAction.get("needLogin") != null
												? itemAction.get("needLogin").toString() : "false");
										boolean hasLogon = needLogon.equals("true") ? true : false;
										if (hasLogon) {
											boolean hasLogged = (accountSession != null
													&& accountSession.userId != null
													&& accountSession.password != null) ? true : false;
											if (!hasLogged) {
												FragmentManager manager = getActivity().getSupportFragmentManager();
												FragmentTransaction transaction = manager.beginTransaction();
												Bundle newArguments = getArguments();

												Fragment newContent = new LoginFragment();
												newContent.setArguments(newArguments);
												transaction.replace(R.id.realtabcontent, newContent);
												transaction.addToBackStack(null);
												transaction.commit();

												MainTabActivity.setTabViewVisible(false);
												return;
											}
										}
										addToCollection(name, actionUrl);
									}
								});
							}
							// LaunchAnotherApp
							@SuppressWarnings("unchecked")
							Map<String, Object> actionMap1;
							Map<String, Object> launchAPPActionMap = null;
							// The other-app action is matched by module rather than by method,
							// again ignoring case. The first match wins.
							if (actionList != null) {
								ArrayList<Map<String, Object>> actionList1 = (ArrayList<Map<String, Object>>) actionList
										.get(0);
								for (int i = 0; i < actionList1.size(); i++) {
									actionMap1 = (Map<String, Object>) actionList1.get(i);
									if ((((Map<String, Object>) actionMap1.get("itemAction"))
											.get("module").toString().toLowerCase())
													.equals("LaunchAnotherApp".toLowerCase())) {
										launchAPPActionMap = actionMap1;
										break;
									}
								}
							}
							if (launchAPPActionMap != null) {
								Map<String, Object> itemAction = (Map<String, Object>) launchAPPActionMap
										.get("itemAction");
								final String name = itemAction.get("name").toString();
								final String launchMethod = itemAction.get("method").toString();
								final String module = itemAction.get("module").toString();
								final List<Map<String, String>> paramList = (ArrayList<Map<String, String>>) launchAPPActionMap
										.get("param");
								launchApp.setText(name);
								launchApp.setVisibility(View.VISIBLE);

								launchApp.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										AppConfig.logDebug("launchAnotherApp");
										String scheme = "", androidPackageName = "", gotoGooglePlayUrl = "";
										// Reads the scheme and package parameters from the
										// captured list. A package parameter also yields the store
										// page URL for that package.
										for (int i = 0; i < paramList.size(); i++) {
											String paramName = (String) (paramList.get(i)).get("name");
											if (paramName.equals("scheme")) {
												scheme = (String) (paramList.get(i)).get("value");
											} else if (paramName.equals("androidPackageName")) {
												androidPackageName = (String) (paramList.get(i))
														.get("value");
												gotoGooglePlayUrl = "https://play.google.com/store/apps/details?id="
														+ androidPackageName + "&hl=zh_TW";
											}
										}
										// Without a package parameter the click does nothing.
										if (androidPackageName.length() > 0) {
											boolean appInstalledOrNot = AppConfig.isPackageInstalled(getActivity(),
													androidPackageName);
											if (appInstalledOrNot) {
												
												// When the enableBringLoginHR3 flag is on and the
												// session has credentials, the account and password
												// are sent encrypted to the other app. Otherwise the
												// plain scheme is opened.
												if (getActivity().getResources().getBoolean(R.bool.enableBringLoginHR3)
														&& accountSession != null && accountSession.userId != null
														&& accountSession.password != null) {
													// The key text is the first path segment of the
													// scheme, so the scheme must have at least one path
													// segment.
													String pattern = (String)Uri.parse(scheme).getPathSegments().get(0);
													String account = accountSession.userId;
													String password = accountSession.password;
													String queryAccount = "account=" + account.trim() + "&" + "password=" + password.trim();	
													// The AES key is the hex digest of that segment. The
													// encrypted query is URL-encoded and appended to the
													// scheme as "&tag=frmlg:" followed by the
													// ciphertext.
													String AESkeyStr = CryptoUtils.digestHex(pattern.trim().getBytes());
													String encryptAccount = CryptoUtils.encryptAes(queryAccount,  AESkeyStr);
													final String loginUrl = scheme + "&tag=frmlg:" + URLEncoder.encode(encryptAccount);
													final String loginPackage = androidPackageName;

													new AlertDialog.Builder(context)
														.setMessage("是否開啟「" + launchMethod + "」並自動登入您的圖書館帳號以查看電子書資訊")
														.setCancelable(false).setPositiveButton("是",
																new DialogInterface.OnClickListener() {
			
																	@Override
																	public void onClick(DialogInterface dialog,
																			int which) {
																		Intent viewIntent = new Intent("android.intent.action.VIEW",
																				Uri.parse(loginUrl));
																		// The intent is limited to the checked package, so
																		// only that app receives the link carrying the
																		// credentials.
																		viewIntent.setPackage(loginPackage);
																		startActivity(viewIntent);
			
																	}
																})
														.setNegativeButton("否", null).show();
													// Returning here keeps the plain open-app dialog
													// below from also appearing.
													return;
												}
												
												final String urlToOpen = scheme;
												new AlertDialog.Builder(context)
														.setMessage("是否開啟「" + launchMethod + "」查看電子書資訊")
														.setCancelable(false).setPositiveButton("是",
																new DialogInterface.OnClickListener() {
			
																	@Override
																	public void onClick(DialogInterface dialog,
																			int which) {
																		Intent viewIntent = new Intent("android.intent.action.VIEW",
																				Uri.parse(urlToOpen));
																		startActivity(viewIntent);
			
																	}
																})
														.setNegativeButton("否", null).show();
											} else {
												// When the app is not installed, a confirmed dialog
												// opens the store page built from the package name.
												// "No" does nothing.
												final String urlGotoGooglePlay = gotoGooglePlayUrl;
												DialogInterface.OnClickListener appDialogClickListener = new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														switch (which) {
														case DialogInterface.BUTTON_POSITIVE: // 是
															Intent intent = new Intent("android.intent.action.VIEW",
																	Uri.parse(urlGotoGooglePlay));
															startActivity(intent);
															break;
														case DialogInterface.BUTTON_NEGATIVE: // 否
															break;
														}
													}
												};
												new AlertDialog.Builder(context)
														.setMessage(
																"您需安裝「" + launchMethod + "」來使用此功能。是否要至Google Play下載？")
														.setPositiveButton("是", appDialogClickListener)
														.setNegativeButton("否", appDialogClickListener)
														.show();
											}
										}
									}
								});

							} else { // GetIllHoldByMarcId
								// The inter-library hold button is built only when there is no
								// other-app action, because it sits in the else branch.
								Map<String, Object> actionMapIllHold = findActionByMethod("GetIllHoldByMarcId");
								if (actionMapIllHold != null) {
									@SuppressWarnings("unchecked")
									Map<String, Object> itemAction = (Map<String, Object>) actionMapIllHold
											.get("itemAction");
									final String name = itemAction.get("name").toString();
									final String method = itemAction.get("method").toString();
									final String module = itemAction.get("module").toString();
									final String actionUrl = buildActionUrl(actionMapIllHold, method, module);

									detailBranchBorrowIllBook.setText(name);
									detailBranchBorrowIllBook.setVisibility(View.VISIBLE);
									detailBranchBorrowIllBook.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											@SuppressWarnings("unchecked")
											Map<String, Object> actionMapIllHold = findActionByMethod(
													"GetIllHoldByMarcId");

											@SuppressWarnings("unchecked")
											Map<String, Object> itemAction = ((Map<String, Object>) actionMapIllHold
													.get("itemAction"));
											String needLogon = (itemAction.get("needLogin") != null
													? itemAction.get("needLogin").toString() : "false");
											boolean hasLogon = needLogon.equals("true") ? true : false;
											if (hasLogon) {
												boolean hasLogged = (accountSession != null
														&& accountSession.userId != null
														&& accountSession.password != null) ? true : false;
												if (!hasLogged) {
													FragmentManager manager = getActivity()
															.getSupportFragmentManager();
													FragmentTransaction transaction = manager.beginTransaction();
													Bundle newArguments = getArguments();

													Fragment newContent = new LoginFragment();
													newContent.setArguments(newArguments);
													transaction.replace(R.id.realtabcontent, newContent);
													transaction.addToBackStack(null);
													transaction.commit();

													MainTabActivity.setTabViewVisible(false);
													return;
												}
											}

											// Opens TargetTypeListFragment with the prebuilt
											// action URL, its method and module, and "zero" set to
											// true.
											FragmentManager manager = getActivity().getSupportFragmentManager();
											FragmentTransaction transaction = manager.beginTransaction();
											Fragment oFragment = null;
											Bundle oBundle = new Bundle();
											oBundle.putString("text", name);
											oBundle.putString("action", actionUrl);
											oBundle.putString("method", method);
											oBundle.putString("module", module);
											oBundle.putBoolean("zero", true);
											oFragment = new TargetTypeListFragment();
											oFragment.setArguments(oBundle);
											transaction.replace(R.id.realtabcontent, oFragment);
											transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
											transaction.addToBackStack(null);
											transaction.commit();
										}
									});
								}
							}
							// GetReserveHoldByMarcId
							Map<String, Object> actionMapReserveHold = findActionByMethod("GetReserveHoldByMarcId");
							if (actionMapReserveHold != null) {
								@SuppressWarnings("unchecked")
								Map<String, Object> itemAction = (Map<String, Object>) actionMapReserveHold
										.get("itemAction");
								final String name = itemAction.get("name").toString();
								final String method = itemAction.get("method").toString();
								final String module = itemAction.get("module").toString();
								final String actionUrl = buildActionUrl(actionMapReserveHold, method, module);

								detailReserve.setText(name);
								detailReserve.setVisibility(View.VISIBLE);
								detailReserve.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										@SuppressWarnings("unchecked")
										Map<String, Object> actionMapReserveHold = findActionByMethod(
												"GetReserveHoldByMarcId");

										@SuppressWarnings("unchecked")
										Map<String, Object> itemAction = ((Map<String, Object>) actionMapReserveHold
												.get("itemAction"));
										String needLogon = (itemAction.get("needLogin") != null
												? itemAction.get("needLogin").toString() : "false");
										boolean hasLogon = needLogon.equals("true") ? true : false;
										if (hasLogon) {
											boolean hasLogged = (accountSession != null
													&& accountSession.userId != null
													&& accountSession.password != null) ? true : false;
											if (!hasLogged) {
												FragmentManager manager = getActivity().getSupportFragmentManager();
												FragmentTransaction transaction = manager.beginTransaction();
												Bundle newArguments = getArguments();

												Fragment newContent = new LoginFragment();
												newContent.setArguments(newArguments);
												transaction.replace(R.id.realtabcontent, newContent);
												transaction.addToBackStack(null);
												transaction.commit();

												MainTabActivity.setTabViewVisible(false);
												return;
											}
										}

										@SuppressWarnings("unchecked")
										Map<String, Object> actionMapReserveHold2 = findActionByMethod(
												"GetReserveHoldByMarcId");

										@SuppressWarnings("unchecked")
										Map<String, Object> itemAction2 = ((Map<String, Object>) actionMapReserveHold2
												.get("itemAction"));
										// A disabled action shows its message in a dialog that
										// stays on this page. If disabled is "true" but no message
										// is given, the message is empty and the list still opens.
										String IsDisabled = (itemAction2.get("disabled") != null
												? itemAction2.get("disabled").toString() : "false");
										String disabledMessage = "";
										if (IsDisabled.equals("true")) {
											disabledMessage = itemAction2.get("disabledMessage") == null
													? "" : itemAction2.get("disabledMessage").toString();
										}
										if (!disabledMessage.equals("")) {
											AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
													.setTitle(title).setMessage(disabledMessage)
													.setPositiveButton(R.string.common_confirm,
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(DialogInterface dialog,
																		int which) {
																}
															});
											alert.show();

										} else {
											// Unlike the other list buttons, this bundle carries
											// only the text, the action and "zero", with no method
											// or module.
											FragmentManager manager = getActivity().getSupportFragmentManager();
											FragmentTransaction transaction = manager.beginTransaction();
											Fragment oFragment = null;
											Bundle oBundle = new Bundle();
											oBundle.putString("text", name);
											oBundle.putString("action", actionUrl);
											oBundle.putBoolean("zero", true);
											oFragment = new TargetTypeListFragment();
											oFragment.setArguments(oBundle);
											transaction.replace(R.id.realtabcontent, oFragment);
											transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
											transaction.addToBackStack(null);
											transaction.commit();
										}

									}
								});
							}
							// share
							Map<String, Object> actionMapShare = findActionByMethod("share");
							if (actionMapShare != null) {
								@SuppressWarnings("unchecked")
								Map<String, Object> itemAction = (Map<String, Object>) actionMapShare
										.get("itemAction");
								final String name = itemAction.get("name").toString();
								final String method = itemAction.get("method").toString();
								final String module = itemAction.get("module").toString();
								final String actionUrl = buildActionUrl(actionMapShare, method, module);
								@SuppressWarnings("unchecked")
								ArrayList<Map<String, String>> paramList = (ArrayList<Map<String, String>>) actionMapShare
										.get("param");

								shareSocial.setText(name);
								shareSocial.setVisibility(View.VISIBLE);
								shareSocial.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Map<String, String> socialParamMap = paramList.get(0);

										String socialName = (String) ((Map<String, String>) socialParamMap)
												.get("name").toString();
										String socialValue = (String) ((Map<String, String>) socialParamMap)
												.get("value").toString();

										Bundle socialBundle = new Bundle();
										socialBundle.putString("targetType", socialName);
										socialBundle.putString("targetUrl", socialValue);
										AppConfig.openTargetFragment(getActivity(), socialBundle);
									}
								});
							}
							// GetHoldByBid
							Map<String, Object> actionMapHold = findActionByMethod("GetHoldByBid");
							if (actionMapHold != null) {
								@SuppressWarnings("unchecked")
								Map<String, Object> itemAction = (Map<String, Object>) actionMapHold
										.get("itemAction");
								final String name = itemAction.get("name").toString();
								final String method = itemAction.get("method").toString();
								final String module = itemAction.get("module").toString();
								final String actionUrl = buildActionUrl(actionMapHold, method, module);

								RelativeLayout openRrealtionalLayout = (RelativeLayout) contentView
										.findViewById(R.id.rlt_detail_collections);
								openRrealtionalLayout.setVisibility(View.VISIBLE);
								// The text before "(" is the title and the text inside the
								// brackets is the count, e.g. "Holdings(12)" gives "Holdings" and
								// "12". A name without "(" is used whole.
								int openBracket = name.indexOf("(");
								detailCollections.setText(openBracket >= 0 ? name.subSequence(0, openBracket) : name);
								detailCollections.setVisibility(View.VISIBLE);
								// The count is set only when "(" is after index 0 and ")" is
								// present. For "(3)" the title becomes empty and the count view
								// keeps its layout text.
								if (name.indexOf("(") > 0 && name.indexOf(")") > 0) {
									tpmlAdjustNumber.setText(
											name.subSequence(name.indexOf("(") + 1, name.indexOf(")")).toString());
								}
								tpmlAdjustNumber.setVisibility(View.VISIBLE);
								openRrealtionalLayout.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										@SuppressWarnings("unchecked")
										Map<String, Object> actionMapHold = findActionByMethod("GetHoldByBid");

										@SuppressWarnings("unchecked")
										Map<String, Object> itemAction = ((Map<String, Object>) actionMapHold
												.get("itemAction"));
										String needLogon = (itemAction.get("needLogin") != null
												? itemAction.get("needLogin").toString() : "false");
										boolean hasLogon = needLogon.equals("true") ? true : false;
										if (hasLogon) {
											boolean hasLogged = (accountSession != null
													&& accountSession.userId != null
													&& accountSession.password != null) ? true : false;
											if (!hasLogged) {
												FragmentManager manager = getActivity().getSupportFragmentManager();
												FragmentTransaction transaction = manager.beginTransaction();
												Bundle newArguments = getArguments();

												Fragment newContent = new LoginFragment();
												newContent.setArguments(newArguments);
												transaction.replace(R.id.realtabcontent, newContent);
												transaction.addToBackStack(null);
												transaction.commit();

												MainTabActivity.setTabViewVisible(false);

												return;
											}
										}

										FragmentManager manager = getActivity().getSupportFragmentManager();
										FragmentTransaction transaction = manager.beginTransaction();
										Fragment oFragment = null;
										Bundle oBundle = new Bundle();
										oBundle.putString("text", name);
										oBundle.putString("action", actionUrl);
										oBundle.putString("method", method);
										oBundle.putString("module", module);
										oBundle.putBoolean("zero", true);
										oFragment = new TargetTypeListFragment();
										oFragment.setArguments(oBundle);
										transaction.replace(R.id.realtabcontent, oFragment);
										transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
										transaction.addToBackStack(null);
										transaction.commit();
									}
								});
							}
							
							// Shows GipApplication's serverUrl, parsed as HTML, in the display
							// text view whenever it is not empty.
							String notice = GipApplication.getInstance().serverUrl;
							if(!TextUtils.isEmpty(notice)) {
								displayTextView.setText(Html.fromHtml(notice));
							}
						}
					}
				}
			}
		});
		// The request starts only after its listener is attached.
		loadTask.execute();

	}

	@Override
	public void onDetach() {
		// The pending request is cancelled at stop, detach and destroy, so its callback does not
		// run against a page that has left the screen.
		super.onDetach();
		cancelLoadTask();
	}

	@Override
	public void onStop() {
		super.onStop();
		cancelLoadTask();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelLoadTask();
	}

	/**
	 * Only a task that has not finished is cancelled, with interruption allowed. With no request
	 * yet, nothing happens.
	 */
	private void cancelLoadTask() {
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}
	}
}
