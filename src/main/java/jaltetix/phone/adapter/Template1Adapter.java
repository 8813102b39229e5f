/*
 * Binds map-based rows into the first list template. Each map can supply a title, a background
 * image, an icon, a right-hand footer, a read flag and a next-page indicator. A parallel map of
 * Bundles taken from the constructor bundle can mark a row as the account row, which shows the
 * signed-in name or a sign-in prompt plus a button. onAction records the selected position and
 * colour, copies the read flag into that row's map and redraws the list, then passes the call on
 * to the base class.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;

public final class Template1Adapter extends ActionListAdapter {
    private Context context = null;
    private LayoutInflater inflater = null;
	private List<Map<String, Object>> items = null;
	private Bundle bundle = null;
	private UserSession accountManager;
	/**
	 * Per-row Bundles keyed by position, read from the constructor bundle's "bundleItem" entry;
	 * stays null when no bundle was given.
	 */
	private Map<Integer,Object> itemBundles;
	private String cellBackground = null;
	private String cellBackgroundAlt = null;
	
	/**
	 * Title colour for the row at selectedPosition when that row has a read flag; replaced on each
	 * onAction call.
	 */
	private String selectedTitleColor = "#000000";
	private String dimColor = "#999999";
	/**
	 * Starts at row 0 until onAction supplies a selection.
	 */
	private int selectedPosition = 0;
	
	/**
	 * Bundle of the row most recently bound; overwritten on every getView call.
	 */
	private Bundle itemBundle = null;
	
	public final class ViewHolder {
		LinearLayout layout;
		ImageView icon;
		TextView title;
		ImageView moreIcon;
		TextView footer;

		public ViewHolder(LinearLayout linear, ImageView icon1,
				TextView title1, ImageView moreIcon1, TextView footer1) {
			layout = linear;
			icon = icon1;
			title = title1;
			moreIcon = moreIcon1;
			footer = footer1;
		}
	}
	
	public Template1Adapter(Context context, List<Map<String, Object>> items, Bundle bundle) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.bundle = bundle;
		
		if(bundle != null) {
			this.cellBackground = bundle.getString(AppConfig.cellColorAttr);
			this.cellBackgroundAlt = bundle.getString(AppConfig.cellImageAttr2);

			// Unchecked cast: the stored value must map Integer row indexes to Bundle values,
			// because getView casts each entry to Bundle.
			itemBundles = (Map<Integer, Object>)bundle.getSerializable("bundleItem");		
		}		
	}
	
	@Override public final void onAction(String selectedTitleColor, int selectedPosition, Bundle bundleItem) 
	{
		this.selectedTitleColor = selectedTitleColor;
		this.selectedPosition = selectedPosition;
		
		// bundleItem must not be null. A missing is_read key stores null in the row map, which
		// getView then treats as having no read state.
		String isRead = bundleItem.getString("is_read");		
		items.get(selectedPosition).put("is_read", isRead);        
        
        // This makes the list call getView again, which reads the new selectedPosition,
        // selectedTitleColor and is_read value.
        this.notifyDataSetChanged();

		super.onAction(selectedTitleColor, selectedPosition, bundleItem);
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
		String module = null;
		int position2 = position;
		if(itemBundles != null)
		{
			// When the map exists, every shown position needs an entry; a missing entry yields
			// null, and the getString call then throws.
			itemBundle = (Bundle) itemBundles.get(position2);
			module = itemBundle.getString("module");
		}
			
		// Rows are inflated anew on every call; the recycled view is not reused
		convertView = inflater.inflate(ResourceIds.LayoutRes.lp_template1, null);
		ViewHolder holder = new ViewHolder((LinearLayout) convertView.findViewById(ResourceIds.IdRes2.listItem),
				(ImageView) convertView.findViewById(ResourceIds.IdRes2.image),
				(TextView) convertView.findViewById(ResourceIds.IdRes2.title),
				(ImageView) convertView.findViewById(ResourceIds.IdRes2.more_icon),
				(TextView) convertView.findViewById(ResourceIds.IdRes2.right_footer));
		convertView.setTag(holder);
        TextView tvTitle = (TextView) convertView.findViewById(ResourceIds.IdRes2.title);
		TextView tvSubtitle = (TextView) convertView.findViewById(ResourceIds.IdRes2.subtitle);
        tvTitle.setTextColor(context.getResources().getColor(ResourceIds.ColorRes.mp_text_color));
        tvTitle.setShadowLayer(5, 3, 3, context.getResources().getColor(ResourceIds.ColorRes.mp_text_shadow_color));
        
        if(cellBackground != null){
        	StateListDrawable bgdrawable = AppConfig.createTintedStateDrawable(context, null, cellBackground);
			holder.layout.setBackgroundDrawable(bgdrawable);
        }
        
        ImageView ivBg = (ImageView) convertView.findViewById(ResourceIds.IdRes2.itemBGImg);
		boolean showBg = false;        	        	
		// A non-empty cellImageAttr value turns the row into an image row: the image is shown and,
		// later, the title text is cleared for non-account rows.
		if(items.get(position).get(AppConfig.cellImageAttr) != null){
			AppConfig.logDebug("item bg = " + items.get(position).get(AppConfig.cellImageAttr).toString());
			String bgImg = items.get(position).get(AppConfig.cellImageAttr).toString();
			if(bgImg != null && bgImg.length() > 0) {
				Drawable dis = AppConfig.loadDrawable(context, bgImg);
				// The cast assumes loadDrawable returns a BitmapDrawable; any other drawable type
				// throws ClassCastException.
				Bitmap bitmap = ((BitmapDrawable) dis).getBitmap();
				ivBg.setImageBitmap(bitmap);
				ivBg.setVisibility(View.VISIBLE);
				showBg = true;
			}
		}
		
		// Rows without a usable background image collapse the image view so it takes no space.
		if(!showBg)
			ivBg.setVisibility(View.GONE);
		
        // The account row is chosen by the module value in the row's Bundle, not by anything in
        // the item map.
        if(module != null && module.equals("AccountManager")) {
        	accountManager = UserSession.getInstance();
        	Button btn = new Button(context);
        	btn.setFocusable(false); // Remove focus to prevent list item from getting the focus
        	// Because the button is also not clickable, taps reach the list row instead of being
        	// consumed by the button.
        	btn.setClickable(false);
        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
    	            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	params.gravity = Gravity.CENTER_VERTICAL;
        	btn.setLayoutParams(params);
            // A non-null userId counts as signed in. The shown name falls back to userId when
            // readerName is null or empty, and the button label switches between the sign-out and
            // sign-in texts.
            if(accountManager.userId != null) {
            	String accountName = TextUtils.isEmpty(UserSession.getInstance().readerName) ? 
            			UserSession.getInstance().userId : 
            			UserSession.getInstance().readerName;
            	holder.title.setText(accountName);
            	btn.setText("登出");
            	holder.moreIcon.setVisibility(View.INVISIBLE);
            } else {
            	holder.title.setText("使用者帳號");
            	btn.setText("登入");
            	holder.moreIcon.setVisibility(View.INVISIBLE);
            }
            // The button goes into a freshly inflated row, so rebinding never stacks several
            // buttons in one row.
            holder.layout.addView(btn);
        } else {
        	if (!showBg) {
        		// Non-account rows without a background image need a "title" entry; if it is
        		// missing, toString throws a NullPointerException that this method does not catch.
        		holder.title.setText(items.get(position).get("title").toString());	
            }
            else {
            	holder.title.setText("");
            }

        }
        
        Object read_status = items.get(position).get("is_read");
        // Colours are applied only when the map has an is_read value. Its string form "true" picks
        // the read colour, and any other value picks the unread colour.
        if (read_status != null) {
        	
        	if(selectedPosition == position){
        		holder.title.setTextColor(Color.parseColor(selectedTitleColor));
        	}
        	
            if (read_status.toString().equals("true")) {        	
            	holder.title.setTextColor(context.getResources()
    			.getColor(ResourceIds.ColorRes.rss_read_title_color));
            } else {
            	holder.title.setTextColor(context.getResources()
            			.getColor(ResourceIds.ColorRes.rss_title_color));
            }
		}
        
        Object rf = items.get(position).get("right_footer");
        
        if (rf != null) {
        	// A present right_footer value must be a String, or this cast throws.
        	String rightFooter = (String)rf;

        	holder.footer.setVisibility(View.VISIBLE);
        	holder.footer.setTextColor(context.getResources().getColor(ResourceIds.ColorRes.rss_date_color));
        	holder.footer.setText(rightFooter);
        } else {
        	holder.footer.setVisibility(View.GONE);
        }
        
        Object idni = items.get(position).get("display_next_page_indicator");
        // The arrow shows unless the value equals "false" ignoring case. For example, "FALSE"
        // hides it, while a missing key or "no" shows it. A non-String value fails the cast.
        boolean isShowMoreArrow = ( idni == null || !((String) idni).equalsIgnoreCase("false") );
		if (isShowMoreArrow)
			holder.moreIcon.setVisibility(View.VISIBLE);
		else
			holder.moreIcon.setVisibility(View.GONE);

		// A missing image key makes toString throw, and the outer catch hides the icon. An empty
		// string also hides it. A NullPointerException raised while loading is caught by the inner
		// catch, which hides the icon as well.
		try {
			if (items.get(position).get("image").toString().equals("")) {  
	        	holder.icon.setVisibility(View.GONE);
	        	AppConfig.logDebug("1");
	        }
	        else {
	        	try {
	        		Drawable dis = AppConfig.loadDrawable(context, items.get(position).get("image").toString());
		        	holder.icon.setImageDrawable(dis);
		        	AppConfig.logDebug("2");
	        	}
	        	catch(NullPointerException e) {
	        		holder.icon.setVisibility(View.GONE);
	        		AppConfig.logDebug("3");
	        	}
	        }
		}
		catch(NullPointerException ne) {
			AppConfig.logDebug("4");
			holder.icon.setVisibility(View.GONE);
		}
		
		// Runs after the indicator check, so it can hide an arrow just shown: the arrow is removed
		// only when both target type and menu type are empty or "none". If either key is missing,
		// toString throws and the arrow keeps its earlier state.
		try {
			String targettype = items.get(position).get(AppConfig.targetTypeAttr).toString();
			String menutype = items.get(position).get(AppConfig.menuTypeAttr).toString();
			try {    		
	    		if (targettype.equals("") || targettype.equals("none")) {   		
	    			if (menutype.equals("") || menutype.equals("none")){
	    				holder.moreIcon.setVisibility(View.GONE);
	    			}
	    		}
	    	}
	    	catch(NullPointerException ne) {
	    		AppConfig.logDebug("listItemsData\u7121targetType\u8cc7\u8a0a");
	    	}
		}
		catch(NullPointerException ne) {
			AppConfig.logDebug("targettype is null");
		}
		
		return convertView;
	}
}
