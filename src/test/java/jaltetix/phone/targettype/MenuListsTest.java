/*
 * Covers the menu's list-style tabs: services, events, calendar, branch news, FAQ, tour and
 * topics. Each is opened through AppStarter.tab and read with the Screens helpers. The tests check
 * row texts and what a tap does: push a fragment, start a browser or dial intent, or show a
 * confirmation dialog. They also check that state shows again when a list is read later, such as
 * the logged-in session or the expanded FAQ groups. The account row's text and action follow the
 * fields of the UserSession singleton, which the test sets directly.
 */
package jaltetix.phone.targettype;

import static jaltetix.phone.targettype.Screens.rows;
import static jaltetix.phone.targettype.Screens.tapRow;
import static jaltetix.phone.targettype.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppStarter;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.base.XmlListFragment;
import jaltetix.phone.targettype.hylib.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The menu's list tabs: list, tmpl, tpml2, nqu, group, page and segment. */
@RunWith(RobolectricTestRunner.class)
public class MenuListsTest {

    @Test
    public void theServicesListsItsItemsAndTheAccountRowLogsInOrOut() throws Exception {
        MainTabActivity main = Screens.main();
        ListView list = Screens.find(AppStarter.tab(main, "services"), R.id.listView);
        List<String> rows = rows(list);
        // The account row reads label|action, and while nobody is logged in, tapping it pushes a
        // LoginFragment.
        assertEquals("使用者帳號|登入", rows.get(0));
        assertEquals("公告", rows.get(1));
        assertTrue(tapRow(main, list, 0) instanceof LoginFragment);
        main.getSupportFragmentManager().popBackStackImmediate();
        AppStarter.settle();

        // These fields are set directly on the singleton; the list found again afterwards shows
        // the reader name with the log-out action.
        UserSession.getInstance().userId = "A123";
        UserSession.getInstance().tokenId = "t1";
        UserSession.getInstance().readerName = "王小明";
        list = Screens.find(AppStarter.shown(main), R.id.listView);
        assertEquals("王小明|登出", rows(list).get(0));
        tapRow(main, list, 0);
        // Tapping the row while logged in clears userId on the singleton.
        assertNull(UserSession.getInstance().userId);
    }

    @Test
    public void theEventsListOpensItsItems() throws Exception {
        MainTabActivity main = Screens.main();
        ListView list = Screens.find(AppStarter.tab(main, "events"), R.id.listView);
        assertEquals(Arrays.asList("說故事時間", "館藏查詢", "官方網站", "我的活動"), rows(list));
        Fragment cp = tapRow(main, list, 0);
        assertTrue(cp instanceof TargetTypeCpFragment);
        assertEquals("event", cp.getArguments().getString("targetId"));
    }

    /** The dates the week chooser shows. */
    static List<String> days(Fragment page) {
        // Keeps the texts at odd indexes of the date grid, which are the dates; 14 texts give the
        // 7 dates the test expects.
        List<String> texts = texts(Screens.find(page, R.id.dateGridView));
        List<String> days = new ArrayList<>();
        for (int i = 1; i < texts.size(); i += 2) days.add(texts.get(i));
        return days;
    }

    @Test
    public void theCalendarShowsTheNewsOfTheChosenWeek() throws Exception {
        MainTabActivity main = Screens.main();
        Fragment page = AppStarter.tab(main, "calendar");
        ListView list = Screens.find(page, R.id.listView);
        for (int week = 0; week < 2; week++) {
            List<String> days = days(page);
            assertEquals(7, days.size());
            List<String> rows = rows(list);
            assertTrue(rows.size() >= 3);
            // Each row reads title|date, and its date must be one of the seven the chooser shows.
            for (String row : rows) assertTrue(row + " not in " + days, days.contains(row.split("\\|")[1]));
            // Moving to the next week must change the dates shown; the loop checks two weeks in a
            // row.
            Screens.find(page, R.id.nextWeekBtn).performClick();
            AppStarter.settle();
            assertTrue(!days.equals(days(page)));
        }
    }

    @Test
    public void theBranchNewsOpensInTheBrowser() throws Exception {
        MainTabActivity main = Screens.main();
        ListView list = Screens.find(AppStarter.tab(main, "branchnews"), R.id.listView);
        assertEquals(Arrays.asList("總館：還書箱開放時間調整", "東區分館：自助借書機維修", "西區分館：借閱證換發", "南區分館：預約取書期限延長"), rows(list));
        tapRow(main, list, 1);
        // Row 1 starts an outside activity with that branch's page URL instead of pushing a
        // fragment.
        assertEquals("http://localhost:8089/web/branch2.html", Screens.started(main).getDataString());
    }

    @Test
    public void theFaqShowsItsGroupsExpanded() throws Exception {
        MainTabActivity main = Screens.main();
        List<String> faq = Arrays.asList("借閱", "每人可借20冊，借期28天。", "可續借一次。", "辦證", "請攜帶身分證件至各分館辦理。");
        // Group titles are followed by their answers, so every group is open; the same list after
        // leaving and returning shows they stay open.
        assertEquals(faq, texts(AppStarter.tab(main, "faq").getView()));
        AppStarter.tab(main, "news");
        assertEquals(faq, texts(AppStarter.tab(main, "faq").getView()));
    }

    @Test
    public void theTourPagesShowGridsThatOpenOrCall() throws Exception {
        MainTabActivity main = Screens.main();
        // The permission is granted first, so confirming the dialog leads straight to ACTION_CALL.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Fragment page = AppStarter.tab(main, "tour");
        ViewPager pager = Screens.find(page, R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The grid of the first of the pager's two pages.
        ViewGroup grid = (ViewGroup) pager.getChildAt(0).findViewById(R.id.menuItemContainer);
        assertEquals(Arrays.asList("最新消息", "關於本館", "服務專線"), texts(grid));
        // The grid has more children than labels, so child indexes do not match text indexes;
        // child 4 is the item that asks to dial, as the dialog shows.
        grid.getChildAt(4).performClick();
        AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("確定要撥打電話到0212345678嗎？", shadowOf(call).getMessage());
        // Confirming the dialog starts ACTION_CALL with a tel: URI for the same number.
        call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStarter.settle();
        Intent dial = Screens.started(main);
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());
        // Child 2 of the grid pushes a CP page.
        grid.getChildAt(2).performClick();
        AppStarter.settle();
        assertTrue(AppStarter.shown(main) instanceof TargetTypeCpFragment);
    }

    @Test
    public void theTopicsSegmentsListTheirItems() throws Exception {
        MainTabActivity main = Screens.main();
        Fragment page = AppStarter.tab(main, "topics");
        ListView list = Screens.find(page, R.id.listView);
        assertEquals(Arrays.asList("最新消息", "使用指南"), rows(list));
        Fragment news = tapRow(main, list, 0);
        // The first row of the default segment opens a list showing a full 20-row page.
        assertEquals(20, rows((ListView) Screens.find(news, R.id.listView)).size());
        main.getSupportFragmentManager().popBackStackImmediate();
        AppStarter.settle();

        // Every row of every segment opens a page.
        for (String segment : new String[] { "topic_read", "topic_more" }) {
            // This loop has no fixed end. Each pass takes the shown page again, selects the
            // segment's tab and settles, and stops once i reaches the row count. Every row must
            // push a fragment other than the topics page.
            for (int i = 0; ; i++) {
                page = AppStarter.shown(main);
                ((TabHost) Screens.find(page, R.id.TabHost01)).setCurrentTabByTag(segment);
                AppStarter.settle();
                list = Screens.find(page, R.id.listView);
                if (i == list.getAdapter().getCount()) break;
                assertNotSame(segment + " row " + i, page, tapRow(main, list, i));
                main.getSupportFragmentManager().popBackStackImmediate();
                AppStarter.settle();
            }
        }
        // After the loop, list holds the last segment's rows; its first row opens an
        // XmlListFragment whose second row is the notice item.
        assertEquals("服務", rows(list).get(0));
        Fragment services = tapRow(main, list, 0);
        assertTrue(services instanceof XmlListFragment);
        assertEquals("公告", rows((ListView) Screens.find(services, R.id.listView)).get(1));
    }
}
