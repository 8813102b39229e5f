/*
 * Adapts the parallel groups and children lists built by BookCategoryFragment to an
 * ExpandableListView. Group i is drawn from groups.get(i) using its "group" label and "image"
 * asset. Its children come from children.get(i), each showing a title, a subtitle and a numOfBooks
 * bubble. The constructor stores the caller's lists by reference, so their sizes and order must
 * stay in step.
 */
package jaltetix.phone.targettype.hylib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;

import java.util.List;
import java.util.Map;

 /**
 *用分組與分項資料去填充ExpandableListView
 *
 */
public final class BookGroupAdapter extends BaseExpandableListAdapter {
	List <Map<String, String>> groups;
	List<List<Map<String, String>>> children;
	private Context context;

	public BookGroupAdapter(Context context,List<Map<String, String>> groups, List<List<Map<String, String>>> children){
		this.groups = groups;
		this.children = children;
		this.context = context;
	}


	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// children needs one entry per group, since the view asks for children by group position.
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Positions serve as IDs, unique only within a group, and hasStableIds reports false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
		String string = ((Map<String,String>)getChild(groupPosition,childPosition)).get("child");
	        LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // A fresh row is inflated on every call and the passed convertView is ignored, so the
	        // TextViews added below never pile up on a reused row.
	        convertView = (LinearLayout) inflater.inflate(
	        ResourceIds.LayoutRes.lp_hylib_expandlist_child, null);
		LinearLayout dataLayout = (LinearLayout) convertView.findViewById(ResourceIds.IdRes2.dataLayout);

		String titleString=(String) ((Map<String,String>)getChild(groupPosition,childPosition)).get("title");
		AppConfig.logDebug(((Map<String,String>)getChild(groupPosition,childPosition)).toString());
		final TextView title = new TextView(context);
		title.setText(titleString);
		title.setTextColor(Color.parseColor("#000000"));
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP,
			context.getResources().getInteger(ResourceIds.IntegerRes.lib_list_normal));
		dataLayout.addView(title);

		final TextView subtitle = new TextView(context);
		subtitle.setText((String) ((Map<String,String>)getChild(groupPosition,childPosition)).get("subtitle"));
		subtitle.setTextColor(Color.parseColor("#000000"));
		subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
			context.getResources().getInteger(ResourceIds.IntegerRes.lib_list_normal));
		dataLayout.addView(subtitle);

		// numOfBooks must parse as an integer. A positive count makes the more icon visible (0 is
		// View.VISIBLE) and the bubble yellow with black text; zero or less leaves it gray with
		// white text.
		if(Integer.parseInt((String) ((Map<String,String>)getChild(groupPosition,childPosition)).get("numOfBooks"))>0){
			ImageView iconImageView=(ImageView)convertView.findViewById(ResourceIds.IdRes2.more_icon);
			iconImageView.setVisibility(0);
		}
		final TextView countTextView = (TextView) convertView.findViewById(ResourceIds.IdRes2.bubble);
		// The count is padded with a space on each side, for example " 5 ".
		countTextView.setText(" " +(String)( (Map<String,String>)getChild(groupPosition,childPosition)).get("numOfBooks")+" ");
		countTextView.setGravity(Gravity.CENTER);

		countTextView.setVisibility(View.VISIBLE);
		countTextView.setTextColor(Color.WHITE);
		countTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
			context.getResources().getInteger(ResourceIds.IntegerRes.lib_list_count));

		GradientDrawable shape = new GradientDrawable();
		// The radius is in pixels, so corner rounding looks smaller on denser screens.
		shape.setCornerRadius(10);
		shape.setColor(Color.GRAY);
		if (Integer.parseInt((String)( (Map<String,String>)getChild(groupPosition,childPosition)).get("numOfBooks"))>0) {
			shape.setColor(Color.YELLOW);
			countTextView.setTextColor(Color.BLACK);
		}
		countTextView.setBackgroundDrawable(shape);
		return convertView;
	}


	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}


	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}


	@Override
	public int getGroupCount() {
		return groups.size();
	}


	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}


	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
		String string = groups.get(groupPosition).get("group");
	       LayoutInflater inflater = (LayoutInflater) context
	       .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	       // Each group row is also newly inflated rather than reused.
	       convertView = (LinearLayout) inflater.inflate(
	       ResourceIds.LayoutRes.lp_hylib_expandlist_group, null);
	       convertView.setBackgroundDrawable(
		   AppConfig.createTintedStateDrawable(context, null, null));

	       TextView tv = (TextView) convertView.findViewById(ResourceIds.IdRes2.group_tv);
	       tv.setText(string);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,
	       	context.getResources().getInteger(ResourceIds.IntegerRes.lib_list_title));

		   final String image = groups.get(groupPosition).get("image");
		   final ImageView imageView = (ImageView) convertView.findViewById(ResourceIds.IdRes2.image);

		   // prepare icon
		   final Drawable icon = AppConfig.loadDrawable(context, image);
		   // When loadDrawable returns null, for example for a group with no "image" key, the
		   // image view keeps its layout-defined visibility.
		   if(icon != null){
			   imageView.setImageDrawable(icon);
			   imageView.setVisibility(View.VISIBLE);
		   }

		return convertView;
	}


	@Override
	public boolean hasStableIds() {
		return false;
	}


	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child is selectable, which lets the fragment's child click listener fire.
		return true;
	}
}
