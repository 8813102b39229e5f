/*
 * Collects bus arrival estimates from a SAX parse. Each EstimateTime element becomes a map of its
 * attributes, plus the id given to the constructor under "Id". Each map goes into stops and,
 * depending on its GoBack attribute, also into goBackOne ("1") or goBackTwo ("2"), with the same
 * map object shared between the lists. Other elements are ignored, and the lists are never
 * cleared, so reusing a handler appends to earlier results.
 */
package jaltetix.phone.model2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class BusDynInfoHandler extends DefaultHandler {

    private static String busDynInfoTag = "BusDynInfo";
    private static String essentialInfoTag = "EssentialInfo";
    private static String locationTag = "Location";
    private static String nameTag = "name";
    private static String centerNameTag = "CenterName";
    private static String updateTimeTag = "UpdateTime";
    private static String coordinateSystemTag = "CoordinateSystem";
    private static String stopTag = "Stop";
    private static String busInfoTag = "BusInfo";
    private static String routeTag = "Route";
    private static String estimateTimeTag = "EstimateTime";


    private static String idAttr = "Id";
    private static String stopIdAttr = "StopID";
    private static String sidAttr = "SID";
    private static String stopNameAttr = "StopName";
    private static String goBackAttr = "GoBack";
    private static String seqNoAttr = "seqNo";
    private static String valueAttr = "Value";
    private static String comeTimeAttr = "comeTime";
    private static String ivrNoAttr = "IVRNO";
    private static String carIdAttr = "carId";
    private static String extVoiceNoAttr = "EXTVoiceNo";

    /**
     * Maps are kept in document order; a GoBack value other than "1" or "2" leaves the map only in
     * stops.
     */
    public List<Map<String, Object>> stops = new ArrayList<Map<String, Object>>();
    public List<Map<String, Object>> goBackOne = new ArrayList<Map<String, Object>>();
    public List<Map<String, Object>> goBackTwo = new ArrayList<Map<String, Object>>();
    private StringBuilder textBuffer;
    private String id;

    public BusDynInfoHandler(String id) {
        this.id = id;
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        this.textBuffer = new StringBuilder();
        Map<String, Object> map = new HashMap<>();
        if (localName.equals(estimateTimeTag)) {
            // Attributes missing from the element are stored as null values, because
            // Attributes.getValue returns null for them.
            map.put(idAttr, this.id);
            map.put(stopIdAttr, atts.getValue(stopIdAttr));
            map.put(sidAttr, atts.getValue(sidAttr));
            map.put(stopNameAttr, atts.getValue(stopNameAttr));
            map.put(goBackAttr, atts.getValue(goBackAttr));
            map.put(seqNoAttr, atts.getValue(seqNoAttr));
            map.put(valueAttr, atts.getValue(valueAttr));
            map.put(comeTimeAttr, atts.getValue(comeTimeAttr));
            map.put(ivrNoAttr, atts.getValue(ivrNoAttr));
            // Value and GoBack must be present, since their strings are compared directly. A carId
            // is kept only for Value "0" or "1"; for example, Value "5" stores an empty carId.
            if (atts.getValue(valueAttr).equals("0") ||
                    atts.getValue(valueAttr).equals("1")) {
                map.put(carIdAttr, atts.getValue(carIdAttr));
            } else {
                map.put(carIdAttr, "");
            }
            map.put(extVoiceNoAttr, atts.getValue(extVoiceNoAttr));
            this.stops.add(map);
            if (atts.getValue(goBackAttr).equals("1")) {
                this.goBackOne.add(map);
            }
            if (atts.getValue(goBackAttr).equals("2")) {
                this.goBackTwo.add(map);
            }
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        this.textBuffer.append(ch, start, length);
    }
}
