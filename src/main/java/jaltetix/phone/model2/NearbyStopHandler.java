/*
 * Picks, during a SAX parse, the Stop elements that lie near a given location and keeps each one's
 * attributes as a map. For every Stop, it parses the latitude and longitude attributes and
 * compares them with the Location given to the constructor. When the stop is inside the allowed
 * box, its map is added to stops and to a direction list chosen by GoBack ("1" or "2"). Other
 * elements and all text are ignored, and the lists are never cleared, so reusing a handler appends
 * to earlier results.
 */
package jaltetix.phone.model2;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class NearbyStopHandler extends DefaultHandler {

    public List<Map<String, Object>> stops = new ArrayList<>();
    private List<Map<String, Object>> goBackOne = new ArrayList<>();
    public List<Map<String, Object>> goBackTwo = new ArrayList<>();

    private static String busDynInfoTag = "BusDynInfo";
    private static String essentialInfoTag = "EssentialInfo";
    private static String locationTag = "Location";
    private static String nameTag = "name";
    private static String centerNameTag = "CenterName";
    private static String updateTimeTag = "UpdateTime";
    private static String coordinateSystemTag = "CoordinateSystem";
    private static String stopTag = "Stop";
    private static String idAttr = "Id";
    private static String routeIdAttr = "routeId";
    private static String nameZhAttr = "nameZh";
    private static String seqNoAttr = "seqNo";
    private static String pgpAttr = "pgp";
    private static String terminalAttr = "terminal";
    private static String districtIdAttr = "districtId";
    private static String goBackAttr = "GoBack";
    private static String latitudeAttr = "latitude";
    private static String longitudeAttr = "longitude";
    private static String extVoiceNoAttr = "EXTVoiceNO";
    private StringBuilder textBuffer;
    private Context context;
    protected Location location;

    /**
     * location must be non-null before parsing, since every Stop reads its coordinates.
     */
    public NearbyStopHandler(Context context, Location location) {
        this.context = context;
        this.location = location;
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        this.textBuffer = new StringBuilder();
        Map<String, Object> map = new HashMap<>();
        if (localName.equals(stopTag)) {
            // Both coordinate attributes must be present and numeric; Double.parseDouble throws on
            // a missing or malformed value, which ends the parse.
            double latitude = Double.parseDouble(atts.getValue(latitudeAttr));
            double longitude = Double.parseDouble(atts.getValue(longitudeAttr));
            // The differences are taken as location minus stop, and only their magnitudes are
            // used. For example, a location of (25.03, 121.56) and a stop at (25.10, 121.70)
            // differ by 0.07 and 0.14, so the stop is kept. A stop at longitude 121.90 differs by
            // 0.34 and is dropped.
            double disLatitude = this.location.getLatitude() - latitude;
            double disLongitude = this.location.getLongitude() - longitude;
            // Keeps a stop when the absolute difference between the location's coordinate and the
            // stop's is below 1.5 for latitude and below 0.3 for longitude, both in degrees.
            if (Math.abs(disLatitude) < 1.5 && Math.abs(disLongitude) < 0.3) {
                map.put(idAttr, atts.getValue(idAttr));
                map.put(routeIdAttr, atts.getValue(routeIdAttr));
                map.put(nameZhAttr, atts.getValue(nameZhAttr));
                map.put(seqNoAttr, atts.getValue(seqNoAttr));
                map.put(pgpAttr, atts.getValue(pgpAttr));
                map.put(terminalAttr, atts.getValue(terminalAttr));
                map.put(districtIdAttr, atts.getValue(districtIdAttr));
                // Coordinates are stored as the original attribute strings, not as the parsed
                // doubles.
                map.put(latitudeAttr, atts.getValue(latitudeAttr));
                map.put(longitudeAttr, atts.getValue(longitudeAttr));
                map.put(extVoiceNoAttr, atts.getValue(extVoiceNoAttr));
                map.put(goBackAttr, atts.getValue(goBackAttr));
                this.stops.add(map);
                // GoBack must be present on kept stops, since its value is compared directly.
                // Values other than "1" or "2" leave the map only in stops.
                if (atts.getValue(goBackAttr).equals("1")) {
                    this.goBackOne.add(map);
                }
                if (atts.getValue(goBackAttr).equals("2")) {
                    this.goBackTwo.add(map);
                }
            }
        }
    }

    /**
     * Nothing happens at closing tags, so each Stop is complete as soon as it opens.
     */
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

    }

    @Override
    public void characters(char ch[], int start, int length) {
        this.textBuffer.append(ch, start, length);
    }

}
