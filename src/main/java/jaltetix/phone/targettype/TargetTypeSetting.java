/*
 * Settings screen whose list shows the sections in SettingsManager.settingItems, followed by extra
 * entries from the setting_additional_node arrays. Tapping a section opens a dialog: a
 * multi-choice list when section.visible is true, otherwise a single-choice list. OK writes the
 * choice into the shared section, saves it through SettingsManager.saveSetting and applies
 * language or notification side effects; Cancel restores the single-choice position. Tapping an
 * extra entry parses its node id and, for the cp type, shows a TargetTypeCpFragment in this
 * activity's fragment container.
 */
package jaltetix.phone.targettype;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jaltetix.phone.adapter.SettingListAdapter;
import jaltetix.phone.gcm.ServerUtilities;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.model.Section;
import jaltetix.phone.utils.SettingsManager;

import java.util.List;

public class TargetTypeSetting extends AppCompatActivity {

    private ListView listView;
    String[] nodeIds, nodeTexts;
    public List<Section> targetTypes = null;
    Context context = this;

    /**
     * Static and overwritten by each onCreate, so it refers to the most recently created instance.
     */
    private static FragmentActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fragment用
        activity = this;

        setContentView(ResourceIds.LayoutRes.targettype_setting);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle("設定");

        // Index i of nodeIds belongs to list position settingItems.size() + i.
        nodeIds = context.getResources().getStringArray(ResourceIds.ArrayRes.setting_additional_node_id);
        nodeTexts = context.getResources().getStringArray(ResourceIds.ArrayRes.setting_additional_node_text);

        // Find the ListView resource.
        listView = (ListView) findViewById(ResourceIds.IdRes2.listView);

        final SettingListAdapter adapter = new SettingListAdapter(context);
        listView.setAdapter(adapter);

        // Set up the ListView item click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int idx, long id) {

                // 設定項目
                if (idx < SettingsManager.settingItems.size()) {

                    Section section = SettingsManager.settingItems.get(idx);
                    new StringBuilder("is multiple:").append(section.visible);

                    AlertDialog.Builder builder = new AlertDialog.Builder(TargetTypeSetting.this);
                    builder.setTitle(section.getTitle());

                    final boolean isMul = section.visible;
                    final int itemlen = section.items.size();
                    String[] items = new String[itemlen];
                    // checked gives the dialog its initial state, while checked_bw collects the
                    // edits and is copied back only on OK, so cancelling a multi-choice dialog
                    // leaves the section unchanged.
                    final boolean checked[] = new boolean[itemlen];
                    final boolean checked_bw[] = new boolean[itemlen];
                    // Original single-choice position, kept so Cancel can undo the changes the
                    // dialog writes straight into the section.
                    int tmp = section.order;

                    for (int i = 0; i < itemlen; i++) {
                        items[i] = section.items.get(i).getTitle();
                        checked[i] = section.items.get(i).selected;
                        checked_bw[i] = section.items.get(i).selected;
                    }

                    if (isMul) {      // multiple choice

                        builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                //選択項目が変更されるたびに呼ばれる
                                checked_bw[which] = isChecked;
                            }
                        });
                    }
                    else {      // single choice

                        // section.order is the row checked at first; each tap writes the new index
                        // into the shared section immediately, before OK or Cancel is pressed.
                        builder.setSingleChoiceItems(items, section.order, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            //選択項目が変更されるたびに呼ばれる
                                SettingsManager.settingItems.get(idx).order = which;
                            }
                        });
                    }

                    // Multi-choice edits are copied first, and then key is taken from the item at
                    // order, for both dialog kinds.
                    builder.setPositiveButton(AppConfig.translate("OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // update settingItems
                            Section section = SettingsManager.settingItems.get(idx);

                            // 多選項才需要處理check值
                            if (section.visible) {
                                for (int sel = 0; sel < itemlen; sel++) {
                                    section.items.get(sel).selected = checked_bw[sel];
                                }
                            }
                            // settingItems的key，一定是order那個位置的值
                            section.key = section.items.get(section.order).name;

                            // save
                            SettingsManager.saveSetting(idx);

                            // deal with special situations
                            if (section.title.equals("supports_languages")) {

                                // Runs after saveSetting and reads the language code back from
                                // SettingsManager.
                                AppConfig.currentLang = SettingsManager.getLanguageCode();

                            } else if (section.title.equals("notification_nodes")) {

                                // re-register notification nodes
                                ServerUtilities.registerFavoriteNodes(context);

                            }

                            // Redraws the list after the section changed.
                            adapter.notifyDataSetChanged();
                        }
                    });

                    builder.setNegativeButton(AppConfig.translate("Cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Section section = SettingsManager.settingItems.get(idx);
                            if (!section.visible) {
                                // Undoes the taps that the single-choice listener already stored;
                                // for example, order 0 tapped to 2 goes back to 0.
                                section.order = tmp;
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });

                    builder.show();
                }
                // 其他選項
                else if (idx < SettingsManager.settingItems.size() + nodeIds.length) {

                    String nodeid = nodeIds[idx - SettingsManager.settingItems.size()];

                    Bundle args = new Bundle();
                    // Node ids have the form type:id. For example, "cp:42" gives targetType cp and
                    // targetId 42; any part after a second colon is ignored, and an id without a
                    // colon does nothing.
                    String[] tokens = nodeid.split(":");

                    if (tokens.length >= 2) {

                        args.putString("targetType", tokens[0]);    // cp
                        args.putString("targetId", tokens[1]);

                        // Only cp opens a fragment, compared without case, so "CP:42" also opens;
                        // other types build the Bundle but show nothing.
                        if (tokens[0].equalsIgnoreCase("cp")) {

                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                            Fragment fragment = new TargetTypeCpFragment();
                            fragment.setArguments(args);
                            fragmentTransaction.replace(ResourceIds.IdRes2.fragment_container, fragment);

                            // add to the back stack so the user can navigate back
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                    }
                }
            }
        });
    }
}
