/*
 * Shows the library news articles for one date, with a DateChooser to switch days. onCreateView
 * replaces XmlListFragment's view setup: it inflates the list_tpml2 layout, takes the title from
 * the text argument, builds the list with a CalendarNewsAdapter and hands this fragment to the
 * DateChooser. loadItemsByDate runs GetLibraryNewsListTask for a date; when the task finishes, its
 * article list replaces the adapter's newsList and the list redraws. Tapping a row opens that
 * article's targetUrl in a browser.
 */
package jaltetix.phone.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.phone.adapter.CalendarNewsAdapter;
import jaltetix.phone.lbs.GetLibraryNewsListTask;
import jaltetix.phone.lbs.MenuItem2;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.utils.DateChooser;

import java.io.Serializable;
import java.util.List;

/**
 * 顯示指定日期的文章列表，
 * 可點選切換日期
 *
 */
public class DateListFragment extends XmlListFragment {
	private String title3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Empties the host container so this layout replaces the previous screen's views instead
		// of stacking on them.
		container.removeAllViews();
		rootView = inflater.inflate(ResourceIds.LayoutRes.list_tpml2, container, false);
		title3 = this.getArguments().getString(AppConfig.textAttr);
		setupListView();

		MainTabActivity.setTitleText(title3);
		AppConfig.setActionBarTitle(getActivity(),
				title3);
		
		dateChooser = (DateChooser) rootView.findViewById(ResourceIds.IdRes2.dateChooser);
		dateChooser.setMenuTypeListForTPML2(this);

		return rootView;
	}

	/***
	 * 顯示文章列表，使用 CalendarNewsAdapter
	 */
	@Override
	protected final void setupListView() {
		Bundle args = new Bundle();
		args.putSerializable("bundleItem",(Serializable) this.bundles);
		// Initialize ListView
		ListView listView = (ListView) rootView
				.findViewById(ResourceIds.IdRes2.listView);
		adapter = new CalendarNewsAdapter(getActivity(), this.items, args);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 以瀏覽器開啟該文章的連結
				Intent intent = new Intent("android.intent.action.VIEW",
						Uri.parse(((CalendarNewsAdapter)DateListFragment.this.adapter).newsList.get(position).targetUrl));

				// The URL comes from the adapter's current newsList, not from bundles, so a
				// position always refers to the most recently loaded date's articles.
				startActivity(intent);
			}
		});
	}
	
	/***
	 * 載入文章內容
	 * @param theDate 指定的日期
	 */
	public final void loadItemsByDate(String theDate) {	
		
		GetLibraryNewsListTask task = new GetLibraryNewsListTask(getActivity(), theDate);
		TaskListener listener = new TaskListener() {

			@Override
			public void onFinished() {
				CalendarNewsAdapter adapter = (CalendarNewsAdapter) DateListFragment.this.adapter;
				
				List<MenuItem2> menuItemList = task.newsList;
				
				// The old list is emptied before the adapter is pointed at the task's list. The
				// null check covers the first load, when the adapter has no list yet.
				if (adapter.newsList != null) {
					adapter.newsList.clear();
				}
				adapter.newsList = menuItemList;
				DateListFragment.this.adapter.notifyDataSetChanged();
			}

		};
		task.listeners.add(listener);
		task.execute();		
		
	}
	
	private DateChooser dateChooser;

}
