/*
 * Reads a response document: the Root element's status attribute, each message element as a
 * MessageItem with its tag attribute and trimmed text, and the trimmed text of a Msg element. Tag
 * names match case-sensitively, so message and Msg are handled separately.
 */
package jaltetix.phone.model2;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jaltetix.phone.model.MessageItem;

public final class ResponseXmlHandler extends DefaultHandler {

    public String status;
    public String msg;
    public List<MessageItem> messages;

    private StringBuilder textBuffer;

    private final String rootTag = "Root";
    private final String statusAttr = "status";
    private final String messageTag = "message";
    private final String tagAttr = "tag";
    private final String msgTag = "Msg";

    private MessageItem currentMessage;

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        this.textBuffer = new StringBuilder();
        if (rootTag.equals(localName)) {
            this.status = atts.getValue(statusAttr);
            // Root must open before any message, because messages is created only here. A second
            // Root would discard earlier messages.
            this.messages = new ArrayList<>();
        }

        if (messageTag.equals(localName)) {
            this.currentMessage = new MessageItem();
            this.currentMessage.tag = atts.getValue(tagAttr);
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        this.textBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        String value = this.textBuffer.toString().trim();
        // The text is read at the closing tag, so a message with child elements keeps only the
        // text from its last child onward.
        if (messageTag.equals(localName)) {
            this.currentMessage.text = value;
            this.messages.add(this.currentMessage);
        }
        if (msgTag.equals(localName)) {
            // Only the last Msg text is kept.
            this.msg = value;
        }
    }

}
