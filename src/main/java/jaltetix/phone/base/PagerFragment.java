/*
 * Shows the menu XML's Page elements as swipeable pages. onCreate reads the screen's arguments,
 * loads the shared menu document, counts its Page elements and can hide the main tab bar.
 * onCreateView sets the title and optional background, attaches the nested PageAdapter to the
 * ViewPager and opens on the middle page. The adapter builds a MenuGridFragment for a Page element
 * when the pager asks for that position. It uses the child fragment manager, so the pages are
 * nested inside this fragment.
 */
package jaltetix.phone.base;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.MenuXmlLoader;
import jaltetix.phone.app.ResourceIds;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PagerFragment extends BaseFragment {
	final class PageAdapter extends FragmentStatePagerAdapter {
		/**
		 * Starts at 1 and is raised to pageCount in onCreateView only when at least one Page
		 * exists, so the pager always reports at least one slot.
		 */
		int count = 1;

		public PageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final Fragment getItem(int position) {
			new StringBuilder().append("getItem(").append(position).append(")");
			// This returns null only when there are no Page elements: count stays 1, pageCount is
			// 0, and position 0 is not below 0.
			if (position >= pageCount) {
				return null;
			}
			// pages.item(position) is the Page element at that index in document order.
			return new MenuGridFragment(pages.item(position));
		}

		@Override
		public final int getCount() {
			return count;
		}
	}

	private PageAdapter adapter;
	private ViewPager pager;
	private NodeList pages;
	private int pageCount = 1;
	protected View rootView;
	private FragmentManager fragmentManager;
	private String groupId;
	private String extraKey;
	private String subtitle;
	private String titleKey;
	private String pageTitle;
	private String backgroundImage;
	private MenuXmlLoader xmlSource;
	/**
	 * Static, so every instance shares the loaded root element and each onCreate replaces it.
	 */
	private static Element xmlPages;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		groupId = args.getString(AppConfig.idAttr);
		titleKey = args.getString(AppConfig.menuTypeAttr);
		subtitle = args.getString(AppConfig.targetTypeAttr);
		extraKey = args.getString(AppConfig.targetIdAttr);
		pageTitle = args.getString(AppConfig.textAttr);
		backgroundImage = args.getString(AppConfig.backgroundImageAttr2);

		xmlSource = MenuXmlLoader.getInstance();
		xmlPages = xmlSource.loadDocument(getActivity());
		pages = xmlPages.getElementsByTagName("Page");

		pageCount = pages.getLength();

		// The child manager is used because the page fragments live inside this fragment's view.
		fragmentManager = getChildFragmentManager();
		adapter = new PageAdapter(fragmentManager);

		String hideTabbar = args.getString(AppConfig.hideTabbarAttr);

		// Only the exact string "true" hides the tab bar. The lookup goes through the static
		// MainTabActivity.activity and does nothing if that view has no tab bar container.
		if (hideTabbar != null && hideTabbar.equals("true")) {
			if (MainTabActivity.activity
					.findViewById(ResourceIds.IdRes2.tab_bar_container) != null) {
				RelativeLayout tabBarLayout = (RelativeLayout) MainTabActivity.activity
						.findViewById(ResourceIds.IdRes2.tab_bar_container);
				tabBarLayout.setVisibility(View.GONE);
			}

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		MainTabActivity.setTitleText(pageTitle);
		AppConfig.setActionBarTitle(getActivity(), pageTitle);

		container.removeAllViews();
		rootView = inflater.inflate(ResourceIds.LayoutRes.mp_page_based,
				container, false);
		ImageView imgPageBg = (ImageView) rootView
				.findViewById(ResourceIds.IdRes2.imgPageBg);
		new StringBuilder().append("backgroundImage = ").append(backgroundImage);

		// A missing or empty background name leaves the background ImageView as inflated.
		if (backgroundImage != null && backgroundImage.length() > 0) {
			Drawable drawIconBg = AppConfig.loadDrawable(getActivity(),
					backgroundImage);
			imgPageBg.setImageDrawable(drawIconBg);
		}

		pager = (ViewPager) rootView.findViewById(ResourceIds.IdRes2.pager);
		pager.setAdapter(adapter);

		if (pageCount > 0) {
			// The count is changed after setAdapter, so the notifyDataSetChanged call below is
			// what makes the pager use the new count.
			adapter.count = pageCount;
		}
		 // Opens on the middle page using ceil(pageCount/2) - 1. For example, 5 pages give
		 // ceil(2.5) - 1 = 2 (the third page) and 4 pages give 1. With no pages the result is -1,
		 // which ViewPager clamps to 0.
		 pager.setCurrentItem((int)Math.ceil((double)pageCount/2d) - 1);
		adapter.notifyDataSetChanged();
		new StringBuilder().append("PageView is in page ").append(
				pager.getCurrentItem()).append("@2");
		return rootView;
	}

	/**
	 * This does not call super, so nothing is written to outState for this fragment.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
}
