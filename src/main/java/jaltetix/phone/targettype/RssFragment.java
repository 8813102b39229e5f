/*
 * Lists one RSS feed through a local database. LoadTask, started whenever the view is created,
 * looks up the feed row by URL, downloads and parses the feed, and stores the feed and its items.
 * It then reads every stored item for that feed back into the shared items list the adapter shows.
 * Download or parse failures are only logged, so the list then shows what was stored earlier, or
 * nothing for a feed never stored. Tapping an item swaps in RssContentFragment with the item's
 * fields and tells the adapter to mark that row as read.
 */
package jaltetix.phone.targettype;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jaltetix.phone.adapter.Template1Adapter;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.rss.RssContentFragment;
import jaltetix.phone.rss.RssDatabaseHelper;
import jaltetix.phone.rss.RssFeed;
import jaltetix.phone.rss.RssFeedParser;
import jaltetix.phone.utils.HttpClient2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * The items of the RSS feed at targetFeed. The feed is downloaded into RSS_feeds/RSS_content,
 * where read marks are kept, and the stored items are listed; a tap opens RssContentFragment.
 */
public class RssFragment extends Fragment {
	private View rootView;
	private String feedUrl, title;
	/**
	 * Owned by this fragment and given to the adapter as the same object, so LoadTask refills it
	 * in place.
	 */
	private final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private Template1Adapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		feedUrl = getArguments().getString(AppConfig.targetFeedAttr);
		title = getArguments().getString(AppConfig.textAttr);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Clears the container before inflating; the inflated view is returned unattached, as
		// onCreateView expects.
		container.removeAllViews();
		rootView = inflater.inflate(ResourceIds.LayoutRes.list, container, false);
		MainTabActivity.setTitleText(title);
		AppConfig.setTitleAndResetIcon(getActivity(), title);

		ListView listView = (ListView) rootView.findViewById(ResourceIds.IdRes2.listView);
		adapter = new Template1Adapter(getActivity(), items, null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openItem(position);
			}
		});
		// Runs on each view creation, so coming back from an item through the back stack reloads
		// the list.
		new LoadTask().execute();
		return rootView;
	}

	private void openItem(int position) {
		Map<String, Object> item = items.get(position);
		Bundle args = new Bundle();
		// Only these five values are passed on; right_footer and is_read stay behind.
		for (String key : new String[] { "title", "rssid", "guid", "pubdate", "description" }) {
			args.putString(key, (String) item.get(key));
		}
		RssContentFragment fragment = new RssContentFragment();
		fragment.setArguments(args);
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		// Replaces the tab content and adds a back-stack entry, so Back returns to this list.
		transaction.replace(ResourceIds.IdRes2.realtabcontent, fragment);
		transaction.addToBackStack(null);
		transaction.commit();

		Bundle read = new Bundle();
		read.putString("is_read", "true");
		int readColor = getResources().getColor(ResourceIds.ColorRes.rss_read_title_color);
		// The mask drops the alpha byte: for example, 0xFF808080 becomes "#808080".
		adapter.onAction(String.format("#%06X", 0xFFFFFF & readColor), position, read);
	}

	/**
	 * Stores the downloaded feed and returns the stored items; without a network or a valid
	 * reply, the items stored before are listed.
	 */
	private final class LoadTask extends AsyncTask<Void, Void, List<Map<String, Object>>> {
		/**
		 * Created with the fragment's activity when the task is constructed, which happens on the
		 * UI thread in onCreateView.
		 */
		private final RssDatabaseHelper helper = new RssDatabaseHelper(getActivity());
		private ProgressBar progressBar;

		@Override
		protected void onPreExecute() {
			progressBar = (ProgressBar) rootView.findViewById(ResourceIds.IdRes2.progress_bar);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<Map<String, Object>> doInBackground(Void... params) {
			// Both steps share one open database, which finally closes even when reading throws.
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				String rssid = storeFeed(db);
				return readItems(db, rssid);
			} finally {
				db.close();
			}
		}

		private String storeFeed(SQLiteDatabase db) {
			// Looked up before downloading, so a failed download still has the stored feed's id.
			String rssid = findFeed(db);
			RssFeed feed = null;
			try {
				InputStream in = new HttpClient2().openStream(getActivity(), feedUrl);
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// Namespace-aware, so the handler receives local names as well as qualified names.
				factory.setNamespaceAware(true);
				RssFeedParser parser = new RssFeedParser(getActivity(), true);
				factory.newSAXParser().parse(new InputSource(in), parser);
				in.close();
				feed = parser.feed;
			} catch (Exception e) {
				AppConfig.logDebug("RSS download failed: " + e);
			}
			if (feed == null) return rssid;

			ContentValues values = new ContentValues();
			values.put("url", feedUrl);
			values.put("title", feed.title);
			values.put("description", feed.description);
			values.put("last_update", feed.lastBuildDate);
			values.put("publisher", feed.publisher);
			// The first download inserts the feed row and takes the new row id as rssid; later
			// downloads update the row found by URL.
			if (rssid == null) {
				rssid = String.valueOf(db.insert("RSS_feeds", null, values));
			} else {
				db.update("RSS_feeds", values, "rssid = ?", new String[] { rssid });
			}
			for (Object each : feed.getItemMaps()) {
				Map<String, String> item = (Map<String, String>) each;
				ContentValues row = new ContentValues();
				row.put("rssid", rssid);
				for (String key : new String[] { "guid", "title", "description", "link", "pubdate" }) {
					// Missing values are stored as empty strings, never null.
					row.put(key, item.get(key) == null ? "" : item.get(key));
				}
				// Items seen before keep their read mark.
				db.insertWithOnConflict("RSS_content", null, row, SQLiteDatabase.CONFLICT_IGNORE);
			}
			return rssid;
		}

		private String findFeed(SQLiteDatabase db) {
			Cursor c = db.query("RSS_feeds", new String[] { "rssid" }, "url = ?", new String[] { feedUrl }, null, null, null);
			try {
				// Takes the first row when several share the URL, and returns null when none does.
				return c.moveToFirst() ? c.getString(0) : null;
			} finally {
				c.close();
			}
		}

		private List<Map<String, Object>> readItems(SQLiteDatabase db, String rssid) {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			// With no stored feed and no successful download, the result is an empty list.
			if (rssid == null) return rows;
			Cursor c = db.query("RSS_content", new String[] { "guid", "title", "description", "pubdate", "is_read" },
					"rssid = ?", new String[] { rssid }, null, null, "rowid");
			while (c.moveToNext()) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("rssid", rssid);
				row.put("guid", c.getString(0));
				row.put("title", c.getString(1));
				row.put("description", c.getString(2));
				row.put("pubdate", c.getString(3));
				// The pubdate value is also put under a second key, right_footer.
				row.put("right_footer", c.getString(3));
				row.put("is_read", c.getString(4));
				rows.add(row);
			}
			c.close();
			return rows;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> rows) {
			// Runs on the UI thread, so the shared list can be refilled and the adapter notified
			// here.
			progressBar.setVisibility(View.GONE);
			items.clear();
			items.addAll(rows);
			adapter.notifyDataSetChanged();
		}
	}
}
