/*
 * Builds an RssFeed from RSS XML through SAX callbacks. startElement chooses, by tag name, which
 * field the following text belongs to and clears the text buffer. characters writes the buffered,
 * trimmed text into the current item and, for some fields, into the feed header. endElement only
 * appends a finished item. The channel's own title and description come first, so they fill the
 * header, and the placeholder item from startDocument that also receives them is never added.
 */
package jaltetix.phone.rss;

import android.content.Context;

import jaltetix.phone.app.AppConfig;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class RssFeedParser extends DefaultHandler {
    private Context context;
    public RssFeed feed;
    RssItem currentItem;
    String text;
    /**
     * These codes must equal the literal case labels in characters, which do not refer to the
     * constants.
     */
    final int titleField = 1;

    final int linkField = 2;

    final int descriptionField = 3;

    final int categoryField = 4;

    final int pubDateField = 5;

    final int guidField = 6;

    final int lastBuildDateField = 7;

    final int publisherField = 8;

    /**
     * When false, callers must catch the SAXException thrown at the first item; feed then holds
     * only header fields.
     */
    boolean allowItems;

    int currentField;

    public RssFeedParser(Context appContext, boolean allowMultiItems) {
        text = "";
        currentField = 0;
        buffer = new StringBuffer();
        context = appContext;
        allowItems = allowMultiItems;
    }

    @Override
    public final void startDocument() throws SAXException {
        // A new feed is made for each document, so reusing this parser discards the previous
        // result.
        feed = new RssFeed(context);
        currentItem = new RssItem();
    }

    @Override
    public final void endDocument() throws SAXException {
    }

    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        // Text from earlier elements is dropped at every start tag, so a value is built only from
        // text after its own tag.
        currentField = 0;
        buffer.setLength(0);
        if (localName.equals("channel")) {
            return;
        }

        if (localName.equals("item")) {
            // Stops parsing at the first item when only the channel header is wanted
            if (!allowItems) {
                throw new SAXException("true");
            }

            currentItem = new RssItem();
            return;
        }

        if (localName.equals("title")) {
            currentField = titleField;
            return;
        }

        if (localName.equals("description")) {
            currentField = descriptionField;
            return;
        }

        if (localName.equals("link")) {
            currentField = linkField;
            return;
        }

        if (localName.equals("category")) {
            currentField = categoryField;
            return;
        }

        if (localName.equals("pubDate")) {
            currentField = pubDateField;
            return;
        }

        if (localName.equals("guid")) {
            currentField = guidField;
            return;
        }

        if (localName.equals("lastBuildDate")) {
            currentField = lastBuildDateField;
            return;
        }

        // Publisher comes from a MetaField element whose name attribute is DC.Publisher.
        if (localName.equals("MetaField") && attributes.getValue("name").equals("DC.Publisher")) {
            currentField = publisherField;
            return;
        }

        currentField = 0;
    }

    private StringBuffer buffer;

    @Override
    public final void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Fields are written as text arrives, so an item only needs adding to the feed here.
        if (localName.equals("item")) {
            feed.items.add(currentItem);
            feed.itemCount++;
            return;
        }
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        // SAX may split one element's text over several calls; continuing is true for each call
        // after the first, and the value is rebuilt from the whole buffer every time.
        boolean continuing = buffer.length() > 0;
        buffer.append(ch, start, length);
        String value = buffer.toString().trim();
        switch (currentField) {
            case 0:
            default:
                break;
            case 1:
                // The first title fills the feed title, and later chunks of it still update the
                // title because feed.title and currentItem.title are the same String object from
                // the previous call. Example: "Daily " then "News" sets both to "Daily", then to
                // "Daily News". An item title starts a new item with continuing false, so the feed
                // title stops following it.
                if (feed.title == null || (continuing && feed.title == currentItem.title)) {
                    feed.title = value;
                    AppConfig.logDebug(value);
                }

                currentItem.title = value;
                break;
            case 2:
                currentItem.link = value;
                break;
            case 3:
                if (feed.description == null || (continuing && feed.description == currentItem.description)) {
                    feed.description = value;
                }

                currentItem.description = value;
                break;
            case 4:
                currentItem.category = value;
                break;
            case 5:
                currentItem.pubDate = value;
                break;
            case 6:
                currentItem.guid = value;
                break;
            case 7:
                if (feed.lastBuildDate == null || continuing) {
                    feed.lastBuildDate = value;
                }
                break;
            case 8:
                if (feed.publisher == null || continuing) {
                    feed.publisher = value;
                }
        }
    }
}
