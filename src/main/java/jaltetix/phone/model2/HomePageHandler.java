/*
 * Parses the same page XML as BasePageHandler, and also records the column count of Articles and
 * builds CategoryItem objects for the category list with their image entries and xqCondition text.
 * It declares its own private copies of all the state. Its final overrides of the SAX callbacks
 * and getters read and write only those copies, so the superclass's maps stay empty and callers
 * get this class's data through the same getter methods. Element text is stored untrimmed.
 * Category tags are recognised only after a CatItem has started, because that block is guarded by
 * currentCat being non-null.
 */
package jaltetix.phone.model2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltetix.phone.gip.model.CategoryItem;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * HomePageHandler is a variant of BasePageHandler that also reads the column count of the articles
 * and builds category items with their images.
 *
 * @see BasePageHandler
 */
public final class HomePageHandler extends BasePageHandler {

    /**
     * These private fields share their names with those in BasePageHandler and hide them; the
     * methods of this class never touch the superclass's fields.
     */
    private String unitName, title;
    private Map<String, String> background, promotion, template;
    private ArrayList<Map<String, Object>> articles;
    private ArrayList<Map<String,String>> articleLinks;
    private ArrayList<String> fieldNames;
    private Map<String, Map<String,String>> fieldsByName;
    private Map<String, String> search;
    private Map<String, String> loginInfo;
    private Map<String, String> currentItem;
    private Map<String, Object> currentArticle;
    private StringBuilder textBuffer;
    /**
     * Category being filled. It stays set after its CatItem closes, so later end tags that match
     * no earlier branch still enter the category block in endElement.
     */
    private CategoryItem currentCat;
    /**
     * Created only when CatList opens; getCatList returns null otherwise.
     */
    private List<CategoryItem> catList;
    /**
     * columnCount attribute of the Articles element, or null when it is absent; the last Articles
     * element seen wins.
     */
    private String columnCount;
    // Section name
    private final String unitNameKey = "UnitName", backgroundKey = "Background", titleKey = "Title",
            promotionKey = "Promotion", templateKey = "Template", fieldListKey = "FieldList",
            fieldKey = "Field", articlesKey = "Articles", articleKey = "Article";
    // Field name
    private final String titleTag = "title", subtitleTag = "subtitle", itemIdTag2 = "itemId", rightFooterTag2 = "rightFooter",
            leftFooterTag2 = "leftFooter", itemImageTag2 = "itemImage", itemActionTag2 = "itemAction",
            imageTag2 = "image", catListTag = "CatList", catItemTag = "CatItem", catCodeTag = "CatCode", catNameTag = "CatName",
            catCountTag = "CatCount", searchTag = "Search", partiallyLoadInfoTag = "PartiallyLoadInfo",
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
            endItemIndexAttr = "endItemIndex", columnCountAttr = "columnCount";
    private Map<String, String> partiallyLoadInfo;
    /**
     * Track whether parsing is inside Articles or FieldList, in the same way as in
     * BasePageHandler.
     */
    private boolean inArticles, inFieldList;

    /**
     * Construct a HomePageHandler.
     * <p/>
     * HomePageHandler handles loading homepage-related data in XML format.
     */
    public HomePageHandler() {
        // super() fills the superclass's own maps, which this class never reads; the assignments
        // below set up the fields declared here.
        super();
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
     * Same dispatch as in BasePageHandler, except that Articles also records columnCount, the
     * Article link map does not read openWithBrowser, and CatItem creates a CategoryItem instead
     * of a map. The first matching name wins.
     */
    @Override
    public final void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        // Reset at each start tag, so the end tag sees only the text since the latest start tag.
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
            columnCount = atts.getValue(columnCountAttr);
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
            currentItem.put("latitude", atts.getValue("latitude"));
            currentItem.put("longitude", atts.getValue("longitude"));

            articleLinks.add(currentItem);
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

            // The name attribute is the key, so duplicate names keep only the last definition.
            fieldsByName.put(atts.getValue(nameAttr), currentItem);
        } else if(localName.equals(searchTag)) {
            search.put(enabledAttr, atts.getValue(enabledAttr));
            search.put(hintAttr, atts.getValue(hintAttr));
            search.put(curKeywordAttr, atts.getValue(curKeywordAttr));
        } else if(localName.equals(partiallyLoadInfoTag)) {
            partiallyLoadInfo.put(allItemCountAttr, atts.getValue(allItemCountAttr));
            partiallyLoadInfo.put(startItemIndexAttr, atts.getValue(startItemIndexAttr));
            partiallyLoadInfo.put(endItemIndexAttr, atts.getValue(endItemIndexAttr));
        } else if(inArticles && localName.equals(itemActionTag2)) {
            Map<String, String> itemAction = new HashMap<String, String>();
            itemAction.put(typeAttr, atts.getValue(typeAttr));
            itemAction.put("url", atts.getValue("url"));
            currentArticle.put(itemActionTag2, itemAction);
        } else if(localName.equals(loginInfoTag)) {
            loginInfo = new HashMap<String, String>();
            loginInfo.put(loggedInTag, atts.getValue(loggedInTag));
            loginInfo.put(displayTag, atts.getValue(displayTag));
            loginInfo.put(nameTag, atts.getValue(nameTag));
            loginInfo.put(tokenIdTag, atts.getValue(tokenIdTag));
        } else if(localName.equals(catItemTag)) {
            // Each CatItem gets a new CategoryItem; its child end tags fill it before the CatItem
            // end tag appends it.
            currentCat = new CategoryItem();
        } else if(localName.equals(catListTag)) {
            catList = new ArrayList<CategoryItem>();
        }
    }

    /**
     * Appends because SAX can deliver one text node in several chunks.
     */
    @Override
    public final void characters(char[] ch, int i, int j)  {
        textBuffer.append(ch, i, j);
    }

    /**
     * Routes the buffered text by the name of the closing tag. Article tags are matched first
     * while inArticles is true, so image inside Articles goes to the article, while image outside
     * Articles after a CatItem has started goes to the category's images.
     */
    @Override
    public final void endElement (String uri, String localName, String qName) throws SAXException
    {
        // Not trimmed, so whitespace around a value stays in the stored string: <title> News
        // </title> stores " News ".
        String s = textBuffer.toString();
        if(localName.equals(unitNameKey)) {
            unitName = s;
        } else if(localName.equals(titleKey)) {
            title = s;
        } else if(localName.equals(articlesKey)) {
            inArticles = false;
        } else if(inArticles && localName.equals(titleTag)) {
            currentArticle.put(titleTag, s);
        } else if(inArticles && localName.equals(subtitleTag)) {
            currentArticle.put(subtitleTag, s);
        } else if (inArticles && localName.equals(itemIdTag2)) {
            currentArticle.put(itemIdTag2, s);
        } else if (inArticles && localName.equals(rightFooterTag2)) {
            currentArticle.put(rightFooterTag2, s);
        } else if (inArticles && localName.equals(leftFooterTag2)) {
            currentArticle.put(leftFooterTag2, s);
        } else if (inArticles && localName.equals(itemImageTag2)) {
            currentArticle.put(itemImageTag2, s);
        } else if(inArticles && localName.equals(imageTag2)) {
            currentArticle.put(imageTag2, s);
        } else if(inArticles && localName.equals(articleKey)) {
            // The article is added once its end tag arrives, after its children have been stored.
            articles.add(currentArticle);
        } else if(inArticles && localName.equals(catCodeTag)) {
            currentArticle.put(catCodeTag, s);
        } else if(localName.equals(fieldListKey)) {
            inFieldList = false;
        } else if(localName.equals(fieldKey)) {
            // Field text is added whether or not inFieldList is set.
            fieldNames.add(s);
        } else if (currentCat != null) {
            if(localName.equals(catCodeTag)) {
                currentCat.code = s;
            } else if(localName.equals(catNameTag)) {
                currentCat.name = s;
            } else if(localName.equals(catCountTag)) {
                currentCat.count = s;
            } else if (localName.equals("xqCondition")) {
                currentCat.xqCondition = s;
            } else if(localName.equals(imageTag2)) {
                // Each image end tag outside Articles appends one entry, so a category can hold
                // several images in document order.
                currentCat.images.add(s);
            } else if(localName.equals(catItemTag)) {
                // The appended CategoryItem stays in currentCat until the next CatItem start tag
                // replaces it.
                catList.add(currentCat);
            }
        }   
    }
    
    /**
     * These overrides return this class's fields; the inherited getters would return the
     * superclass's empty maps and null values.
     */
    @Override
    public final String getUnitName() {
        return unitName;
    }
    
    @Override
    public final Map<String, String> getBackground() {
        return background;
    }

    @Override
    public final Map<String, String> getTemplate() {
        return template;
    }

    @Override
    public final ArrayList<Map<String, Object>> getArticles() {
        return articles;
    }

    @Override
    public final ArrayList<Map<String,String>> getArticleLinks() {
        return articleLinks;
    }

    @Override
    public final Map<String, Map<String,String>> getFieldsByName() {
        return fieldsByName;
    }

    @Override
    public final Map<String, String> getSearch() {
        return search;
    }

    @Override
    public final Map<String, String> getPartiallyLoadInfo() {
        return partiallyLoadInfo;
    }

    @Override
    public final Map<String, String> getLoginInfo() {
        return loginInfo;
    }

    /**
     * Raw List of CategoryItem objects, or null if no CatList was parsed.
     */
    @Override
    public final List getCatList() {
        return catList;
    }
}
