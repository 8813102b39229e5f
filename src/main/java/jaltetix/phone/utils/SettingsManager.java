/*
 * Builds a shared static list of setting rows, one per recognized code in the setting_items
 * resource, and reads and writes their state in the "settings" preferences file. The language row
 * offers the "zh" and "gb" codes from the supports_languages array and picks the saved code, or
 * else the first entry. The notification row lists menu XML nodes flagged for update
 * notifications, all selected unless a saved string set turns some off. getLanguageCode reads the
 * chosen language back and saveSetting persists one row; init must run first, since it sets the
 * context and the list they use.
 */
package jaltetix.phone.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import jaltetix.phone.app.MenuXmlLoader;
import jaltetix.phone.app.R;
import jaltetix.phone.model.Section;

/**
 * Gets application settings.
 */
public final class SettingsManager
{
    /**
     * Replaced on every init call; the builders and saveSetting read preferences and resources
     * through it.
     */
    private static Context appContext;
    private static boolean initialized;

    /**
     * Rows follow the order of codes in the setting_items array, with unrecognized codes skipped;
     * saveSetting's rowIndex indexes this list.
     */
    public static List<Section> settingItems;
    private static List<HashMap<String, String>> notificationNodes;

    public static void init(Context context)
    {
        appContext = context;

        if (!initialized)
        {
            settingItems = new ArrayList<Section>();

            String[] clubSettingItems = context.getResources().getStringArray(R.array.setting_items);

            for (String code : clubSettingItems)
            {
                if (code.equalsIgnoreCase("supports_languages"))
                {
                    settingItems.add(buildLanguageSetting());
                }
                else if (code.equalsIgnoreCase("notification_nodes"))
                {
                    settingItems.add(buildNotificationSetting());
                }
            }
        }
    }

    /**
     * Returns the key of the first language row whose key is non-empty, else "zh"; with
     * supports_languages holding "zh" and "gb" and "gb" saved, it returns "gb". settingItems is
     * read without a check, so init must have run.
     */
    public static String getLanguageCode()
    {
        for (int ii = 0; ii < settingItems.size(); ii++)
        {
            Section item = settingItems.get(ii);

            if (item.title.equals("supports_languages") && item.key.length() > 0)
            {
                return item.key;
            }
        }

        return "zh";
    }

    private static Section buildNotificationSetting()
    {
        MenuXmlLoader loader = MenuXmlLoader.getInstance();
        Element mainMenuDoc = loader.loadDocument(appContext);

        notificationNodes = new ArrayList<HashMap<String, String>>();
        NodeList rootMenuItems = mainMenuDoc.getElementsByTagName("Menu");

        if (rootMenuItems.getLength() > 0)
        {
            // Only the first Menu element in document order is walked, together with all its
            // descendants.
            collectNotificationNodes(rootMenuItems.item(0));
        }

        Section rt = new Section();

        rt.title = "notification_nodes";
        rt.localizedNames = new HashMap<String, String>();
        rt.localizedNames.put("zh", "接收通知項目");
        rt.localizedNames.put("gb", "接收通知项目");
        rt.visible = true;
        rt.items = new ArrayList<>();

        int len = notificationNodes.size();

        for (int ii = 0; ii < len; ii++)
        {
            HashMap<String, String> item = notificationNodes.get(ii);
            HashMap<String, String> labels = new HashMap<String, String>();

            // The menu supplies a single text, so both language labels are the same.
            labels.put("zh", item.get("text"));
            labels.put("gb", item.get("text"));

            String key = item.get("id");
            rt.addEntry(key, labels);
        }

        for (int ii = 0; ii < len; ii++)
        {
            // Every entry starts selected; the saved set below can only turn entries off.
            rt.items.get(ii).selected = true;
        }

        SharedPreferences prefs = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);

        try
        {
            if (prefs != null)
            {
                // A null set means nothing was saved and all entries stay selected. Otherwise an
                // entry stays selected only if its name is in the set: saved {"n1"} with entries
                // n1 and n2 leaves n2 unselected, and an empty saved set unselects all.
                Set<String> flags = prefs.getStringSet(rt.title, null);

                if (flags != null)
                {
                    len = rt.items.size();

                    if (len > 0)
                    {
                        for (int ii = 0; ii < len; ii++)
                        {
                            Section.LocalizedText item = rt.items.get(ii);

                            if (!flags.contains(item.name))
                            {
                                item.selected = false;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }

        return rt;
    }

    // Recursively collects the menu nodes that receive update notifications.
    private static void collectNotificationNodes(Node root)
    {
        Element rootNode = (Element)root;
        // Per the DOM API, getAttribute returns an empty string for an absent attribute, so only a
        // literal "true", in any letter case, marks the node.
        String shouldReceiveUpdate = rootNode.getAttribute("receiveUpdateNotification");

        if (shouldReceiveUpdate != null && shouldReceiveUpdate.equalsIgnoreCase("true"))
        {
            String text = rootNode.getAttribute("text");
            String id = rootNode.getAttribute("id");

            if (text != null && id != null)
            {
                HashMap<String, String> item = new HashMap<String, String>();

                item.put("id", id);
                item.put("text", text);

                notificationNodes.add(item);
            }
        }

        NodeList nodes = root.getChildNodes();
        int len = nodes.getLength();

        // Pre-order and depth-first: a node is listed before its descendants and siblings in
        // document order; only element children are visited, which keeps the Element cast above
        // valid.
        for (int ii = 0; ii < len; ii++)
        {
            if (nodes.item(ii).getNodeType() == Node.ELEMENT_NODE)
            {
                collectNotificationNodes(nodes.item(ii));
            }
        }
    }

    private static Section buildLanguageSetting()
    {
        Section rt = new Section();

        rt.title = "supports_languages";
        rt.localizedNames = new HashMap<String, String>();
        rt.localizedNames.put("zh", "語言");
        rt.localizedNames.put("gb", "语言");
        // visible set to false makes saveSetting store this row as a single string under its title
        // rather than as a set.
        rt.visible = false;
        rt.items = new ArrayList<>();

        String[] allLanguages = appContext.getResources().getStringArray(R.array.supports_languages);
        int len = allLanguages.length;

        for (int ii = 0; ii < len; ii++)
        {
            // Only the codes "zh" and "gb" get entries; other codes in the array are ignored.
            if (allLanguages[ii].equals("zh"))
            {
                HashMap<String, String> labels = new HashMap<String, String>();
                labels.put("zh", "正體中文");
                labels.put("gb", "正体中文");
                rt.addEntry(allLanguages[ii], labels);
            }
            else if (allLanguages[ii].equals("gb"))
            {
                HashMap<String, String> labels = new HashMap<String, String>();
                labels.put("zh", "簡體中文");
                labels.put("gb", "简体中文");
                rt.addEntry(allLanguages[ii], labels);
            }
        }

        // -1 marks that no saved code has matched yet.
        rt.order = -1;

        SharedPreferences prefs = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // saved language code
            String code = prefs.getString("supports_languages", "");
            len = rt.items.size();

            // Example: array {"zh","gb"} with "gb" saved gives order 1 and key "gb"; nothing saved
            // or an unknown code like "en" falls through to order 0 and key "zh".
            if (code.length() > 0 && len > 0)
            {
                for (int ii = 0; ii < len; ii++)
                {
                    Section.LocalizedText itemii = rt.items.get(ii);

                    if (itemii.name.equals(code))
                    {
                        rt.order = ii;
                        rt.key = code;
                        break;
                    }
                }
            }
        }

        if (rt.order == -1)
        {
            if (rt.items.size() > 0)
            {
                rt.order = 0;
                rt.key = rt.items.get(0).name;
            }
            else
            {
                // With no entries the key stays empty, so getLanguageCode skips this row.
                rt.key = "";
            }
        }

        return rt;
    }

    /**
     * Writes row rowIndex of settingItems back under its title: a visible row as the set of names
     * of its selected entries, e.g. {"n1"} when only n1 is checked, and a hidden row as its key
     * string. commit writes synchronously.
     */
    public static void saveSetting(int rowIndex)
    {
        SharedPreferences prefs = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Section item = settingItems.get(rowIndex);

        if (item.visible)
        {
            Set<String> flags = new HashSet<String>();
            int len = item.items.size();

            for (int jj = 0; jj < len; jj++)
            {
                Section.LocalizedText checkItem = item.items.get(jj);

                if (checkItem.selected)
                {
                    flags.add(checkItem.name);
                }
            }

            editor.putStringSet(item.title, flags);
        }
         else
        {
            editor.putString(item.title, item.key);
        }

        editor.commit();
    }
}
