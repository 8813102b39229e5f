/*
 * A SAX handler that turns one XML reply into public lists and maps. startElement opens rows,
 * actions, batch actions, menus, forms, tabs and fields, and pushes each field holder onto a
 * stack. characters gathers text. endElement stores scalars and closes whatever was opened.
 * endDocument then derives the last few views. The parser drives these callbacks in document
 * order, and callers should read the public fields only after parsing ends. Many public names
 * point to one shared list, so a single add shows under all of them. Nothing is reset between
 * documents, so each reply needs a new instance.
 */
package jaltetix.phone.model2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * BookDetailResult reads every reply to a BookHoldTask: result lists, book details, action
 * descriptions, server-described forms and short text replies.
 * <p>
 * Vocabulary. The root element may have any name ({@code <Result>} by convention). Its children,
 * all optional and repeatable unless said otherwise:
 * <ul>
 * <li>Scalars, text content: {@code totalCount} (int), {@code resId}, {@code recommendUrl},
 * {@code holdId} ("-1" = failure), {@code errorMessage}, {@code barcode}, {@code returnDate},
 * {@code holdInfo} ("fail" = busy), {@code operationHint}, {@code serverUrl}, {@code message}
 * ("success" shows the content), {@code content} (a literal backslash-n marks a line break).</li>
 * <li>{@code <column name label type/>}: one displayed row value; type is title, normal, notice,
 * warning, image, bubble or absent.</li>
 * <li>{@code <row targetType module method targetUrl targetId updateMode needLogin menuType
 * groupKey>} (attributes as needed; absent ones read as null), holding {@code <data name>text</data>}
 * values, {@code <param name value/>} for the row's target, at most one
 * {@code <batchNote disabled disabledMessage/>}, and {@code <action>}s.</li>
 * <li>{@code <action name module method type confirmText needLogin disabled disabledMessage>}
 * holding {@code <param name value/>} and {@code <field>}s. type "delete" asks before sending.</li>
 * <li>{@code <batchActions disabled disabledMessage>} (its presence turns on row checkboxes)
 * holding {@code <batchAction name submitModule submitMethod confirmText>}s, each with
 * {@code <key name/>} (row value sent for the checked rows) and {@code <field>}s.</li>
 * <li>{@code <menu name submitModule submitMethod>} holding {@code <field>}s.</li>
 * <li>{@code <sort name paramName/>}; {@code <locations name defaultValue>} of
 * {@code <location text value/>}; {@code <regions parameterName>} of
 * {@code <region value region text/>}; {@code <setting name defaultValue submitModule
 * submitMethod>} of {@code <option text/>} (index = position).</li>
 * <li>{@code <form name submitModule submitMethod submitType>} holding {@code <field>}s and/or
 * {@code <tabs text>} of {@code <tab text>} of {@code <field>}s.</li>
 * <li>{@code <field name type text defaultValue readonly required minValue maxValue
 * multiValueSeperator disableCity msg fromId toId>} of {@code <option text value showElement
 * hideElement/>}; type is select, number, text, hidden, date, zipCode, copyCheckbox or
 * keepSiteSelect.</li>
 * </ul>
 * Attributes the app always reads default when absent: column label, tabs/tab text, batchNote
 * disabledMessage and field defaultValue to "", field readonly/required and batchNote disabled to
 * "false", action type to "normal", setting defaultValue to "0". Example:
 * <pre>
 * &lt;Result&gt;&lt;totalCount&gt;1&lt;/totalCount&gt;
 *  &lt;column name="title" label="" type="title"/&gt;&lt;column name="author" label="作者"/&gt;
 *  &lt;sort name="題名" paramName="title"/&gt;
 *  &lt;row targetType="hylib" module="BookSearchModel" method="GetBookDetail"&gt;
 *   &lt;data name="title"&gt;Java&lt;/data&gt;&lt;data name="author"&gt;Lin&lt;/data&gt;&lt;param name="id" value="42"/&gt;
 *   &lt;action name="預約" module="ReaderOperationsModel" method="BookReservedAdd"&gt;&lt;param name="id" value="42"/&gt;&lt;/action&gt;
 *  &lt;/row&gt;
 *  &lt;form name="申請" submitModule="ReaderInfoModel" submitMethod="Apply"&gt;
 *   &lt;field name="sex" type="select" text="性別"&gt;&lt;option text="男" value="M"/&gt;&lt;/field&gt;&lt;/form&gt;
 * &lt;/Result&gt;
 * </pre>
 * One reply fills every field its callers read, under several names: the rows are listRows,
 * detailRows and itemList; row attributes are rowAttributes and targetList; row params are
 * itemParams and parameterList; columns are keyNames/fieldLabels, fieldNames/fieldKeys/fieldNameList
 * and fieldTypes/fieldStyles/fieldTypeList; form descriptors are tabInfos, bookList, actions,
 * submitItems, submitInfos and insertAttributes; form field lists are dataRows, fieldGroups and
 * formSections; message/content are also resultMsg/resultData.
 *
 * @see org.xml.sax.helpers.DefaultHandler
 */
public final class BookDetailResult extends DefaultHandler {

    // Scalars
    public int totalCount;
    /**
     * Each scalar stays null, or totalCount stays 0, until its element appears as a direct child
     * of the root; a repeated element keeps the last value seen.
     */
    public String resId, recommendUrl, holdId, holdInfo, errorMessage, barcode, returnDate,
            operationHint, serverUrl, message, content, resultMsg, resultData;

    // Columns
    public ArrayList<String> keyNames, fieldNames, fieldTypes;
    /**
     * The column lists are parallel: entry i of each comes from the i-th column element, and the
     * name or type entry is null where that attribute is missing.
     */
    public ArrayList<String> fieldLabels, fieldKeys, fieldStyles, fieldNameList, fieldTypeList;

    // Rows: one entry per row in each list
    public ArrayList<Map<String, Object>> listRows, detailRows, itemList;
    /** Rows after the first (a detail reply shows row 0). */
    public ArrayList<Map<String, Object>> extraRows;
    /**
     * One attribute map per row, in row order, copied into an Object-valued map; a missing
     * attribute is simply a missing key, so get returns null for it.
     */
    public ArrayList<Map<String, Object>> rowAttributes, targetList;
    /**
     * One map per row, left empty unless that row has a batchNote, so index i always matches row
     * i.
     */
    public ArrayList<Map<String, String>> batchNote;
    /** Per-row [{name, value}] lists; empty when no row has a param. */
    public ArrayList<Object> itemParams;
    /**
     * Holds the same inner lists as itemParams, typed; endDocument clears both outer lists
     * together.
     */
    public ArrayList<ArrayList<Map<String, String>>> parameterList;
    /** Per-row [{itemAction: attrs, param: [{name, value}], field: [field entries]}] lists. */
    public ArrayList<Object> itemActions;
    /** itemActions, or null when the first row has no action. */
    public ArrayList<Object> actionList;

    // Batch actions
    /** Attributes of batchActions; null when absent. */
    public HashMap<String, String> batchActionsAttributes;
    /** [{itemAction: attrs, param: [key names], field: [field entries]}]. */
    public ArrayList<Map<String, Object>> batchActions;
    /** The batchAction attribute maps. */
    public ArrayList<Map<String, String>> batchInfo;

    // Menu, sort, location, region and setting
    public ArrayList<Map<String, String>> menuItems;
    /**
     * Field entries per menu, parallel to menuItems.
     */
    public ArrayList<ArrayList<Map<String, Object>>> menuRows;
    public ArrayList<Map<String, String>> sortItems, locationItems, regionItems;
    /** null when absent. */
    public HashMap<String, String> locationInfo, otherParam, settingInfo;
    /** Option text to its index as a string. */
    public HashMap<String, String> settingOptions;

    // Forms
    public ArrayList<Map<String, String>> tabInfos, bookList, actions, submitInfos,
            insertAttributes;
    /**
     * Copies of the form attribute maps, one per form, in the same order as tabInfos.
     */
    public ArrayList<Map<String, Object>> submitItems;
    /**
     * One field-entry list per form, in form order; fields inside a tab go to tabList instead.
     */
    public ArrayList<ArrayList<Map<String, Object>>> dataRows, fieldGroups, formSections;
    /** [{tab_attr: {text}, tab_field: [field entries]}]; null without a tabs element. */
    public ArrayList<Map<String, Object>> tabList;
    /** {text}; null without a tabs element. */
    public HashMap<String, Object> tabListAttributes;

    /**
     * Text gathered since the latest start tag; endElement trims it before use.
     */
    private StringBuilder textBuffer;
    /**
     * Nesting level of the element being handled: the root is 1 and its children are 2.
     */
    private int depth;
    /**
     * Name of the open data element; null outside one.
     */
    private String dataName;
    /**
     * Containers of the open row; they are null outside a row, which makes data, batchNote and
     * action elements outside any row be ignored.
     */
    private HashMap<String, Object> currentRow;
    private ArrayList<Map<String, String>> currentRowParams;
    private ArrayList<Map<String, Object>> currentRowActions;
    /**
     * Param list of the open action, so params inside an action go to the action and not to its
     * row.
     */
    private ArrayList<Map<String, String>> currentActionParams;
    /**
     * Key list of the open batchAction; key elements outside one are dropped.
     */
    private ArrayList<String> currentBatchKeys;
    /**
     * Option list of the open field; while it is set, options go to the field instead of to a
     * setting.
     */
    private ArrayList<Map<String, String>> currentOptions;
    /**
     * True between a setting's start and end tags, so that option elements in between are numbered
     * into settingOptions.
     */
    private boolean inSetting;
    // The innermost open element that holds fields (action, batchAction, menu, form, tab)
    private final ArrayDeque<ArrayList<Map<String, Object>>> fieldLists;

    /**
     * Tag names are compared case-sensitively with equals, so "Row" or "ROW" matches nothing.
     */
    private final String columnTag = "column", rowTag = "row", dataTag = "data", paramTag = "param",
            batchNoteTag = "batchNote", actionTag = "action", batchActionsTag = "batchActions",
            batchActionTag = "batchAction", keyTag = "key", menuTag = "menu", sortTag = "sort",
            locationsTag = "locations", locationTag = "location", regionsTag = "regions",
            regionTag = "region", settingTag = "setting", optionTag = "option", formTag = "form",
            tabsTag = "tabs", tabTag = "tab", fieldTag = "field", totalCountTag = "totalCount",
            resIdTag = "resId", recommendUrlTag = "recommendUrl", holdIdTag = "holdId",
            holdInfoTag = "holdInfo", errorMessageTag = "errorMessage", barcodeTag = "barcode",
            returnDateTag = "returnDate", operationHintTag = "operationHint",
            serverUrlTag = "serverUrl", messageTag = "message", contentTag = "content";
    private final String nameAttr = "name", labelAttr = "label", typeAttr = "type",
            textAttr = "text", disabledAttr = "disabled", disabledMessageAttr = "disabledMessage",
            defaultValueAttr = "defaultValue", readonlyAttr = "readonly", requiredAttr = "required",
            parameterNameAttr = "parameterName";
    // Keys of the maps the callers walk
    private final String itemActionKey = "itemAction", paramKey = "param", fieldKey = "field",
            optionKey = "option", tabAttrKey = "tab_attr", tabFieldKey = "tab_field";

    /**
     * Builds every container up front, so callers never see a null list. Each chained assignment
     * makes its names share one list. For example, an add to keyNames also appears in fieldLabels,
     * and a caller that clears one of them clears all.
     */
    public BookDetailResult() {
        super();
        keyNames = fieldLabels = new ArrayList<String>();
        fieldNames = fieldKeys = fieldNameList = new ArrayList<String>();
        fieldTypes = fieldStyles = fieldTypeList = new ArrayList<String>();
        listRows = detailRows = itemList = new ArrayList<Map<String, Object>>();
        extraRows = new ArrayList<Map<String, Object>>();
        rowAttributes = targetList = new ArrayList<Map<String, Object>>();
        batchNote = new ArrayList<Map<String, String>>();
        itemParams = new ArrayList<Object>();
        parameterList = new ArrayList<ArrayList<Map<String, String>>>();
        itemActions = new ArrayList<Object>();
        batchActions = new ArrayList<Map<String, Object>>();
        batchInfo = new ArrayList<Map<String, String>>();
        menuItems = new ArrayList<Map<String, String>>();
        menuRows = new ArrayList<ArrayList<Map<String, Object>>>();
        sortItems = new ArrayList<Map<String, String>>();
        locationItems = new ArrayList<Map<String, String>>();
        regionItems = new ArrayList<Map<String, String>>();
        settingOptions = new HashMap<String, String>();
        // Five names for one list: every form's attribute map lands in all five.
        tabInfos = bookList = actions = submitInfos = insertAttributes =
                new ArrayList<Map<String, String>>();
        submitItems = new ArrayList<Map<String, Object>>();
        dataRows = fieldGroups = formSections = new ArrayList<ArrayList<Map<String, Object>>>();
        fieldLists = new ArrayDeque<ArrayList<Map<String, Object>>>();
        textBuffer = new StringBuilder();
    }

    /**
     * Elements are matched by localName, or by qName when the parser is not namespace-aware.
     */
    @Override
    public final void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException {
        // Dispatch goes by element name alone; a parent is checked only where a current container
        // must be open, such as data, batchNote, action or key.
        String tag = localName == null || localName.length() == 0 ? qName : localName;
        // Counted for every element, handled or not, so depth stays matched with the decrement at
        // the end of endElement.
        depth++;
        // Reset here, so a leaf element's value holds only its own text; a parent with children
        // sees only the text after its last child began.
        textBuffer = new StringBuilder();

        if (columnTag.equals(tag)) {
            // Example: a column with name "author", label "作者" and no type adds "作者", "author" and
            // null at the same index of the three lists.
            keyNames.add(valueOr(atts, labelAttr, ""));
            fieldNames.add(atts.getValue(nameAttr));
            fieldTypes.add(atts.getValue(typeAttr));
        } else if (rowTag.equals(tag)) {
            // A new row adds one entry to every per-row list at once, so all of them share the
            // row's index even when the row has no params, actions or note.
            currentRow = new HashMap<String, Object>();
            currentRowParams = new ArrayList<Map<String, String>>();
            currentRowActions = new ArrayList<Map<String, Object>>();
            listRows.add(currentRow);
            rowAttributes.add(new HashMap<String, Object>(attributes(atts)));
            batchNote.add(new HashMap<String, String>());
            // The same params object goes into both lists, so a param added later shows in each.
            itemParams.add(currentRowParams);
            parameterList.add(currentRowParams);
            itemActions.add(currentRowActions);
        } else if (dataTag.equals(tag) && currentRow != null) {
            // Remembered until the data element ends, when its trimmed text is stored under this
            // name.
            dataName = atts.getValue(nameAttr);
        } else if (batchNoteTag.equals(tag) && currentRow != null) {
            // The last batchNote entry belongs to the open row, because it was added when the row
            // began.
            Map<String, String> note = batchNote.get(batchNote.size() - 1);
            note.putAll(attributes(atts));
            // Present attributes are copied first, then disabled and disabledMessage get defaults
            // if missing; for example, an empty batchNote gives disabled "false" and
            // disabledMessage "".
            note.put(disabledAttr, valueOr(atts, disabledAttr, "false"));
            note.put(disabledMessageAttr, valueOr(atts, disabledMessageAttr, ""));
        } else if (actionTag.equals(tag) && currentRowActions != null) {
            HashMap<String, String> itemAction = attributes(atts);
            itemAction.put(typeAttr, valueOr(atts, typeAttr, "normal"));
            currentActionParams = new ArrayList<Map<String, String>>();
            ArrayList<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
            HashMap<String, Object> action = new HashMap<String, Object>();
            action.put(itemActionKey, itemAction);
            action.put(paramKey, currentActionParams);
            action.put(fieldKey, fields);
            currentRowActions.add(action);
            // Its field list becomes the innermost holder until the action ends.
            fieldLists.push(fields);
        } else if (paramTag.equals(tag)) {
            // A param goes to the open action first, otherwise to the open row; a param outside
            // both is dropped.
            HashMap<String, String> param = attributes(atts);
            if (currentActionParams != null)
                currentActionParams.add(param);
            else if (currentRowParams != null)
                currentRowParams.add(param);
        } else if (batchActionsTag.equals(tag)) {
            // Replaced by each batchActions element; it stays null when none appears.
            batchActionsAttributes = attributes(atts);
        } else if (batchActionTag.equals(tag)) {
            // The same attribute map is added to both batchActions and batchInfo, so editing it
            // through one edits it in the other.
            HashMap<String, String> itemAction = attributes(atts);
            currentBatchKeys = new ArrayList<String>();
            ArrayList<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
            HashMap<String, Object> action = new HashMap<String, Object>();
            action.put(itemActionKey, itemAction);
            action.put(paramKey, currentBatchKeys);
            action.put(fieldKey, fields);
            batchActions.add(action);
            batchInfo.add(itemAction);
            fieldLists.push(fields);
        } else if (keyTag.equals(tag) && currentBatchKeys != null) {
            // Only the key's name is kept; a key without a name adds null.
            currentBatchKeys.add(atts.getValue(nameAttr));
        } else if (menuTag.equals(tag)) {
            ArrayList<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
            menuItems.add(attributes(atts));
            menuRows.add(fields);
            fieldLists.push(fields);
        } else if (sortTag.equals(tag)) {
            sortItems.add(attributes(atts));
        } else if (locationsTag.equals(tag)) {
            locationInfo = attributes(atts);
        } else if (locationTag.equals(tag)) {
            locationItems.add(attributes(atts));
        } else if (regionsTag.equals(tag)) {
            // otherParam names the parameter the chosen region is sent under
            if (atts.getValue(parameterNameAttr) != null) {
                // Left null when the parameterName attribute is missing.
                otherParam = new HashMap<String, String>();
                otherParam.put(parameterNameAttr, atts.getValue(parameterNameAttr));
            }
        } else if (regionTag.equals(tag)) {
            regionItems.add(attributes(atts));
        } else if (settingTag.equals(tag)) {
            settingInfo = attributes(atts);
            // Example: a setting with only a name stores defaultValue "0", and its first option
            // gets index "0".
            settingInfo.put(defaultValueAttr, valueOr(atts, defaultValueAttr, "0"));
            inSetting = true;
        } else if (formTag.equals(tag)) {
            // One form adds its attribute map to the shared tabInfos list, a copy to submitItems
            // and a new field list to dataRows, all at the same index.
            HashMap<String, String> form = attributes(atts);
            ArrayList<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
            tabInfos.add(form);
            submitItems.add(new HashMap<String, Object>(form));
            dataRows.add(fields);
            fieldLists.push(fields);
        } else if (tabsTag.equals(tag)) {
            // Replaced by each tabs element. Tabs pushes no field list, so a field placed directly
            // under tabs goes to the enclosing form.
            tabListAttributes = new HashMap<String, Object>(attributes(atts));
            tabListAttributes.put(textAttr, valueOr(atts, textAttr, ""));
            // Created here or by the first tab, so it stays null only when the reply has neither.
            if (tabList == null)
                tabList = new ArrayList<Map<String, Object>>();
        } else if (tabTag.equals(tag)) {
            HashMap<String, Object> tabAttr = new HashMap<String, Object>(attributes(atts));
            tabAttr.put(textAttr, valueOr(atts, textAttr, ""));
            ArrayList<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
            HashMap<String, Object> tab = new HashMap<String, Object>();
            tab.put(tabAttrKey, tabAttr);
            tab.put(tabFieldKey, fields);
            if (tabList == null)
                tabList = new ArrayList<Map<String, Object>>();
            // Tabs from all forms collect in this one list, in document order.
            tabList.add(tab);
            fieldLists.push(fields);
        } else if (fieldTag.equals(tag)) {
            // Example: a field with name "n" and type "text" becomes a map with those two plus
            // defaultValue "", readonly "false" and required "false", paired with an empty option
            // list.
            HashMap<String, Object> field = new HashMap<String, Object>(attributes(atts));
            field.put(defaultValueAttr, valueOr(atts, defaultValueAttr, ""));
            field.put(readonlyAttr, valueOr(atts, readonlyAttr, "false"));
            field.put(requiredAttr, valueOr(atts, requiredAttr, "false"));
            currentOptions = new ArrayList<Map<String, String>>();
            HashMap<String, Object> entry = new HashMap<String, Object>();
            entry.put(fieldKey, field);
            entry.put(optionKey, currentOptions);
            // Added to the innermost open holder; a field outside any holder is built and then
            // dropped.
            if (!fieldLists.isEmpty())
                fieldLists.peek().add(entry);
        } else if (optionTag.equals(tag)) {
            // Field options take priority, so an option in a field nested inside a setting goes to
            // the field.
            if (currentOptions != null) {
                currentOptions.add(attributes(atts));
            } else if (inSetting && atts.getValue(textAttr) != null) {
                // The options are numbered in document order, starting at 0
                settingOptions.put(atts.getValue(textAttr), String.valueOf(settingOptions.size()));
            }
        }
    }

    @Override
    public final void characters(char[] ch, int i, int j) {
        // SAX may split one text run into several calls, so the pieces are appended rather than
        // assigned.
        textBuffer.append(ch, i, j);
    }

    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException {
        String tag = localName == null || localName.length() == 0 ? qName : localName;
        // Trimmed, so whitespace and newlines from indentation never reach a stored value.
        String s = textBuffer.toString().trim();

        if (dataTag.equals(tag) && currentRow != null) {
            // A data element without a name is read and then discarded.
            if (dataName != null)
                currentRow.put(dataName, s);
            dataName = null;
        } else if (rowTag.equals(tag)) {
            // Clearing the row containers stops later data, param and action elements from joining
            // a closed row.
            currentRow = null;
            currentRowParams = null;
            currentRowActions = null;
        } else if (actionTag.equals(tag) && currentActionParams != null) {
            currentActionParams = null;
            // Pops the field list pushed when this action began.
            fieldLists.pop();
        } else if (batchActionTag.equals(tag)) {
            currentBatchKeys = null;
            fieldLists.pop();
        } else if (menuTag.equals(tag) || formTag.equals(tag) || tabTag.equals(tag)) {
            // Each of these pushed one field list at its start, so each pops exactly one here.
            fieldLists.pop();
        } else if (fieldTag.equals(tag)) {
            // Options that appear after the field ends no longer attach to it.
            currentOptions = null;
        } else if (settingTag.equals(tag)) {
            inSetting = false;
        } else if (depth == 2) {
            // Scalars are children of the root element only
            if (totalCountTag.equals(tag)) {
                // A missing or non-numeric value such as "12a" or "" gives 0 instead of failing
                // the parse.
                try {
                    totalCount = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    totalCount = 0;
                }
            } else if (resIdTag.equals(tag)) {
                resId = s;
            } else if (recommendUrlTag.equals(tag)) {
                recommendUrl = s;
            } else if (holdIdTag.equals(tag)) {
                holdId = s;
            } else if (holdInfoTag.equals(tag)) {
                holdInfo = s;
            } else if (errorMessageTag.equals(tag)) {
                errorMessage = s;
            } else if (barcodeTag.equals(tag)) {
                barcode = s;
            } else if (returnDateTag.equals(tag)) {
                returnDate = s;
            } else if (operationHintTag.equals(tag)) {
                operationHint = s;
            } else if (serverUrlTag.equals(tag)) {
                serverUrl = s;
            } else if (messageTag.equals(tag)) {
                // Both names get the same trimmed text.
                message = resultMsg = s;
            } else if (contentTag.equals(tag)) {
                content = resultData = s;
            }
        }
        // Decremented after the depth check, so a child of the root is matched while depth is
        // still 2.
        depth--;
    }

    @Override
    public final void endDocument() throws SAXException {
        // Row params are indexed by row only when some row has one
        boolean hasParams = false;
        // Example: three rows with no param leave both lists empty; if only row 2 has a param, all
        // three per-row lists stay, two of them empty.
        for (ArrayList<Map<String, String>> params : parameterList)
            if (params.size() > 0)
                hasParams = true;
        if (!hasParams) {
            itemParams.clear();
            parameterList.clear();
        }
        // Example: rows A, B and C give extraRows B and C; one row or none leaves it empty.
        if (listRows.size() > 1)
            extraRows.addAll(listRows.subList(1, listRows.size()));
        // Set only when the first row has at least one action; otherwise actionList stays null
        // even if later rows have actions.
        if (itemActions.size() > 0 && ((ArrayList<?>) itemActions.get(0)).size() > 0)
            actionList = itemActions;
    }

    /** All attributes of an element, by local name (qName when the parser gives none). */
    private static HashMap<String, String> attributes(Attributes atts) {
        // Returns a new map on each call, so callers may add defaults without touching another
        // element's entries.
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < atts.getLength(); i++) {
            String name = atts.getLocalName(i);
            if (name == null || name.length() == 0)
                name = atts.getQName(i);
            map.put(name, atts.getValue(i));
        }
        return map;
    }

    private static String valueOr(Attributes atts, String name, String fallback) {
        // Only a missing attribute falls back; one given as "" stays "".
        String value = atts.getValue(name);
        return value == null ? fallback : value;
    }
}
