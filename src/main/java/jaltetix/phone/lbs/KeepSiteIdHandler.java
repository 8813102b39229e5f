/*
 * A SAX handler that collects the text of every keepsiteId element, in document order, into ids.
 * The buffer is reset at every element start, so an element's text is only what follows the last
 * opening tag before its close.
 */
package jaltetix.phone.lbs;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class KeepSiteIdHandler extends DefaultHandler {

   /**
    * Compared with localName, which the parser fills because the tasks using this handler make it
    * namespace aware.
    */
   private final String idTag = "keepsiteId";
   private StringBuilder textBuffer;
   List<String> ids;
   
   
   public KeepSiteIdHandler() {
      ids = new ArrayList<String>();
      
   }
   
   @Override
   public final void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
      textBuffer = new StringBuilder();
   }
   
   @Override
   public final void characters(char[] ch, int start, int length) {
      textBuffer.append(ch, start, length);
   }
   
   @Override
   public final void endElement(String uri, String localName, String qName) throws SAXException {
      // Read at every closing tag but stored only for keepsiteId; duplicate ids are kept.
      String textValue = textBuffer.toString();
      
      if (localName.equals(idTag)) {
         ids.add(textValue);
      }
   }

}
