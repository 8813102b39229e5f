/*
 * A plain holder for one RSS item's text fields, each null until the parser sets it.
 */
package jaltetix.phone.rss;

/**
 * One RSS item as RssFeedParser reads it.
 */
public final class RssItem {
    public String title = null;

    public String link = null;

    public String description = null;

    public String category = null;

    public String pubDate = null;

    public String guid = null;
}
