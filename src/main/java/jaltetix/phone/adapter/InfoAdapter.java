/*
 * Lists CategoryNode entries, with each node's id shown as the row title. The public items field
 * starts null and is assigned directly by callers, since the adapter has no setter. Rows are
 * recycled through a ViewHolder that keeps the title view found at inflate time.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.model.CategoryNode;

public final class InfoAdapter extends BaseAdapter {
    private Context context = null;
    private LayoutInflater inflater = null;
	public List<CategoryNode> items = null;
	
	public final class ViewHolder {
		LinearLayout layout;
		TextView title;

		public ViewHolder(LinearLayout linear, TextView title1) {
			layout = linear;
			title = title1;
		}
	}
	
	public InfoAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	@Override public final int getCount() {
		// A null list counts as empty, so the list draws no rows and never calls getItem or
		// getView until items is assigned.
		if(items == null) return 0;
		return items.size();
	}

	@Override public final Object getItem(int position) {
		return items.get(position);
	}

	@Override public final long getItemId(int position) {
		return position;
	}

	@Override public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;		
		if (convertView == null) {
			convertView = inflater.inflate(ResourceIds.LayoutRes.adapter_info, null);
			// The row layout and title are found once here; recycled rows get them back from the
			// tag without searching the view tree again.
			holder = new ViewHolder((LinearLayout) convertView.findViewById(ResourceIds.IdRes2.linearItem),
												(TextView)convertView.findViewById(ResourceIds.IdRes2.title));																		 
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.title.setText(items.get(position).id);
		return convertView;
	}
}
