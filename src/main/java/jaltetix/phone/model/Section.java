/*
 * Holds a section with per-language names and a list of entries, each with its own per-language
 * names. Both getTitle methods look up AppConfig.currentLang first and fall back to the section's
 * "zh" name when that language is missing.
 */
package jaltetix.phone.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jaltetix.phone.app.AppConfig;

public final class Section {

    public String key;
    public int order;
    public String title;
    public HashMap<String, String> localizedNames;
    public boolean visible;
    public List<LocalizedText> items = new ArrayList<>();

    public final class LocalizedText {

        public String name;
        public HashMap<String, String> names;
        public boolean selected;

        public String getTitle() {
            String title = this.names.get(AppConfig.currentLang);
            if (title != null) {
                return title;
            }

            return Section.this.localizedNames.get("zh");
        }
    }

    /**
     * The map is stored by reference, not copied, and the new entry's selected flag starts false.
     */
    public void addEntry(String displayForm, HashMap<String, String> localizedNames) {
        LocalizedText entry = new LocalizedText();
        entry.name = displayForm;
        entry.names = localizedNames;
        this.items.add(entry);
    }

    /**
     * localizedNames must be set before this call. With currentLang "en" and only a "zh" key, the
     * zh value is returned; with neither key, the result is null.
     */
    public String getTitle() {
        String title = this.localizedNames.get(AppConfig.currentLang);
        if (title != null) {
            return title;
        }

        return this.localizedNames.get("zh");
    }
}
