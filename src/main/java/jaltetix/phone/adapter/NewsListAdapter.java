/*
 * Binds MenuItem2 entries to title-only rows of fixed height. getView reuses each row's view
 * holder through the view tag, sets the title, and hides the image and subtitle views on every
 * bind. The constructor reads two strings and a serialized map from the Bundle, so the Bundle must
 * not be null.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jaltetix.phone.lbs.MenuItem2;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;

/**
 * Rows are counted, drawn and returned from newsList, which starts empty and is filled by the caller.
 */
public final class NewsListAdapter extends BaseAdapter {
	private List<Map<String, Object>> items;
	private LayoutInflater inflater;
	private Map<Integer, Object> bundleItem;
	private Context context;
	private String primaryText;
	private Bundle bundle;
	private int itemHeight;
	private String secondaryText;
	/**
	 * Caches the three child views, looked up once per inflated row and stored in the row's tag.
	 */
	final class NewsViewHolder {
		ImageView image;
		TextView title;
		TextView subtitle;
	}

	public List<MenuItem2> newsList;

	public NewsListAdapter(Context context, List<Map<String, Object>> items,
			Bundle bundle) {

		this.context = context;
		this.items = items;
		this.bundle = bundle;

		inflater = LayoutInflater.from(context);
		primaryText = bundle.getString(AppConfig.cellColorAttr);
		this.secondaryText = bundle.getString(AppConfig.cellImageAttr2);
		this.bundleItem = (Map<Integer, Object>) bundle
				.getSerializable("bundleItem");
		// One seventh of the screen height in pixels, by integer division; a 2400-pixel screen
		// gives 342-pixel rows.
		this.itemHeight = context.getResources().getDisplayMetrics().heightPixels / 7;
		newsList = new ArrayList<MenuItem2>();
	}

	@Override
	public final int getCount() {
		return newsList.size();
	}

	@Override
	public final Object getItem(int position) {
		return newsList.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		NewsViewHolder holder;
		if (convertView == null) {
			// Inflated with a null parent, which discards the layout root's size attributes; the
			// LayoutParams built below replace them.
			convertView = inflater.inflate(ResourceIds.LayoutRes.lp_template2,
					null);
			holder = new NewsViewHolder();
			holder.image = (ImageView) convertView
					.findViewById(ResourceIds.IdRes2.image);
			holder.title = (TextView) convertView
					.findViewById(ResourceIds.IdRes2.title);
			holder.subtitle = (TextView) convertView
					.findViewById(ResourceIds.IdRes2.subtitle);
			convertView.setTag(holder);
		} else {
			holder = (NewsViewHolder) convertView.getTag();
		}
		MenuItem2 news = newsList.get(position);
		holder.title.setText(news.title);
		// Hidden on every bind, so only the title is ever visible.
		holder.image.setVisibility(View.GONE);
		holder.subtitle.setVisibility(View.GONE);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.itemHeight);
		convertView.setLayoutParams(params);
		
		return convertView;

	}

}
