/*
 * Opens the bus routes, nearest stops, places and services screens from the main screen that
 * AppStarter.main builds. It checks their rows, toasts and loaded URLs, and the page each tap
 * leads to. rows builds each adapter row afresh and joins the chosen TextViews, and click taps a
 * row and returns the page shown after. service clears the back stack, then taps an entry on the
 * services tab by its title. Locations come from the LocationManager shadow: locate sets last
 * known fixes before a screen opens, and simulateLocation delivers later fixes to the listeners.
 */
package jaltetix.phone.targettype.kaohsiungbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppStarter;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.targettype.TargetTypeMapFragment;
import jaltetix.phone.targettype.WebPageFragment;
import jaltetix.phone.targettype.module.TwCopyQueryFragment;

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
        // Rows come from the adapter, not from the visible children, so rows scrolled out of view
        // are read too. getView with a null convertView builds a new view on each call.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            // A bar goes in only once text is non-empty. So an empty last field leaves a trailing
            // bar, as in the second arrival row, and an empty first field drops the bar before the
            // second. An id missing from the row throws a NullPointerException.
            for (int id : ids) text.append(text.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
            rows.add(text.toString());
        }
        return rows;
    }

    static Fragment click(MainTabActivity main, ListView list, int position) {
        // The position also serves as the row id. The view passed is a fresh one from the adapter,
        // not the one on screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppStarter.settle();
        return AppStarter.shown(main);
    }

    /** Opens an item of the services list (menu.xml Node "services") by its text, as a tap on its row. */
    static Fragment service(MainTabActivity main, String text) {
        // Popping the whole back stack first returns to the tab's own page, so a service page
        // opened earlier does not hide the list.
        main.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ListView list = AppStarter.tab(main, "services").getView().findViewById(R.id.listView);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are maps matched on their title entry, and the first match is tapped.
            if (text.equals(((Map<?, ?>) adapter.getItem(i)).get("title"))) return click(main, list, i);
        }
        throw new AssertionError("no service " + text);
    }

    static List<String> arrivals(Fragment stops) {
        // Arrival rows read stop name, estimate and car id. A stop with no car on the way gives an
        // empty last field.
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
        // Only the two routes with the typed character remain. Position 1 below refers to this
        // filtered list, not to the original order.
        assertEquals(List.of("紅1", "紅21"), rows(list, android.R.id.text1));
        Fragment stops = click(main, list, 1);
        // 紅21 runs one way: the other direction is empty and says so.
        assertEquals(List.of("美麗島站|即將進站|KA-31-1", "文化中心站|4分|"), arrivals(stops));
        // The toggle switches to the other direction. Here that direction has no rows, so a toast
        // shows instead.
        stops.getView().findViewById(R.id.togglebutton).performClick();
        assertEquals(List.of(), arrivals(stops));
        assertEquals("此頁暫時無資料", ShadowToast.getTextOfLatestToast());

        // Back on the routes, the list is built once more, not appended to.
        main.getSupportFragmentManager().popBackStack();
        AppStarter.settle();
        // The count of five, the full list, shows that returning built the adapter again rather
        // than adding to it.
        assertEquals(5, ((ListView) AppStarter.shown(main).getView().findViewById(R.id.listView_KaohsiungBus)).getCount());

        // The list is read again from the page now shown, since the earlier reference came from
        // the view before the pop.
        stops = click(main, AppStarter.shown(main).getView().findViewById(R.id.listView_KaohsiungBus), 0);
        assertEquals(List.of("三多商圈站|即將進站|KA-11-1", "中央公園站|4分|", "美麗島站|8分|", "高雄車站|12分|"), arrivals(stops));
        stops.getView().findViewById(R.id.togglebutton).performClick();
        // The other direction lists the same stops in reverse order, with its own car.
        assertEquals(List.of("高雄車站|即將進站|KA-11-2", "美麗島站|5分|", "中央公園站|9分|", "三多商圈站|13分|"), arrivals(stops));
    }

    @Test
    public void nearestStopsAreSortedByDistanceAndOpenTheirRoute() throws Exception {
        // The fix is set before the tab opens; the test below shows the tab opened without one.
        AppStarter.locate(LAT, LNG);
        MainTabActivity main = AppStarter.main();
        Fragment nearest = AppStarter.tab(main, "stops");
        assertTrue(nearest instanceof KaohsiungBusStopFragment);
        ListView list = nearest.getView().findViewById(R.id.listView_KaohsiungBusStop);
        List<String> shown = rows(list, R.id.ksbusstop_namezh, R.id.ksbusstop_routeid, R.id.ksbusstop_distance);
        // The stops inside the box around here, one row per stop and route, nearest first.
        assertEquals(11, shown.size());
        // The third field is the distance. Each must be at least the one before it and under 1.2.
        double last = 0;
        for (String row : shown) {
            double km = Double.parseDouble(row.split("\\|")[2]);
            assertTrue(shown.toString(), km >= last && km < 1.2);
            last = km;
        }
        assertTrue(shown.toString(), shown.get(0).startsWith("中央公園站|"));
        assertTrue(shown.contains("美麗島站|紅21|0.45"));

        // indexOf finds the row for this stop and route pair. Its arrivals match the ones reached
        // from the routes tab.
        Fragment stops = click(main, list, shown.indexOf("美麗島站|紅21|0.45"));
        assertEquals(List.of("美麗島站|即將進站|KA-31-1", "文化中心站|4分|"), arrivals(stops));

        // As a services item, it lists the same stops, now from the database.
        assertEquals(11, new KaohsiungBusDao(main).loadNearestStops(location(), "0.01", "0.01").size());
        Fragment again = service(main, "附近站牌");
        assertEquals(shown, rows(again.getView().findViewById(R.id.listView_KaohsiungBusStop),
                R.id.ksbusstop_namezh, R.id.ksbusstop_routeid, R.id.ksbusstop_distance));
    }

    /**
     * Returns the GPS last known fix that locate stored, or null if none was set.
     */
    static Location location() {
        return ((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    @Test
    public void withoutALocationTheNearestStopsAskForItAndTheFirstFixLoadsThem() throws Exception {
        MainTabActivity main = AppStarter.main();
        Fragment nearest = AppStarter.tab(main, "stops");
        // With no fix, the tab asks for GPS and leaves the list without an adapter.
        assertEquals("請開啟GPS定位功能", ShadowToast.getTextOfLatestToast());
        ListView list = nearest.getView().findViewById(R.id.listView_KaohsiungBusStop);
        assertEquals(null, list.getAdapter());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        // The simulated fix reaches the location listeners the tab registered. Settling lets the
        // load finish and fill the same ListView.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppStarter.settle();
        assertEquals(11, list.getCount());
    }

    /** A swipe on the list, scrolled to its end first: up (to the next page) or down (to the one before). */
    static void swipe(ListView list, boolean up) {
        // Selecting the first or last row scrolls to the end the swipe needs: the next page loads
        // only from the bottom, the one before only from the top.
        list.setSelection(up ? list.getCount() - 1 : 0);
        AppStarter.settle();
        long t = SystemClock.uptimeMillis();
        // Both events share one down time, and the up comes 100 ms later. That makes a 500-pixel
        // drag at x 100, from y 600 to 100 going up, or from 100 to 600 going down.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, up ? 600 : 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, up ? 100 : 600, 0));
        AppStarter.settle();
    }

    @Test
    public void placesAreSortedByDistancePagedAndSearchableAndOpenTheirTargets() throws Exception {
        AppStarter.locate(LAT, LNG);
        MainTabActivity main = AppStarter.main();
        Fragment foods = AppStarter.tab(main, "foods");
        ListView list = foods.getView().findViewById(R.id.listView);
        List<String> shown = rows(list, R.id.title, R.id.distance);
        // The first page has 20 rows, nearest first.
        assertEquals(20, shown.size());
        assertEquals("中央公園豆花|0.27", shown.get(0));
        // The page item has no place, so it comes last; its tap opens its own page.
        assertEquals("美食地圖說明|13093.91", shown.get(19));
        // Row 19, the last on the page, is the item with no place. Its tap opens a web page at the
        // address of its own info entry.
        Fragment page = click(main, list, 19);
        assertTrue(page instanceof WebPageFragment);
        assertEquals("http://localhost:8089/foods/info?id=1", shadowOf((WebView) page.getView().findViewById(R.id.web)).getLastLoadedUrl());
        main.getSupportFragmentManager().popBackStack();
        AppStarter.settle();

        list = AppStarter.shown(main).getView().findViewById(R.id.listView);
        // The next page holds four items. Swiping back brings the first page again, with the same
        // titles and distances.
        swipe(list, true);
        assertEquals(List.of("愛河畔燒烤", "三鳳宮肉粽", "大寮古早麵", "夜市營業時間"), rows(list, R.id.title));
        swipe(list, false);
        assertEquals(shown, rows(list, R.id.title, R.id.distance));

        ((TextView) list.getRootView().findViewById(R.id.searchEditText)).setText("鼓山");
        // The search is sent when the icon is tapped, not while typing, and two places match.
        list.getRootView().findViewById(R.id.searchIconBtn).performClick();
        AppStarter.settle();
        assertEquals(List.of("哈瑪星冰淇淋|3.0", "鼓山海之冰|3.34"), rows(list, R.id.title, R.id.distance));

        // A place opens the map page, which is given the place once loaded and then follows the device.
        Fragment map = click(main, list, 0);
        assertTrue(map instanceof TargetTypeMapFragment);
        WebView web = map.getView().findViewById(R.id.webViewMap);
        assertEquals("file:///android_asset/map.html", shadowOf(web).getLastLoadedUrl());
        // onPageFinished is called by hand, because the shadow WebView does not finish loads
        // itself. After it, the map gets the tapped place, longitude first.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals("javascript:setLocation(120.273, 22.621)", shadowOf(web).getLastLoadedUrl());
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // A fix is simulated on both providers. The last URL then moves the user's marker to these
        // coordinates, again longitude first.
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            Location moved = new Location(provider);
            moved.setLatitude(22.63);
            moved.setLongitude(120.304);
            shadowOf(manager).simulateLocation(moved);
        }
        AppStarter.settle();
        assertEquals("javascript:updateUserLocation(120.304, 22.63)", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void classAbsenceAndCopyQueryPagesShowWhatTheirCodeBuilds() throws Exception {
        MainTabActivity main = AppStarter.main();
        Fragment absences = service(main, "缺曠紀錄");
        // The login dialog shows when the absences page opens. Its rows are read only after the
        // login, once settle has run.
        AppStarter.logIn("S1234567", "csu2026");
        assertEquals(List.of("113-1|國文|2024/10/01 第2節", "113-1|數學|2024/10/15 第5節", "113-2|英文|2025/03/04 第1節"),
                rows(absences.getView().findViewById(R.id.absence_class_listview), R.id.semaster, R.id.classsName, R.id.date_and_section));
        // A student's id is 8 long; other readers get the teacher's timetable.
        Fragment page = service(main, "學生課表");
        assertEquals("http://localhost:8089/class/student?id=S1234567", shadowOf((WebView) page.getView().findViewById(R.id.web)).getLastLoadedUrl());
        // After a logout, a different account changes the contents of the same two pages.
        UserSession.getInstance().logout();
        absences = service(main, "缺曠紀錄");
        AppStarter.logIn("A123456789", "1234");
        assertEquals(List.of("113-1|歷史|2024/11/20 第3節"),
                rows(absences.getView().findViewById(R.id.absence_class_listview), R.id.semaster, R.id.classsName, R.id.date_and_section));
        page = service(main, "學生課表");
        assertEquals("http://localhost:8089/class/teacher?id=A123456789", shadowOf((WebView) page.getView().findViewById(R.id.web)).getLastLoadedUrl());

        // Each title leads to its own fragment class. Comparing getClass, not instanceof, rules
        // out subclasses.
        assertEquals(CertificateQueryFragment.class, service(main, "公證書副本查詢(附證書)").getClass());
        assertEquals(NoApplyQueryFragment.class, service(main, "公證書副本查詢(免申請)").getClass());
        assertEquals(TwCopyQueryFragment.class, service(main, "臺灣公證書副本查詢").getClass());
        Fragment query = service(main, "公證書副本查詢");
        assertEquals(NotarialQueryFragment.class, query.getClass());
        // The sample button opens a web page whose arguments carry the text checked below.
        query.getView().findViewById(R.id.sample3).performClick();
        AppStarter.settle();
        Fragment sample = AppStarter.shown(main);
        assertEquals("http://localhost:8089/notarial/sample3.html", shadowOf((WebView) sample.getView().findViewById(R.id.web)).getLastLoadedUrl());
        assertEquals("依公證書字號查詢", sample.getArguments().getString("text"));
    }
}
