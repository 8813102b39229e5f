/*
 * Checks two entry screens. The IndexPage grid must list, in order, the text of each top-level
 * menu item; tapping a cell must open MainTabActivity on that item's tab, and choosing the "index"
 * tab must go back to IndexPage. The guide must show three pages, and its skip button must open
 * the activity named in StartActivity, passing the id extra on unchanged.
 */
package jaltetix.phone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import jaltetix.phone.targettype.TargetTypeCpFragment;

/** The grid home (IndexPage), shown when the menu's NavigationBar asks for it, and the first-run guide (should_display_guide). */
@RunWith(RobolectricTestRunner.class)
public class HomeAndGuideTest {

    @Test
    public void theHomeGridOpensATabAndTheHomeTabReturnsToIt() throws Exception {
        AppStarter.main();
        // The flag is set on the shared AppConfig2 instance before IndexPage is built, so the page
        // and the MainTabActivity built later both see it.
        AppConfig2.getInstance().indexFirst = true;
        IndexPage home = Robolectric.buildActivity(IndexPage.class).setup().get();
        GridView grid = home.findViewById(R.id.inde_grid_view);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            cells.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.text)).getText().toString());
        }
        List<String> tabs = new ArrayList<>();
        // Only the first <Menu> element's direct Element children count; whitespace text nodes
        // between them are skipped by the instanceof check.
        NodeList menu = MenuXmlLoader.getInstance().loadDocument(home).getElementsByTagName("Menu").item(0).getChildNodes();
        for (int i = 0; i < menu.getLength(); i++) {
            if (menu.item(i) instanceof Element) tabs.add(((Element) menu.item(i)).getAttribute("text"));
        }
        // Comparing the whole lists checks both the order and the count of the grid cells against
        // the menu.
        assertEquals(tabs, cells);
        assertEquals("關於本館", cells.get(2));
        // Position 2 is the 關於本館 cell asserted above; the click must start MainTabActivity with id
        // "about".
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals("about", open.getStringExtra("id"));

        // The intent the click produced is replayed into a real MainTabActivity to check where it
        // lands.
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, open).setup().visible().get();
        AppStarter.settle();
        assertEquals("about", MainTabActivity.tabHost.getCurrentTabTag());
        assertTrue(AppStarter.shown(main) instanceof TargetTypeCpFragment);
        // Choosing the "index" tab does not show a fragment; it starts IndexPage, which is read
        // back from the started-activity queue.
        MainTabActivity.tabHost.setCurrentTabByTag("index");
        AppStarter.settle();
        assertEquals(IndexPage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theGuideShowsItsPagesAndSkipOpensTheTabs() throws Exception {
        AppStarter.main();
        // StartActivity names the activity that skip should open, and id is expected to be
        // forwarded to it.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), Guide.class).putExtra("StartActivity", "MainTabActivity").putExtra("id", "news");
        Guide guide = Robolectric.buildActivity(Guide.class, start).setup().get();
        assertEquals(3, ((ViewPager) guide.findViewById(R.id.main_pager)).getAdapter().getCount());
        guide.findViewById(R.id.btn_skip).performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("news", next.getStringExtra("id"));
    }
}
