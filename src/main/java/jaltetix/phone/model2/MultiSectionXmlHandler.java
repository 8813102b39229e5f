/*
 * Parses a document of items groups into sections. Each items element becomes a map holding its
 * id, multiSection and multiValueSeperator attributes, and each item element inside it becomes a
 * value/text map. When the group closes, the item list is attached under the key "item" and the
 * section is appended to sections, so sections lists groups in document order.
 */
package jaltetix.phone.model2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class MultiSectionXmlHandler extends DefaultHandler {

    public List<Map<String, Object>> sections = new ArrayList<>();

    /**
     * Points at the list of the group being parsed; after parsing, it still refers to the last
     * group's list.
     */
    public List<Map<String, String>> items;
    private HashMap<String, Object> currentSection;
    private Map<String, String> currentItem;

    private StringBuilder textBuffer;

    private final String itemsTag = "items";
    private final String idAttr = "id";
    private final String multiSectionAttr = "multiSection";
    private final String separatorAttr = "multiValueSeperator";
    private final String itemTag = "item";
    private final String valueAttr = "value";
    private final String textAttr = "text";

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        this.textBuffer = new StringBuilder();

        if (localName.equals(itemsTag)) {
            this.currentSection = new HashMap<>();
            this.currentSection.put(idAttr, atts.getValue(idAttr));
            this.currentSection.put(multiSectionAttr, atts.getValue(multiSectionAttr));
            this.currentSection.put(separatorAttr, atts.getValue(separatorAttr));
            this.items = new ArrayList<>();
        } else if (localName.equals(itemTag)) {
            // An item must appear inside an items element, since it is added to the list created
            // when that group opened.
            this.currentItem = new HashMap<>();
            this.currentItem.put(valueAttr, atts.getValue(valueAttr));
            this.currentItem.put(textAttr, atts.getValue(textAttr));
            this.items.add(this.currentItem);
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        this.textBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        if (localName.equals(itemsTag)) {
            // A group is added only at its closing tag, so an items element that never closes is
            // not added to sections.
            this.currentSection.put(itemTag, this.items);
            this.sections.add(this.currentSection);
        }

    }
}
