package jaltetix.phone.app;

import static org.junit.Assert.assertEquals;

import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startEndsOnTheMainTabsThatTheMenuNames() throws Exception {
        MainTabActivity main = AppStarter.start();

        List<String> expected = new ArrayList<>();
        NodeList menu = MenuXmlLoader.getInstance().loadDocument(main).getElementsByTagName("Menu").item(0).getChildNodes();
        for (int i = 0; i < menu.getLength(); i++) {
            if (menu.item(i).getNodeType() == Node.ELEMENT_NODE) expected.add(((Element) menu.item(i)).getAttribute("text"));
        }
        TabWidget tabs = MainTabActivity.tabHost.getTabWidget();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            shown.add(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_text)).getText().toString());
        }
        assertEquals(expected, shown);
    }
}
