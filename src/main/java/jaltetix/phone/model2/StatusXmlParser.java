/*
 * Collects two values from a status XML reply with SAX: the status attribute of the Root element
 * and the trimmed text of the Msg element. Both are left in public fields for the caller to read
 * after parsing.
 */
package jaltetix.phone.model2;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class StatusXmlParser extends DefaultHandler {
    public String status;
    public String message;

    private StringBuilder text;
    private final String rootTag = "Root";
    private final String statusAttribute = "status";
    private final String extensionAttribute = "data-livestyle-extension";
    private final String msgTag = "Msg";

    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        // Reset at every start tag, so a Msg value holds only text received since the latest
        // opening tag.
        text = new StringBuilder();
        if (rootTag.equals(localName)) {
            status = (String) attributes.getValue(statusAttribute);
        }
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public final void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        final String key = text.toString().trim();
        if (msgTag.equals(localName)) {
            message = key;
        }
    }

    @Override
    public final void startDocument() throws SAXException {
    }

}
