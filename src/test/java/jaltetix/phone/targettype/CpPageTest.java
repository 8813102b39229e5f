/*
 * Tests the CP page reached from the about tab and from a news row. Tab buttons switch the page's
 * HTML, the favourite button keeps its state after the tab is left, and toolbar menu items start
 * share, browser and calendar intents. The helpers find menu items by title in the static
 * MainTabActivity.toolbar and trigger them. The favourite button's state is read from the drawable
 * resource it was created from, through Robolectric's shadow.
 */
package jaltetix.phone.targettype;

import static jaltetix.phone.targettype.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jaltetix.phone.app.AppStarter;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The CP page: the about tab and an article's page from the news list. */
@RunWith(RobolectricTestRunner.class)
public class CpPageTest {

    /**
     * Titles are collected in menu order, because the article test compares the exact order.
     */
    static List<String> menu() {
        List<String> titles = new ArrayList<>();
        Menu menu = MainTabActivity.toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) titles.add(String.valueOf(menu.getItem(i).getTitle()));
        return titles;
    }

    /**
     * Performs every item whose title matches, then settles so that the started intent is recorded
     * before the caller checks it.
     */
    static void choose(String title) {
        Menu menu = MainTabActivity.toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) menu.performIdentifierAction(item.getItemId(), 0);
        }
        AppStarter.settle();
    }

    static int favourite(Fragment page) {
        LinearLayout tabs = Screens.find(page, R.id.category_container);
        // The favourite button is the last child of the tab button row, after all the tab buttons.
        ImageButton button = (ImageButton) tabs.getChildAt(tabs.getChildCount() - 1);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aboutTabShowsTitleTabButtonsAndTheTabsHtml() throws Exception {
        MainTabActivity main = Screens.main();
        Fragment page = AppStarter.tab(main, "about");
        assertEquals("關於本館", main.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("簡介", "開放時間"), texts(Screens.find(page, R.id.category_container)));
        // The page opens on its first tab, whose HTML holds that tab's heading and text.
        assertTrue(Screens.webContent(page), Screens.webContent(page).contains("<H3>示範市立圖書館</H3><P><p>本館成立於 1985 年"));
        ((LinearLayout) Screens.find(page, R.id.category_container)).getChildAt(1).performClick();
        // Clicking the second tab button loads that tab's HTML into the same page.
        assertTrue(Screens.webContent(page).contains("<li>週二至週日：8:30－21:00</li>"));
    }

    @Test
    public void theFavouriteIsKeptAcrossVisits() throws Exception {
        MainTabActivity main = Screens.main();
        Fragment page = AppStarter.tab(main, "about");
        assertEquals(R.drawable.btn_favorite, favourite(page));
        ((LinearLayout) Screens.find(page, R.id.category_container)).getChildAt(2).performClick();
        assertEquals(R.drawable.btn_favorite_added, favourite(page));
        AppStarter.tab(main, "news");
        // After switching to news and back, the about page still shows the added icon.
        assertEquals(R.drawable.btn_favorite_added, favourite(AppStarter.tab(main, "about")));
    }

    @Test
    public void theMenuSharesThePage() throws Exception {
        MainTabActivity main = Screens.main();
        AppStarter.tab(main, "about");
        assertTrue(menu().toString(), menu().containsAll(Arrays.asList("分享至Facebook", "分享至Plurk", "分享至Twitter", "分享至Google+")));
        choose("分享至Facebook");
        // The page link is percent-encoded into the u parameter of the share URL.
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=http%3A%2F%2Flocalhost%3A8089%2Fct.asp%3FxItem%3Dabout", Screens.started(main).getDataString());
    }

    @Test
    public void anArticlesActionsOpenItsPageAndAddItToTheCalendar() throws Exception {
        MainTabActivity main = Screens.main();
        ListView news = Screens.find(AppStarter.tab(main, "news"), R.id.listView);
        Screens.tapRow(main, news, 2);
        // An article page shows only these two items, in this order, and none of the share items.
        assertEquals(Arrays.asList("相關網頁", "加入行事曆"), menu());
        choose("相關網頁");
        assertEquals("http://localhost:8089/web/n03.html", Screens.started(main).getDataString());
        choose("加入行事曆");
        Intent calendar = Screens.started(main);
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("說故事時間", calendar.getStringExtra("title"));
        // The calendar intent's end time is exactly 9 hours after its begin time: 9 × 3,600,000
        // ms.
        assertTrue(calendar.getLongExtra("endTime", 0) - calendar.getLongExtra("beginTime", 0) == 9 * 3600000L);
    }
}
