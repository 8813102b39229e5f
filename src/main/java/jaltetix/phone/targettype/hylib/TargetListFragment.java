/*
 * Loads a page of articles with a PublicRequestTask built from the inherited action and tmpParams,
 * and fills a ListView with the "t8" page template when the task finishes. An empty result shows a
 * dialog whose confirm button pops the back stack. Tapping a row copies that row's article link
 * into a Bundle, adds its title, and opens the target fragment. A plain list target is reopened as
 * a syncable list. The request is cancelled in both onStop and onDestroy.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.phone.adapter.ActionListAdapter;
import jaltetix.phone.adapter.TemplateEightListAdapter;
import jaltetix.phone.task.PublicRequestTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.model2.BasePageHandler;

import java.util.ArrayList;
import java.util.Map;

public class TargetListFragment extends TargetTypeListFragment {
    private PublicRequestTask dataTask;
    private ArrayList<Map<String, Object>> items;
    private int imageResId;
    BasePageHandler targetData;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The arguments must be present. A missing "image" key yields 0, which leaves the items'
        // images unchanged.
        imageResId = getArguments().getInt("image");
    }

    @Override
    protected final void loadPage()
    {
        String tmp = tmpParams;
        new StringBuilder("action = ").append(action).append(", tmp = ").append(tmp);
        dataTask = new PublicRequestTask(getActivity(), action + tmp);
        dataTask.addListener(new TaskListener() {
            @Override
            public final void onFinished()
            {
                // The handler and its articles are kept in fields because the item-click listener
                // reads them again later.
                targetData = (BasePageHandler) dataTask.getHandler();
                items = targetData.getArticles();

                // The dialog does not stop the rest of the method, so an empty list is still bound
                // below.
                if (items.size() == 0) {
                    new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(ResourceIds.StringRes.hylib_lp_no_data)
                        .setPositiveButton(ResourceIds.StringRes.common_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        }).show();
                }
                // Everything after this point needs the activity, so a detached fragment stops
                // here.
                if (getActivity() == null) {
                    return;
                }

                // When set, the same "imageId" is written into every item map before the adapter
                // is created.
                if (imageResId != 0) {
                    for (Map<String, Object> item : items) {
                        item.put("imageId", imageResId);
                    }
                }

                //deal with articles
                ListView listView = (ListView) contentView.findViewById(ResourceIds.IdRes2.listView);
                ActionListAdapter adapter = AppConfig.createPageTemplate(getActivity(), "t8", items, null);

                // Field styles are only applied when the template factory returns the
                // eighth-template adapter type.
                if (adapter instanceof TemplateEightListAdapter) {
                    ((TemplateEightListAdapter) adapter).fieldStyles = targetData.getFieldsByName();
                }

                listView.setAdapter(adapter);
                listView.setOnTouchListener(pageScrollListener);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // With no links, taps are ignored. Otherwise the click position indexes
                        // both the link list and the article list, so the two must stay aligned.
                        if (targetData.getArticleLinks().isEmpty()) {
                            return;
                        }

                        AppConfig.logDebug("onItemClick");
                        Bundle args = new Bundle();
                        Map<String, String> articleLink = targetData.getArticleLinks().get(position);

                        for (String key : articleLink.keySet()) {
                            args.putString(key, articleLink.get(key));
                        }

                        Object titleValue = targetData.getArticles().get(position).get("title");
                        String text = titleValue != null ? titleValue.toString() : null;
                        // The title is only copied when it is present and non-empty, so the target
                        // gets no "text" key otherwise.
                        if (text != null && text.length() > 0) {
                            args.putString("text", text);
                        }
                        // A plain list target is reopened as a syncable list with this page's
                        // action and a node parameter; targetId "42" gives tmpParams
                        // "&parameter=nodeID:42".
                        if (args.getString(AppConfig.targetTypeAttr).equals(AppConfig.lpType)) {
                            args.putString(AppConfig.targetTypeAttr, AppConfig.syncableLpType);
                            args.putString("action", action);
                            args.putString("tmpParams", "&" + "parameter=" + "nodeID" + ":" + articleLink.get("targetId").toString());
                        }
                        AppConfig.openTargetFragment(getActivity(), args);
                    }
                });
            }
        });

        dataTask.execute();
    }

    private void cancelTasks()
    {
        // A finished task is left alone. Otherwise cancel(true) also interrupts a running request.
        if (dataTask != null && dataTask.getStatus() != AsyncTask.Status.FINISHED) {
            dataTask.cancel(true);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // onStop cancels the request when the fragment leaves the screen, and onDestroy runs the
        // same check again.
        cancelTasks();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        cancelTasks();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        //don't add additional menu actions
    }

}
