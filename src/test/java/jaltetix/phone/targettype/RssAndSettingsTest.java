/*
 * Drives the RSS tab, the settings activity and the services language page under Robolectric,
 * using the Screens helpers and AppStarter. Each test starts from Screens.main(), which brings up
 * the main screen with the local server on port 8089 answering. After every tap or click the test
 * calls AppStarter.settle(), so posted work finishes before assertions read the views. The RSS
 * test relies on read state surviving a tab switch. The settings test reads back from the server
 * what the app uploaded, and polls because that upload may not have arrived when the dialog
 * closes.
 */
package jaltetix.phone.targettype;

import static jaltetix.phone.targettype.Screens.rowOf;
import static jaltetix.phone.targettype.Screens.rows;
import static jaltetix.phone.targettype.Screens.tapRow;
import static jaltetix.phone.targettype.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.AppStarter;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.rss.RssContentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The RSS tab, the settings (from the toolbar's account menu 設定) and the services item 語言設定. */
@RunWith(RobolectricTestRunner.class)
public class RssAndSettingsTest {

    /**
     * Builds the row with a null convert view, so the colour comes from the adapter's current read
     * state and not from a recycled view. Returns the title TextView's current text colour.
     */
    static int titleColor(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.title)).getCurrentTextColor();
    }

    @Test
    public void theRssTabListsTheFeedAndMarksWhatWasRead() throws Exception {
        MainTabActivity main = Screens.main();
        // AppStarter.tab switches to the tab with that id and returns its fragment. Rows join each
        // row's visible texts with "|", so row 0 reads title|date.
        ListView list = Screens.find(AppStarter.tab(main, "rss"), R.id.listView);
        assertEquals(10, rows(list).size());
        assertEquals("暑期閱讀競賽|2025/03/27", rows(list).get(0));
        // tapRow clicks the row, settles and returns the fragment now shown. That fragment must be
        // the item's content page, whose texts are title, date, body and the link label.
        Fragment item = tapRow(main, list, 0);
        assertTrue(item instanceof RssContentFragment);
        assertEquals(Arrays.asList("暑期閱讀競賽", "2025/03/27", "暑期閱讀競賽，活動。", "閱讀全文"), texts(item.getView()));
        // The link is expected to open the item's page in an in-app web view, so after settling,
        // the shown fragment's web view holds that URL.
        Screens.find(item, R.id.linkText).performClick();
        AppStarter.settle();
        assertEquals("http://localhost:8089/web/n27.html", Screens.webContent(AppStarter.shown(main)));

        // Leaving and re-entering the tab rebuilds the list, so the colours below come from the
        // read state the earlier tap recorded.
        AppStarter.tab(main, "news");
        list = Screens.find(AppStarter.tab(main, "rss"), R.id.listView);
        // Row 0 was opened above and must use the read colour. Row 1 was never opened and keeps
        // the unread colour.
        int read = main.getResources().getColor(R.color.rss_read_title_color), unread = main.getResources().getColor(R.color.rss_title_color);
        assertEquals(read, titleColor(list, 0));
        assertEquals(unread, titleColor(list, 1));
    }

    /** Taps a row of the dialog's list, then its OK button. */
    static void choose(int row) {
        // Takes the dialog shown most recently, which must be the one the preceding row tap
        // opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = dialog.getListView();
        // The row click records the choice, the positive button applies it, and settle lets the
        // resulting work finish before the caller checks.
        choices.performItemClick(choices.getAdapter().getView(row, null, choices), row, row);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStarter.settle();
    }

    /**
     * Fetches the node list the server recorded for the device token. HttpURLConnection reports a
     * 404 as FileNotFoundException, so that case counts as not yet recorded. The loop tries up to
     * 50 times, sleeping 100 ms after each miss, which is about five seconds in all.
     */
    static String recordedNodes(String device) throws Exception {
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            try (InputStream in = new URL("http://localhost:8089/push/nodes?deviceToken=" + device).openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (java.io.FileNotFoundException notYet) {
            }
        }
        // Reached only when every try missed; the caller's split then fails the test with an
        // exception.
        return null;
    }

    @Test
    public void theSettingsSaveTheLanguageAndSendTheChosenNodes() throws Exception {
        MainTabActivity main = Screens.main();
        // commit() writes synchronously, so the token is stored before the settings screen opens;
        // recordedNodes later queries the server with this same token.
        main.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putString("gcmTokenId", "device-1").commit();
        ((MenuItemImpl) MainTabActivity.accountMenuItem.getSubMenu().getItem(1)).invoke();
        // Invoking the account submenu item starts TargetTypeSetting by intent. Robolectric does
        // not launch it, so the test takes that intent with Screens.started and builds the
        // activity itself.
        TargetTypeSetting settings = Robolectric.buildActivity(TargetTypeSetting.class, Screens.started(main)).setup().visible().get();
        ListView list = settings.findViewById(R.id.listView);
        List<String> rows = rows(list);
        assertEquals("語言|正體中文", rows.get(0));
        // The row is passed as the failure message so a mismatch shows the full text. startsWith
        // allows further node names after the first two.
        assertTrue(rows.get(1), rows.get(1).startsWith("接收通知項目|最新消息, 關於本館"));
        assertEquals(Arrays.asList("關於我們", "隱私權政策"), rows.subList(2, 4));

        tapRow(settings, list, 0);
        // Option 1 in the language dialog sets the app language to gb, and the list re-renders its
        // first row in simplified script.
        choose(1);
        assertEquals("gb", AppConfig.currentLang);
        assertEquals("语言|简体中文", rows(list).get(0));

        tapRow(settings, list, 1);
        // Option 1 in the node dialog changes the chosen nodes. The server then must have recorded
        // news and not about for device-1.
        choose(1);
        List<String> nodes = Arrays.asList(recordedNodes("device-1").split(","));
        assertTrue(nodes.toString(), nodes.contains("news") && !nodes.contains("about"));

        // Row 2 opens the about page inside the settings activity's own fragment container, not on
        // the main screen.
        tapRow(settings, list, 2);
        Fragment about = settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(Screens.webContent(about).contains("本館成立於 1985 年"));
    }

    @Test
    public void theLanguageSwitchReachesTheAppsLanguage() throws Exception {
        MainTabActivity main = Screens.main();
        // rowOf finds the row by its text, so the test does not depend on the order of the
        // services list.
        ListView services = Screens.find(AppStarter.tab(main, "services"), R.id.listView);
        Fragment page = tapRow(main, services, rowOf(services, "語言設定"));
        assertEquals("繁體", ((TextView) Screens.find(page, R.id.textView2)).getText());
        ((Switch) Screens.find(page, R.id.switch1)).performClick();
        assertEquals("簡體", ((TextView) Screens.find(page, R.id.textView2)).getText());
        // Re-initializing AppConfig from the context must yield gb. This shows the switch stored
        // the choice and did not only change the label.
        AppConfig.initialize(main);
        assertEquals("gb", AppConfig.currentLang);
    }
}
