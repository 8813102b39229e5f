/*
 * Binds a list of string-keyed maps to rows of a fixed layout, reusing each row's views through an
 * ItemViewHolder stored in the row's tag. For each position, getView tints the row background from
 * two values taken from the constructor's Bundle. It fills six text views through setField and
 * applyStyle, shows an icon from "image" or "imageId", and hides the trailing arrow when the item
 * has no usable target type. A missing value hides its view instead of leaving text from an
 * earlier row.
 */
package jaltetix.phone.targettype.kaohsiungbus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import jaltetix.phone.adapter.ActionListAdapter;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;

/**
 * List view 的 adapter<br>
 * 一個通用的adapter
 *
 */

public final class ItemListAdapter extends ActionListAdapter {
    /** keys found in the items passed into this list. */
    private final String keyItemId = "itemId";
    /**
     * These keys are read from each item map, and the same names are looked up in textStyles.
     */
    private final String keyTitle = "title";
    private final String keySubtitle = "subtitle";
    private final String keyDistance = "distance";
    private final String keyRightFooter = "rightFooter";
    private final String keyLeftFooter = "leftFooter";
    /** Inflater */
    private LayoutInflater inflater;
    /**
     * Taken from the state Bundle under AppConfig.cellColorAttr and passed to
     * createTintedStateDrawable as its last argument.
     */
    private String bgValue = null;
    /**
     * Taken from the state Bundle under AppConfig.cellImageAttr2 and passed before bgValue.
     */
    private String bhValue = null;
    /** Context **/
    private Context context;
    /** list items data container **/
    private List<Map<String, Object>> items;
    /**
     * Per-key style maps with "textcolor" and "prefix" entries. While it is null, applyStyle adds
     * no color or prefix.
     */
    private Map<String, Map<String, String>> textStyles;

    /**
     * With a null state both background values stay null.
     */
    public ItemListAdapter(Context context, List<Map<String, Object>> items,
                           Bundle state) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        if (state != null) {
            bgValue = state.getString(AppConfig.cellColorAttr);
            bhValue = state.getString(AppConfig.cellImageAttr2);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ItemViewHolder holder;
        // A new row is inflated only when there is no view to recycle; otherwise the holder saved
        // in its tag avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = inflater.inflate(
                    ResourceIds.LayoutRes.kaohsiung_foods, null);
            holder = new ItemViewHolder(
                    (RelativeLayout) convertView.findViewById(ResourceIds.IdRes2.listItem),
                    (TextView) convertView.findViewById(ResourceIds.IdRes2.numberTextView),
                    (ImageView) convertView.findViewById(ResourceIds.IdRes2.frontTitleImg),
                    (TextView) convertView.findViewById(ResourceIds.IdRes2.title),
                    (TextView) convertView.findViewById(ResourceIds.IdRes2.subtitle),
                    (TextView) convertView.findViewById(ResourceIds.IdRes2.distance),
                    (TextView) convertView.findViewById(ResourceIds.IdRes2.leftFooterTextView),
                    (TextView) convertView.findViewById(ResourceIds.IdRes2.rightFooterTextView),
                    (ImageView) convertView.findViewById(ResourceIds.IdRes2.more_icon));
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }
        // A new drawable is built for every bind, so rows do not share one drawable object.
        StateListDrawable drawable = AppConfig.createTintedStateDrawable(
                context, bhValue, bgValue);
        holder.rowLayout.setBackgroundDrawable(drawable);
        Map<String, Object> item = items.get(position);
        // A NullPointerException, such as one from a view missing in the layout, stops the
        // remaining text fields for this row and is only logged.
        try {
            setField(holder.numberView, keyItemId, item);
            setField(holder.titleView, keyTitle, item);
            setField(holder.subtitleView, keySubtitle, item);
            setField(holder.distanceView, keyDistance, item);
            setField(holder.leftFooterView, keyLeftFooter, item);
            setField(holder.rightFooterView, keyRightFooter, item);
        } catch (NullPointerException e) {
            AppConfig.logDebug("listItems少了某些資訊");
        }
        try {
            Drawable icon;
            // The condition reduces to "image" being present with a non-empty string form.
            if (item.get("image") != null
                    && !(item.get("image") != null && item.get("image")
                    .toString().equals(""))) {
                try {
                    icon = AppConfig.loadDrawable(context, item.get("image")
                            .toString());
                    holder.iconView.setImageDrawable(icon);
                    holder.iconView.setVisibility(View.VISIBLE);
                } catch (NullPointerException e) {
                    holder.iconView.setVisibility(View.GONE);
                }
            } else {
                holder.iconView.setVisibility(View.GONE);
            }
            // imageId is applied after image, so when an item has both, the resource id's drawable
            // is the one shown.
            if (item.get("imageId") != null) {
                try {
                    icon = AppConfig.getDrawableById(context,
                            (Integer) item.get("imageId"));
                    holder.iconView.setImageDrawable(icon);
                    holder.iconView.setVisibility(View.VISIBLE);
                } catch (NullPointerException e) {
                    // do nothing
                }
            }
        } catch (NullPointerException e) {
            holder.iconView.setVisibility(View.GONE);
        }

        try {
            // A missing targetType makes toString throw, and the outer catch hides the arrow.
            String targetType = item.get(AppConfig.targetTypeAttr).toString();
            holder.moreIconView.setVisibility(View.VISIBLE);
            try {
                // The arrow stays visible for any target type except "" and "none".
                if (targetType.equals("") || targetType.equals("none")) {
                    holder.moreIconView.setVisibility(View.GONE);
                }
            } catch (NullPointerException e) {
                AppConfig.logDebug("listItemsData無targetType資訊");
            }
        } catch (NullPointerException e) {
            holder.moreIconView.setVisibility(View.GONE);
            AppConfig.logDebug("targettype is null");
        }
        return convertView;
    }

    public final class ItemViewHolder {
        /** Rowlayout **/
        RelativeLayout rowLayout;
        /** list item number **/
        TextView numberView;
        /** icon **/
        ImageView iconView;
        /** list item title **/
        TextView titleView;
        /** list item subtitle **/
        TextView subtitleView;
        /** list item distance **/
        TextView distanceView;
        /** list item left Footer **/
        TextView leftFooterView;
        /** list item right Footer **/
        TextView rightFooterView;
        /** more icon View **/
        ImageView moreIconView;

        public ItemViewHolder(RelativeLayout rowLayout, TextView numberView,
                              ImageView iconView, TextView titleView, TextView subtitleView,
                              TextView distanceView, TextView leftFooterView,
                              TextView rightFooterView, ImageView moreIconView) {
            this.rowLayout = rowLayout;
            this.numberView = numberView;
            this.iconView = iconView;
            this.titleView = titleView;
            this.subtitleView = subtitleView;
            this.distanceView = distanceView;
            this.leftFooterView = leftFooterView;
            this.rightFooterView = rightFooterView;
            this.moreIconView = moreIconView;
        }
    }

    /**
     * The view is cleared and hidden first so a recycled row never shows the previous item's text.
     * A null or empty value leaves it hidden.
     */
    private void setField(TextView view, String name,
                          Map<String, Object> item) {
        Object value = item.get(name);
        view.setText("");
        view.setVisibility(View.GONE);
        if (value != null) {
            String valueText = value.toString();
            if (!valueText.equals("")) {
                applyStyle(name, view, valueText);
            }
        }
    }

    /**
     * When a style for this key has a prefix, the prefix is set first and the value appended, so
     * prefix "NT$" and value "120" give "NT$120". The color goes through Color.parseColor, which
     * throws IllegalArgumentException for a string it cannot parse.
     */
    private void applyStyle(String name, TextView view, String value) {
        Map<String, String> style = null;
        if (textStyles != null && textStyles.get(name) != null) {
            style = textStyles.get(name);
            String textColor = (String) style.get("textcolor");
            String prefix = (String) style.get("prefix");

            if (textColor != null && textColor.length() > 0) {
                view.setTextColor(Color.parseColor(textColor));
            }

            if (prefix != null && prefix.length() > 0) {
                view.setText(prefix);
            }
        }

        // setField already cleared the text, so with no prefix this leaves just the value.
        view.setText(view.getText() + value);

        view.setVisibility(View.VISIBLE);
    }
}
