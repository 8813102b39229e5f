/*
 * Drives the two-level catalogue and the links tab through the Screens and AppStarter helpers. A
 * tab or service row is opened, rows and button labels are read back as strings, and taps push
 * fragments whose arguments and action bar title are then checked. After each
 * popBackStackImmediate the tests call AppStarter.settle and look up the list again from the shown
 * fragment, instead of reusing the view found before the tap. The cases cover category buttons
 * combined with a local text filter, rows that open a CP page or a form, the section-page layout,
 * and drilling into and out of the links list.
 */
package jaltetix.phone.targettype;

import static jaltetix.phone.targettype.Screens.rowOf;
import static jaltetix.phone.targettype.Screens.rows;
import static jaltetix.phone.targettype.Screens.tapRow;
import static jaltetix.phone.targettype.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.List;

import jaltetix.phone.app.AppStarter;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.targettype.hylib.QuestionnaireFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The two-level catalogue (the catalog tab in tab mode, the services item 課程目錄 in section pages) and the related links tab. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueAndLinksTest {

    @Test
    public void theCatalogTabFiltersByCategoryButtonAndLocalSearch() throws Exception {
        // Screens.tab opens the tab without handing back the activity, which is enough because
        // this test never navigates away.
        Fragment page = Screens.tab("catalog");
        LinearLayout buttons = Screens.find(page, R.id.category_container);
        assertEquals(Arrays.asList("閉館公告", "服務異動", "活動", "總覽"), texts(buttons));
        ListView list = Screens.find(page, R.id.main_list_view);
        // Rows read as title|date; before any button is clicked the list holds 9 rows.
        assertEquals(9, rows(list).size());
        assertEquals("館舍整修閉館|2025/03/01", rows(list).get(0));

        // Child 2 is the third button; its category has 10 rows, and the search text then narrows
        // them to the two titles containing the keyword.
        buttons.getChildAt(2).performClick();
        assertEquals(10, rows(list).size());
        ((EditText) Screens.find(page, R.id.txtSearchText)).setText("講座");
        assertEquals(Arrays.asList("親子共讀講座|2025/03/12", "科普講座|2025/03/24"), rows(list));
        // The keyword stays in force when the category changes, so the last button's list is also
        // filtered, to 2 rows.
        buttons.getChildAt(3).performClick();
        assertEquals(2, rows(list).size());
        ((EditText) Screens.find(page, R.id.txtSearchText)).setText("");
        // With the text cleared, the last button's list has 28 rows, more than the 9 or 10 of the
        // single categories seen above.
        assertEquals(28, rows(list).size());
    }

    @Test
    public void aCatalogueRowOpensItsCpOrTheForm() throws Exception {
        MainTabActivity main = Screens.main();
        Fragment page = AppStarter.tab(main, "catalog");
        ((LinearLayout) Screens.find(page, R.id.category_container)).getChildAt(2).performClick();
        ListView list = Screens.find(page, R.id.main_list_view);
        // tapRow returns the fragment that the tap pushed, so its type and arguments can be
        // checked directly.
        Fragment cp = tapRow(main, list, 0);
        assertTrue(cp instanceof TargetTypeCpFragment);
        // The first row of the third category maps to target n03, and its title becomes the action
        // bar title.
        assertEquals("n03", cp.getArguments().getString("targetId"));
        assertEquals("說故事時間", main.getSupportActionBar().getTitle());
        main.getSupportFragmentManager().popBackStackImmediate();
        AppStarter.settle();

        list = Screens.find(AppStarter.shown(main), R.id.main_list_view);
        // rowOf finds the row index by its text, so the test does not depend on where the form row
        // sits in the list.
        Fragment form = tapRow(main, list, rowOf(list, "好書票選活動"));
        assertTrue(String.valueOf(form), form instanceof QuestionnaireFragment);
        // The form row opens a QuestionnaireFragment, which receives its model through the action
        // argument.
        assertEquals("VoteModel:BookVote", form.getArguments().getString("action"));
    }

    @Test
    public void theCoursesItemShowsOneSectionPagePerCategory() throws Exception {
        MainTabActivity main = Screens.main();
        ListView services = Screens.find(AppStarter.tab(main, "services"), R.id.listView);
        // The services row opens a TargetTypeTwoLevelsFragment with one section per category; each
        // section carries the category name, a more label, and its first article's title and date.
        Fragment page = tapRow(main, services, rowOf(services, "課程目錄"));
        assertTrue(String.valueOf(page), page instanceof TargetTypeTwoLevelsFragment);
        ViewGroup sections = Screens.find(page, R.id.section_style_views_container);
        List<String> shown = texts(sections);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("閉館公告", "服務異動", "活動", "更多", "館舍整修閉館", "2025/03/01")));
        // findViewById returns the first btn_goto_target inside the container, and the asserts
        // below tie that button to the first section's article n01.
        sections.findViewById(R.id.btn_goto_target).performClick();
        AppStarter.settle();
        assertEquals("n01", AppStarter.shown(main).getArguments().getString("targetId"));
        assertEquals("館舍整修閉館", main.getSupportActionBar().getTitle());
        main.getSupportFragmentManager().popBackStackImmediate();
        AppStarter.settle();
        // After going back, the section page shows exactly the same texts as before the tap.
        assertEquals(shown, texts(Screens.find(AppStarter.shown(main), R.id.section_style_views_container)));
    }

    @Test
    public void theLinksTabDrillsDownAndBack() throws Exception {
        MainTabActivity main = Screens.main();
        Fragment page = AppStarter.tab(main, "links");
        ListView list = Screens.find(page, R.id.infoListView);
        assertEquals(Arrays.asList("本館網站", "使用指南", "數位資源"), rows(list));
        // Tapping the third row replaces the rows of the same ListView with its children instead
        // of pushing a page, so the old reference stays valid.
        tapRow(main, list, 2);
        assertEquals(Arrays.asList("電子書", "電子資料庫", "線上展覽"), rows(list));
        // The back key, dispatched to the activity, returns the list to the top level without
        // leaving the tab.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("本館網站", "使用指南", "數位資源"), rows(list));

        // Row 1 opens an HTML page, which is identified by the heading in its generated content.
        Fragment html = tapRow(main, list, 1);
        assertTrue(html instanceof TargetTypeHtmlFragment);
        assertTrue(Screens.webContent(html).contains("<h1>使用指南</h1>"));
        main.getSupportFragmentManager().popBackStackImmediate();
        AppStarter.settle();
        list = Screens.find(AppStarter.shown(main), R.id.infoListView);
        tapRow(main, list, 2);
        Fragment web = tapRow(main, list, 0);
        // Row 0 of the third entry's children opens a WebPageFragment; the shadow reports the URL
        // loaded into its WebView.
        assertEquals("http://localhost:8089/web/ebook.html", shadowOf((WebView) Screens.find(web, R.id.web)).getLastLoadedUrl());
    }
}
