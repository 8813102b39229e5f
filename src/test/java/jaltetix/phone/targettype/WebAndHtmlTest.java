/*
 * Checks the guide tab's HTML page, the web tab and a login-gated events item under Robolectric.
 * The guide test first reads the bundled page. It then writes a replacement into the app's data
 * directory and switches tabs away and back, so the page is shown again and reads the file with
 * its {$$version$$} placeholder filled in. The web test fakes back history on the shadow WebView
 * and counts goBack and reload calls. The last test checks that the web view stays unloaded while
 * the login is pending and after a failed login.
 */
package jaltetix.phone.targettype;

import static jaltetix.phone.targettype.Screens.rowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import jaltetix.phone.app.AppStarter;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The HTML page (the guide tab) and the web page (the web tab, and the events item that needs a login). */
@RunWith(RobolectricTestRunner.class)
public class WebAndHtmlTest {

    @Test
    public void theGuideTabShowsTheBundledPageOrItsDownloadedCopy() throws Exception {
        MainTabActivity main = Screens.main();
        Fragment page = AppStarter.tab(main, "guide");
        assertEquals("使用指南", main.getSupportActionBar().getTitle());
        // The content is passed as the failure message, so a mismatch shows the whole page.
        assertTrue(Screens.webContent(page), Screens.webContent(page).contains("<h1>使用指南</h1><p>本館開放時間為週二至週日 8:30 至 21:00。</p>"));

        // The path is concatenated without a separator, so getDataDirPath's result is expected to
        // end in one.
        File copy = new File(FileUtils.getDataDirPath(main) + "html/guide.html");
        copy.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(copy)) {
            out.write("<h1>使用指南</h1><p>版本 {$$version$$}：暑假延長開放至 22:00。</p>".getBytes(StandardCharsets.UTF_8));
        }
        // Visiting another tab and returning makes the guide page load again, now from the
        // downloaded copy.
        AppStarter.tab(main, "news");
        page = AppStarter.tab(main, "guide");
        // The placeholder {$$version$$} is replaced by the version, which is 1.0 in this run.
        assertTrue(Screens.webContent(page), Screens.webContent(page).contains("<p>版本 1.0：暑假延長開放至 22:00。</p>"));
    }

    @Test
    public void theWebTabLoadsItsUrlWithTheToolbar() throws Exception {
        MainTabActivity main = Screens.main();
        Fragment page = AppStarter.tab(main, "web");
        WebView web = Screens.find(page, R.id.web);
        assertEquals("http://localhost:8089/web/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, Screens.find(page, R.id.webToolbar).getVisibility());
        // The shadow reports no back history unless told, so it is set before the previous-page
        // button is clicked.
        shadowOf(web).setCanGoBack(true);
        Screens.find(page, R.id.imgWebviewPrevPage).performClick();
        Screens.find(page, R.id.imgWebviewRefresh).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void aPageThatNeedsALoginAsksForItFirst() throws Exception {
        MainTabActivity main = Screens.main();
        ListView events = Screens.find(AppStarter.tab(main, "events"), R.id.listView);
        Fragment page = Screens.tapRow(main, events, rowOf(events, "我的活動"));
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(login.isShowing());
        assertEquals("登入", shadowOf(login).getTitle());
        // While the login dialog is up, the page's web view has been given no URL.
        assertNull(shadowOf((WebView) Screens.find(page, R.id.web)).getLastLoadedUrl());
        // The password is wrong. Choosing 上一頁 afterwards must still leave the web view with
        // nothing loaded.
        AppStarter.logIn("A123456789", "wrong");
        CpPageTest.choose("上一頁");
        assertNull(shadowOf((WebView) Screens.find(page, R.id.web)).getLastLoadedUrl());
    }
}
