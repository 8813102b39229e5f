/*
 * Turns a page XML document into maps and lists as SAX events arrive: startElement copies
 * attributes of section elements into maps, endElement stores the trimmed element text, and the
 * getters hand out the collected structures once parsing is done. Two flags, inArticles and
 * inFieldList, track whether the parser is inside Articles or FieldList, and they decide whether a
 * tag such as title or CatCode goes to the current article or somewhere else. Articles, fields and
 * categories are built in current-item objects that are appended when their element opens or
 * closes. Use one instance per document, because the maps are created only in the constructor and
 * never cleared.
 */
package jaltetix.phone.model2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * BasePageHandler reads page data in XML format: appearance, articles, fields, search,
 * partial loading, login information and categories.
 *
 * @see org.xml.sax.helpers.DefaultHandler
 */
public class BasePageHandler extends DefaultHandler {

    /**
     * Text of the UnitName and Title elements; Title is capitalised and distinct from the
     * lowercase title tag used inside articles.
     */
    private String unitName, title;
    private Map<String, String> background, promotion, template;
    /**
     * One map per completed Article, holding its child texts and an optional itemAction map.
     */
    private ArrayList<Map<String, Object>> articles;
    /**
     * One attribute map per Article, appended when the Article opens, so index i matches index i
     * of articles as long as each Article closes inside Articles.
     */
    private ArrayList<Map<String,String>> articleLinks;
    /**
     * Text of each Field element, in document order.
     */
    private ArrayList<String> fieldNames;
    /**
     * Field attribute maps keyed by the field's name attribute; a repeated name replaces the
     * earlier entry.
     */
    private Map<String, Map<String,String>> fieldsByName;
    private Map<String, String> search;
    private Map<String, String> loginInfo;
    /**
     * Scratch map shared by the Article and Field branches; sharing is possible because each use
     * is finished within a single startElement call.
     */
    private Map<String, String> currentItem;
    /**
     * Article whose child elements are being read; it is created at each Article start tag and
     * appended at its end tag.
     */
    private Map<String, Object> currentArticle;
    /**
     * Text received since the most recent start tag; startElement resets it and endElement reads
     * it.
     */
    private StringBuilder textBuffer;
    /**
     * Category being built between a CatItem start tag and end tag; the CatName text is stored in
     * it under the key title.
     */
    private HashMap<String, String> currentCat;
    /**
     * Created only when CatList opens, so getCatList returns null for a page that has no CatList.
     */
    private ArrayList<Map<String, String>> catList;
    // Section name
    private final String unitNameKey = "UnitName", backgroundKey = "Background", titleKey = "Title",
            promotionKey = "Promotion", templateKey = "Template", fieldListKey = "FieldList",
            fieldKey = "Field", articlesKey = "Articles", articleKey = "Article";
    // Field name
    private final String titleTag = "title", subtitleTag = "subtitle", imageTag = "image", itemIdTag = "itemId", rightFooterTag = "rightFooter",
            leftFooterTag = "leftFooter", itemImageTag = "itemImage", itemActionTag = "itemAction", catListTag = "CatList", catItemTag = "CatItem",
            catCodeTag = "CatCode", catNameTag = "CatName", catCountTag = "CatCount",
            searchTag = "Search", partiallyLoadInfoTag = "PartiallyLoadInfo",
            loginInfoTag = "LoginInfo", loggedInTag = "logined", displayTag = "display", nameTag = "name", tokenIdTag = "tokenId";
    // Tag attribute
    private final String imageAttr = "image", colorAttr = "color", cellImageAttr = "cellImage",
            cellColorAttr = "cellColor", countAttr = "count", defaultAttr = "default", nameAttr = "name",
            menuTypeAttr = "menuType", targetTypeAttr = "targetType", targetIdAttr = "targetId",
            targetUrlAttr = "targetUrl", targetFeedAttr = "targetFeed", targetPathAttr = "targetPath",
            targetCategoryAttr = "targetCategory", getLPCategoryAttr = "getLPCategory",
            updateModeAttr = "updateMode", typeAttr = "type", sortableAttr = "sortable", textColorAttr = "textcolor",
            prefixAttr = "prefix", enabledAttr = "enabled", hintAttr = "hint", curKeywordAttr = "curKeyword",
            allItemCountAttr = "allItemCount", startItemIndexAttr = "startItemIndex",
            endItemIndexAttr = "endItemIndex", openWithBrowserAttr = "openWithBrowser";
    private Map<String, String> partiallyLoadInfo;
    /**
     * True between the start and end tags of Articles or FieldList; the flags gate which branches
     * in startElement and endElement apply.
     */
    private boolean inArticles, inFieldList;

    /**
     * Construct a BasePageHandler.
     * <p/>
     * BasePageHandler handles loading homepage-related data in XML format.
     */
    public BasePageHandler() {
        super();
        // These maps and lists start empty, so their getters return empty collections rather than
        // null when a section is missing; loginInfo and catList are not created here.
        background = new HashMap<String, String>();
        promotion = new HashMap<String, String>();
        template = new HashMap<String, String>();
        articles = new ArrayList<Map<String, Object>>();
        articleLinks = new ArrayList<Map<String,String>>();
        fieldNames = new ArrayList<String>();
        fieldsByName = new HashMap<String, Map<String,String>>();
        search = new HashMap<String, String>();
        partiallyLoadInfo = new HashMap<String, String>();
        inArticles = false;
        inFieldList = false;
    }

    /**
     * Dispatches on the element's local name in a fixed else-if order, and the first matching
     * branch wins. Attributes.getValue returns null for an absent attribute, and that null is
     * stored as the map value.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        // Because the buffer is reset here, an end tag sees only the text after the latest start
        // tag; for a leaf such as <title>News</title> that is exactly News.
        textBuffer = new StringBuilder();
        if (localName.equals(backgroundKey)) {
            background.put(imageAttr, atts.getValue(imageAttr));
            background.put(colorAttr, atts.getValue(colorAttr));
            background.put(cellImageAttr, atts.getValue(cellImageAttr));
            background.put(cellColorAttr, atts.getValue(cellColorAttr));
        } else if(localName.equals(promotionKey)) {
            promotion.put(countAttr, atts.getValue(countAttr));
        } else if(localName.equals(templateKey)) {
            template.put(defaultAttr, atts.getValue(defaultAttr));
        } else if(localName.equals(articlesKey)) {
            inArticles = true;
        } else if(inArticles && localName.equals(articleKey)) {
            currentItem = new HashMap<String, String>();
            currentItem.put(targetTypeAttr, atts.getValue(targetTypeAttr));
            currentItem.put(targetIdAttr, atts.getValue(targetIdAttr));
            currentItem.put(targetUrlAttr, atts.getValue(targetUrlAttr));
            currentItem.put(targetCategoryAttr, atts.getValue(targetCategoryAttr));
            currentItem.put(targetFeedAttr, atts.getValue(targetFeedAttr));
            currentItem.put(targetPathAttr, atts.getValue(targetPathAttr));
            currentItem.put(getLPCategoryAttr, atts.getValue(getLPCategoryAttr));
            currentItem.put(updateModeAttr, atts.getValue(updateModeAttr));
            currentItem.put(openWithBrowserAttr, atts.getValue(openWithBrowserAttr));
            currentItem.put("latitude", atts.getValue("latitude"));
            currentItem.put("longitude", atts.getValue("longitude"));

            articleLinks.add(currentItem);
            // Starts the map that endElement fills with this article's child texts and that the
            // itemAction branch extends.
            currentArticle = new HashMap<String, Object>();
        } else if(localName.equals(fieldListKey)) {
            inFieldList = true;
        } else if(inFieldList && localName.equals(fieldKey)) {
            currentItem = new HashMap<String, String>();
            currentItem.put(typeAttr, atts.getValue(typeAttr));
            currentItem.put(nameAttr, atts.getValue(nameAttr));
            currentItem.put(sortableAttr, atts.getValue(sortableAttr));
            currentItem.put(textColorAttr, atts.getValue(textColorAttr));
            currentItem.put(prefixAttr, atts.getValue(prefixAttr));

            // The key is the name attribute, so a Field without one is stored under a null key.
            fieldsByName.put(atts.getValue(nameAttr), currentItem);
        } else if(localName.equals(searchTag)) {
            search.put(enabledAttr, atts.getValue(enabledAttr));
            search.put(hintAttr, atts.getValue(hintAttr));
            search.put(curKeywordAttr, atts.getValue(curKeywordAttr));
        } else if(localName.equals(partiallyLoadInfoTag)) {
            partiallyLoadInfo.put(allItemCountAttr, atts.getValue(allItemCountAttr));
            partiallyLoadInfo.put(startItemIndexAttr, atts.getValue(startItemIndexAttr));
            partiallyLoadInfo.put(endItemIndexAttr, atts.getValue(endItemIndexAttr));
        } else if(inArticles && localName.equals(itemActionTag)) {
            Map<String, String> itemAction = new HashMap<String, String>();
            itemAction.put(typeAttr, atts.getValue(typeAttr));
            itemAction.put("url", atts.getValue("url"));
            currentArticle.put(itemActionTag, itemAction);
        } else if(localName.equals(loginInfoTag)) {
            // Each LoginInfo element gets a new map, so a second one replaces the first instead of
            // merging with it.
            loginInfo = new HashMap<String, String>();
            loginInfo.put(loggedInTag, atts.getValue(loggedInTag));
            loginInfo.put(displayTag, atts.getValue(displayTag));
            loginInfo.put(nameTag, atts.getValue(nameTag));
            loginInfo.put(tokenIdTag, atts.getValue(tokenIdTag));
        } else if(localName.equals(catItemTag)) {
            // A new category map per CatItem; its children fill it in endElement, and the CatItem
            // end tag appends it to catList.
            currentCat = new HashMap<String, String>();
        } else if(localName.equals(catListTag)) {
            catList = new ArrayList<Map<String, String>>();
        }
    }

    /**
     * SAX may split one text node across several calls, so the chunks are appended rather than
     * assigned.
     */
    @Override
    public void characters(char[] ch, int i, int j)  {
        textBuffer.append(ch, i, j);
    }

    /**
     * Stores the trimmed buffer according to the element being closed. The first matching branch
     * wins, so CatCode inside Articles goes to the current article and only outside Articles to
     * the current category.
     */
    @Override
    public void endElement (String uri, String localName, String qName) throws SAXException
    {
        String s = textBuffer.toString().trim();
        if(localName.equals(unitNameKey)) {
            unitName = s;
        } else if(localName.equals(titleKey)) {
            title = s;
        } else if(localName.equals(articlesKey)) {
            // Clearing the flag means later title, image and similar tags no longer write into the
            // last article.
            inArticles = false;
        } else if(inArticles && localName.equals(titleTag)) {
            currentArticle.put(titleTag, s);
        } else if(inArticles && localName.equals(subtitleTag)) {
            currentArticle.put(subtitleTag, s);
        } else if(inArticles && localName.equals(imageTag)) {
            currentArticle.put(imageTag, s);
        } else if(inArticles && localName.equals(itemIdTag)) {
            currentArticle.put(itemIdTag, s);
        } else if(inArticles && localName.equals(rightFooterTag)) {
            currentArticle.put(rightFooterTag, s);
        } else if(inArticles && localName.equals(leftFooterTag)) {
            currentArticle.put(leftFooterTag, s);
        } else if(inArticles && localName.equals(itemImageTag)) {
            currentArticle.put(itemImageTag, s);
        } else if(inArticles && localName.equals(articleKey)) {
            // The article is appended only now, after all its child tags have stored their text.
            articles.add(currentArticle);
        } else if(inArticles && localName.equals(catCodeTag)) {
            currentArticle.put(catCodeTag, s);
        } else if(localName.equals(fieldListKey)) {
            inFieldList = false;
        } else if(localName.equals(fieldKey)) {
            // Field text is collected whether or not inFieldList is set, unlike the Field
            // attributes in startElement.
            fieldNames.add(s);
        } else if(localName.equals(catItemTag)) {
            // Appends the category built since its CatItem start tag; its child end tags come
            // before this one, so it is already filled.
            catList.add(currentCat);
        } else if(localName.equals(catCodeTag)) {
            currentCat.put(catCodeTag, s);
        } else if(localName.equals(catNameTag)) {
            // The category name is stored under the key title, not CatName.
            currentCat.put(titleTag, s);
        } else if(localName.equals(catCountTag)) {
            currentCat.put(catCountTag, s);
        }  
    }
    
    public String getUnitName() {
        return unitName;
    }
    
    public Map<String, String> getBackground() {
        return background;
    }
    
    public Map<String, String> getTemplate() {
        return template;
    }

    /**
     * Returns the live list, so callers see and can change the handler's own data.
     */
    public ArrayList<Map<String, Object>> getArticles() {
        return articles;
    }

    public ArrayList<Map<String,String>> getArticleLinks() {
        return articleLinks;
    }
    
    public Map<String, Map<String,String>> getFieldsByName() {
        return fieldsByName;
    }

    public Map<String, String> getSearch() {
        return search;
    }

    public Map<String, String> getPartiallyLoadInfo() {
        return partiallyLoadInfo;
    }

    /**
     * Null until a LoginInfo element has been parsed.
     */
    public Map<String, String> getLoginInfo() {
        return loginInfo;
    }

    /**
     * Raw List of category maps, or null if no CatList element was parsed.
     */
    public List getCatList() {
        return catList;
    }
}
