/*
 * Checks KaohsiungBusDao against the database of a Robolectric application. Routes saved by
 * saveStops are read back by loadStops, nearest stops are saved and then filtered by a box around
 * a Location, and loadRelatedId maps a stop's route name to a route ID. Rows are built as
 * string-valued maps by m(), route() and stop(), and what the DAO returns is compared with those
 * maps.
 */
package jaltetix.phone.targettype.kaohsiungbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KaohsiungBusDaoTest {

    /**
     * JUnit creates a new test instance, and so a new DAO, for each test method.
     */
    private final KaohsiungBusDao dao = new KaohsiungBusDao(RuntimeEnvironment.getApplication());

    private static Map<String, Object> m(String... kv) {
        Map<String, Object> map = new HashMap<>();
        // Arguments go in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
        return map;
    }

    private static Map<String, Object> route(String id) {
        // For example, id "3" gives ProviderId "P3" and nameZh "Route 3"; the other columns are
        // the same for every route.
        return m("ID", id, "ProviderId", "P" + id, "nameZh", "Route " + id, "gxcode", "g", "ddesc", "d",
                "departureZh", "From", "destinationZh", "To");
    }

    private static Map<String, Object> stop(String id, String routeId, String name, String lat, String lng) {
        return m("Id", id, "routeId", routeId, "nameZh", name, "seqNo", "1", "pgp", "0", "terminal", "N",
                "districtId", "D", "GoBack", "1", "latitude", lat, "longitude", lng, "EXTVoiceNO", "e" + id);
    }

    @Test
    public void stopsAreStoredAllOrNothingAndLoaded() {
        dao.saveStops(Arrays.asList(route("1"), route("2")));
        // A row with a missing key rolls back the whole call.
        Map<String, Object> broken = route("4");
        broken.remove("gxcode");
        // Route 3 is valid, but it is not kept either, because the whole call rolls back.
        dao.saveStops(Arrays.asList(route("3"), broken));
        // List equality also requires loadStops to return rows in saved order, as maps equal to
        // the inputs.
        assertEquals(Arrays.asList(route("1"), route("2")), dao.loadStops());
    }

    @Test
    public void nearestStopsAreFilteredByBoxAndGroupedByNameAndRoute() {
        dao.saveNearestStops(Arrays.asList(
                stop("1", "R1", "A", "22.621", "120.301"),
                stop("2", "R1", "A", "22.622", "120.302"),   // same name and route: one row
                stop("3", "R1", "B", "22.616", "120.296"),   // south-west, still inside
                stop("4", "R2", "A", "22.620", "120.300"),   // same name, other route
                stop("5", "R1", "C", "22.700", "120.300"),   // too far north
                stop("6", "R1", "D", "22.620", "120.400"))); // too far east
        Location here = new Location("test");
        here.setLatitude(22.62);
        here.setLongitude(120.30);

        List<String> keys = new ArrayList<>();
        // The expected keys fit a box of ±0.005 degrees: latitudes 22.615 to 22.625 and longitudes
        // 120.295 to 120.305. That keeps stop 3 and drops stop 5 (latitude 22.700) and stop 6
        // (longitude 120.400).
        for (Map<String, Object> s : dao.loadNearestStops(here, "0.005", "0.005")) {
            keys.add(s.get("nameZh") + "/" + s.get("routeId"));
            if ("B".equals(s.get("nameZh"))) assertEquals(stop("3", "R1", "B", "22.616", "120.296"), s);
        }
        // Sorted because the DAO's order is not part of the check.
        Collections.sort(keys);
        // Stops 1 and 2 share name A and route R1, so they make a single A/R1 entry.
        assertEquals(Arrays.asList("A/R1", "A/R2", "B/R1"), keys);
    }

    @Test
    public void theRelatedRouteIdFollowsRoutesSavedAfterTheStops() {
        // The nearest stops name their route by its nameZh; the related view maps it to the route's ID.
        dao.saveNearestStops(Arrays.asList(stop("1", "Route 7", "A", "22.62", "120.30")));
        // The lookup runs after onUpgrade(…, 1, 2) on the writable database. With no routes saved
        // yet, it gives null.
        dao.dbHelper.onUpgrade(dao.dbHelper.getWritableDatabase(), 1, 2);
        assertNull(dao.loadRelatedId("Route 7"));
        dao.saveStops(Arrays.asList(route("7")));
        assertEquals("7", dao.loadRelatedId("Route 7"));
        // Once routes exist, a name matching none gives an empty string rather than null.
        assertEquals("", dao.loadRelatedId("Route 8"));
    }
}
