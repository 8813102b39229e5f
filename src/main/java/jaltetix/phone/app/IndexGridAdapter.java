/*
 * Feeds a grid with menu entries, each a map with a drawable under "image", a label under "text"
 * and an id under "id". Each cell is inflated once, and its label and icon views are cached in a
 * ViewHolder stored as the view's tag, so recycled views reuse that holder. A shared AppConfig
 * flag decides whether labels are shown.
 */
package jaltetix.phone.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public final class IndexGridAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Map<String, Object>> items;

    public IndexGridAdapter(Context context, List<Map<String, Object>> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public final class ViewHolder {
        TextView label;
        ImageView icon;

        public ViewHolder(TextView label, ImageView icon) {
            this.label = label;
            this.icon = icon;
        }
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View grid;
        ViewHolder holder;
        // Only fresh cells pay for inflation and findViewById; a recycled view already carries its
        // holder in its tag.
        if (convertView == null) {
            grid = inflater.inflate(R.layout.index_page_item, null);
            TextView label = (TextView) grid.findViewById(R.id.text);
            ImageView icon = (ImageView) grid.findViewById(R.id.image);
            holder = new ViewHolder( label, icon );
            grid.setTag(holder);
        } else {
            grid = convertView;
            holder = (ViewHolder) grid.getTag();
        }
        holder.icon.setImageDrawable((Drawable) items.get(position).get("image"));
        if ( !AppConfig.defaultFlagTrue) {  // when the flag is false, hide the label
        	holder.label.setVisibility(View.GONE);
        } else {
        	// toString throws if the entry has no "text" value; IndexPage stores the DOM attribute
        	// string, which is empty rather than null when the attribute is absent.
        	holder.label.setText(items.get(position).get("text").toString());
        	holder.label.setTextColor(Color.BLACK);
        }
        return grid;
    }
}
