/*
 * Tests the LP list in the news tab and in the services notice item, plus the e-book shelf. It
 * covers paging by vertical swipe, category rows that open filtered lists, search done by the
 * server, and what each kind of article row opens. The swipe and covers helpers are shared, and
 * ContentRulesTest imports swipe. Every interaction is followed by AppStarter.settle, so that
 * loads have finished before rows are read.
 */
package jaltetix.phone.targettype;

import static jaltetix.phone.targettype.Screens.rowOf;
import static jaltetix.phone.targettype.Screens.rows;
import static jaltetix.phone.targettype.Screens.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.List;

import jaltetix.phone.app.AppStarter;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The LP list of the news tab and of the services item 公告: the server's pages, categories, search and taps; and the e-book shelf. */
@RunWith(RobolectricTestRunner.class)
public class LpListTest {

    /** Swipes over the list scrolled to row, from fromY to toY. */
    static void swipe(ListView list, int row, float fromY, float toY) {
        // Scrolls the list and settles first, so the touch is handled with the requested row on
        // screen.
        list.setSelection(row);
        AppStarter.settle();
        long now = SystemClock.uptimeMillis();
        // A down at fromY and an up at toY, 100 ms apart at x=100, with no move events in between.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, toY, 0));
        AppStarter.settle();
    }

    /** The cover cells of a list's row, once the row's covers have loaded. */
    static ViewGroup covers(ListView list, int row) {
        // Builds the row's view from the adapter instead of reading a visible child, so rows that
        // are off screen work too.
        ViewGroup cells = list.getAdapter().getView(row, null, list).findViewById(R.id.imageLayout);
        // Settles up to 20 times until the first cell's image has a drawable. It then returns
        // either way, so a missing cover fails the asserts instead of looping forever.
        for (int i = 0; i < 20 && ((ImageView) ((ViewGroup) cells.getChildAt(0)).getChildAt(0)).getDrawable() == null; i++) AppStarter.settle();
        return cells;
    }

    @Test
    public void theShelfShowsEachShelfsCoversAndAShelfOpensItsBooks() throws Exception {
        MainTabActivity main = Screens.main();
        ListView services = Screens.find(AppStarter.tab(main, "services"), R.id.listView);
        ListView shelves = Screens.find(tapRow(main, services, rowOf(services, "電子書櫃")), R.id.listView);
        assertEquals(Arrays.asList("小說", "旅遊"), rows(shelves));
        ViewGroup cells = covers(shelves, 0);
        // The first shelf has a cover in its second cell but none in its third.
        assertNotNull(((ImageView) ((ViewGroup) cells.getChildAt(1)).getChildAt(0)).getDrawable());
        assertNull(((ImageView) ((ViewGroup) cells.getChildAt(2)).getChildAt(0)).getDrawable());

        // Tapping the second shelf pushes its book list, which has one title.
        ListView books = Screens.find(tapRow(main, shelves, 1), R.id.listView);
        assertEquals(Arrays.asList("山城散步"), rows(books));
        assertNotNull(((ImageView) ((ViewGroup) covers(books, 0).getChildAt(0)).getChildAt(0)).getDrawable());
    }

    @Test
    public void newsTabShowsTheServersPagesAndSwipesPageOnAndBack() throws Exception {
        MainTabActivity main = Screens.main();
        Fragment page = AppStarter.tab(main, "news");
        ListView list = Screens.find(page, R.id.listView);
        List<String> first = rows(list);
        assertEquals(20, first.size());
        assertEquals("館舍整修閉館", first.get(0));

        // An upward swipe from row 19, the last row of the 20-row page, loads the 7-row second
        // page.
        swipe(list, 19, 600, 100);
        List<String> second = rows(list);
        assertEquals(7, second.size());
        assertEquals("電影欣賞", second.get(0));

        // A downward swipe at row 0 brings back exactly the first page.
        swipe(list, 0, 100, 600);
        assertEquals(first, rows(list));
    }

    @Test
    public void aCategoryShowsThatCategorysArticles() throws Exception {
        MainTabActivity main = Screens.main();
        ListView services = Screens.find(AppStarter.tab(main, "services"), R.id.listView);
        Fragment notice = tapRow(main, services, rowOf(services, "公告"));
        ListView list = Screens.find(notice, R.id.listView);
        // The notice item lists categories; tapping one opens that category's 9 articles, with the
        // category as the action bar title.
        assertEquals(Arrays.asList("閉館公告", "服務異動"), rows(list));

        Fragment category = tapRow(main, list, 1);
        List<String> articles = rows((ListView) Screens.find(category, R.id.listView));
        assertEquals(9, articles.size());
        assertEquals("還書箱開放時間調整", articles.get(0));
        assertEquals("服務異動", main.getSupportActionBar().getTitle());
    }

    @Test
    public void theSearchBarAsksTheServer() throws Exception {
        MainTabActivity main = Screens.main();
        Fragment page = AppStarter.tab(main, "news");
        EditText word = Screens.find(page, R.id.searchEditText);
        word.setText("閉館");
        Screens.find(page, R.id.searchIconBtn).performClick();
        AppStarter.settle();
        // The search returns these five titles in the server's order, replacing the tab's first
        // page.
        assertEquals(Arrays.asList("館舍整修閉館", "春節期間閉館", "電力維修閉館", "清明連假閉館", "盤點作業閉館"),
                rows((ListView) Screens.find(page, R.id.listView)));
    }

    @Test
    public void aTapOpensTheArticlesCpUrlHtmlMapOrList() throws Exception {
        MainTabActivity main = Screens.main();
        // Indexed by row number. A null entry means the row opens an outside browser instead of
        // pushing a fragment. Entries 1 and 2 are never used, because those rows are not tapped.
        Class<?>[] opens = { TargetTypeCpFragment.class, null, null, TargetTypeHtmlFragment.class, WebPageFragment.class, null,
                TargetTypeMapFragment.class, TargetListFragment.class };
        for (int row : new int[] { 0, 3, 4, 5, 6, 7 }) {
            // The list is found again on every pass, because the previous pass popped back to the
            // news page.
            ListView list = Screens.find(AppStarter.shown(main), R.id.listView);
            Fragment shown = tapRow(main, list, row);
            // Row 5 is the only tapped row marked null, which is why a single URL is expected
            // here.
            if (opens[row] == null) {
                Intent browser = Screens.started(main);
                assertEquals(Intent.ACTION_VIEW, browser.getAction());
                assertEquals("http://localhost:8089/web/n06.html", browser.getDataString());
                continue;
            }
            assertEquals(opens[row], shown.getClass());
            // The opened page receives the row's title as its text argument.
            assertEquals(rows(list).get(row), shown.getArguments().getString("text"));
            if (shown instanceof WebPageFragment) {
                assertEquals("http://localhost:8089/web/n05.html", shadowOf((WebView) Screens.find(shown, R.id.web)).getLastLoadedUrl());
            }
            if (shown instanceof TargetListFragment) {
                assertEquals(Arrays.asList("閉館公告", "服務異動"), rows((ListView) Screens.find(shown, R.id.listView)));
            }
            // Pops back to the news list so that the next row is tapped from the same page.
            main.getSupportFragmentManager().popBackStackImmediate();
            AppStarter.settle();
        }
    }
}
