/*
 * Copies reader details from an XML reply into the object returned by UserSession.getInstance(),
 * and exposes the Root element's status attribute through the public status field. Root attributes
 * are read at its start tag, and child element texts are written to the matching session fields at
 * their end tags. At the end of Root, the three book list counts are summed into bookCount.
 */
package jaltetix.phone.model2;

import jaltetix.phone.account.session.UserSession;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ReaderInfoHandler is use to read reader information in XML format.
 *
 * @see org.xml.sax.helpers.DefaultHandler
 */
public final class ReaderInfoHandler extends DefaultHandler {

    public String status;
    /**
     * Obtained once in the constructor; every parse writes into this object rather than into the
     * handler.
     */
    private UserSession readerInfo;
    private StringBuilder textBuffer;   // string buffer
    private final String rootTag = "Root", statusTag = "status", readerNameTag = "readerName",
            maskReaderNameTag = "maskReaderName", phoneNumberTag = "phoneNumber",
            homeNumberTag = "homeNumber", emailTag = "email", alertMsgTag = "alertMsg",
            bookDeadlineListTag = "BookDeadlineList", bookClaimListTag = "BookClaimList",
            bookArriveTag = "BookArrive", countAttr = "count", tokenIdTag = "tokenId",
            readerCodeTag = "readerCode", readerIdTag = "readerId",
            maskReaderCodeTag = "maskReaderCode", msgTag = "Msg";
    // Counts read from the book list elements
    private int bookDeadlineCount, bookClaimCount, bookArriveCount;


    public ReaderInfoHandler() {
        super();
        readerInfo = UserSession.getInstance();
    }

    @Override
    public final void startDocument() throws SAXException {

    }

    public final void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        if (rootTag.equals(localName)) {
            status = atts.getValue(statusTag);
            readerInfo.readerName = atts.getValue(readerNameTag);
            readerInfo.maskReaderName = atts.getValue(maskReaderNameTag);
        }

        textBuffer = new StringBuilder();

        // Integer.parseInt throws NumberFormatException when count is missing or not a number, and
        // that exception ends the parse.
        if (bookDeadlineListTag.equals(localName))
            bookDeadlineCount = Integer.parseInt(atts.getValue(countAttr));

        if (bookClaimListTag.equals(localName))
            bookClaimCount = Integer.parseInt(atts.getValue(countAttr));

        if (bookArriveTag.equals(localName))
            bookArriveCount = Integer.parseInt(atts.getValue(countAttr));
    }

    public final void characters(char[] ch, int i, int j) {
        textBuffer.append(ch, i, j);
    }

    public final void endElement(String uri, String localName, String qName) throws SAXException {
        // Text is trimmed before it is stored.
        String s = textBuffer.toString().trim();
        if (alertMsgTag.equals(localName)) {
            readerInfo.alertMsg = s;
        } else if (phoneNumberTag.equals(localName)) {
            readerInfo.phoneNumber = s;
        } else if (homeNumberTag.equals(localName)) {
            readerInfo.homeNumber = s;
        } else if (emailTag.equals(localName)) {
            readerInfo.email = s;
        } else if (tokenIdTag.equals(localName)) {
            readerInfo.tokenId = s;
        } else if (readerCodeTag.equals(localName)) {
            readerInfo.readerCode = s;
        } else if (readerIdTag.equals(localName)) {
            readerInfo.readerId = s;
        } else if (maskReaderCodeTag.equals(localName)) {
            readerInfo.maskReaderCode = s;
        } else if (msgTag.equals(localName)) {
            readerInfo.msg = s;
        }

        // Runs at the Root end tag, after all lists have been seen; counts of 2, 1 and 3 give a
        // bookCount of 6.
        if (rootTag.equals(localName))
            //bookDeadlineList/@count + bookClaimList/@count + bookArrive/@count
            readerInfo.bookCount = bookArriveCount + bookClaimCount + bookDeadlineCount;
    }
}
