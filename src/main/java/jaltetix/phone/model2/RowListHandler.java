/*
 * Collects each row element into a map from child element name to that child's text, and appends
 * the maps to the public rows list in document order. inRow is true from a row's start tag to its
 * end tag, and only end tags seen while it is true are stored.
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
 * RowListHandler collects, for each row element, its child elements' text keyed by element name.
 */
public final class RowListHandler extends DefaultHandler {
    
    private StringBuilder textBuffer;
    private boolean inRow;
    private Map<String, String> currentRow;
    private final String rowTag = "row";
    public List<Map<String,String>> rows;

    public RowListHandler() {
        super();
        rows = new ArrayList<Map<String,String>>();
    }
    
    @Override
    public final void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        textBuffer = new StringBuilder();
        if (localName.equals(rowTag)) {
            inRow = true;
            currentRow = new HashMap<String, String>();
        }
    }

    @Override
    public final void characters(char[] ch, int i, int j)  {
        textBuffer.append(ch, i, j);
    }

    @Override
    public final void endElement (String uri, String localName, String qName) throws SAXException
    {
        String s = textBuffer.toString();
        // The row end tag clears inRow before the put below, so the row's own name never becomes a
        // key; <row><a>1</a><b>2</b></row> yields {a=1, b=2}.
        if(localName.equals(rowTag)) {
            inRow = false;
            rows.add(currentRow);
        }

        // A repeated child name overwrites the earlier value, and text is stored untrimmed.
        if(inRow)
            currentRow.put(localName, s);
    }
}
