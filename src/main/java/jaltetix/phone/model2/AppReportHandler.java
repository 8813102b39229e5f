/*
 * Captures the result attribute of any appreport element during a SAX parse and exposes it through
 * the public result field; the text between tags is buffered but not kept.
 */
package jaltetix.phone.model2;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * AppReportHandler reads the result attribute of the appreport element in XML format.
 *
 * @see org.xml.sax.helpers.DefaultHandler
 */
public final class AppReportHandler extends DefaultHandler {

    public String result;
    private StringBuilder textBuffer;   // string buffer
    private final String appReportTag = "appreport",
            resultTag = "result";

    public AppReportHandler() {
        super();
    }
    
    @Override
    public final void startDocument() throws SAXException {

    }

    public final void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        // A fresh buffer at each start tag keeps text from earlier elements out of the value seen
        // at the next end tag.
        textBuffer = new StringBuilder();

        // If several appreport elements appear, the last one's result wins, and an absent
        // attribute gives null.
        if (appReportTag.equals(localName))
            result = atts.getValue(resultTag);
    }

    public final void characters(char[] ch, int i, int j) {
        textBuffer.append(ch, i, j);
    }

    public final void endElement(String uri, String localName, String qName) throws SAXException {
        String s = textBuffer.toString().trim();

    }
}
