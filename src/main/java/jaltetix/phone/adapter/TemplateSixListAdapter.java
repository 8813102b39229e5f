/*
 * Binds one map per row to a layout with a tinted background, title, subtitle, image and more
 * icon. The constructor keeps the cell color and cell image from the bundle. getView rebuilds the
 * background on every bind, then sets the text, the image and the more icon in three separate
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

public final class TemplateSixListAdapter extends ActionListAdapter {
    private Context          context;
    private List<Map<String, Object>> items;
    private LayoutInflater   inflater;
    /**
     * Cell color from the bundle, passed as the color argument of createTintedStateDrawable; null
     * when no bundle is given.
     */
    private String backgroundColor;
    /**
     * Cell image from the bundle, passed as the image argument of createTintedStateDrawable; null
     * when no bundle is given.
     */
    private String backgroundImage;
    private Bundle bundle;

    public TemplateSixListAdapter(Context context,
                               List<Map<String, Object>> items,
                                  Bundle bundle) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.bundle = bundle;
        if (bundle != null) {
            this.backgroundColor = bundle.getString(AppConfig.cellColorAttr);
            this.backgroundImage = bundle.getString(AppConfig.cellImageAttr2);
        }
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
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
                    ResourceIds.LayoutRes.lp_template6, null);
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
                    (TextView) convertView.findViewById(
                            ResourceIds.IdRes2.subdescription),
                    (ImageView) convertView.findViewById(
                            ResourceIds.IdRes2.more_icon)
            );
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Drawable drawable;
        drawable = AppConfig.createTintedStateDrawable(context, backgroundImage, backgroundColor);
        viewHolder.listItem.setBackgroundDrawable(drawable);
        // Blanked before the try, so a recycled row shows nothing instead of the former row's text
        // when a key is missing.
        viewHolder.title.setText("");
        viewHolder.subtitle.setText("");
        try {
            // If "title" is missing, get() returns null and toString() throws. The subtitle is
            // then skipped too, and both stay blank.
            viewHolder.title.setText(this.items.get(position).get("title").toString());
            viewHolder.subtitle.setText(this.items.get(position).get("subtitle").toString());
        } catch (NullPointerException e) {
            AppConfig.logDebug("listItems少了某些資訊");
        }

        //圖片設定-----------------------------------------------------------------------------
        try {
            // A missing "image" key throws here and the outer handler sets GONE. The value "" sets
            // INVISIBLE, which keeps the image's space in the row. Any other value is loaded.
            if (this.items.get(position).get("image").toString().equals("")) {
                viewHolder.image.setVisibility(View.INVISIBLE);
            } else {
                try {
                    // The drawable is set before the view is shown. If loadDrawable throws, the
                    // view goes GONE, and the drawable left from a recycled row stays in it but is
                    // not displayed.
                    drawable = AppConfig.loadDrawable(this.context,
                            this.items.get(position).get("image").toString());
                    viewHolder.image.setImageDrawable(drawable);
                    viewHolder.image.setVisibility(View.VISIBLE);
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
            String targetType = this.items.get(position).get(AppConfig.targetTypeAttr).toString();

            try {
                // Only "" and "none" hide the more icon. Other values show it.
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
     * Holds the seven views of one inflated row, found once and reused on every bind of that row.
     */
    public final class ViewHolder {
        LinearLayout listItem;
        ImageView image;
        TextView title;
        TextView subtitle;
        TextView description;
        TextView subdescription;
        ImageView moreIcon;

        public ViewHolder(LinearLayout listItem,
                          ImageView image,
                          TextView title,
                          TextView subtitle,
                          TextView description,
                          TextView subdescription,
                          ImageView moreIcon) {
            this.listItem = listItem;
            this.image = image;
            this.title = title;
            this.subtitle = subtitle;
            this.description = description;
            this.subdescription = subdescription;
            this.moreIcon = moreIcon;
        }
    }
}
