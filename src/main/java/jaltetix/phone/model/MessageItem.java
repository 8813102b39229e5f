/*
 * Holds one message's tag and text, filled by ResponseXmlHandler.
 */
package jaltetix.phone.model;

public final class MessageItem {

    public String tag;
    public String text;

}
