/*
 * Flattens an HTML-like table into one map during a SAX parse. th texts collect into a header list
 * and td texts into a per-row cell list. At the closing tags, these lists are stored in currentRow
 * under "thListhead" and "tdList0", "tdList1" and so on. Closing tbody records the row count under
 * "tdListCount" and appends the map to rows. startDocument must run first, since it creates all
 * the lists.
 */
package jaltetix.phone.model2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class TableParser extends DefaultHandler {

    String text = "";
    private static String tableTag = "table";
    private static String theadTag = "thead";
    private static String trTag = "tr";
    private static String thTag = "th";
    private static String tdTag = "td";
    private static String tbodyTag = "tbody";
    private List<String> headers;
    private List<String> cells;
    private Map<String, Object> currentRow;
    public List<Map<String, Object>> rows;
    private String currentTag;
    private StringBuilder textBuffer;
    /**
     * Counts every closed tr across the document, header rows included, and is never reset.
     */
    int rowIndex = 0;


    @Override
    public void startDocument() throws SAXException {
        this.headers = new ArrayList<>();
        this.cells = new ArrayList<>();
        this.rows = new ArrayList<>();
        this.currentRow = new HashMap<>();
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        this.textBuffer = new StringBuilder();
        this.currentTag = localName;
        if (localName.equals(trTag)) {
            // A new list for each tr keeps the earlier rows' lists intact inside currentRow.
            this.cells = new ArrayList<>();
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        this.textBuffer.append(ch, start, length);
        // text always holds the trimmed text gathered since the last opening tag.
        this.text = this.textBuffer.toString().trim();
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        String value = this.textBuffer.toString().trim();
        this.currentTag = null;

        if (localName.equals(thTag)) {
            this.headers.add(value);
        }
        if (localName.equals(theadTag)) {
            this.currentRow.put("thListhead", this.headers);
        }

        if (localName.equals(tdTag)) {
            this.cells.add(value);
        }
        if (localName.equals(trTag)) {
            // For example, a thead with one tr and a tbody with two tr give tdList0 as an empty
            // list for the header row, then tdList1 and tdList2, and tdListCount 3.
            this.currentRow.put("tdList" + Integer.toString(this.rowIndex), this.cells);
            this.rowIndex++;
        }

        if (localName.equals(tbodyTag)) {
            this.currentRow.put("tdListCount", this.rowIndex);
            // The same map is added again if a second tbody closes, with the count continuing from
            // the first.
            this.rows.add(this.currentRow);
        }

    }
}
