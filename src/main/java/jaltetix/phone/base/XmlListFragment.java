/*
 * Builds a menu list screen from the shared menu XML. onCreate keeps this screen's arguments and
 * gathers every Node element. onCreateView sizes an optional theme background, turns the children
 * of the Node whose id matches this screen's id into display maps plus one navigation Bundle per
 * row, then calls setupListView. Rows and Bundles share the same 0-based index, which is how a tap
 * finds its Bundle. The base setupListView binds a "t1" template adapter. A tap on an
 * AccountManager row either logs out through LogoutTask or opens LoginFragment; any other row goes
 * to AppConfig.openTargetFragment. Subclasses override setupListView, and some override
 * onCreateView, to show the same data differently.
 */
package jaltetix.phone.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.messaging.FirebaseMessaging;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.MenuXmlLoader;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.targettype.hylib.LoginFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlListFragment extends BaseFragment {

	private Bundle pendingArgs = new Bundle();
	/**
	 * Maps each row position to that row's navigation Bundle. Subclasses pass it to their adapters
	 * and read it on tap. A rebuild overwrites entries under the same keys rather than clearing
	 * the map.
	 */
	public Map<Integer, Object> bundles = new HashMap<Integer, Object>();
	/**
	 * Static, so every instance shares the loaded root element and each onCreate replaces it.
	 */
	private static Element xmlRoot;
	BaseAdapter adapter;
	private Context activity;
	
	UserSession accountManager;
	protected View rootView;	
	private String groupId;
	private NodeList nodes;
	private String title;
	
	private String iconKey;
	private String detailText;
	private String pageId;
	private MenuXmlLoader xmlSource;
	private String themeBackground;

	/**
	 * One map per row with keys such as "title" and "image", in the same order as the keys of
	 * bundles. It is public so subclass adapters can be given it.
	 */
	public List<Map<String, Object>> items;
	private ProgressDialog progressDialog;
	/**
	 * Cleared when a LogoutTask is cancelled. Nothing sets it back to true, so later logout tasks
	 * from this fragment skip the logout call.
	 */
	private boolean shouldRefresh = true;
	private boolean themeApplied = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		activity=getActivity();
		groupId = args.getString(AppConfig.idAttr);
		pageId = args.getString(AppConfig.menuTypeAttr);
		detailText = args.getString(AppConfig.targetTypeAttr);
		iconKey = args.getString(AppConfig.targetIdAttr);
		title = args.getString(AppConfig.textAttr);
		themeBackground = args.getString(AppConfig.themeBackgroundAttr);
		new StringBuilder().append("curThemeBackground = ").append(themeBackground);
		xmlSource = MenuXmlLoader.getInstance();
		xmlRoot = xmlSource.loadDocument(getActivity());
		// Collects Node elements at any depth in document order; buildItems later keeps only the
		// one whose id matches groupId.
		nodes = xmlRoot.getElementsByTagName("Node");
		AppConfig.logDebug("onCreate");

		accountManager = UserSession.getInstance();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		MainTabActivity.setTitleText(title);
		AppConfig.setActionBarTitle(getActivity(), title);
		// The container can be null, so it is only cleared when present.
		if (container != null) {
			container.removeAllViews();
		}
		rootView = inflater.inflate(ResourceIds.LayoutRes.list, container, false);

		// Runs only when a theme background is given. The image ImageView is then sized to the
		// full display in pixels, e.g. 1080 by 1920. The loaded drawable is cast to
		// BitmapDrawable, so the theme image must be a bitmap.
		if (themeBackground != null && themeBackground.length() > 0) {
			// set theme background
			RelativeLayout rl_Background = (RelativeLayout) rootView.findViewById(ResourceIds.IdRes2.wrapperLayout);
			Drawable drawIconBg = AppConfig.loadDrawable(activity, themeBackground);
			new StringBuilder().append("curThemeBackground = ").append(themeBackground);

			DisplayMetrics displaymetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// 螢幕寬高
			int imgHeight = displaymetrics.heightPixels;
			int imgWidth = displaymetrics.widthPixels;
			int bgWidth = ((BitmapDrawable) drawIconBg).getBitmap().getWidth();
			int bgHeight = ((BitmapDrawable) drawIconBg).getBitmap().getHeight();
			ImageView iv_imageView = (ImageView) rl_Background.findViewById(ResourceIds.IdRes2.iv_background);
			iv_imageView.setLayoutParams(new LinearLayout.LayoutParams(imgWidth, imgHeight));
		}

		// items must exist before setupListView, which logs the list and hands it to the adapter.
		items = buildItems();
		setupListView();

		return rootView;
	}

	/**
	 * 分析XML資料，並轉成List<Map<String>>型態以顯示在ListView裡面
	 */
	private List<Map<String, Object>> buildItems() {

		// Starts a fresh row list on each build.
		items = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < nodes.getLength(); i++) {

			if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element item = (Element) nodes.item(i);

			if (item.getAttribute(AppConfig.idAttr).equals(this.groupId)) {

				NodeList childNodes = item.getChildNodes();
				// Non-element children such as whitespace text are skipped, so bundleIndex counts
				// only element rows and stays equal to the row's position in items. For example,
				// the children text, Item, text, Item give indexes 0 and 1.
				int bundleIndex = 0;
				for (int j = 0; j < childNodes.getLength(); j++) {
					if (childNodes.item(j).getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					Map<String, Object> mapItem = new HashMap<String, Object>();
					Bundle args = new Bundle();
					Element itemE = (Element) childNodes.item(j);
					mapItem.put("title", itemE.getAttribute(AppConfig.textAttr));
					mapItem.put(AppConfig.targetTypeAttr,
							itemE.getAttribute(AppConfig.targetTypeAttr));
					mapItem.put(AppConfig.menuTypeAttr,
							itemE.getAttribute(AppConfig.menuTypeAttr));
					mapItem.put(AppConfig.moduleAttr,
							itemE.getAttribute(AppConfig.moduleAttr));
					mapItem.put("image", itemE.getAttribute(AppConfig.iconAttr));
					mapItem.put(AppConfig.backgroundImageAttr2,
							itemE.getAttribute(AppConfig.backgroundImageAttr2));
					if (itemE.getAttribute(AppConfig.controllerAttr) != null) {
						mapItem.put(AppConfig.controllerAttr,
								itemE.getAttribute(AppConfig.controllerAttr));
					}
					if (itemE.getAttribute(AppConfig.cellImageAttr) != null) {
						mapItem.put(AppConfig.cellImageAttr,
								itemE.getAttribute(AppConfig.cellImageAttr));
					}

					// The Bundle is filled from the element first. The theme, image and child-tag
					// values put afterwards replace any keys of the same name.
					args = AppConfig.fillBundleFromElement(args, itemE);					
					// The theme background is copied into each row's map and Bundle, so it goes
					// with the row into openTargetFragment.
					if (themeBackground != null && themeBackground.length() > 0) {
						// set theme background bundle
						mapItem.put(AppConfig.themeBackgroundAttr, themeBackground);
						args.putString(AppConfig.themeBackgroundAttr, themeBackground);
						new StringBuilder().append("put curThemeBackground:")
								.append(themeBackground)
								.append(" on item ").append(j);
					}
					args.putString(AppConfig.imageAttr2,
							itemE.getAttribute(AppConfig.iconAttr));
					// Child elements of the row add extra Bundle keys: a promotion tag adds its
					// count and default, phone and pad values, and a template tag adds its own
					// default, phone and pad values. Other tags are ignored.
					NodeList cNodes = childNodes.item(j).getChildNodes();
					for (int k = 0; k < cNodes.getLength(); k++) {
						if (cNodes.item(k).getNodeType() != Node.ELEMENT_NODE) {
							continue;
						}
						Element cN = (Element) cNodes.item(k);
						if (cN.getNodeName().equals(AppConfig.titleTag)) {
							args.putString(AppConfig.titleTag,
									item.getTextContent());
							continue;
						}
						if (cN.getNodeName().equals(AppConfig.promotionTag)) {
							args.putString(AppConfig.countAttr,
									cN.getAttribute(AppConfig.countAttr));
							args.putString(AppConfig.defaultValue1,
									cN.getAttribute(AppConfig.defaultValue1));
							args.putString(AppConfig.androidPhoneValue,
									cN.getAttribute(AppConfig.androidPhoneValue));
							args.putString(AppConfig.androidPadValue,
									cN.getAttribute(AppConfig.androidPadValue));
							continue;
						}
						if (cN.getNodeName().equals(AppConfig.templateTag)) {
							args.putString(AppConfig.defaultValue2,
									cN.getAttribute(AppConfig.defaultValue2));
							args.putString(AppConfig.androidPhoneValue2,
									cN.getAttribute(AppConfig.androidPhoneValue2));
							args.putString(AppConfig.androidPadValue2,
									cN.getAttribute(AppConfig.androidPadValue2));
							args.putString(AppConfig.androidPadValue,
									cN.getAttribute(AppConfig.androidPadValue));
							continue;
						}
					}

					new StringBuilder().append("put args with themeBackgroundColor is ").append(args.getString(AppConfig.themeBackgroundAttr)).append(" @bundleIndex = ").append(bundleIndex);
					// The key matches this row's position in items, because both are added
					// together here.
					this.bundles.put(bundleIndex, args);
					++bundleIndex;
					items.add(mapItem);
				}

			}
		}

		return items;
	}

	protected void setupListView() {
		
		ListView listView = (ListView) rootView
				.findViewById(ResourceIds.IdRes2.listView);
		AppConfig.logDebug("setListView listItemsData="
				+ this.items.toString());

		Bundle args = new Bundle();
		// The whole position-to-Bundle map goes to the template adapter under "bundleItem".
		args.putSerializable("bundleItem",
				(Serializable) this.bundles);
		
		this.adapter = AppConfig.createPageTemplate(getActivity(),
				"t1", this.items, args);

		listView.setAdapter(this.adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The stored Bundle is used directly, so changes made here stay in the map for
				// later taps.
				Bundle args = (Bundle) bundles.get(position);
				new StringBuilder().append("themeBackground in bundle is:").append(args.getString(AppConfig.themeBackgroundAttr));
				String t = args.getString(AppConfig.textAttr);
				args.putString(AppConfig.textAttr, t);
				// A row whose module is "AccountManager" acts as a login toggle. With both userId
				// and tokenId set, the session counts as logged in and logout runs; otherwise
				// LoginFragment opens.
				if (args.getString("module") != null
						&& args.getString("module").equals(
								"AccountManager")) {
					accountManager = UserSession.getInstance();

					if (accountManager != null && accountManager.userId != null && accountManager.tokenId != null) {
						// 已登入則執行登出
						LogoutTask logoutTask = new LogoutTask();
						logoutTask.execute();
					} else {
						// The tab bar is hidden while the login screen is shown.
						MainTabActivity.setTabViewVisible(false);
						FragmentManager fm = getActivity().getSupportFragmentManager();
						FragmentTransaction transaction = fm.beginTransaction();
						LoginFragment newFragment = new LoginFragment();
						newFragment.loginSuccessListener = new LoginFragment.LoginSuccessListener() {
							
							@Override
							public void onLoginSuccess() {
								// On successful login, only the list is redrawn.
								adapter.notifyDataSetChanged();
							}
						};
						// The login screen replaces the tab content. Because it is on the back
						// stack, Back returns to this list.
						transaction.replace(ResourceIds.IdRes2.realtabcontent,
								newFragment);
						transaction.addToBackStack(null);
						transaction.commit();
					}
				} else {
					new StringBuilder().append("click on position, curThemeBackground = ").append(args.getString(AppConfig.themeBackgroundAttr, "(null)"));
					AppConfig.openTargetFragment(getActivity(), args);

				}
			}
		});
	}

	/**
	 * Runs the session logout off the UI thread behind a progress dialog. It then redraws the
	 * list, rebuilds the main tabs from the session and pops one back-stack entry if there is one.
	 */
	@SuppressWarnings("deprecation")
	public final class LogoutTask extends AsyncTask<Object, Integer, Void> {

		private List<TaskListener> listeners = new ArrayList<TaskListener>();

		@Override
		protected void onPreExecute() {

			progressDialog = ProgressDialog.show(getActivity(), "登出中",
					"請稍後...");

			// The channel is read on the UI thread before logout() runs in the background. The
			// topic name is the string resource followed by the channel (digested when
			// enableFCMUserIdEncrypt, as at login), lower-cased; the registered readers' topic is
			// dropped with it. Nothing is done when FCM is off or the channel is empty.
			if (AppConfig.openFcm) {
				if (UserSession.getInstance() != null && !TextUtils.isEmpty(UserSession.getInstance().userId)) {
					String topicName = getString(ResourceIds.StringRes.specified_channel)+ AppConfig.fcmChannel(getActivity(), UserSession.getInstance().userId);
					FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName.toLowerCase());
					FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(ResourceIds.StringRes.all_registered_channel));
				}
			}
			adapter.notifyDataSetChanged();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... params) {

			
			return refreshAccount();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (!isCancelled()) {
				super.onProgressUpdate(values);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// This is the dialog that onPreExecute stored in the fragment's progressDialog field.
			progressDialog.dismiss();
			for (TaskListener l : this.listeners) {
				l.onFinished();
			}
			adapter.notifyDataSetChanged();
			// The tabs are rebuilt from the session's mainTabs once the logout has finished.
			MainTabActivity.refreshTabs(UserSession.getInstance().mainTabs, false);
			int bCount = getActivity().getSupportFragmentManager()
					.getBackStackEntryCount();
			// Only the top entry is popped, and only when the back stack is not empty.
			if (bCount > 0) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
			super.onPostExecute(result);
		}

		/**
		 * 背景執行登出
		 *@return Void
		 */
		private Void refreshAccount() {

			// Skipped after a cancel, because onCancelled clears shouldRefresh.
			if (shouldRefresh) {
				if (accountManager != null) {
					accountManager.logout();
				}
				try {
					// The progress dialog stays up for at least this 300 ms pause after logout.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					AppConfig.logDebug(e.getMessage());
				}
			}
			return null;

		}

		@Override
		protected void onCancelled() {
			shouldRefresh = false;
			AppConfig.logDebug("onCancelled");
			super.onCancelled();
		}

	}
}
