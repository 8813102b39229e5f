/*
 * Binds a list of Article entries to list rows that each hold one TextView per FieldInfo column.
 * When a row view is first inflated, getView builds its text views in rowItems order and keeps
 * them in a TabViewHolder on the view's tag. Every bind, including a reused view, then fills those
 * views from the entry's childValues by field name. The row count and items come straight from the
 * entries list, which replaceEntries swaps out.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.app.ResourceIds.IdRes2;
import jaltetix.phone.app.ResourceIds.LayoutRes;
import jaltetix.phone.targettype.kaohsiungbus.CatalogParser.Article;
import jaltetix.phone.targettype.kaohsiungbus.CatalogParser.FieldInfo;

import java.util.ArrayList;
import java.util.List;

public final class TwoLevelTabAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater inflater;
	private List<Article> entries;
	private List<FieldInfo> rowItems;

	public TwoLevelTabAdapter(Context context, List<FieldInfo> rowItems, List<Article> entries)
	{
		this.context = context;
		this.rowItems = rowItems;
		this.entries = entries;
		this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * The old list is cleared before the new one is taken, so anything else holding the old list
	 * sees it empty. Nothing here calls notifyDataSetChanged, so the list redraws only when that
	 * is called.
	 */
	public final void replaceEntries(List<Article> entries)
	{
		if (this.entries != null)
			this.entries.clear();
		this.entries = entries;
	}

	@Override
	public final int getCount()
	{
		return this.entries.size();
	}

	@Override
	public final Object getItem(int position)
	{
		return this.entries.get(position);
	}

	@Override
	public final long getItemId(int position)
	{
		return position;
	}

	public final View getView(int position, View view, ViewGroup parent)
	{
		TabViewHolder holder = null;
		Article entry = this.entries.get(position);
		if (view == null) {
			holder = new TabViewHolder();
			// The layout is inflated with a null parent, so its root layout params from XML are
			// not applied.
			view = inflater.inflate(LayoutRes.two_level_lp_tab_style_item, null);
			holder.container = (LinearLayout) view.findViewById(IdRes2.text_views_conainer);
			holder.textViews = new ArrayList<TextView>();
			// Text views are made once per inflated row, so a reused row keeps as many views as
			// rowItems held then. The bind loop below reaches them by the same index j.
			for (int i = 0; i < rowItems.size(); i++) {
				FieldInfo field = (FieldInfo) rowItems.get(i);
				TextView text = new TextView(context);
				// A field named title, in any letter case, gets size 18 bold text; every other
				// field gets size 15.
				if (field.name.equalsIgnoreCase("title")) {
					text.setTextSize(18);
					text.setTypeface(null, Typeface.BOLD);
				} else {
					text.setTextSize(15);
				}
				// Color.parseColor throws IllegalArgumentException when textColor is not a color
				// string it accepts, such as #RRGGBB.
				text.setTextColor(Color.parseColor(field.textColor));
				text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				holder.textViews.add(text);
				holder.container.addView(text);
			}
			view.setTag(holder);
		} else {
			holder = (TabViewHolder) view.getTag();
		}
		// This runs for fresh and reused rows alike, so a recycled view shows this position's
		// values. A field missing from childValues gives null, which the TextView shows as empty
		// text.
		for (int j = 0; j < rowItems.size(); j++) {
			FieldInfo field = (FieldInfo) rowItems.get(j);
			TextView text = (TextView) holder.textViews.get(j);
			if (field.name.equalsIgnoreCase("title")) {
				text.setText(entry.childValues.get(field.name));
			}
			else {
				text.setText(entry.childValues.get(field.name));
			}
		}
		return view;
	}

	public final class TabViewHolder
	{
		public LinearLayout container;
		public List<TextView> textViews;
	}
}
