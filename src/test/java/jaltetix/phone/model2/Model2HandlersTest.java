/*
 * Feeds inline XML to each model2 SAX handler and checks the maps, lists and session fields it
 * fills. parse() is the shared entry, also used by LbsTest: it builds a namespace-aware parser,
 * turns single quotes into double quotes so XML fits in Java literals, and returns the handler.
 * m() builds expected maps from alternating keys and values. Most handlers store records as
 * Map<String, Object> keyed by attribute or element name, so plain equality compares them, nested
 * maps and lists included.
 */
package jaltetix.phone.model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.location.Location;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.gip.model.CategoryItem;

@RunWith(RobolectricTestRunner.class)
public class Model2HandlersTest {

    /** The handlers match on localName, so the parser must be namespace-aware. */
    public static <T extends DefaultHandler> T parse(String xml, T handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        // The quote swap covers the whole text, so test XML cannot hold an apostrophe; it would
        // turn into a double quote.
        factory.newSAXParser().parse(new InputSource(new StringReader(xml.replace('\'', '"'))), handler);
        return handler;
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        // Keys sit at even positions with their value after them. An odd count reads past the end
        // and throws ArrayIndexOutOfBoundsException. A repeated key keeps its last value, and null
        // values are allowed, which the section test needs.
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    @Test
    public void basePageHandler() throws Exception {
        BasePageHandler h = parse("<Root><UnitName>\n Library </UnitName>"
                + "<Background image='bg.png' color='#fff' cellImage='c.png' cellColor='#000'/><Template default='list'/>"
                + "<Search enabled='true' hint='Keyword' curKeyword='java'/>"
                + "<PartiallyLoadInfo allItemCount='42' startItemIndex='11' endItemIndex='20'/>"
                + "<LoginInfo logined='Y' display='Ann' name='ann' tokenId='tk'/>"
                + "<FieldList><Field type='text' name='author' sortable='Y' textcolor='#123' prefix='By '>Author</Field>"
                + "<Field type='date' name='pubDate'>Date</Field></FieldList>"
                + "<Articles columnCount='2'><Article targetType='CP' targetId='7' targetUrl='u7' targetCategory='c'"
                + " targetFeed='f' targetPath='p' getLPCategory='Y' updateMode='auto' openWithBrowser='Y' latitude='22.6' longitude='120.3'>"
                + " <title> First </title><subtitle>Sub</subtitle><itemId>7</itemId><image>a.png</image><rightFooter>R</rightFooter>"
                + " <leftFooter>L</leftFooter><itemImage>i.png</itemImage><CatCode>C1</CatCode><itemAction type='open' url='ua'/>"
                + "</Article><Article targetType='LP' targetId='8'><title>Second</title></Article></Articles>"
                + "<CatList><CatItem><CatCode>A</CatCode><CatName>Alpha</CatName><CatCount>3</CatCount></CatItem>"
                + "<CatItem><CatCode>B</CatCode><CatName>Beta</CatName><CatCount>0</CatCount></CatItem></CatList></Root>",
                new BasePageHandler());

        // Element text is trimmed, so "\n Library " reads as Library.
        assertEquals("Library", h.getUnitName());
        // Elements with only attributes come back as maps of every attribute.
        assertEquals(m("image", "bg.png", "color", "#fff", "cellImage", "c.png", "cellColor", "#000"), h.getBackground());
        assertEquals("list", h.getTemplate().get("default"));
        assertEquals(m("enabled", "true", "hint", "Keyword", "curKeyword", "java"), h.getSearch());
        assertEquals(m("allItemCount", "42", "startItemIndex", "11", "endItemIndex", "20"), h.getPartiallyLoadInfo());
        assertEquals(m("logined", "Y", "display", "Ann", "name", "ann", "tokenId", "tk"), h.getLoginInfo());
        // Fields are keyed by their name attribute; the element text Author is not in the map.
        assertEquals(m("type", "text", "name", "author", "sortable", "Y", "textcolor", "#123", "prefix", "By "),
                h.getFieldsByName().get("author"));

        assertEquals(2, h.getArticles().size());
        // An article's child texts are trimmed, and its itemAction is nested as its own attribute
        // map. The Article's own attributes go to getArticleLinks, not here.
        assertEquals(m("title", "First", "subtitle", "Sub", "itemId", "7", "image", "a.png", "rightFooter", "R",
                "leftFooter", "L", "itemImage", "i.png", "CatCode", "C1", "itemAction", m("type", "open", "url", "ua")),
                h.getArticles().get(0));
        // An article with only a title is still its own record, at the same index as its links.
        assertEquals("Second", h.getArticles().get(1).get("title"));
        assertEquals(m("targetType", "CP", "targetId", "7", "targetUrl", "u7", "targetCategory", "c", "targetFeed", "f",
                "targetPath", "p", "getLPCategory", "Y", "updateMode", "auto", "openWithBrowser", "Y",
                "latitude", "22.6", "longitude", "120.3"), h.getArticleLinks().get(0));
        assertEquals("8", h.getArticleLinks().get(1).get("targetId"));

        // CatName is stored under the key title, not CatName.
        assertEquals(Arrays.asList(m("CatCode", "A", "title", "Alpha", "CatCount", "3"),
                m("CatCode", "B", "title", "Beta", "CatCount", "0")), h.getCatList());
    }

    @Test
    public void homePageHandlerBuildsCategoryItemsWithImages() throws Exception {
        HomePageHandler h = parse("<Root><UnitName>Home</UnitName>"
                + "<CatList><CatItem><CatCode>A</CatCode><CatName>Alpha</CatName><CatCount>4</CatCount>"
                + "<xqCondition>q=a</xqCondition><image>a1.png</image><image>a2.png</image></CatItem>"
                + "<CatItem><CatCode>B</CatCode><CatName>Beta</CatName></CatItem></CatList></Root>", new HomePageHandler());

        assertEquals("Home", h.getUnitName());
        // Unlike BasePageHandler, this handler builds CategoryItem objects and collects repeated
        // image elements into a list in order.
        CategoryItem a = (CategoryItem) h.getCatList().get(0);
        // The count stays the string "4"; nothing is converted to a number.
        assertEquals(Arrays.asList("A", "Alpha", "4", "q=a"), Arrays.asList(a.code, a.name, a.count, a.xqCondition));
        assertEquals(Arrays.asList("a1.png", "a2.png"), a.images);
        CategoryItem b = (CategoryItem) h.getCatList().get(1);
        assertEquals("Beta", b.name);
        // A category with no image gets an empty list, not null.
        assertEquals(0, b.images.size());
    }

    @Test
    public void cpPageParserReadsContentTabsAndActions() throws Exception {
        // The escaped &lt;p&gt; in HTML decodes to markup in the item's value.
        CpPageParser p = parse("<Root><UnitName>Unit</UnitName><Content xURL='http://x/c'/>"
                + "<FieldList><Field type='text'>Author</Field></FieldList><Title>Page title</Title>"
                + "<HTML>&lt;p&gt;Hi&lt;/p&gt;</HTML><Text urlType='tel'>0912</Text><Text urlType='iTunes'>x</Text>"
                + "<Image>pic.png</Image><Tab><TabName>Info</TabName><Title>T1</Title><Text>plain</Text></Tab>"
                + "<Actions><Action type='share' targetUrl='us'><ActionName>Share</ActionName><param>p1</param></Action>"
                + "<Action type='call'><ActionName>Call</ActionName></Action></Actions></Root>", new CpPageParser());

        assertEquals("Unit", p.unitName);
        assertEquals("http://x/c", p.contentUrl);
        assertEquals("text", p.fields.get(0).get("type"));
        // fieldNames holds each Field's text, while fields holds its attributes.
        assertEquals(Arrays.asList("Author"), p.fieldNames);
        // The iTunes text is left out.
        assertEquals("title=Page title|html=<p>Hi</p>|text=0912 (tel)|image=pic.png|", items(p.contentItems));
        assertEquals("Info", p.tabs.get(0).name);
        // Items inside a Tab go to that tab, not to contentItems.
        assertEquals("title=T1|text=plain|", items(p.tabs.get(0).items));
        // An action's attributes and its child texts share one map; missing ones are left out.
        assertEquals(Arrays.asList(m("type", "share", "targetUrl", "us", "ActionName", "Share", "param", "p1"),
                m("type", "call", "ActionName", "Call")), p.actionList);
    }

    /**
     * Renders each item as key=value, adds the link type in parentheses when set, and ends each
     * with '|'.
     */
    private static String items(List<CpPageParser.ContentItem> items) {
        StringBuilder sb = new StringBuilder();
        for (CpPageParser.ContentItem i : items)
            sb.append(i.key).append('=').append(i.value).append(i.linkType == null ? "" : " (" + i.linkType + ")").append('|');
        return sb.toString();
    }

    @Test
    public void readerInfoHandlerFillsSessionAndSumsBookCounts() throws Exception {
        UserSession s = UserSession.getInstance();
        // UserSession is a shared singleton. Starting from -1 shows the handler sets the sum
        // rather than adding to the old count, which would give 5.
        s.bookCount = -1;
        ReaderInfoHandler h = parse("<Root status='success' readerName='Wang' maskReaderName='W*g'>"
                + "<alertMsg> Overdue </alertMsg><phoneNumber>0912</phoneNumber><email>a@b.c</email><tokenId>tok</tokenId>"
                + "<readerCode>RC</readerCode><readerId>r1</readerId><Msg>ok</Msg>"
                + "<BookDeadlineList count='2'/><BookClaimList count='1'/><BookArrive count='3'/></Root>", new ReaderInfoHandler());

        assertEquals("success", h.status);
        // readerName and maskReaderName come from Root attributes, the rest from trimmed element
        // text.
        assertEquals(Arrays.asList("Wang", "W*g", "Overdue", "0912", "a@b.c", "tok", "RC", "r1", "ok"), Arrays.asList(
                s.readerName, s.maskReaderName, s.alertMsg, s.phoneNumber, s.email, s.tokenId, s.readerCode, s.readerId, s.msg));
        // 6 = 2 deadlines + 1 claim + 3 arrived.
        assertEquals(6, s.bookCount);
    }

    @Test
    public void multiSectionXmlHandlerGroupsItemsPerSection() throws Exception {
        MultiSectionXmlHandler h = parse("<Root><items id='lang' multiSection='N' multiValueSeperator=','>"
                + "<item value='chi' text='Chinese'/><item value='eng' text='English'/></items>"
                + "<items id='type'><item value='b' text='Book'/></items></Root>", new MultiSectionXmlHandler());

        // Missing attributes on the second items element are stored as null entries, not left out,
        // so the expected map lists them as null.
        assertEquals(Arrays.asList(
                m("id", "lang", "multiSection", "N", "multiValueSeperator", ",", "item",
                        Arrays.asList(m("value", "chi", "text", "Chinese"), m("value", "eng", "text", "English"))),
                m("id", "type", "multiSection", null, "multiValueSeperator", null, "item",
                        Arrays.asList(m("value", "b", "text", "Book")))), h.sections);
    }

    @Test
    public void rowListHandlerKeysChildTextByName() throws Exception {
        RowListHandler h = parse("<Rows><row><courseName>Math</courseName><teacherName>Lee</teacherName></row>"
                + "<row><courseName>Art</courseName></row><other>x</other></Rows>", new RowListHandler());
        // Each row becomes a map of child name to text. Elements outside a row, like other, are
        // ignored, and a row without teacherName has no such key.
        assertEquals(Arrays.asList(m("courseName", "Math", "teacherName", "Lee"), m("courseName", "Art")), h.rows);
    }

    @Test
    public void statusAndReportRepliesAreRead() throws Exception {
        StatusXmlParser s = parse("<Root status='fail'><Msg messageType='error'> Wrong password </Msg></Root>",
                new StatusXmlParser());
        assertEquals("fail", s.status);
        // Msg text is trimmed and stored as message.
        assertEquals("Wrong password", s.message);

        ResponseXmlHandler r = parse("<Root status='success'><message tag='idHint'> ID </message>"
                + "<message tag='pwdHint'>PW</message><Msg>done</Msg></Root>", new ResponseXmlHandler());
        assertEquals("success", r.status);
        assertEquals("done", r.msg);
        // The message elements keep their tag and trimmed text, in document order.
        assertEquals("idHint=ID", r.messages.get(0).tag + "=" + r.messages.get(0).text);
        assertEquals("PW", r.messages.get(1).text);

        // AppReportHandler reads the result attribute of appreport.
        assertEquals("ok", parse("<appreport result='ok'/>", new AppReportHandler()).result);
    }

    @Test
    public void tableParserCollectsHeadersAndCells() throws Exception {
        TableParser t = parse("<table><thead><tr><th>Name</th><th>Count</th></tr></thead>"
                + "<tbody><tr><td>A</td><td>1</td></tr><tr><td>B</td><td>2</td></tr></tbody></table>", new TableParser());
        // The whole table is one map in rows: headers under thListhead, and each body row under
        // tdList plus an index.
        Map<String, Object> table = t.rows.get(0);
        assertEquals(Arrays.asList("Name", "Count"), table.get("thListhead"));
        // Body rows in order, whatever index the first one gets.
        List<Object> body = new ArrayList<>();
        // The loop stops at the first missing index and skips empty lists.
        for (int i = 0; table.containsKey("tdList" + i); i++)
            if (!((List<?>) table.get("tdList" + i)).isEmpty()) body.add(table.get("tdList" + i));
        assertEquals(Arrays.asList(Arrays.asList("A", "1"), Arrays.asList("B", "2")), body);
    }

    @Test
    public void busDynInfoHandlerReadsArrivalTimesByDirection() throws Exception {
        // The route id given to the constructor is stored under Id on every stop.
        BusDynInfoHandler h = parse("<BusDynInfo><BusInfo><Route>"
                + "<EstimateTime StopID='S1' SID='11' StopName='Station' GoBack='1' seqNo='1' Value='5' comeTime='10:05'"
                + " IVRNO='101' carId='KA-1' EXTVoiceNo='v1'/>"
                + "<EstimateTime StopID='S2' GoBack='2' Value='0' carId='KA-2'/></Route></BusInfo></BusDynInfo>",
                new BusDynInfoHandler("R9"));

        // The car is only named when it is arriving (Value 0 or 1).
        assertEquals(m("Id", "R9", "StopID", "S1", "SID", "11", "StopName", "Station", "GoBack", "1", "seqNo", "1",
                "Value", "5", "comeTime", "10:05", "IVRNO", "101", "carId", "", "EXTVoiceNo", "v1"), h.stops.get(0));
        assertEquals("KA-2", h.stops.get(1).get("carId"));
        // Stops are split by GoBack into goBackOne and goBackTwo.
        assertEquals(1, h.goBackOne.size());
        // The direction lists hold the same map objects as stops, not copies, hence assertSame.
        assertSame(h.stops.get(0), h.goBackOne.get(0));
        assertEquals(1, h.goBackTwo.size());
        assertSame(h.stops.get(1), h.goBackTwo.get(0));
    }

    @Test
    public void nearbyStopHandlerKeepsOnlyNearbyStops() throws Exception {
        // The centre is 22.62, 120.30. Stops 1 and 2 lie 0.01 degrees off on each axis and are
        // kept; stops 3 and 4 lie over 2 degrees off in latitude and 0.4 in longitude and are
        // dropped.
        Location here = new Location("test");
        here.setLatitude(22.62);
        here.setLongitude(120.30);
        NearbyStopHandler h = parse("<BusDynInfo><Stop Id='1' routeId='R1' nameZh='Near' seqNo='3' pgp='0' terminal='N'"
                + " districtId='D1' GoBack='1' latitude='22.63' longitude='120.31' EXTVoiceNO='e1'/>"
                + "<Stop Id='2' GoBack='2' latitude='22.61' longitude='120.29'/>"
                + "<Stop Id='3' GoBack='1' latitude='20.0' longitude='120.30'/>"   // far south
                + "<Stop Id='4' GoBack='1' latitude='22.62' longitude='119.9'/>"   // far west
                + "</BusDynInfo>", new NearbyStopHandler(RuntimeEnvironment.getApplication(), here));

        // Only kept stops enter stops; stop 2, with GoBack 2, is the only entry in goBackTwo.
        assertEquals(2, h.stops.size());
        // Every Stop attribute is stored as a string, coordinates included.
        assertEquals(m("Id", "1", "routeId", "R1", "nameZh", "Near", "seqNo", "3", "pgp", "0", "terminal", "N",
                "districtId", "D1", "GoBack", "1", "latitude", "22.63", "longitude", "120.31", "EXTVoiceNO", "e1"),
                h.stops.get(0));
        assertEquals(1, h.goBackTwo.size());
        assertEquals("2", h.goBackTwo.get(0).get("Id"));
    }
}
