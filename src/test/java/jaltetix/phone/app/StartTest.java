/*
 * Starts the app the way a user does and checks two results of the first run. The tabs must show
 * the menu's top-level item texts in menu order. Every file under the app's assets folder must
 * then exist at the same relative path in the data directory, with no out-of-space toast shown.
 */
package jaltetix.phone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        // Only element nodes are kept, so whitespace between the menu items does not add empty
        // entries.
        NodeList menu = MenuXmlLoader.getInstance().loadDocument(main).getElementsByTagName("Menu").item(0).getChildNodes();
        for (int i = 0; i < menu.getLength(); i++) {
            if (menu.item(i).getNodeType() == Node.ELEMENT_NODE) expected.add(((Element) menu.item(i)).getAttribute("text"));
        }
        TabWidget tabs = MainTabActivity.tabHost.getTabWidget();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each tab's label is read from its R.id.tab_text view, in tab order, to compare with
            // the menu's order.
            shown.add(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_text)).getText().toString());
        }
        assertEquals(expected, shown);
    }

    @Test
    public void theFirstStartCopiesEveryAssetToTheDataFolder() throws Exception {
        MainTabActivity main = AppStarter.start();

        // The source assets folder is read from the project tree, relative to the working
        // directory, and each file's path relative to it is looked up under the data directory.
        Path assets = Paths.get("src/main/assets", AppConfig.appFolderName);
        List<String> missing;
        try (Stream<Path> files = Files.walk(assets)) {
            missing = files.filter(Files::isRegularFile).map(file -> assets.relativize(file).toString())
                    .filter(name -> !new File(jaltetix.phone.utils.FileUtils.getDataDirPath(main), name).isFile())
                    .collect(Collectors.toList());
        }
        // An empty list means every asset file was copied; the list names any that are missing.
        assertEquals(new ArrayList<String>(), missing);
        // The copy could complete and still have reported a storage problem, so the toast is
        // checked separately.
        assertFalse(ShadowToast.showedToast(main.getString(R.string.sdcard_no_space)));
    }
}
