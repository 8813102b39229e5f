/*
 * Holds a parsed RSS channel: its header fields, the items RssFeedParser adds, and a helper for
 * the local database. getItemMaps turns the items into string-keyed maps.
 */
package jaltetix.phone.rss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public final class RssFeed {
    public String title = null;

    public String description = null;

    public String lastBuildDate = null;

    public String publisher = null;

    /**
     * Incremented by the parser each time it adds to items, so it matches items.size() after
     * parsing.
     */
    int itemCount = 0;

    List<RssItem> items = new Vector<>(0);

    RssDatabaseHelper dbHelper;

    SQLiteDatabase database;

    public RssFeed(Context appContext) {
        dbHelper = new RssDatabaseHelper(appContext);
        database = null;
    }

    /**
     * Returns one map per item, in parse order, with the keys title, description, link, guid and
     * pubdate; category is not copied.
     */
    public final List getItemMaps() {
        List itemMaps = new ArrayList();
        int itemCount = items.size();
        for (int i = 0; i < itemCount; ++i) {
            HashMap itemMap = new HashMap();
            itemMap.put("title", ((RssItem) items.get(i)).title);
            itemMap.put("description", ((RssItem) items.get(i)).description);
            itemMap.put("link", ((RssItem) items.get(i)).link);
            // Items without a guid are keyed by their link
            if (items.get(i).guid != null) {
                itemMap.put("guid", ((RssItem) items.get(i)).guid);
            } else {
                itemMap.put("guid", ((RssItem) items.get(i)).link);
            }
            itemMap.put("pubdate", ((RssItem) items.get(i)).pubDate);
            itemMaps.add(itemMap);
        }
        return itemMaps;
    }

}
