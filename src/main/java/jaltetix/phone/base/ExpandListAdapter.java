/*
 * Backs an expandable list with two parallel lists: groupData holds one map per group row, and
 * childData holds, at the same index, the list of maps for that group's children. The list view
 * asks for counts, items and row views through the overridden callbacks. Each row view reads one
 * value from its map, under key "group" for headers and "child" for children, and puts it into a
 * newly inflated layout.
 */
package jaltetix.phone.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.app.R;

import java.util.List;
import java.util.Map;

/**
 * Adapter for expandable list
 *
 */
public final class ExpandListAdapter extends BaseExpandableListAdapter {

    /**
     * Index i of groupData must line up with index i of childData, because getChildrenCount and
     * getChild look up children by the group's position; a group without a matching child list
     * throws IndexOutOfBoundsException.
     */
    List<Map<String,String>> groupData;
    List<List<Map<String,String>>> childData;
    private Context context;

    public ExpandListAdapter(Context c, List<Map<String,String>> groupData, List<List<Map<String,String>>> childData) {
        this.groupData = groupData;
        this.childData = childData;
        this.context = c;
    }



    @Override
    public boolean hasStableIds() {
        // Ids are plain positions (see getGroupId and getChildId), which change whenever the data
        // moves, so they are reported as unstable.
        return false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childData.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /** Child layout */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Get child data
        @SuppressWarnings("unchecked")
        Map<String,String> childMap = (Map<String,String>) getChild(groupPosition, childPosition);
        // The text comes from the "child" key that ExpandListFragment writes for each child
        // element.
        String childContent = childMap.get("child");
 
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row layout is inflated on every call and its text view filled; convertView is not
        // consulted.
        LinearLayout layout1 = (LinearLayout) inflater.inflate(R.layout.expandlist_child, null);
 
        TextView child = (TextView) layout1.findViewById(R.id.child_tv);
        child.setText(childContent);
 
        return layout1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
         return childData.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupData.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groupData.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /** Father Layout */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Get group data
        @SuppressWarnings("unchecked")
        Map<String,String> groupMap = groupData.get(groupPosition);
        // Reads the header text stored under "group" by the fragment that built groupData.
        String groupContent = groupMap.get("group");


        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.expandlist_group, null);
 
        TextView group = (TextView) layout.findViewById(R.id.group_tv);
        group.setText(groupContent);
 
        return layout;
    }


	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child row accepts clicks, so the list's child-click listener is invoked for each
		// of them.
		return true;
	}

	
}
