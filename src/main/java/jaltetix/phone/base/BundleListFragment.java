/*
 * Shows the rows that XmlListFragment builds from the menu XML, but through a TemplateListAdapter.
 * Tapping a row passes that row's stored Bundle to AppConfig.openTargetFragment.
 */
package jaltetix.phone.base;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.phone.adapter.TemplateListAdapter;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;

import java.io.Serializable;

public class BundleListFragment extends XmlListFragment {

	@Override
	protected final void setupListView() {
						
		Bundle args = new Bundle();
		// The whole position-to-Bundle map goes to the adapter inside one Bundle; the cast works
		// because bundles is created as a HashMap, which is Serializable.
		args.putSerializable("bundleItem",(Serializable) this.bundles);
		// Initialize ListView
		ListView listView = (ListView) rootView
				.findViewById(ResourceIds.IdRes2.listView);
		adapter = new TemplateListAdapter(getActivity(),
				this.items, args);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 將在listItemsData裡面的Bundle取出
				Bundle args = (Bundle) bundles.get(position);
				// The position can index bundles directly because buildItems keys each row Bundle
				// by its 0-based row order, e.g. the third element row is stored under 2.
				AppConfig.openTargetFragment(getActivity(), args);
				
			}
		});
	}
}
