/*
 * Checks list and content pages against the local server. It covers paging by swipe, category and
 * keyword queries, the HTML files a cp target writes into the data folder, and the toasts for
 * targets that have no data. The last test checks that CatalogParser does not notify its listener
 * for a catalog with a nameless item. Pages are reached through Screens.main and AppStarter's open
 * and tab, as a menu tap would reach them. Row texts are read with Screens.rows, and the swipe
 * gesture comes from LpListTest.
 */
package jaltetix.phone.targettype;

import static jaltetix.phone.targettype.LpListTest.swipe;
import static jaltetix.phone.targettype.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jaltetix.phone.app.AppStarter;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.targettype.kaohsiungbus.CatalogParser;
import jaltetix.phone.utils.FileUtils;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;

/** The rules the content jobs rest on: LP paging, category and search parameters, the HTML a CP page generates, server failures. */
@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {

    /**
     * Builds the bundle that an lp menu item carries. The category may be null, as the
     * missing-data test passes it.
     */
    static Bundle lp(String targetId, String category) {
        Bundle item = new Bundle();
        item.putString("text", "清單");
        item.putString("targetType", "lp");
        item.putString("targetId", targetId);
        item.putString("updateMode", "updatable");
        item.putString("targetCategory", category);
        return item;
    }

    @Test
    public void swipesPageOnlyWithinTheServersItems() throws Exception {
        MainTabActivity main = Screens.main();
        ListView list = Screens.find(AppStarter.tab(main, "news"), R.id.listView);
        List<String> first = rows(list);
        // A downward drag from y 100 to 600 asks for the page before, and the first page has none.
        swipe(list, 0, 100, 600);
        assertEquals("no page before the first", first, rows(list));
        // An upward drag counts as a next-page gesture only when the last row shows; row 0 is not
        // it.
        swipe(list, 0, 600, 100);
        assertEquals("no next page unless the last row shows", first, rows(list));
        // Row 19 is the last row of the first page, but a drag of 100 pixels is too short to
        // count.
        swipe(list, 19, 600, 500);
        assertEquals("a short swipe is no swipe", first, rows(list));
        swipe(list, 19, 600, 100);
        List<String> last = rows(list);
        // The next page holds only 7 rows. A swipe on its last row, index 6, has nothing more to
        // load.
        assertEquals(7, last.size());
        swipe(list, 6, 600, 100);
        assertEquals("no page after the last", last, rows(list));
    }

    @Test
    public void theCategoryAndKeywordGoToTheServer() throws Exception {
        MainTabActivity main = Screens.main();
        // The category goes to the server with targetId news. Nine rows come back, with this one
        // first.
        ListView list = Screens.find(AppStarter.open(main, lp("news", "event")), R.id.listView);
        assertEquals(9, rows(list).size());
        assertEquals("說故事時間", rows(list).get(0));

        // shown returns the fragment in the tab content area, which is the page just opened.
        Fragment page = AppStarter.shown(main);
        ((EditText) Screens.find(page, R.id.searchEditText)).setText("講座");
        Screens.find(page, R.id.searchIconBtn).performClick();
        AppStarter.settle();
        // The keyword narrows the same ListView in place, so the list reference read before the
        // search still applies.
        assertEquals(Arrays.asList("親子共讀講座", "科普講座"), rows(list));
    }

    /**
     * Pages are written under cp/ in the data folder, one subfolder per targetId. getDataDirPath's
     * result is joined by plain concatenation, so it must end with a separator.
     */
    static String generated(MainTabActivity main, String file) throws Exception {
        return new String(Files.readAllBytes(new File(FileUtils.getDataDirPath(main) + "cp/" + file).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aCpPageGeneratesOneHtmlPerTabOrOneIndex() throws Exception {
        MainTabActivity main = Screens.main();
        Bundle cp = new Bundle();
        cp.putString("targetType", "cp");
        cp.putString("targetId", "n03");
        AppStarter.open(main, cp);
        // n03 has two tabs and so writes tab_0.html and tab_1.html, while privacy below writes a
        // single index.html.
        String first = generated(main, "n03/tab_0.html"), second = generated(main, "n03/tab_1.html");
        // Each generated page carries the server root as a script variable.
        assertTrue(first.contains("var serviceRoot = 'http://localhost:8089/';"));
        // The title, the style sheet one folder up, and the body's heading and paragraph are
        // matched verbatim, so any spacing change in the generator fails this check.
        assertTrue(first.contains("<title>活動</title><link href=\"../style.css\" rel=\"stylesheet\" type=\"text/css\" /></head><body>"
                + "<H3>說故事時間</H3><P><p>說故事時間，詳情請洽服務台。</p></P></body></html>"));
        // Angle brackets in the data come out as entities, and the line break after the br tag is
        // kept.
        assertTrue(second, second.contains("<body><P>發布日期：2025/03/03<br/>\n分類：&lt;活動&gt;</P></body>"));

        // The same bundle is reused with only targetId changed to open the second page.
        cp.putString("targetId", "privacy");
        AppStarter.open(main, cp);
        assertTrue(generated(main, "privacy/index.html").contains("<title>隱私權政策</title>"));
        assertTrue(generated(main, "privacy/index.html").contains("<body><H3>隱私權政策</H3><P><p>本館僅於服務範圍內使用您的個人資料。</p></P></body>"));
    }

    @Test
    public void whatTheServerDoesNotHaveIsReported() throws Exception {
        MainTabActivity main = Screens.main();
        // An lp target with no data and a cp target with no file each end in their own toast, read
        // from the latest one shown.
        AppStarter.open(main, lp("closed", null));
        assertEquals("本頁目前無資料", ShadowToast.getTextOfLatestToast());
        Bundle cp = new Bundle();
        cp.putString("targetType", "cp");
        cp.putString("targetId", "gone");
        AppStarter.open(main, cp);
        assertEquals("找不到檔案", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCatalogueThatFailsPartWayIsNotReportedAsLoaded() throws Exception {
        // The parser runs directly, without the server: its result handler gets a parsed document,
        // and the listener only records what it hears.
        CatalogParser catalogue = new CatalogParser("catalog");
        List<String> heard = new ArrayList<>();
        catalogue.listener = heard::add;
        // The second CatItem has an empty CatName and a zero count. The heard list staying empty
        // shows the listener is not told about a catalog that failed part way.
        catalogue.onResult(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<Page><CatList displayType=\"tab\"><CatItem><CatCode>a</CatCode><CatName>活動</CatName><CatCount>1</CatCount></CatItem>"
                        + "<CatItem><CatCode>b</CatCode><CatName></CatName><CatCount>0</CatCount></CatItem></CatList></Page>"))));
        assertEquals(new ArrayList<String>(), heard);
    }
}
