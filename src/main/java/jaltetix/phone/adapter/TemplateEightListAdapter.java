/*
 * Binds one map per row to a card layout whose text fields, front image, remote picture and more
 * icon are driven by map keys. The constructor takes the cell color and cell image from the
 * bundle. getView builds the tinted background, fills itemId, title, subtitle and both footers
 * through setItemText and applyStyle, then handles "image", "imageId" and the target type in that
 * order. Each group sits in its own NullPointerException handler, so a failure skips or hides that
 * group while the later groups still run. fieldStyles is public and may be set after construction
 * to add per-key text colors and prefixes.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;

import java.util.List;
import java.util.Map;

public final class TemplateEightListAdapter extends ActionListAdapter {
    /**
     * Keyed by the same field keys as below; each inner map may hold "textcolor" and "prefix".
     * When null, no styling is applied.
     */
    public Map<String,Map<String,String>> fieldStyles;

    /**
     * Keys into each row's map for the five text fields set through setItemText.
     */
    private final String itemIdKey      = "itemId";
    private final String titleKey       = "title";
    private final String subtitleKey    = "subtitle";
    private final String rightFooterKey = "rightFooter";
    private final String leftFooterKey  = "leftFooter";

    private Context                   context;
    private LayoutInflater            inflater;
    private String backgroundColor;
    private String backgroundImage;
    private List<Map<String, Object>> items;

    public TemplateEightListAdapter(Context context,
                                    List<Map<String, Object>> items,
                                    Bundle bundle) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        if (bundle != null) {
            this.backgroundColor = bundle.getString(AppConfig.cellColorAttr);
            this.backgroundImage = bundle.getString(AppConfig.cellImageAttr2);
            new StringBuilder("background_cellColor = ").append(this.backgroundColor).append(", background_cellImage = ").append(this.backgroundImage);

            new StringBuilder("themeBG in bound is ").append(bundle.getString(AppConfig.themeBackgroundAttr));
            // Any theme background in the bundle forces the cell color to fully transparent, so
            // the theme shows through every row.
            if( bundle.getString(AppConfig.themeBackgroundAttr) != null )
                this.backgroundColor="#00000000";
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
        return position;
    }

    @Override
    public final View getView(int position,
                              View convertView,
                              ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = this.inflater.inflate(
                    ResourceIds.LayoutRes.lp_template8, null);
            viewHolder = new ViewHolder(
                    (RelativeLayout) convertView.findViewById(
                            ResourceIds.IdRes2.listItem),
                    (TextView) convertView.findViewById(
                            ResourceIds.IdRes2.numberTextView),
                    (ImageView) convertView.findViewById(
                            ResourceIds.IdRes2.frontTitleImg),
                    (TextView) convertView.findViewById(
                            ResourceIds.IdRes2.title),
                    (TextView) convertView.findViewById(
                            ResourceIds.IdRes2.subtitle),
                    (TextView) convertView.findViewById(
                            ResourceIds.IdRes2.leftFooterTextView),
                    (TextView) convertView.findViewById(
                            ResourceIds.IdRes2.rightFooterTextView),
                    (ImageView) convertView.findViewById(
                            ResourceIds.IdRes2.more_icon)
            );

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Drawable drawable;
        // A new background drawable is built on every bind, and the same image and color apply to
        // all rows.
        drawable = AppConfig.createTintedStateDrawable(context, backgroundImage, backgroundColor);
        viewHolder.listItem.setBackgroundDrawable(drawable);

        Map<String, Object> itemDataMap = items.get(position);

        try
        {
            // Each call first blanks and hides its view, so a recycled row never shows the
            // previous row's text when a key is missing.
            setItemText( viewHolder.numberTextView,  itemIdKey,      itemDataMap );
            setItemText( viewHolder.title,           titleKey,       itemDataMap );
            setItemText( viewHolder.subtitle,        subtitleKey,    itemDataMap );
            setItemText( viewHolder.leftFooter,      leftFooterKey,  itemDataMap );
            setItemText( viewHolder.rightFooter,     rightFooterKey, itemDataMap );
            // These colors are set after setItemText, so for title and subtitle they replace any
            // textcolor from fieldStyles; only the prefixes remain.
            TextView title = (TextView) convertView.findViewById(
                    ResourceIds.IdRes2.title);
            TextView subtitle = (TextView) convertView.findViewById(
                    ResourceIds.IdRes2.subtitle);
            title.setTextColor(context.getResources().getColor(
                    ResourceIds.ColorRes.lp_title_text_color));
            title.setShadowLayer(
                    5, 3, 3,context.getResources().getColor(
                            ResourceIds.ColorRes.lp_text_shadow_color));
            subtitle.setTextColor(context.getResources().getColor(
                    ResourceIds.ColorRes.lp_subtitle_text_color));
            subtitle.setShadowLayer(
                    5, 3, 3,context.getResources().getColor(
                            ResourceIds.ColorRes.lp_text_shadow_color));

        } catch (NullPointerException e) {
            // setItemText copes with missing keys, so this handler is reached only through a null
            // view or a null row map. The fields after the failing one stay unbound.
            AppConfig.logDebug("listItems少了某些資訊");
        }

        try {
            new StringBuilder("itemDataMap.get('image') = ").append(itemDataMap.get("image"));
            // Cancels any Glide request still pending on the recycled image view and hides it and
            // its progress bar, so an earlier row's picture cannot show or land here.
            if (convertView.findViewById(ResourceIds.IdRes2.image) != null) {
                Glide.with(context).clear((View) convertView.findViewById(ResourceIds.IdRes2.image));
                convertView.findViewById(ResourceIds.IdRes2.image).setVisibility(View.GONE);
                convertView.findViewById(ResourceIds.IdRes2.progress_bar).setVisibility(View.GONE);
            }
            // A missing or empty "image" hides the front image. The remote picture view stays
            // hidden from the reset above.
            if (itemDataMap.get("image") == null || (itemDataMap.get("image") != null && itemDataMap.get("image").toString().equals(""))) {
                viewHolder.frontTitleImage.setVisibility(View.GONE);
            } else {
                new StringBuilder("image is a URL:").append(itemDataMap.get("image"));
                //A URL
                if (itemDataMap.get("image").toString().startsWith("http"))
                {
                    // Values starting with "http" are loaded through Glide into the separate image
                    // view. Any other value goes to AppConfig.loadDrawable for the front image.
                    String imageString = itemDataMap.get("image").toString();

                    if (convertView.findViewById(
                            ResourceIds.IdRes2.image) != null) {
                        final ImageView imageView = (ImageView) convertView.findViewById(
                                ResourceIds.IdRes2.image);

                        if (!imageString.contains("http"))  {
                            drawable = AppConfig.loadDrawable(this.context, imageString);
                            imageView.setImageDrawable(drawable);
                            imageView.setVisibility(View.VISIBLE);
                        } else {
                            int widthSize = context.getResources().getInteger(ResourceIds.IntegerRes.lib_list_image_width);
                            float mDensity = context.getResources().getDisplayMetrics().density;
                            int heightSize = context.getResources().getInteger(ResourceIds.IntegerRes.lib_list_image_height);
                            final ProgressBar progressBar = (ProgressBar) convertView.findViewById(
                                    ResourceIds.IdRes2.progress_bar);
                            // The progress bar stays visible until the listener hides it, on
                            // success or on failure.
                            progressBar.setVisibility(View.VISIBLE);
                            if (context != null)
                            {
                                final ViewHolder holderRef = viewHolder;
                                Glide.with(context)
                                        .load(imageString)
                                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                                        .apply(com.bumptech.glide.request.RequestOptions.fitCenterTransform())
                                        .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {

                                            // Returning false from either callback lets Glide
                                            // carry on with its own handling, so the target still
                                            // gets the loaded image or the error state.
                                            @Override
                                            public final boolean onLoadFailed(@Nullable com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {

                                                progressBar.setVisibility(View.GONE);
                                                new StringBuilder("Exception:").append(e.toString());
                                                return false;
                                            }

                                            @Override
                                            public final boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                                // On success the remote picture takes the place of
                                                // the front image in the row.
                                                progressBar.setVisibility(View.GONE);
                                                imageView.setVisibility(View.VISIBLE);
                                                holderRef.frontTitleImage.setVisibility(View.GONE);
                                                return false;
                                            }
                                        }).into(imageView);
                            }
                        }
                    }
                }
                else
                {
                    try {
                        // If loadDrawable throws a NullPointerException, the front image is hidden
                        // instead.
                        drawable = AppConfig.loadDrawable(this.context, itemDataMap.get("image").toString());
                        viewHolder.frontTitleImage.setImageDrawable(drawable);
                        viewHolder.frontTitleImage.setVisibility(View.VISIBLE);
                    } catch (NullPointerException e) {
                        viewHolder.frontTitleImage.setVisibility(View.GONE);
                    }
                }

            }

            // Runs after the "image" handling, so a present imageId sets the front image and makes
            // it visible even if "image" already hid it. The value must be an Integer for the
            // cast.
            if (itemDataMap.get("imageId") != null)
            {
                try
                {
                    drawable = AppConfig.getDrawableById(this.context, (int)itemDataMap.get("imageId"));
                    viewHolder.frontTitleImage.setImageDrawable(drawable);
                    viewHolder.frontTitleImage.setVisibility(View.VISIBLE);
                } catch (NullPointerException e) {
                }
            }

        } catch (NullPointerException e) {
            // Reached when the row map or a view is null. Only the front image is hidden, and the
            // target-type handling below still runs.
            viewHolder.frontTitleImage.setVisibility(View.GONE);
        }

        //Target setting-----------------------------------------------------------------------------
        try {
            // A missing target type makes toString() throw, and the outer handler hides the more
            // icon. The values "" and "none" hide it too, and any other value shows it.
            String targetType = itemDataMap.get(AppConfig.targetTypeAttr).toString();

            try {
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
            viewHolder.moreIcon.setVisibility(View.GONE);
            AppConfig.logDebug("targettype is null");
        }
        return convertView;
    }

    /**
     * Resets the view to blank and GONE first, then returns early on a null or empty value. Only
     * real text reaches applyStyle, which makes the view visible again.
     */
    private void setItemText( TextView tv, String key, Map<String,Object> itemDataMap )
    {
        Object text = itemDataMap.get(key);

        tv.setText("");
        tv.setVisibility(View.GONE);

        if(text == null)
            return;

        String strText = text.toString();

        if (strText.equals("")) {
            return;
        }

        applyStyle(key, tv, strText);
    }

    /**
     * Builds the shown text as prefix plus value. With prefix "No. " and value "7" the view shows
     * "No. 7". Without a style, the view still holds the "" left by setItemText, so the value
     * alone is shown.
     */
    private void applyStyle( String key, TextView tv, String text )
    {
        if( fieldStyles != null && fieldStyles.get(key) != null )
        {
            Map<String,String> style = fieldStyles.get(key);
            String textcolor = style.get("textcolor");
            String prefix = style.get("prefix");

            // Color.parseColor throws IllegalArgumentException on an unknown color string, and the
            // NullPointerException handlers in getView do not catch it.
            if (textcolor != null && textcolor.length() > 0)
                tv.setTextColor(Color.parseColor(textcolor));

            if (prefix != null && prefix.length() > 0)
                tv.setText(prefix);
        }
        // Reads back what the view holds now: the prefix if one was set, otherwise the "" from
        // setItemText.
        String strOldText = tv.getText().toString();
        tv.setText(strOldText + text);
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * Caches the eight views looked up once per inflated row. In the constructor, frontTitleImage
     * is the third argument, not in field order.
     */
    public final class ViewHolder {
        RelativeLayout listItem;
        TextView numberTextView;
        TextView title;
        TextView subtitle;
        TextView leftFooter;
        TextView rightFooter;
        ImageView frontTitleImage;
        ImageView moreIcon;

        public ViewHolder(RelativeLayout listItem,
                          TextView numberTextView,
                          ImageView frontTitleImage,
                          TextView title,
                          TextView subtitle,
                          TextView leftFooter,
                          TextView rightFooter,
                          ImageView moreIcon) {
            this.listItem = listItem;
            this.numberTextView = numberTextView;
            this.frontTitleImage = frontTitleImage;
            this.title = title;
            this.subtitle = subtitle;
            this.leftFooter = leftFooter;
            this.rightFooter = rightFooter;
            this.moreIcon = moreIcon;
        }
    }
}
