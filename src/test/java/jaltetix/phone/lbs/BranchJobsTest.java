/*
 * Drives the branch screens end to end under Robolectric. The start's sync fills KeepSiteDatabase,
 * and the branches tab lists it by stroke count or district and filters it by search. A row opens
 * a detail with hours, news and a call button, and the address opens LbsMapFragment's WebView map.
 * The helpers read list rows as pipe-joined text, click and then settle through AppStarter, and
 * encode text the way the map hands it to JavaScript, so loaded URLs compare exactly.
 */
package jaltetix.phone.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jaltetix.phone.app.AppStarter;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The branches: their data from the start's sync, their list, detail and map, opened from menu.xml. */
@RunWith(RobolectricTestRunner.class)
public class BranchJobsTest {

    static MainTabActivity start() throws Exception {
        // The server is started before the app, so the sync that runs at start has a server to
        // reach.
        standin.StandInServer.ensureStarted();
        return AppStarter.start();
    }

    /** Each row of a branch list: its section title (when shown) and the texts its code adds. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView section = row.findViewById(R.id.sectionTite);
            // A hidden or absent section header gives an empty prefix, so a row that continues a
            // group starts with '|', as in "|大東分館".
            StringBuilder text = new StringBuilder(section == null || section.getVisibility() != View.VISIBLE ? "" : section.getText());
            ViewGroup added = row.findViewById(R.id.descript);
            // Each child TextView of descript adds a '|' and its text, in child order.
            for (int c = 0; c < added.getChildCount(); c++) text.append('|').append(((TextView) added.getChildAt(c)).getText());
            TextView distance = row.findViewById(R.id.lbs_dis_tv);
            // Only rows that have lbs_dis_tv, the map list's, get the distance as a last field.
            rows.add(distance == null ? text.toString() : text + "|" + distance.getText());
        }
        return rows;
    }

    static Fragment click(MainTabActivity main, View view) {
        // Settling after the click lets the fragment transaction run before shown() reads the
        // visible fragment.
        view.performClick();
        AppStarter.settle();
        return AppStarter.shown(main);
    }

    /** The detail of the i-th branch of the branches tab. */
    static Fragment detail(MainTabActivity main, int i) {
        ListView list = AppStarter.tab(main, "branches").getView().findViewById(R.id.lbs_branch_list);
        // performItemClick needs a row view, so one is built from the adapter for that position.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        AppStarter.settle();
        return AppStarter.shown(main);
    }

    /** A text as the map code hands it to the page's JavaScript. */
    static String js(String text) {
        StringBuilder s = new StringBuilder();
        for (char c : text.toCharArray()) s.append(Character.isLetterOrDigit(c) && c < 128 || c == '.' || c == '-' ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return s.toString();
    }

    static WebView loaded(Fragment map) {
        WebView web = map.getView().findViewById(R.id.lbs_webview);
        assertEquals("file://", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("function markParking("));
        // The WebView loads nothing under Robolectric, so onPageFinished is called by hand; the
        // fragment's JavaScript calls follow it and settle() lets them run.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file://");
        AppStarter.settle();
        return web;
    }

    @Test
    public void theStartReplacesTheBranchesWhichListGroupedAndSearchable() throws Exception {
        // A row written before the start; since it is missing from the list below, the start's
        // sync replaces the table instead of adding to it.
        ContentValues stale = new ContentValues();
        stale.put("name", "舊分館");
        stale.put("keepsiteId", "K99");
        stale.put("strokeCount", 1);
        new KeepSiteDatabase(RuntimeEnvironment.getApplication()).database.insertOrThrow("KeepSiteInfo", null, stale);

        MainTabActivity main = start();
        AppStarter.settle();
        Fragment branches = AppStarter.tab(main, "branches");
        ListView list = branches.getView().findViewById(R.id.lbs_branch_list);
        // Stroke order: a group's first row shows its header, e.g. " 3劃", and later rows in the
        // same group start with '|'.
        assertEquals(List.of(" 3劃|三民分館", "|大東分館", " 5劃|左營分館", " 9劃|前鎮分館", " 10劃|高雄總館", " 13劃|新興分館", "|鼓山分館"), rows(list));

        // Menu item 100 switches the grouping to district; 高雄總館 has no header of its own and falls
        // in the 前鎮區 group.
        shadowOf(main).clickMenuItem(100);
        assertEquals(List.of(" 三民區|三民分館", " 前鎮區|前鎮分館", "|高雄總館", " 左營區|左營分館", " 新興區|新興分館", " 鳳山區|大東分館", " 鼓山區|鼓山分館"),
                rows(list));

        TextView search = branches.getView().findViewById(R.id.lbs_search_edit);
        shadowOf(main).setCurrentFocus(search);
        search.setText("前鎮區");
        branches.getView().findViewById(R.id.lbs_search_icon).performClick();
        // The search also matches addresses: 前鎮區 finds 高雄總館 through its address 前鎮區新光路5號.
        assertEquals(List.of(" 前鎮區|前鎮分館", "|高雄總館"), rows(list));
    }

    @Test
    public void aBranchShowsItsHoursAndNewsAndPlacesACallOnceConfirmed() throws Exception {
        MainTabActivity main = start();
        // Index 5 in stroke order is 新興分館: 0 三民, 1 大東, 2 左營, 3 前鎮, 4 高雄總館, 5 新興.
        Fragment detail = detail(main, 5);
        View view = detail.getView();
        assertEquals("週二至週日 08:30-21:00", ((TextView) view.findViewById(R.id.lbs_period_tv)).getText().toString());
        assertEquals("新興區中正三路6號", ((TextView) view.findViewById(R.id.lbs_address_btn)).getText().toString());

        // Its news, oldest first, each row followed by a separator; a tap opens the news page.
        LinearLayout news = view.findViewById(R.id.newsLL);
        assertEquals(View.VISIBLE, view.findViewById(R.id.newsListViewTitle).getVisibility());
        // Two news rows, each followed by a separator, give four children, so the titles sit at 0
        // and 2.
        assertEquals(4, news.getChildCount());
        assertEquals("館舍整修暫停開放", ((TextView) news.getChildAt(0).findViewById(R.id.titleTV)).getText().toString());
        assertEquals("繪本說故事", ((TextView) news.getChildAt(2).findViewById(R.id.titleTV)).getText().toString());
        news.getChildAt(2).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://localhost:8089/lbs/news?id=N1", opened.getDataString());

        view.findViewById(R.id.lbs_phone_btn).performClick();
        // The phone button only opens a confirm dialog; no activity starts until its positive
        // button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("是否確定要撥號:07-2350006", shadowOf(confirm).getMessage().toString());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStarter.settle();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:07-2350006", call.getDataString());
    }

    @Test
    public void theBranchMapLocatesListsNearestFirstAndOpensDetails() throws Exception {
        MainTabActivity main = start();
        // The detail's address button opens the map for that branch.
        Fragment map = click(main, detail(main, 5).getView().findViewById(R.id.lbs_address_btn));
        assertTrue(map instanceof LbsMapFragment);
        WebView web = loaded(map);
        // The branch is marked, centred and named.
        assertEquals("javascript:showInfoWindow('0','" + js("新興分館") + "','0');", shadowOf(web).getLastLoadedUrl());
        map.getView().findViewById(R.id.lbs_my_location).performClick();
        // locateAt gets the latitude and then the longitude, both quoted with four decimals.
        assertEquals("javascript:locateAt('22.6273','120.3014');", shadowOf(web).getLastLoadedUrl());

        // All libraries: the map is loaded again with every branch, still opening on this one.
        map.getView().findViewById(R.id.lbs_all_lib).performClick();
        loaded(map);
        // In the all-branches map the same branch has index 5, its place in stroke order, where
        // the single-branch map used 0.
        assertEquals("javascript:showInfoWindow('5','" + js("新興分館") + "','0');", shadowOf(web).getLastLoadedUrl());

        // Menu item 100 shows lbs_list sorted by distance: under a kilometre in metres (650公尺),
        // above in kilometres with one decimal (1.9公里).
        shadowOf(main).clickMenuItem(100);
        ListView list = map.getView().findViewById(R.id.lbs_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(List.of("|新興分館|新興區中正三路6號|距650公尺", "|高雄總館|前鎮區新光路5號|距1.9公里", "|鼓山分館|鼓山區臨海二路7號|距2.5公里",
                "|三民分館|三民區建工路1號|距2.9公里"), rows(list).subList(0, 4));

        // The page's bridge opens a branch's detail; its address goes back to the map.
        ((LbsMapFragment.JsBridge) shadowOf(web).getJavascriptInterface("tts")).showBranchLibDetial(6);
        AppStarter.settle();
        Fragment other = AppStarter.shown(main);
        assertEquals("鼓山區臨海二路7號", ((TextView) other.getView().findViewById(R.id.lbs_address_btn)).getText().toString());
        // From any detail the address leads back to a map.
        assertTrue(click(main, other.getView().findViewById(R.id.lbs_address_btn)) instanceof LbsMapFragment);
    }

    /** The map of a book's holdings, opened as the book's detail opens it (its LBS item, with the book's id). */
    static Fragment holdings(MainTabActivity main, String marcId) {
        Bundle args = new Bundle();
        args.putString("marcId", marcId);
        Fragment map = new LbsMapFragment();
        map.setArguments(args);
        // Replaces realtabcontent and joins the back stack, the way the book detail opens it.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, map).addToBackStack(null).commit();
        AppStarter.settle();
        return map;
    }

    @Test
    public void aBooksMapMarksTheBranchesHoldingIt() throws Exception {
        MainTabActivity main = start();
        WebView web = loaded(holdings(main, "B001"));
        // markParking gets every holding branch as lat,lng pairs ended by ';' in one escaped
        // string, then the first pair again as the centre.
        assertEquals("javascript:markParking('" + js("22.6300,120.3070;22.6253,120.3614;22.6105,120.3010;") + "','22.6300','120.3070');",
                shadowOf(web).getLastLoadedUrl());

        // A book with no branch holding it shows an alert instead of marks.
        holdings(main, "B404");
        assertEquals("本書現無任何分館有在館書籍可供借閱", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
