/*
 * Extracts three values from a status response parsed with SAX: the status attribute of Root, the
 * text of Msg, and an optional messageType attribute on Msg. The first two are logged through
 * AppConfig.logDebug. messageType stays "normal" unless a Msg carries the attribute.
 */
package jaltetix.phone.model2;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jaltetix.phone.app.AppConfig;

/**
 * 用來解析回傳的狀態訊息
 * <p/>
 * 繼承{@link org.xml.sax.helpers.DefaultHandler}
 */
public final class StatusXmlHandler extends DefaultHandler {

    /**
     * 回傳的status值
     */
    public String status;
    /**
     * 回傳訊息
     */
    public String message;

    private final String rootTag;
    private final String statusAttr;
    private final String msgTag;
    private StringBuilder textBuffer;

    public String messageType = "normal";


    public StatusXmlHandler() {
        rootTag = "Root";
        statusAttr = "status";
        msgTag = "Msg";
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        if (rootTag.equals(localName)) {
            //撈出status屬性值
            status = atts.getValue(statusAttr);
            AppConfig.logDebug("attributes.getValue(TAG_ROOT_ATTR_STATUS)=" + atts.getValue(statusAttr));
        } else if ("Msg".equals(localName) && atts.getValue("messageType") != null) {
            // Only a Msg element that has the attribute changes messageType, so a later Msg
            // without it keeps the earlier value.
            messageType = atts.getValue("messageType");
        }
        //初始化string buffer, 準備裝內容用.
        textBuffer = new StringBuilder();
    }

    @Override
    public void characters(char ch[], int start, int length) {
        //加進string buffer內
        textBuffer.append(ch, start, length);

    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Unlike ResponseXmlHandler, this text is not trimmed, so surrounding whitespace and
        // newlines stay in message; the last Msg wins.
        String value = textBuffer.toString();
        if (msgTag.equals(localName)) {
            message = value;
            AppConfig.logDebug("msg=" + message);
        }
    }

}
