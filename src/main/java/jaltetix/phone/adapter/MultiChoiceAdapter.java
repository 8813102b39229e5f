/*
 * Shows a list of maps as rows with a label and a checkbox, keeping each row's checked state as
 * the string "1" or "0" under the "checked" key of its map. Each checkbox click rewrites that map,
 * then rebuilds selectedValues and checkedCount from all items before calling the optional
 * listener, so the listener sees the current totals. The caller sets items and valueSeparator
 * before the list is shown.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import jaltetix.phone.app.ResourceIds;

public final class MultiChoiceAdapter extends BaseAdapter {
	public List<Map<String, String>> items;
	private LayoutInflater inflater;
	public int checkedCount = 0;
	public View.OnClickListener listener;
	public String valueSeparator;
	public String selectedValues = "";

	public MultiChoiceAdapter(Context context)
	{
		this.inflater = LayoutInflater.from(context);
	}

	public final int getCount()
	{
		return this.items.size();
	}

	public final Object getItem(int position)
	{
		return getMapItem(position);
	}

	private Map<String, String> getMapItem(int position)
	{
		return (Map<String, String>)this.items.get(position);
	}

	public final long getItemId(int position)
	{
		return 0L;
	}

	public final View getView(int position, View convertView, ViewGroup parent)
	{
		final Map item = getMapItem(position);
		if (convertView == null) {
			convertView = this.inflater.inflate(ResourceIds.LayoutRes.lp_template_multi_choice, null);
		}
		TextView label = (TextView)convertView.findViewById(ResourceIds.IdRes2.textView);
		label.setText((CharSequence)item.get("text"));

		// A missing key or any value other than "1" shows the box unchecked.
		boolean checked = (item.get("checked") != null) && (((String)item.get("checked")).equals("1"));
		final CheckBox checkBox = (CheckBox)convertView.findViewById(ResourceIds.IdRes2.checkBox);
		checkBox.setChecked(checked);
		// A new listener is attached on every bind, so a recycled checkbox always writes to the
		// map of the row it currently shows.
		checkBox.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (checkBox.isChecked())
					item.put("checked", "1");
				else {
					item.put("checked", "0");
				}
				MultiChoiceAdapter.this.selectedValues = "";
				MultiChoiceAdapter.this.checkedCount = 0;

				for (Map mapItem : MultiChoiceAdapter.this.items) {
					if ((mapItem.get("checked") == null) || (!((String)mapItem.get("checked")).equals("1"))) continue;
					MultiChoiceAdapter.this.selectedValues = (MultiChoiceAdapter.this.selectedValues + (String)mapItem.get("value") + MultiChoiceAdapter.this.valueSeparator);
					MultiChoiceAdapter.this.checkedCount += 1;
				}

				// Drops the trailing separator: with separator "," and checked values a and b, the
				// loop builds "a,b," which becomes "a,b". With nothing checked the string stays
				// empty.
				if (MultiChoiceAdapter.this.selectedValues.indexOf(valueSeparator) >= 0) {
					MultiChoiceAdapter.this.selectedValues = MultiChoiceAdapter.this.selectedValues.substring(0, MultiChoiceAdapter.this.selectedValues.length() - MultiChoiceAdapter.this.valueSeparator.length());
				}
				if (MultiChoiceAdapter.this.listener != null)
					MultiChoiceAdapter.this.listener.onClick(v);
			}
		});
		return convertView;
	}
}
