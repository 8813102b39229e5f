/*
 * Binds map-based rows into the second list template, with a tinted background, a title, an
 * optional icon and a next-page arrow. Rows are recycled through a ViewHolder kept in the view
 * tag, so each visible property is set again on every bind. onAction does nothing in this adapter.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;

public final class Template2Adapter extends ActionListAdapter {
    private Context context = null;
    private LayoutInflater inflater = null;
	private List<Map<String, Object>> items = null;
	private Bundle bundle = null;
	/**
	 * Cell colour and alternate image values from the constructor bundle; both stay null when no
	 * bundle is passed.
	 */
	private String cellBackground;
	private String cellBackgroundAlt;
	
	public final class ViewHolder {
		LinearLayout layout;
		ImageView icon;
		TextView title;
		TextView subtitle;
		ImageView moreIcon;

		public ViewHolder(LinearLayout linear, ImageView icon1, 
				TextView title1, TextView subtitle1, ImageView moreIcon1) {
			layout = linear;
			icon = icon1;
			title = title1;
			subtitle = subtitle1;
			moreIcon = moreIcon1;
		}
	}
	
	public Template2Adapter(Context context, List<Map<String, Object>> items, Bundle bundle) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.bundle = bundle;
		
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
			convertView = inflater.inflate(ResourceIds.LayoutRes.lp_template2, null);
			holder = new ViewHolder((LinearLayout) convertView.findViewById(ResourceIds.IdRes2.listItem),
												(ImageView) convertView.findViewById(ResourceIds.IdRes2.image),
												(TextView) convertView.findViewById(ResourceIds.IdRes2.title),
												(TextView) convertView.findViewById(ResourceIds.IdRes2.subtitle),
												(ImageView) convertView.findViewById(ResourceIds.IdRes2.more_icon));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
				
		// The background is built on every bind, for recycled and new rows alike, from both
		// configured values, either of which may be null.
		StateListDrawable bgdrawable = AppConfig.createTintedStateDrawable(context, cellBackgroundAlt, cellBackground);	       
		holder.layout.setBackgroundDrawable(bgdrawable);
        
        // Every row needs a "title" entry; if it is missing, toString throws a
        // NullPointerException that is not caught here.
        holder.title.setText(items.get(position).get("title").toString());

        try {
	        // An empty image string hides the icon with INVISIBLE, which keeps its space in the
	        // row. A missing key or a NullPointerException during loading uses GONE, which removes
	        // the space.
	        if (items.get(position).get("image").toString().equals("")) {
	        	holder.icon.setVisibility(View.INVISIBLE);        	
	        }
	        else {
	        	try {
	        		Drawable dis = AppConfig.loadDrawable(context, items.get(position).get("image").toString());
		        	holder.icon.setImageDrawable(dis);
		        	// Set again because a recycled row may have had its icon hidden by an earlier
		        	// bind.
		        	holder.icon.setVisibility(View.VISIBLE);
	        	} catch(NullPointerException npe) {
	        		holder.icon.setVisibility(View.GONE);
	        	}
	        }
        } catch(NullPointerException npe) {
        	holder.icon.setVisibility(View.GONE);
        }
		
        // The arrow is hidden for an empty or "none" target type and shown otherwise, so "none"
        // gives GONE and "detail" gives VISIBLE. A missing key throws in toString, which the outer
        // catch logs, and the arrow keeps the state the recycled or freshly inflated row had.
        try {
	    	String targettype = items.get(position).get(AppConfig.targetTypeAttr).toString();
	    	try {    		
	    		if (targettype.equals("") || targettype.equals("none")) {   		
	    			holder.moreIcon.setVisibility(View.GONE);
	    		} else {
	    			holder.moreIcon.setVisibility(View.VISIBLE);
	    		}
	    	}
	    	catch(NullPointerException ne) {
	    		AppConfig.logDebug("listItemsData\u7121targetType\u8cc7\u8a0a");
	    	}
	    } catch(NullPointerException ne) {
        	AppConfig.logDebug("targettype is null");
        }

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
