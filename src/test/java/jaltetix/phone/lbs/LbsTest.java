/*
 * Tests the LBS parsers and KeepSiteDatabase directly. BranchListParser, KeepSiteIdHandler and
 * MenuParser are fed inline XML through Model2HandlersTest.parse. The database is filled with rows
 * written the way the sync writes them before its finds are queried. fields() flattens a Branch
 * into its nine values in column order, so a whole record compares in one assertion.
 */
package jaltetix.phone.lbs;

import static jaltetix.phone.model2.Model2HandlersTest.parse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LbsTest {

    static List<String> fields(Branch b) {
        return Arrays.asList(b.name, b.district, b.strokeCount, b.keepsiteId, b.longitude, b.latitude, b.address, b.tel, b.period);
    }

    @Test
    public void branchListParserReadsBranchesWithoutFetchingTheDtd() throws Exception {
        // The DOCTYPE names a host that cannot be reached, so the parse only passes if the DTD is
        // never fetched.
        BranchListParser p = parse("<!DOCTYPE Root SYSTEM 'http://unreachable.invalid/x.dtd'><Root status='success'>"
                + "<Branch><Name>Central</Name><District>Xinxing</District><StrokeCount>12</StrokeCount><KeepsiteId>K1</KeepsiteId>"
                + "<Longitude>120.3</Longitude><Latitude>22.6</Latitude><Address>1 Main Rd</Address><Tel>07-1</Tel><Period>9-17</Period>"
                + "</Branch><Branch><Name>North</Name><KeepsiteId>K2</KeepsiteId></Branch></Root>", new BranchListParser());

        assertEquals("success", p.status);
        assertEquals(2, p.branches.size());
        assertEquals(Arrays.asList("Central", "Xinxing", "12", "K1", "120.3", "22.6", "1 Main Rd", "07-1", "9-17"),
                fields(p.branches.get(0)));
        // Elements that are missing stay null rather than becoming empty strings.
        assertEquals(Arrays.asList("North", null, null, "K2", null, null, null, null, null), fields(p.branches.get(1)));
    }

    @Test
    public void keepSiteIdAndMenuParsers() throws Exception {
        // Only keepsiteId elements are collected, in document order; <x> is skipped.
        assertEquals(Arrays.asList("K1", "K2"), parse("<Root><keepsiteId>K1</keepsiteId><x>y</x>"
                + "<keepsiteId>K2</keepsiteId></Root>", new KeepSiteIdHandler()).ids);

        // The second row is a lower-case row element and its date comes from xpostdate, so both
        // spellings fill the same fields.
        MenuParser p = parse("<Root><Row targetUrl='u1' targetType='CP'><tabName>News</tabName><title>Opening</title>"
                + "<devisionName>Central</devisionName><postDate>2024-01-02</postDate>"
                + "<itemAction method='get' module='mod' name='act' type='web'/><param name='id' value='42'/></Row>"
                + "<row targetType='LP'><title>Second</title><xpostdate>2024-02-03</xpostdate></row></Root>", new MenuParser());
        MenuItem2 a = p.items.get(0);
        assertEquals(Arrays.asList("u1", "CP", "News", "Opening", "Central", "2024-01-02", "get", "mod", "act", "web", "id", "42"),
                Arrays.asList(a.targetUrl, a.targetType, a.tabName, a.title, a.divisionName, a.postDate,
                        a.itemMethod, a.itemModule, a.itemName, a.itemType, a.paramName, a.paramValue));
        MenuItem2 b = p.items.get(1);
        assertEquals(Arrays.asList("LP", "Second", "2024-02-03"), Arrays.asList(b.targetType, b.title, b.postDate));
    }

    /** Inserts like the app's keep-site sync: every value as text, through the database field. */
    private static void insert(KeepSiteDatabase db, String name, String district, String stroke, String id, String address) {
        ContentValues v = new ContentValues();
        String[] cols = {"name", "district", "strokeCount", "keepsiteId", "longitude", "latitude", "address", "tel", "period"};
        String[] vals = {name, district, stroke, id, "120.3", "22.6", address, "07-" + id, "9-17"};
        // Every value, stroke count included, goes in as text.
        for (int i = 0; i < cols.length; i++) v.put(cols[i], vals[i]);
        db.database.insertOrThrow("KeepSiteInfo", null, v);
    }

    private static List<String> ids(List<Branch> branches) {
        List<String> ids = new ArrayList<>();
        for (Branch b : branches) ids.add(b.keepsiteId);
        return ids;
    }

    @Test
    public void keepSiteDatabaseStoresAndFindsBranches() {
        Context c = RuntimeEnvironment.getApplication();
        KeepSiteDatabase db = new KeepSiteDatabase(c);
        insert(db, "Central", "B-district", "12", "K1", "1 Main Rd");
        insert(db, "Harbour", "A-district", "3", "K2", "5 Sea St");
        insert(db, "Park", "A-district", "7", "K3", "9 Main Rd");
        insert(db, "Bay", "B-district", "2", "K4", "2 Sea St");
        assertEquals(4, db.count());

        // Each find closes the database, so every query gets a new instance.
        // Stroke counts sort as numbers (2 < 3 < 7 < 12), not as text.
        assertEquals(Arrays.asList("K4", "K2", "K3", "K1"), ids(new KeepSiteDatabase(c).findAllByStroke(null)));
        // The search matches name or address.
        assertEquals(Arrays.asList("K3", "K1"), ids(new KeepSiteDatabase(c).findAllByStroke("Main")));
        // District A comes before B; K4, inserted last, comes before K1, so rows within a district
        // do not keep insertion order.
        assertEquals(Arrays.asList("K2", "K3", "K4", "K1"), ids(new KeepSiteDatabase(c).findAllByDistrict(null)));
        // "Sea" matches only the addresses of K2 and K4.
        assertEquals(Arrays.asList("K2", "K4"), ids(new KeepSiteDatabase(c).findAllByDistrict("Sea")));

        assertEquals(Arrays.asList("Central", "B-district", "12", "K1", "120.3", "22.6", "1 Main Rd", "07-K1", "9-17"),
                fields(new KeepSiteDatabase(c).findByKeepSiteId("K1")));
        // An unknown id gives null, not an empty Branch.
        assertNull(new KeepSiteDatabase(c).findByKeepSiteId("missing"));
    }
}
