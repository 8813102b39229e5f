/*
 * Lists link titles from a string list, one row per entry, with an icon chosen by row position and
 * each title drawn underlined. Rows are recycled through a ViewHolder kept in the view tag, but
 * the holder's views are looked up again on every bind.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jaltetix.phone.app.ResourceIds;

public final class HyperlinkAdapter extends BaseAdapter {
    private Context context = null;
    private LayoutInflater inflater = null;
	private List<String> items = null;
	
	public final class ViewHolder {
		ImageView image;
		TextView name;
	}
	
	public HyperlinkAdapter(Context context, List<String> items) {
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
	}
	
	@Override public final int getCount() {
		return items.size();
	}

	@Override public final Object getItem(int position) {
		// Returns the position itself, not the string stored at that position.
		return position;
	}

	@Override public final long getItemId(int position) {
		return position;
	}

	@Override public final View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;		
		if (convertView == null) {
			convertView = inflater.inflate(ResourceIds.LayoutRes.adapter_books_hyperlink, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}			
		holder.image = (ImageView) convertView.findViewById(ResourceIds.IdRes2.image_link);
        // Only positions 0 to 2 get an icon set here. A later row keeps whatever image its
        // recycled view last showed, or the layout's default image when it is freshly inflated.
        if(position == 0)
        	holder.image.setImageResource(ResourceIds.DrawableRes.icon);        	
        else if(position == 1)
        	holder.image.setImageResource(ResourceIds.DrawableRes.link_logo2);
        else if(position == 2)
        	holder.image.setImageResource(ResourceIds.DrawableRes.link_logo3);
        	
        holder.name = (TextView) convertView.findViewById(ResourceIds.IdRes2.hyperlinkName);
        holder.name.setText(items.get(position));
        // setFlags replaces the whole paint flag set with underline alone, so anti-aliasing has to
        // be switched back on after it, not before.
        holder.name.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//加上底線
        holder.name.getPaint().setAntiAlias(true);//去除鋸齒
        
        return convertView;
	}
}
