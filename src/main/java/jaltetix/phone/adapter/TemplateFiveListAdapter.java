/*
 * Binds one map per row to a layout with a tinted background, title, subtitle, image and more
 * icon. The constructor reads the cell color and cell image from the bundle. getView rebuilds the
 * background on every bind, then fills the text, the image and the more icon in three separate
 * NullPointerException handlers, so a missing key affects only its own group.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;

import java.util.List;
import java.util.Map;

public final class TemplateFiveListAdapter extends ActionListAdapter {
    private Context          context;
    private List<Map<String, Object>> items;
    private LayoutInflater   inflater;
    /**
     * Cell color from the bundle, passed as the color argument of createTintedStateDrawable; null
     * when no bundle is given.
     */
    private String cellBackground;
    /**
     * Cell image from the bundle, passed as the image argument of createTintedStateDrawable; null
     * when no bundle is given.
     */
    private String cellBackgroundAlt;
    private Bundle bundle;

    public TemplateFiveListAdapter(Context context,
                               List<Map<String, Object>> items,
                                   Bundle bundle) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.bundle = bundle;
        if (bundle != null) {
            this.cellBackground = bundle.getString(AppConfig.cellColorAttr);
            this.cellBackgroundAlt = bundle.getString(AppConfig.cellImageAttr2);
        }
    }

    @Override
    public final void onAction(String eventId, int position, Bundle extra) {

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
        return position;
    }

    @Override
    public final View getView(int position,
                              View convertView,
                              ViewGroup parent) {
        ViewHolder viewHolder;

        // Views are found once per inflated row and kept in a ViewHolder on the tag, so recycled
        // rows reuse them.
        if (convertView == null) {
            convertView = this.inflater.inflate(
                    ResourceIds.LayoutRes.lp_template5, null);
            viewHolder = new ViewHolder(
                    (LinearLayout) convertView.findViewById(
                            ResourceIds.IdRes2.listItem),
                    (ImageView) convertView.findViewById(
                            ResourceIds.IdRes2.image),
                    (TextView) convertView.findViewById(
                            ResourceIds.IdRes2.title),
                    (TextView) convertView.findViewById(
                            ResourceIds.IdRes2.subtitle),
                    (TextView) convertView.findViewById(
                            ResourceIds.IdRes2.description),
                    (ImageView) convertView.findViewById(
                            ResourceIds.IdRes2.more_icon)
            );
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Drawable drawable;
        drawable = AppConfig.createTintedStateDrawable(context, cellBackgroundAlt, cellBackground);
        viewHolder.listItem.setBackgroundDrawable(drawable);
        // Blanked before the try, so a recycled row shows nothing rather than the former row's
        // text when a key is missing.
        viewHolder.title.setText("");
        viewHolder.subtitle.setText("");
        try {
            // A missing key makes get() return null and toString() throw. The catch then skips the
            // subtitle as well, and any view not reached stays blank.
            viewHolder.title.setText(items.get(position).get("title").toString());
            viewHolder.subtitle.setText(items.get(position).get("subtitle").toString());
        } catch (NullPointerException e) {
            AppConfig.logDebug("listItems少了某些資訊");
        }
        //圖片設定-----------------------------------------------------------------------------
        try {
            // A missing "image" key throws here and the outer handler sets GONE. The value "" sets
            // INVISIBLE, which keeps the image's space in the row. Any other value is loaded.
            if (items.get(position).get("image").toString().equals("")) {
                viewHolder.image.setVisibility(View.INVISIBLE);
            } else {
                try {
                    // Made visible before loading, so a NullPointerException from loadDrawable
                    // turns it back to GONE.
                    viewHolder.image.setVisibility(View.VISIBLE);
                    drawable = AppConfig.loadDrawable(this.context,
                            items.get(position).get("image").toString());
                    viewHolder.image.setImageDrawable(drawable);
                } catch (NullPointerException e) {
                    viewHolder.image.setVisibility(View.GONE);
                }
            }
        } catch (NullPointerException e) {
            viewHolder.image.setVisibility(View.GONE);
        }
        //Target setting-----------------------------------------------------------------------------
        try {
            // A missing key throws here and the outer handler only logs, so the more icon keeps
            // whatever visibility the recycled row had.
            String targetType = items.get(position).get(AppConfig.targetTypeAttr).toString();

            try {
                // Only "" and "none" hide the more icon. Any other value shows it.
                if (targetType.equals("")) {
                    viewHolder.moreIcon.setVisibility(View.GONE);
                } else if (targetType.equals("none")) {
                    viewHolder.moreIcon.setVisibility(View.GONE);
                } else {
                    viewHolder.moreIcon.setVisibility(View.VISIBLE);
                }
            } catch (NullPointerException e) {
                AppConfig.logDebug("listItemsData無targetType資訊");
            }
        } catch (NullPointerException e) {
            AppConfig.logDebug("targettype is null");
        }
        return convertView;
    }

    /**
     * Holds the six views of one inflated row, found once and reused on every bind of that row.
     */
    public final class ViewHolder {
        LinearLayout listItem;
        ImageView image;
        TextView title;
        TextView subtitle;
        TextView description;
        ImageView moreIcon;

        public ViewHolder(LinearLayout listItem,
                          ImageView image,
                          TextView title,
                          TextView subtitle,
                          TextView description,
                          ImageView moreIcon) {
            this.listItem = listItem;
            this.image = image;
            this.title = title;
            this.subtitle = subtitle;
            this.description = description;
            this.moreIcon = moreIcon;
        }
    }
}
