package jaltetix.phone.targettype.kaohsiungbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jaltetix.phone.app.AppStarter;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.targettype.TargetTypeMapFragment;
import jaltetix.phone.targettype.WebPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The bus, nearest-stop and places screens, opened from menu.xml with the stand-in server running. */
@RunWith(RobolectricTestRunner.class)
public class BusJobsTest {

    /** Where the tests stand: Kaohsiung, between Central Park and Formosa Boulevard. */
    static final double LAT = 22.6273, LNG = 120.3014;

    /** The texts of a list's rows: each row's TextViews (by id), joined with "|". */
    static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (int id : ids) text.append(text.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
            rows.add(text.toString());
        }
        return rows;
    }

    static Fragment click(MainTabActivity main, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppStarter.settle();
        return AppStarter.shown(main);
    }

    /** Opens an item of the services list (menu.xml Node "services") by its text, as a tap on its row. */
    static Fragment service(MainTabActivity main, String text) {
        ListView list = AppStarter.tab(main, "services").getView().findViewById(R.id.listView);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(((Map<?, ?>) adapter.getItem(i)).get("title"))) return click(main, list, i);
        }
        throw new AssertionError("no service " + text);
    }

    static List<String> arrivals(Fragment stops) {
        return rows(stops.getView().findViewById(R.id.kaohsiungbus_listitem), R.id.ksbus_stopname, R.id.ksbus_estimatetime, R.id.ksbus_carid);
    }

    @Test
    public void routesFilterAndOpenTheirArrivalsInEitherDirection() throws Exception {
        MainTabActivity main = AppStarter.main();
        Fragment routes = AppStarter.tab(main, "bus");
        ListView list = routes.getView().findViewById(R.id.listView_KaohsiungBus);
        // Route 6 shows its ends instead of its description.
        assertEquals(List.of("紅1|小港站－高鐵左營站", "0北|金獅湖站-高雄車站", "25|前鎮－高雄車站", "紅21|美麗島－建軍站", "52|鼓山－五甲"),
                rows(list, android.R.id.text1, android.R.id.text2));

        ((TextView) routes.getView().findViewById(R.id.inputSearch)).setText("紅");
        AppStarter.settle();
        assertEquals(List.of("紅1", "紅21"), rows(list, android.R.id.text1));
        Fragment stops = click(main, list, 1);
        // 紅21 runs one way: the other direction is empty and says so.
        assertEquals(List.of("美麗島站|即將進站|KA-31-1", "文化中心站|4分|"), arrivals(stops));
        stops.getView().findViewById(R.id.togglebutton).performClick();
        assertEquals(List.of(), arrivals(stops));
        assertEquals("此頁暫時無資料", ShadowToast.getTextOfLatestToast());

        // Back on the routes, the list is built once more, not appended to.
        main.getSupportFragmentManager().popBackStack();
        AppStarter.settle();
        assertEquals(5, ((ListView) AppStarter.shown(main).getView().findViewById(R.id.listView_KaohsiungBus)).getCount());

        stops = click(main, AppStarter.shown(main).getView().findViewById(R.id.listView_KaohsiungBus), 0);
        assertEquals(List.of("三多商圈站|即將進站|KA-11-1", "中央公園站|4分|", "美麗島站|8分|", "高雄車站|12分|"), arrivals(stops));
        stops.getView().findViewById(R.id.togglebutton).performClick();
        assertEquals(List.of("高雄車站|即將進站|KA-11-2", "美麗島站|5分|", "中央公園站|9分|", "三多商圈站|13分|"), arrivals(stops));
    }

    @Test
    public void nearestStopsAreSortedByDistanceAndOpenTheirRoute() throws Exception {
        AppStarter.locate(LAT, LNG);
        MainTabActivity main = AppStarter.main();
        Fragment nearest = AppStarter.tab(main, "stops");
        assertTrue(nearest instanceof KaohsiungBusStopFragment);
        ListView list = nearest.getView().findViewById(R.id.listView_KaohsiungBusStop);
        List<String> shown = rows(list, R.id.ksbusstop_namezh, R.id.ksbusstop_routeid, R.id.ksbusstop_distance);
        // The stops inside the box around here, one row per stop and route, nearest first.
        assertEquals(11, shown.size());
        double last = 0;
        for (String row : shown) {
            double km = Double.parseDouble(row.split("\\|")[2]);
            assertTrue(shown.toString(), km >= last && km < 1.2);
            last = km;
        }
        assertTrue(shown.toString(), shown.get(0).startsWith("中央公園站|"));
        assertTrue(shown.contains("美麗島站|紅21|0.45"));

        Fragment stops = click(main, list, shown.indexOf("美麗島站|紅21|0.45"));
        assertEquals(List.of("美麗島站|即將進站|KA-31-1", "文化中心站|4分|"), arrivals(stops));

        // As a services item, it lists the same stops, now from the database.
        assertEquals(11, new KaohsiungBusDao(main).loadNearestStops(location(), "0.01", "0.01").size());
        Fragment again = service(main, "附近站牌");
        assertEquals(shown, rows(again.getView().findViewById(R.id.listView_KaohsiungBusStop),
                R.id.ksbusstop_namezh, R.id.ksbusstop_routeid, R.id.ksbusstop_distance));
    }

    static Location location() {
        return ((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    @Test
    public void withoutALocationTheNearestStopsAskForIt() throws Exception {
        MainTabActivity main = AppStarter.main();
        Fragment nearest = AppStarter.tab(main, "stops");
        assertEquals("請開啟GPS定位功能", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ((ListView) nearest.getView().findViewById(R.id.listView_KaohsiungBusStop)).getAdapter());
    }
}
