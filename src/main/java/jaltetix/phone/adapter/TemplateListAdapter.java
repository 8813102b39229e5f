/*
 * Renders maps of display values as templated list rows with a number, title, subtitle, two
 * footers, a count bubble, a leading image, a more icon and an optional background image. getView
 * fetches or creates the row's view holder and applies a tinted state drawable built from two
 * Bundle strings. It then binds each field through bindText and bindImage, which first hide their
 * view and show it only for a non-empty value. bindText passes text through applyStyle, which can
 * add a color and a prefix per key from colorMap. A NullPointerException anywhere in binding is
 * caught and logged, and the remaining fields of that row stay unbound.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;

public final class TemplateListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private String primaryText;
	private String secondaryText;
	private List<Map<String, Object>> items;
	/**
	 * Per-key style entries read by applyStyle under "textcolor" and "prefix"; when it is null,
	 * text gets no styling.
	 */
	private Map<String, Map<String, String>> colorMap;
	private Map<Integer, Object> bundleItem;
	private Bundle bundle;
	
	private final String itemIdKey = "itemId";
	private final String titleKey = "title";
	private final String subtitleKey = "subtitle";
	private final String rightFooterKey = "rightFooter";
	private final String leftFooterKey = "leftFooter";
	private final String countKey = "count";
	private final String imageKey = "image";
	private final String targetTypeKey = "targetType";
	private final String backgroundImageKey = "backgroundimage";

	public TemplateListAdapter(Context context, List<Map<String, Object>> items2,
			Bundle bundle) {
		this.context = context;
		this.items = items2;
		this.bundle = bundle;
		inflater = LayoutInflater.from(context);
		
		// A null Bundle makes these reads throw; the two strings feed createTintedStateDrawable on
		// every bind.
		primaryText=bundle.getString(AppConfig.cellColorAttr);
		secondaryText=bundle.getString(AppConfig.cellImageAttr2);
		this.bundleItem = (Map<Integer, Object>) bundle
				.getSerializable("bundleItem");
			}

	public final int getCount() {
		return items.size();
	}

	public final Object getItem(int position) {
		return getMapItem(position);
	}

	private Map<String, Object> getMapItem(int position) {
		return items.get(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	public final class TemplateViewHolder {
		public TemplateViewHolder(LinearLayout itemLayout,
				RelativeLayout listItem, ImageView frontColorImg,
				TextView numberView, ImageView frontTitleImg,
				TextView titleView, TextView subtitleView,
				TextView leftFooterView, TextView rightFooterView,
				TextView bubbleView, ImageView moreIcon) {
			this.itemLayout = itemLayout;
			this.listItem = listItem;
			this.frontColorImg = frontColorImg;
			this.numberView = numberView;
			this.frontTitleImg = frontTitleImg;
			this.titleView = titleView;
			this.subtitleView = subtitleView;
			this.leftFooterView = leftFooterView;
			this.rightFooterView = rightFooterView;
			this.bubbleView = bubbleView;
			this.moreIcon = moreIcon;
		}

		LinearLayout itemLayout;
		RelativeLayout listItem;
		TextView numberView;
		TextView titleView;
		TextView subtitleView;
		TextView leftFooterView;
		ImageView moreIcon;
		ImageView frontTitleImg;
		ImageView frontColorImg;
		TextView bubbleView;
		TextView rightFooterView;
	}

	public final View getView(int position, View convertView, ViewGroup par) {
		TemplateViewHolder holder;
		if (convertView == null) {
			// Inflated with a null parent, so the row keeps no layout params from the XML root.
			convertView = inflater.inflate(
					ResourceIds.LayoutRes.lp_template_for_tmpl, null);
			holder = new TemplateViewHolder(
					(LinearLayout) convertView.findViewById(ResourceIds.IdRes2.itemLayout),
					(RelativeLayout) convertView.findViewById(ResourceIds.IdRes2.listItem),
					(ImageView) convertView.findViewById(ResourceIds.IdRes2.frontItemColorImg),
					(TextView) convertView.findViewById(ResourceIds.IdRes2.numberTextView),
					(ImageView) convertView.findViewById(ResourceIds.IdRes2.frontTitleImg),
					(TextView) convertView.findViewById(ResourceIds.IdRes2.title),
					(TextView) convertView.findViewById(ResourceIds.IdRes2.subtitle),
					(TextView) convertView.findViewById(ResourceIds.IdRes2.leftFooterTextView),
					(TextView) convertView.findViewById(ResourceIds.IdRes2.rightFooterTextView),
					(TextView) convertView.findViewById(ResourceIds.IdRes2.bubble),
					(ImageView) convertView.findViewById(ResourceIds.IdRes2.more_icon));
			convertView.setTag(holder);

		} else {
			holder = (TemplateViewHolder) convertView.getTag();
		}
		// Built anew on each bind and set on both layouts; a background image further down
		// replaces the one on itemLayout and removes the one on listItem.
		StateListDrawable stateListDrawable = AppConfig.createTintedStateDrawable(context, secondaryText, primaryText);
		holder.itemLayout.setBackgroundDrawable(stateListDrawable);
		holder.listItem.setBackgroundDrawable(stateListDrawable);

		Map<String, Object> map = getMapItem(position);
		try {
			bindText(holder.numberView, itemIdKey, map);
			bindText(holder.titleView, titleKey, map);
			bindText(holder.subtitleView, subtitleKey, map);
			bindText(holder.leftFooterView, leftFooterKey, map);
			bindText(holder.rightFooterView, rightFooterKey, map);
			bindText(holder.bubbleView, countKey, map);
			int color1 = context.getResources().getColor(
					ResourceIds.ColorRes.lp_left_color1);
			int color2 = context.getResources().getColor(
					ResourceIds.ColorRes.lp_left_color2);
			// color1 and color2 are fixed resources, so every row takes the same branch; unless
			// color1 is white, even positions get color2 and odd positions get color1.
			if (color1 == Color.WHITE) {
				holder.frontColorImg.setVisibility(View.INVISIBLE);
			} else if (position % 2 == 0) {
				holder.frontColorImg.setBackgroundColor(color2);
			} else {
				holder.frontColorImg.setBackgroundColor(color1);
			}

			bindImage(holder.frontTitleImg, imageKey, map);
			bindImage(holder.moreIcon, targetTypeKey, map);

			// A non-empty background image hides the more icon and the color strip and, when it
			// loads, replaces the tinted background on itemLayout; if loadDrawable returns null,
			// itemLayout keeps the tinted drawable.
			String backgroundImage = (String) map.get(backgroundImageKey);
			if (backgroundImage != null && backgroundImage.length() > 0) {

				holder.listItem.setBackgroundDrawable(null);
				holder.moreIcon.setVisibility(View.INVISIBLE);
				holder.frontColorImg.setVisibility(View.INVISIBLE);
				Drawable key = AppConfig.loadDrawable(context, backgroundImage);
				if (key != null) {
					holder.itemLayout.setBackgroundDrawable(key);
				}
			}
		} catch (NullPointerException e) {

			AppConfig.logDebug("listItems少了某些資訊");

		}
		return convertView;
	}

	private void bindImage(ImageView imgView, String key,
			Map<String, Object> itemMap) {
		// Any value is looked up by its toString text; null or empty leaves the view hidden.
		Object colorCode = itemMap.get(key);
		imgView.setVisibility(View.GONE);
		if (colorCode == null || colorCode.toString().equals(""))
			return;
		imgView.setVisibility(View.VISIBLE);
		// If loading throws or returns null, the view stays visible with whatever drawable it held
		// before.
		try {
			Drawable drawable = AppConfig.loadDrawable(context,
					colorCode.toString());
			if (drawable != null) {
				imgView.setImageDrawable(drawable);
			}
		} catch (Exception exc) {
			
		}

	}

	private void bindText(TextView textView, String key,
			Map<String, Object> map) {
		Object data = map.get(key);
		// Clearing and hiding first keeps a recycled view from showing the previous row's value,
		// and gives applyStyle an empty text to append to.
		textView.setText("");
		textView.setVisibility(View.GONE);
		if (data == null)
			return;
		String str = data.toString();
		if (str.equals(""))
			return;
		applyStyle(key, textView, str);

		if (countKey.equals(key)) {
			textView.setGravity(Gravity.CENTER);
			textView.setVisibility(View.VISIBLE);
			textView.setTextColor(Color.WHITE);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, context
					.getResources().getInteger(ResourceIds.IntegerRes.lib_list_count));
			GradientDrawable gd = new GradientDrawable();
			// Radius in pixels, not scaled for screen density.
			gd.setCornerRadius(10);
			gd.setColor(Color.GRAY);
			// The count must parse as an int: "3" gives a yellow bubble with black text, and "0"
			// or a negative number keeps it gray with white text. Non-numeric text throws
			// NumberFormatException, which the NullPointerException handler in getView does not
			// catch.
			if (Integer.parseInt(str) > 0) {
				gd.setColor(Color.YELLOW);
				textView.setTextColor(Color.BLACK);
			}
			textView.setBackgroundDrawable(gd);
		}
	}

	private void applyStyle(String mapKey, TextView textView, String data) {
		if (colorMap != null && colorMap.get(mapKey) != null) {
			Map<String, String> textMap = (Map<String, String>) colorMap
					.get(mapKey);
			String tColor = (String) textMap.get("textcolor");
			String prefix = (String) textMap.get("prefix");
			if (tColor != null && tColor.length() > 0) {
				// Color.parseColor accepts forms such as "#RRGGBB" and throws
				// IllegalArgumentException for text it cannot parse.
				textView.setTextColor(Color.parseColor(tColor));
			}
			if (prefix != null && prefix.length() > 0) {
				textView.setText(prefix);
			}
		}
		// Appends to whatever text is already set, so the result is prefix plus data, or data
		// alone without a prefix; prefix "No." and data "12" give "No.12".
		textView.setText(textView.getText() + data);
		textView.setVisibility(View.VISIBLE);
	}

}
