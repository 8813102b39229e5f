/*
 * Binds map-based rows into the fourth list template, with a title, a subtitle and a next-page
 * arrow. The tinted background is built once per inflated row from the cell colour alone, and
 * recycled rows keep it. A missing text or target type is logged instead of being thrown. onAction
 * does nothing here.
 */
package jaltetix.phone.adapter;

import android.content.Context;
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

public final class Template4Adapter extends ActionListAdapter {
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
		ImageView moreIcon;

		public ViewHolder(LinearLayout linear, TextView title1, 
				TextView subtitle1, ImageView moreIcon1) {
			layout = linear;
			title = title1;
			subtitle = subtitle1;
			moreIcon = moreIcon1;
		}
	}
	
	public Template4Adapter(Context context, List<Map<String, Object>> items, Bundle bundle) {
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
			convertView = inflater.inflate(ResourceIds.LayoutRes.lp_template4, null);
			holder = new ViewHolder((LinearLayout) convertView.findViewById(ResourceIds.IdRes2.listItem),
												(TextView) convertView.findViewById(ResourceIds.IdRes2.title),
												(TextView) convertView.findViewById(ResourceIds.IdRes2.subtitle),
												(ImageView) convertView.findViewById(ResourceIds.IdRes2.more_icon));
			convertView.setTag(holder);
			
	        // Done only when a row is inflated. A recycled row already carries this background,
	        // and cellBackground is set only in the constructor, so the background never needs
	        // rebuilding.
	        StateListDrawable bgdrawable = AppConfig.createTintedStateDrawable(context, null, cellBackground);
			
			holder.layout.setBackgroundDrawable(bgdrawable);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Missing text is logged and left blank. If "title" is missing, the subtitle is not set
		// either, because the first throw ends the block.
		holder.title.setText("");
		holder.subtitle.setText("");
		try {
	        holder.title.setText(items.get(position).get("title").toString());
	        holder.subtitle.setText(items.get(position).get("subtitle").toString());
		}
		catch (NullPointerException ne) {
			AppConfig.logDebug("listItems少了某些資訊");
		}
        try {
	    	// The arrow is hidden for an empty or "none" target type and shown otherwise, so
	    	// "none" gives GONE and "detail" gives VISIBLE. A missing key throws in toString, the
	    	// outer catch logs it, and the arrow keeps its previous state.
	    	String targettype = items.get(position).get(AppConfig.targetTypeAttr).toString();
	    	try {    		
	    		if (targettype.equals("") || targettype.equals("none")) {   		
	    			holder.moreIcon.setVisibility(View.GONE);
	    		} else {
	    			holder.moreIcon.setVisibility(View.VISIBLE);
	    		}
	    	}
	    	catch(NullPointerException ne) {    		
	    		AppConfig.logDebug("listItemsData無targetType資訊");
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
