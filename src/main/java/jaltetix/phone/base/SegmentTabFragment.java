/*
 * Shows one menu segment as tabs, one per child element of the Node whose id matches the segment
 * id in the arguments. Each tab carries that child's id and text in a Bundle. The nested
 * TabManager turns tab switches into fragment transactions: it detaches the previous tab's
 * fragment and creates a fresh SegmentListFragment for the selected tab in the realtabcontents
 * container. onCreate must run first so that segmentId and title are set before onCreateView
 * builds the tabs.
 */
package jaltetix.phone.base;

import static jaltetix.phone.app.AppConfig.idAttr;
import static jaltetix.phone.app.AppConfig.logDebug;
import static jaltetix.phone.app.AppConfig.menuTypeAttr;
import static jaltetix.phone.app.AppConfig.targetIdAttr;
import static jaltetix.phone.app.AppConfig.targetTypeAttr;
import static jaltetix.phone.app.AppConfig.textAttr;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.MenuXmlLoader;
import jaltetix.phone.app.R;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SegmentTabFragment extends Fragment {

	private View rootView = null;
	private String segmentId;
	private String segmentType;
	private String kind;
	private String kindValue;
	private String title;

	private TabHost tabHost;
	/**
	 * Created with each view, so tab bookkeeping lasts only as long as that view.
	 */
	private TabManager tabManager;
	private MenuXmlLoader configLoader;
	/**
	 * Static, so every instance shares it; each onCreateView replaces it.
	 */
	private static Element xmlRoot;
	private NodeList nodes;

	private Bundle args = new Bundle();
	Map<Integer, Object> itemArgs = new HashMap<Integer, Object>();

	public SegmentTabFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logDebug("onCreate");
		Bundle bundle = this.getArguments();
		segmentId = bundle.getString(idAttr);
		segmentType = bundle.getString(menuTypeAttr);
		kind = bundle.getString(targetTypeAttr);
		kindValue = bundle.getString(targetIdAttr);
		title = bundle.getString(textAttr);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Clears the container before this fragment's view is added.
		container.removeAllViews();
		rootView = inflater.inflate(R.layout.segment_tab, container, false);
		tabHost = (TabHost) rootView.findViewById(R.id.TabHost01);
		// A TabHost found by id must be set up before any tab is added.
		tabHost.setup();
		// TabManager registers itself as the tab change listener, so it has to exist before the
		// first addTab.
		tabManager = new TabManager(getActivity(), tabHost, R.id.realtabcontents);

		configLoader = MenuXmlLoader.getInstance();
		// 載入XML
		xmlRoot = configLoader.loadDocument(this.getActivity());
		// 取得所有Node
		nodes = xmlRoot.getElementsByTagName("Node");
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == 1) {
				Element nodeElement = (Element) nodes.item(i);
				if (nodeElement.getAttribute(idAttr).equals(segmentId)) {
					NodeList nodeList = nodeElement.getChildNodes();
					for (int j = 0; j < nodeList.getLength(); j++) {
						if (nodeList.item(j).getNodeType() == 1) {
							Element pageElement = (Element) nodeList.item(j);

							// Tab arguments carry only the page's id and text, under the literal
							// keys id and text.
							Bundle bundle = new Bundle();
							bundle.putString("id", pageElement.getAttribute(idAttr));
							bundle.putString("text", pageElement.getAttribute(textAttr));
							// The page id becomes the tab tag that onTabChanged uses to find the
							// TabInfo, and the text becomes the visible label; two pages with the
							// same id share one tag, and the later TabInfo replaces the earlier
							// one.
							tabManager.addTab(
									tabHost.newTabSpec(pageElement.getAttribute("id")).setIndicator(pageElement.getAttribute("text")),
									SegmentListFragment.class, bundle);
						}
					}
				}
			}
		}

		// Uses the title read from the arguments in onCreate.
		MainTabActivity.setTitleText(title);
		return rootView;
	}

	/**
	 * Maps tab tags to TabInfo records and swaps fragments in the containerId view whenever the
	 * TabHost reports a tab change; currentTab tracks the tab whose fragment is shown.
	 */
	public static final class TabManager implements TabHost.OnTabChangeListener {
		private final FragmentActivity activity;
		private final TabHost tabHost;
		private final int containerId;
		private final HashMap<String, TabInfo> tabsByTag;
		private TabInfo currentTab;

		/**
		 * Class and arguments used to build a tab's fragment; fragment holds the instance last
		 * created for it.
		 */
		static final class TabInfo {
			private final String tag;
			private final Class<?> clazz;
			private final Bundle args;
			private Fragment fragment;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				tag = _tag;
				clazz = _class;
				args = _args;
			}

		}

		/**
		 * TabHost needs a content view for each tab; a zero-size empty view fills that slot
		 * because the real content is the fragment placed in the container.
		 */
		static final class DummyTabContentFactory implements
				TabHost.TabContentFactory {
			private final Context context;

			public DummyTabContentFactory(Context ctx) {
				this.context = ctx;
			}

			@Override
			public final View createTabContent(String tag) {
				View button = new View(context);
				button.setMinimumWidth(0);
				button.setMinimumHeight(0);
				return button;
			}

		}

		public TabManager(FragmentActivity act, TabHost th, int cID) {
			this.tabsByTag = new HashMap<String, TabInfo>();
			this.activity = act;
			this.tabHost = th;
			this.containerId = cID;
			tabHost.setOnTabChangedListener(this);
		}

		public final void addTab(TabHost.TabSpec tabSpec, Class<?> clazz, Bundle args) {
			tabSpec.setContent(new DummyTabContentFactory(activity));
			String tag = tabSpec.getTag();
			TabInfo tabInfo = new TabInfo(tag, clazz, args);
			// A fragment already registered under this tag is detached so that it does not show
			// before its tab is chosen.
			tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
			if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
				ft.detach(tabInfo.fragment);
				ft.commit();
			}

			// Stored before tabHost.addTab because TabHost selects the first tab added and reports
			// it to onTabChanged, which looks the TabInfo up in this map.
			this.tabsByTag.put(tag, tabInfo);
			this.tabHost.addTab(tabSpec);
		}

		@Override
		public final void onTabChanged(String tabId) {
			TabInfo newTab = this.tabsByTag.get(tabId);

			// Reselecting the current tab does nothing.
			if (this.currentTab != newTab) {
				FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();

				if (this.currentTab != null) {
					if (this.currentTab.fragment != null) {
						ft.detach(this.currentTab.fragment);
					}

				} else {
					AppConfig.logDebug("mLastTab == null");
				}

				if (newTab != null) {
					// A new instance is made on every switch, so a tab's list is rebuilt each time
					// the tab is selected.
					newTab.fragment = Fragment.instantiate(this.activity,
							newTab.clazz.getName(), newTab.args);
					ft.add(this.containerId, newTab.fragment, newTab.tag);

					if (newTab.fragment != null) {
						// Pops the activity's most recent back-stack entry, such as a page a list
						// row opened, before the new tab's fragment takes the container.
						this.activity.getSupportFragmentManager()
								.popBackStack();
						ft.replace(containerId, newTab.fragment);
						ft.attach(newTab.fragment);
					}
				}

				// An unknown tab id leaves currentTab null, so the next switch has nothing to
				// detach.
				this.currentTab = newTab;
				ft.commit();

			}
		}

	}
}
