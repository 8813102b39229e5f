/*
 * Lets SimpleAdapter bind each row, then colors the row's background from a two-entry table by
 * position.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public final class StripedSimpleAdapter extends SimpleAdapter {
	private int[] stripeColors = { 822018048, 805306623 };

	public StripedSimpleAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Position modulo the table length: even rows take the first color, odd rows the second.
		int pos = position % this.stripeColors.length;
		view.setBackgroundColor(this.stripeColors[pos]);
		return view;
	}
}
