/*
 * A list screen built on TargetListFragment that reads a HomePageHandler reply and shows it in one
 * of two ways. It can show a category list whose taps reopen this target filtered by CatCode. Or
 * it can show a three-per-row grid of the items whose attribute matches the filter from the
 * arguments. onCreate takes the filter attribute, value and match mode from the arguments, and
 * setupListView applies them. The search bar writes a new filter back into the same arguments
 * before opening the next view. A tap on a grid item opens its link in an outside viewer.
 */
package jaltetix.phone.targettype;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.phone.adapter.BookShelfListAdapter;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.R;
import jaltetix.phone.gip.model.CategoryItem;
import jaltetix.phone.model2.HomePageHandler;
import jaltetix.phone.search.SearchListener;
import jaltetix.phone.utils.TargetItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows either a category list or a grid of items three per row, filtered by one attribute.
 */
public final class ReaderLpFragment extends TargetListFragment {
	private BookShelfListAdapter adapter;
	private ListView listView;

	/**
	 * Items per grid row; set to 3 in setupListView.
	 */
	private int  columnCount;
	private String  searchFlag;
	private String keyword2;
	private String filterAttr, filterValue;
	/**
	 * True for substring matching, false for exact equality.
	 */
	private boolean filterIsLike ;
	/**
	 * These keys carry the filter in the arguments bundle and are written back when a filtered
	 * view is opened.
	 */
	private final String isLikeKey ="FILTER_IS_LIKE" , attrKey = "FILTER_ATTR", valueKey= "FILTER_VALUE" ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needs an arguments bundle; each string read here is null when its key is missing.
		this.searchFlag = this.getArguments().getString(AppConfig.enableLocalSearchAttr);
		this.keyword2 = this.getArguments().getString(AppConfig.searchHintAttr);
		this.filterAttr = this.getArguments().getString(attrKey);
		this.filterValue = this.getArguments().getString(valueKey);
		// A missing flag reads as false, which means exact match.
		this.filterIsLike = this.getArguments().getBoolean(isLikeKey);
	}

	@Override
	protected final void initParser() {
		// Chooses the handler whose getCatList, getArticles and getArticleLinks results
		// setupListView reads.
		this.parser = new HomePageHandler();
	}

	@Override
	protected final void setupListView() {
		listView = (ListView)rootView.findViewById(R.id.listView);

		this.columnCount = 3;

		if (showCatList) {
			// No click listener goes to the adapter here; the list view below handles category
			// taps.
			adapter = new BookShelfListAdapter(getActivity(), columnCount, null);
			adapter.shelfItems = parser.getCatList();
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> arg0, View arg1,int index, long arg3) {

					// Reads the same list that was given to the adapter, so index matches the
					// tapped row.
					CategoryItem item = (CategoryItem) parser.getCatList().get(index);

					// The shared arguments bundle is changed in place and passed on, so the opened
					// view inherits every other key from this one.
					arguments.putSerializable(AppConfig.textAttr, item.name);
					arguments.putBoolean("COME_FROM_CAT", true);

					arguments.putString(valueKey, item.code);
					// A category opens the item list filtered by an exact CatCode match.
					arguments.putString(attrKey, "CatCode");
					arguments.putBoolean(isLikeKey, false); 

					// Local search is turned off for the opened view.
					arguments.putString(AppConfig.enableLocalSearchAttr, "false");			
					// An "updatable" mode is replaced by null under the update-mode key, so the
					// opened view does not receive it.
					if (updateMode !=null && updateMode.equals("updatable") ) {
						arguments.putString(AppConfig.updateModeAttr, null);
					}

					AppConfig.openTargetFragment(getActivity(), arguments);
				}
			});

		} else {
			// Grid mode hands the adapter itemClickListener, which reads adapter.books back to
			// find the tapped item.
			adapter = new BookShelfListAdapter(getActivity(), columnCount, itemClickListener);
			BookShelfListAdapter shelfAdapter = adapter;
			List<TargetItem> books = new ArrayList<>();
			// The list stays empty unless both filter attribute and value are set. Item and target
			// lists are read by the same index, so they must be parallel. Each item map needs
			// filterAttr, title and image, and each target map needs targetType and targetUrl.
			if (filterAttr != null && filterValue != null) {
				for (int i = 0; i < parser.getArticles().size(); i++) {
					Map data = (Map) parser.getArticles().get(i);
					// Exact mode uses equals. Like mode is a case-sensitive substring test.
					if (!filterIsLike && data.get(filterAttr).equals(filterValue)
							|| filterIsLike && data.get(filterAttr).toString().indexOf(filterValue) >= 0) {
						Map<String, String> target = (Map) parser.getArticleLinks().get(i);
						TargetItem item = new TargetItem();
						// Every item takes this view's catCode, not a value from the data.
						item.catCode = catCode;
						item.targetType = target.get("targetType").toString();
						item.targetUrl = target.get("targetUrl").toString();
						item.title = data.get("title").toString();
						item.image = data.get("image").toString();
						books.add(item);
					}
				}
			}
			shelfAdapter.books = books;
			// item size derived from the screen width, three per row with a 4:3 aspect
			double screenWidth = shelfAdapter.context.getResources().getDisplayMetrics().widthPixels;
			double width = screenWidth * 1.0;
			// Example: a 1080 px wide screen gives padding (int) 21.6 = 21, cellWidth 360 − 21 =
			// 339, and cellHeight 339 / 3 × 4 = 452.
			shelfAdapter.padding = (int) (width / 100.0 * 2.0);
			shelfAdapter.cellWidth = (int) (width / 3.0) - shelfAdapter.padding;
			double itemWidth = shelfAdapter.cellWidth;
			shelfAdapter.cellHeight = (int) (itemWidth * 1.0 / 3.0 * 4.0);
			listView.setAdapter(adapter);
		}

		if (searchBar!= null) {
			// The search bar shows the current filter value, which may be null.
			searchBar.setSearchWord(filterValue);
			searchBar.resetSearch();
			searchBar.invalidate();
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		rootView = super.onCreateView(inflater, container, savedInstanceState);

		// Search is offered only when the flag is exactly "true".
		if ( searchFlag !=null && searchFlag.equals("true")) {
			this.setupSearchBar(keyword2, new SearchListener() {
				@Override
				public final void onSearch(String keyword) {

					// A search opens the list filtered by a substring match on title.
					arguments.putSerializable(AppConfig.textAttr, title);
					arguments.putString(AppConfig.enableLocalSearchAttr, "true");
					arguments.putBoolean("COME_FROM_CAT", true);

					arguments.putBoolean(isLikeKey, true); 
					// Example: searching "ava" lists items whose title contains "ava", such as
					// "Java", but not "JAVA".
					arguments.putString(valueKey, keyword);
					arguments.putString(attrKey, "title");

					if (updateMode !=null && updateMode.equals("updatable") ) {
						arguments.putString(AppConfig.updateModeAttr, null);
					}

					// Opens with the same arguments bundle this view was given, now changed in
					// place.
					AppConfig.openTargetFragment(getActivity(), arguments);
				}
			});
		}
		return rootView;
	}

	/**
	 * The tapped view's tag holds the image URL, and the item is found by it. When images repeat,
	 * the first match's URL opens.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			// In category mode this grid listener does nothing; category taps go through the list
			// view instead.
			if (!showCatList) {
				String imageUrl = (String) v.getTag();

				if (adapter.books != null) {
					for (TargetItem item : adapter.books) {
						if (item.image != null && item.image.equals(imageUrl)) {
							// Only targetUrl is used; targetType is ignored, and the URL goes to
							// whatever app handles ACTION_VIEW.
							Intent i = new Intent(android.content.Intent.ACTION_VIEW,   
									Uri.parse(item.targetUrl));
							getActivity().startActivity(i);
							break;
						}
					}
				}
			}
		}
	};
}
