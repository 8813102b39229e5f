/*
 * Turns a page XML document, fed through SAX callbacks, into a unit name, a single page title,
 * field types and names, background, promotion and template attributes, tabbed or untabbed content
 * items, and a list of action maps. startElement resets the text buffer and records attributes,
 * and endElement reads the trimmed text and routes it by tag. Title, HTML, Text and Image items go
 * to contentItems until the first Tab opens, and then to the most recent tab. While inside an
 * Action, every closing child tag is captured into the current action map instead of the normal
 * routing.
 */
package jaltetix.phone.model2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jaltetix.phone.utils.NameValueItem;

public final class CpPageParser extends DefaultHandler {

    private final String unitNameTag = "UnitName";
    private final String backgroundTag = "Background";
    private final String titleTag = "Title";
    private final String pageTitleTag = "PageTitle";
    private final String contentTag = "Content";
    private final String promotionTag = "Promotion";
    private final String templateTag = "Template";
    private final String fieldListTag = "FieldList";
    private final String fieldTag = "Field";
    private final String tabTag = "Tab";
    private final String tabNameTag = "TabName";
    private final String htmlTag = "HTML";
    private final String textTag = "Text";
    private final String imageTag = "Image";
    private final String actionsTag = "Actions";
    private final String actionTag = "Action";
    private final String shortActionNameTag = "ShortActionName";
    private final String actionNameTag = "ActionName";

    private final String imageAttr = "image";
    private final String colorAttr = "color";
    private final String cellImageAttr = "cellImage";
    private final String cellColorAttr = "cellColor";
    private final String countAttr = "count";
    private final String defaultAttr = "default";
    private final String typeAttr = "type";
    private final String actionTypeAttr = "type";
    private final String targetUrlAttr = "targetUrl";
    private final String openWithBrowserAttr = "openWithBrowser";

    private Map<String, String> backgroundAttrs = new HashMap<>();
    private Map<String, String> promotionAttrs = new HashMap<>();
    private Map<String, String> templateAttrs = new HashMap<>();

    public ArrayList<String> fieldNames = new ArrayList<>();
    public ArrayList<ContentItem> contentItems = new ArrayList<>();

    /**
     * Index into tabs of the last Tab opened. -1 means no tab has been seen yet, which is how
     * endElement decides between contentItems and tabs.
     */
    private int currentTabIndex = -1;
    public ArrayList<TabInfo> tabs;
    public String unitName;
    private String pageTitle;
    public String contentUrl;
    private StringBuilder textBuffer;
    public ArrayList<Map<String, String>> fields = new ArrayList<>();
    private Map<String, String> currentField;
    private Map<String, String> pageValues = new HashMap<>();
    private boolean inFieldList = false;

    private HashMap<String, Object> currentAction;
    private String actionType;
    public ArrayList<HashMap<String, Object>> actionList;
    private boolean inAction;
    private NameValueItem currentActionItem;
    private ArrayList<NameValueItem> actions;
    private ArrayList<Map<String, String>> actionParams;

    private String urlType;

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        // urlType is cleared on every opening tag, so a Text element's urlType attribute survives
        // to its closing tag only if no element opens in between.
        this.urlType = "";
        this.textBuffer = new StringBuilder();

        if (localName.equals(backgroundTag)) {
            // Background attributes overwrite earlier values, so the last Background element wins;
            // absent attributes are stored as null.
            this.backgroundAttrs.put(imageAttr, atts.getValue(imageAttr));
            this.backgroundAttrs.put(colorAttr, atts.getValue(colorAttr));
            this.backgroundAttrs.put(cellImageAttr, atts.getValue(cellImageAttr));
            this.backgroundAttrs.put(cellColorAttr, atts.getValue(cellColorAttr));
        } else if (localName.equals(contentTag)) {
            // contentUrl changes only when the Content element carries xURL; otherwise an earlier
            // value is kept.
            if (atts.getValue("xURL") != null) {
                this.contentUrl = atts.getValue("xURL");
            }
        } else if (localName.equals(promotionTag)) {
            this.promotionAttrs.put(countAttr, atts.getValue(countAttr));
        } else if (localName.equals(templateTag)) {
            this.templateAttrs.put(defaultAttr, atts.getValue(defaultAttr));
        } else if (localName.equals(fieldListTag)) {
            this.inFieldList = true;
        } else if (this.inFieldList && localName.equals(fieldTag)) {
            // Field maps are created only between the FieldList start and end tags. Each map holds
            // the type attribute and is added to fields at once.
            this.currentField = new HashMap<>();
            this.currentField.put(typeAttr, atts.getValue(typeAttr));
            this.fields.add(this.currentField);
        } else if (localName.equalsIgnoreCase(tabTag)) {
            // The index and the list grow together, so currentTabIndex equals tabs.size() - 1
            // after each Tab. Tab, Text and several closing tags match ignoring case, while the
            // others are case-sensitive.
            this.currentTabIndex++;
            TabInfo tabInfo = new TabInfo();
            tabInfo.items = new ArrayList<>();
            if (this.tabs == null) {
                this.tabs = new ArrayList<>();
            }
            this.tabs.add(tabInfo);

        } else if (localName.equalsIgnoreCase(textTag)) {
            if (atts.getValue("urlType") != null) {
                this.urlType = atts.getValue("urlType");
            }
        } else if (localName.equals(actionsTag)) {
            // Actions must open before any Action, because the Action closing tag appends to
            // actionList, which is created only here. A second Actions element starts fresh lists.
            this.actions = new ArrayList<>();
            this.actionList = new ArrayList<>();
        } else if (localName.equals(actionTag)) {
            this.inAction = true;
            this.currentAction = new HashMap<>();
            this.actionType = atts.getValue(actionTypeAttr);

            // Every attribute, type included, is copied into currentAction under its qualified
            // name, and closing child tags later add entries keyed by local name. For example, an
            // Action with type="url" and a child Label holding Go yields {type=url, Label=Go}.
            for (int i = 0; i < atts.getLength(); i++) {
                String attrName = atts.getQName(i);
                this.currentAction.put(attrName, atts.getValue(attrName));
            }
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        this.textBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        // The buffer holds the text since the most recently opened element, so for a leaf element
        // this is its own text with surrounding whitespace trimmed.
        String value = this.textBuffer.toString().trim();

        // Because of the early return, no child of an Action reaches the routing below, even one
        // named Title or Text.
        if (this.inAction && !localName.equalsIgnoreCase(actionTag)) {
            if (this.currentAction != null) {
                this.currentAction.put(localName, value);
            }
            return;
        }

        if (localName.equals(unitNameTag)) {
            this.unitName = value;
        } else if (localName.equalsIgnoreCase(titleTag)) {
            // Only the first Title or PageTitle sets pageTitle and pageValues["Title"]; later ones
            // are ignored there. Every Title still becomes a content item with key "title".
            if (this.pageTitle == null) {
                this.pageTitle = value;
                this.pageValues.put(titleTag, value);
                StringBuilder tt = new StringBuilder();
                tt.append("set CP title = ").append(this.pageTitle);
            }

            if (this.currentTabIndex >= 0) {
                this.tabs.get(this.currentTabIndex).items.add(new ContentItem(titleTag.toLowerCase(), value));
            } else {
                this.contentItems.add(new ContentItem(titleTag.toLowerCase(), value));
            }
        } else if (localName.equals(pageTitleTag)) {
            // PageTitle competes only for the page title and adds no content item.
            if (this.pageTitle == null) {
                this.pageTitle = value;
                this.pageValues.put(titleTag, value);
                StringBuilder tt = new StringBuilder();
                tt.append("set CP title = ").append(this.pageTitle);
            }
        } else if (localName.equals(fieldListTag)) {
            this.inFieldList = false;
        } else if (localName.equals(fieldTag)) {
            // Field text is recorded whether or not a FieldList is open, so fieldNames can end up
            // longer than fields.
            this.fieldNames.add(value);
        } else if (localName.equalsIgnoreCase(tabNameTag)) {
            // A TabName must follow a Tab, since it names the tab at currentTabIndex.
            this.tabs.get(this.currentTabIndex).name = value;
        } else if (localName.equalsIgnoreCase(htmlTag)) {
            // pageValues keeps only the last HTML text, while every HTML element also becomes a
            // content item.
            this.pageValues.put(htmlTag, value);
            if (this.currentTabIndex >= 0) {
                this.tabs.get(this.currentTabIndex).items.add(new ContentItem(htmlTag.toLowerCase(), value));
            } else {
                this.contentItems.add(new ContentItem(htmlTag.toLowerCase(), value));
            }
        } else if (localName.equalsIgnoreCase(textTag)) {
            this.pageValues.put(textTag, value);
            // A Text with urlType "iTunes" (in any case) is recorded in pageValues but produces no
            // content item. Any other non-empty urlType becomes the item's linkType.
            if (this.urlType != null && this.urlType.equalsIgnoreCase("iTunes")) {
                return;
            }
            ContentItem item = new ContentItem(textTag.toLowerCase(), value);
            if (this.urlType != null && this.urlType.length() > 0) {
                item.linkType = this.urlType;
            }
            if (this.currentTabIndex >= 0) {
                this.tabs.get(this.currentTabIndex).items.add(item);
            } else {
                this.contentItems.add(item);
            }
        } else if (localName.equalsIgnoreCase(imageTag)) {
            if (this.currentTabIndex >= 0) {
                this.tabs.get(this.currentTabIndex).items.add(new ContentItem(imageTag.toLowerCase(), value));
            } else {
                this.contentItems.add(new ContentItem(imageTag.toLowerCase(), value));
            }
        } else if (localName.equalsIgnoreCase(actionTag)) {
            this.inAction = false;
            if (this.currentAction != null) {
                // currentAction is appended by reference, and a new map is created for each
                // Action, so entries never share state.
                this.actionList.add(currentAction);
            }
        } else if (localName.equalsIgnoreCase(actionNameTag)) {
            this.currentActionItem.value = value;
            this.currentActionItem.items = this.actionParams;
            this.actionParams = null;
            this.actions.add(this.currentActionItem);
        } else if (localName.equalsIgnoreCase(shortActionNameTag)) {
            this.currentActionItem.name = value;
        }
    }

    /**
     * items is assigned when the Tab opens, so it is non-null for every tab this parser creates.
     */
    public final class TabInfo {

        public String name;
        public ArrayList<ContentItem> items;

    }

    /**
     * key is the lower-cased tag name ("title", "html", "text" or "image"). linkType stays null
     * unless a Text element carried a non-empty urlType.
     */
    public final class ContentItem {

        public String key;
        public String value;
        public String linkType;

        public ContentItem(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

}
