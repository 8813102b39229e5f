/*
 * Binds map-based rows into the third list template, showing only a title over a tinted background
 * built from the constructor bundle's colour and image values. Rows are recycled through a
 * ViewHolder kept in the view tag. onAction does nothing here.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;

public final class Template3Adapter extends ActionListAdapter {
    private Context context = null;
    private LayoutInflater inflater = null;
	private List<Map<String, Object>> items = null;
	private Bundle bundle = null;
	private String cellBackground;
	private String cellBackgroundAlt;
	
	public final class ViewHolder {
		LinearLayout layout;
		TextView title;
		TextView subtitle;

		public ViewHolder(LinearLayout linear, TextView title1, 
				TextView subtitle1) {
			layout = linear;
			title = title1;
			subtitle = subtitle1;
		}
	}
	
	public Template3Adapter(Context context, List<Map<String, Object>> items, Bundle bundle) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.bundle = bundle;
		// Without a bundle, both background values stay null and are passed as null to the
		// drawable builder.
		if(bundle != null) {
			this.cellBackground = bundle.getString(AppConfig.cellColorAttr);
			this.cellBackgroundAlt = bundle.getString(AppConfig.cellImageAttr2);
		}
	}
	
	@Override public final int getCount() {
		return items.size();
	}

	@Override public final Object getItem(int position) {
		return items.get(position);
	}

	@Override public final long getItemId(int position) {
		return position;
	}

	@Override public final View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;		
		if (convertView == null) {
			convertView = inflater.inflate(ResourceIds.LayoutRes.lp_template3, null);
			holder = new ViewHolder((LinearLayout) convertView.findViewById(ResourceIds.IdRes2.listItem),
												(TextView) convertView.findViewById(ResourceIds.IdRes2.title),
												(TextView) convertView.findViewById(ResourceIds.IdRes2.subtitle));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
				
		// Applied on every bind, for recycled and new rows alike, so each row gets the same
		// configured background.
		StateListDrawable bgdrawable = AppConfig.createTintedStateDrawable(context, cellBackgroundAlt, cellBackground);	       
		holder.layout.setBackgroundDrawable(bgdrawable);
        
        // Every row needs a "title" entry; if it is missing, toString throws a
        // NullPointerException that nothing here catches.
        holder.title.setText(items.get(position).get("title").toString());
		
		return convertView;
	}

	/**
	 * Left empty, so selection events do not change this adapter's rows.
	 */
	@Override
	public final void onAction(String titleSelectedColor, int position2,
			Bundle itemBundle) {
	}
}
