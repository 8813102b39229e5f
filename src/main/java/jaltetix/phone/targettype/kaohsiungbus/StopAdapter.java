/*
 * Shows each item map as a row of three texts: the estimated time, the stop name and the car id.
 * getView inflates a row only when no view can be recycled, and keeps its text views in a
 * ViewHolder stored in the row's tag.
 */
package jaltetix.phone.targettype.kaohsiungbus;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import jaltetix.phone.app.ResourceIds;

public final class StopAdapter extends BaseAdapter {
    /** Inflater */
    private LayoutInflater inflater;
    /** Context **/
    private Context context;
    /** list items data container **/
    private List<Map<String, Object>> items;
    /** Bundle **/
    private Bundle extraBundle = null;
    private Bundle state;

    private String firstValue = null;
    private String secondValue = null;
    private String textColor = "#000000";
    private String hintColor = "#999999";
    private int startIndex = 0;

    /**
     * The Bundle is stored, but getView does not read it.
     */
    public StopAdapter(Context context, List<Map<String, Object>> items, Bundle state) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.state = state;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(ResourceIds.LayoutRes.kaohsiungbus_list_adapter, null);
            holder = new ViewHolder();
            holder.timeView = (TextView) convertView.findViewById(ResourceIds.IdRes2.ksbus_estimatetime);
            holder.stopNameView = (TextView) convertView.findViewById(ResourceIds.IdRes2.ksbus_stopname);
            holder.carIdView = (TextView) convertView.findViewById(ResourceIds.IdRes2.ksbus_carid);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each item must hold non-null "comeTime", "StopName" and "carId" values, or toString
        // throws.
        holder.timeView.setText(items.get(position).get("comeTime").toString());
        holder.stopNameView.setText(items.get(position).get("StopName").toString());
        holder.carIdView.setText(items.get(position).get("carId").toString());
        return convertView;
    }

    final class ViewHolder {
        TextView timeView;
        TextView stopNameView;
        TextView carIdView;
    }
}
