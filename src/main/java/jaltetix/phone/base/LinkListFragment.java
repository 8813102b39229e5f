/*
 * Shows library branches as a list of links. onCreateView inflates the list layout, titles the
 * screen from the text argument and calls setupListView. setupListView attaches a NewsListAdapter
 * and immediately starts LibraryBranchTask. When that task finishes, its branches list replaces
 * the adapter's newsList and the list redraws. Tapping a row opens that branch's targetUrl in a
 * browser.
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

import jaltetix.phone.adapter.NewsListAdapter;
import jaltetix.phone.lbs.MenuItem2;
import jaltetix.phone.task.LibraryBranchTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.ResourceIds;

import java.io.Serializable;
import java.util.List;

public class LinkListFragment extends XmlListFragment {

	private String title2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container.removeAllViews();		
		rootView = inflater.inflate(ResourceIds.LayoutRes.list, container, false);
		title2 =  this.getArguments().getString(AppConfig.textAttr);
		
		// Set the adapter
		setupListView();

		MainTabActivity.setTitleText(title2);
		AppConfig.setActionBarTitle(getActivity(),
				title2);

		return rootView;
	}

	@Override
	protected final void setupListView() {
						
		Bundle args = new Bundle();
		args.putSerializable("bundleItem",(Serializable) this.bundles);
		// Initialize ListView
		ListView listView = (ListView) rootView
				.findViewById(ResourceIds.IdRes2.listView);
		adapter = new NewsListAdapter(getActivity(), this.items, args);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 以瀏覽器開啟該項目的連結
				Intent intent = new Intent("android.intent.action.VIEW",
						Uri.parse(((NewsListAdapter)LinkListFragment.this.adapter).newsList.get(position).targetUrl));

				// The position indexes the adapter's newsList, so it maps to the branches from the
				// latest finished task, not to the XML-built bundles.
				startActivity(intent);

			}
		});
		
		// The fetch is started only after the adapter is assigned, because the completion callback
		// casts this.adapter to NewsListAdapter. Each call to setupListView starts a new fetch.
		loadBranches();
	}
	
	private void loadBranches() {	
		
		LibraryBranchTask task = new LibraryBranchTask(getActivity());
		task.addListener(new TaskListener() {

			@Override
			public void onFinished() {
				NewsListAdapter adapter = (NewsListAdapter) LinkListFragment.this.adapter;
				
				List<MenuItem2> menuItemList = task.branches;
				
				// The previous list is emptied and then replaced. A null list, as before the first
				// fetch completes, is skipped.
				if (adapter.newsList != null) {
					adapter.newsList.clear();
				}
				adapter.newsList = menuItemList;
				LinkListFragment.this.adapter.notifyDataSetChanged();
			}

		});
		task.execute();		
		
	}
}
