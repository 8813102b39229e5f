/*
 * Lists the entries of SettingsManager.settingItems, followed by extra rows defined by two
 * parallel string-array resources of node ids and texts. Positions below the settings count map to
 * Section objects, which show a title and a value summary. Higher positions map to freshly built
 * maps holding "nodeId" and "text", which show only the text.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.model.Section;
import jaltetix.phone.utils.SettingsManager;

public final class SettingListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private String[] nodeIds;
	private String[] nodeTexts;
	public final class SettingViewHolder {
		public TextView nameView;

		public SettingViewHolder(TextView nameView, TextView valueView) {
			this.nameView = nameView;
			this.valueView = valueView;
		}

		public TextView valueView;
	}

	public SettingListAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);

		this.nodeIds = context.getResources().getStringArray(ResourceIds.ArrayRes.setting_additional_node_id);
		this.nodeTexts = context.getResources().getStringArray(ResourceIds.ArrayRes.setting_additional_node_text);
	}

	public final int getCount() {
		// settingItems.size() is read on every call, so the row count follows later changes to
		// settingItems once the adapter is notified.
		return SettingsManager.settingItems.size() + this.nodeIds.length;
	}

	public final Object getItem(int position) {

		if (position < SettingsManager.settingItems.size()) {
			return  SettingsManager.settingItems.get(position);
		}
		// A new map is built on each call, so changes made to a returned map are not kept.
		HashMap map = new HashMap();
		// Offsets past the settings rows: with 5 settings, position 6 reads index 1 of both
		// arrays, so nodeTexts must be at least as long as nodeIds.
		String nodeId = this.nodeIds[(position - SettingsManager.settingItems.size())];
		String text = this.nodeTexts[(position - SettingsManager.settingItems.size())];
		map.put("nodeId", nodeId);
		map.put("text", text);

		return map;
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		SettingViewHolder holder;
		String text;
		if (convertView == null) {
			convertView = inflater.inflate(ResourceIds.LayoutRes.setting_list_item, null);

			holder = new SettingViewHolder((TextView) convertView.findViewById(ResourceIds.IdRes2.txt_item_name),
					(TextView) convertView.findViewById(ResourceIds.IdRes2.txt_item_value));

			convertView.setTag(holder);

		} else {
			holder = (SettingViewHolder) convertView.getTag();
		}

		Section setting;

		if (position < SettingsManager.settingItems.size()) {

			setting = (Section)getItem(position);
			holder.nameView.setText(setting.getTitle());
			text = "";
			// With visible false, the value is the title of the first item whose name matches key
			// ignoring case, or empty when none matches.
			if(!setting.visible ){
				String selectedValue = setting.key;
				new StringBuilder("selectedValue = ").append(selectedValue);
				for (int j = 0; j < setting.items.size(); j++) {
					Section.LocalizedText localText = setting.items.get(j);
					if(localText.name.equalsIgnoreCase(selectedValue)) {
						new StringBuilder("getValueText() = ").append(localText.getTitle());
						text =  localText.getTitle();
						break;
					}
				}
			}else{
			// Otherwise the value joins the titles of all selected items with ", "; selected
			// titles A and C give "A, C".
			for (int j = 0; j < setting.items.size(); j++) {
				Section.LocalizedText localText = setting.items.get(j);
				if (!localText.selected)
					continue;
				String strA = text;
				String str = localText.getTitle();
				text = strA + (strA.length() == 0 ? "" : ", ") + str;
			}
			}

			holder.valueView.setText(text);
			// Made visible again because a recycled view may come from an extra row, which hides
			// it.
			holder.valueView.setVisibility(View.VISIBLE);
		} else if (position < SettingsManager.settingItems.size() + this.nodeIds.length) {
			HashMap item = (HashMap) getItem(position);

			holder.nameView.setText((CharSequence) item.get("text"));
			holder.valueView.setVisibility(View.GONE);
		}
		return convertView;
	}
}
