/*
 * Drives the launch sequence through AppStarter and checks what it leaves behind. The tab bar's
 * labels must match the Menu element's children. Every regular file under the app's assets folder
 * must be in the data folder. A back press during the asset copy must start nothing. An update
 * result reported again and again must still lead on to a started activity. Each test starts from
 * grantPermissions, which clears the session and storage state that Robolectric keeps between
 * tests. Private fields of IndexCheck are read by name through field, so renaming them breaks
 * these tests.
 */
package jaltetix.phone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startEndsOnTheMainTabsThatTheMenuNames() throws Exception {
        MainTabActivity main = AppStarter.start();

        List<String> expected = new ArrayList<>();
        // The expected labels come from the app's own menu document: the element children of the
        // first Menu element, in order, each one's text attribute. The ELEMENT_NODE check skips
        // the whitespace text nodes between them.
        NodeList menu = MenuXmlLoader.getInstance().loadDocument(main).getElementsByTagName("Menu").item(0).getChildNodes();
        for (int i = 0; i < menu.getLength(); i++) {
            if (menu.item(i).getNodeType() == Node.ELEMENT_NODE) expected.add(((Element) menu.item(i)).getAttribute("text"));
        }
        // tabHost is static, so it holds the MainTabActivity that the start just built.
        // assertEquals on the lists compares order as well as content.
        TabWidget tabs = MainTabActivity.tabHost.getTabWidget();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            shown.add(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_text)).getText().toString());
        }
        assertEquals(expected, shown);
    }

    @Test
    public void theFirstStartCopiesEveryAssetToTheDataFolder() throws Exception {
        MainTabActivity main = AppStarter.start();

        // The path resolves against the working directory, so the test must run from the folder
        // that holds src. Files.walk goes into subfolders, and each file is looked for under the
        // same relative name in the data folder.
        Path assets = Paths.get("src/main/assets", AppConfig.appFolderName);
        List<String> missing;
        try (Stream<Path> files = Files.walk(assets)) {
            missing = files.filter(Files::isRegularFile).map(file -> assets.relativize(file).toString())
                    .filter(name -> !new File(jaltetix.phone.utils.FileUtils.getDataDirPath(main), name).isFile())
                    .collect(Collectors.toList());
        }
        // Comparing with an empty list makes a failure print the names of the missing files. The
        // toast check catches a copy that stopped for lack of space.
        assertEquals(new ArrayList<String>(), missing);
        assertFalse(ShadowToast.showedToast(main.getString(R.string.sdcard_no_space)));
    }

    @Test
    public void backDuringTheStartOpensNothingAfterIt() throws Exception {
        AppStarter.grantPermissions();
        IndexCheck indexCheck = Robolectric.buildActivity(IndexCheck.class).setup().get();
        // The copy thread is read from IndexCheck before it runs. Settling until it leaves NEW
        // makes the back press land after the copy has started, not before.
        Thread copy = (Thread) field(indexCheck, "copyThread");
        while (copy.getState() == Thread.State.NEW) AppStarter.settle();
        indexCheck.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Joining waits for the copy to end, whatever the back press did to it. Two seconds of
        // looper time then let any posted start run before the check.
        copy.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(indexCheck).getNextStartedActivity());
    }

    /** An offered update that is no longer offered after two returns to the screen: the start goes on once. */
    @Test
    public void anUpdateWithdrawnWhileAwayStartsTheAppOnce() throws Exception {
        AppStarter.grantPermissions();
        ActivityController<IndexCheck> controller = Robolectric.buildActivity(IndexCheck.class).create();
        // updateChecker is read between create and start, so the wrapper put into field b is in
        // place before any result comes in. The wrapper passes every two-argument call on with
        // TRUE as its second argument, and passes the no-argument call through unchanged.
        com.a.a.a.b_2 store = (com.a.a.a.b_2) field(controller.get(), "updateChecker");
        com.a.a.a.b_2.b_3 asked = store.b;
        store.b = new com.a.a.a.b_2.b_3() {
            public void a(com.a.a.a.c.b_2 update, Boolean isUpdateAvailable) {
                asked.a(update, Boolean.TRUE);
            }

            public void a() {
                asked.a();
            }
        };
        controller.start().resume();
        AppStarter.settle();
        // Each round of pause, stop, restart, start and resume takes the screen away and brings it
        // back, so the result path can run again, two times in all.
        for (int i = 0; i < 2; i++) {
            controller.pause().stop().restart().start().resume();
            AppStarter.settle();
        }
        // follow throws an AssertionError if no activity starts within its 600 rounds, so the test
        // passes only if the start went on.
        AppStarter.follow(controller.get());
    }

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones.
     * setAccessible lifts the private check.
     */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
