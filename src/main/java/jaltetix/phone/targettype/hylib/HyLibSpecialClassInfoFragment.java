/*
 * Runs the library's book search screen. It has a search box whose filter spinners come from a
 * server query, plus optional zones for teacher and course lists, a strip of new-book covers,
 * fixed hyperlinks, a popular-lend ranking and a barcode scan button. onCreate reads the node
 * arguments. onCreateView starts loadPage and inflates the layout; loadPage's first task builds
 * the spinners through cancelAction and then starts the special-class and new-book tasks.
 * Searches, taps and scans each put an action string, "module:method" followed by
 * "&parameter=name:value" pairs, into a Bundle and open the next screen with a back-stack entry.
 * Special-class rows are cached in the SpecifiedBook SQLite table, and queryCount counts them for
 * the function list.
 */
package jaltetix.phone.targettype.hylib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.adapter.HyperlinkAdapter;
import jaltetix.phone.adapter.ItemClickListener;
import jaltetix.phone.adapter.PopularRankAdapter;
import jaltetix.phone.adapter.list.ListPageAdapter;
import jaltetix.phone.task.AccountTask;
import jaltetix.phone.task.BookHoldTask;
import jaltetix.phone.task.InfoListTask;
import jaltetix.phone.task.ReportTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.model2.BookDetailResult;
import jaltetix.phone.model2.MultiSectionXmlHandler;
import jaltetix.phone.model2.RowListHandler;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * contentView and pageScrollListener are used here but not declared in this class, so they come
 * from PagedListFragment or one of its parents.
 */
public class HyLibSpecialClassInfoFragment extends PagedListFragment {
    /**
     * db and dbHelper are replaced on each queryCount call and on each special-class import, and
     * each of those code paths closes db when it finishes.
     */
    private SQLiteDatabase db;
    private AppDatabaseHelper dbHelper;
    /**
     * Holds the cursor from the latest queryCount call so that onDestroy can close it as well.
     */
    private Cursor cursor;
    /**
     * The items list from the search-options task; the "text" and "value" of each entry are copied
     * into titles and values.
     */
    private List<Map<String, String>> searchOptions;
    /**
     * One map per search spinner, holding "id" (the spinner tag and parameter name),
     * "multiSection" ("true" for a multi-choice spinner) and "item" (a list of maps with "text"
     * and "value"). Entry i matches child i of spinnerContainer.
     */
    protected List<Map<String, Object>> spinnerItems;
    List<Map<String, Object>> newBooks;
    /**
     * The value chosen in the spinner tagged "field" at the last submit. It is forwarded as
     * search_field and keeps its old value if a later search has no such spinner.
     */
    private String searchField;
    /**
     * Filled by the search-options listener, then replaced with empty lists when the new-book list
     * arrives.
     */
    ArrayList<String> titles;
    ArrayList<String> values;
    /**
     * newBooks, newBookTargets and newBookParams are parallel lists indexed by the integer tag of
     * each cover button.
     */
    ArrayList<ArrayList<Map<String, String>>> newBookParams;
    /**
     * Comma-joined values picked in the multi-choice spinner. It is null until a choice is made
     * and reset to null by cancelAction; when set, it is sent as the "keepsite" parameter.
     */
    protected String keepSite;
    /**
     * Parallel to newBookKeyTypes: entry j names a field of each new-book map, and the first field
     * whose type is "title" supplies the title of the next screen.
     */
    List<String> newBookKeys;
    List<String> newBookKeyTypes;
    List<Map<String, String>> resultItems;
    private LinearLayout spinnerContainer;
    List<Map<String, Object>> newBookTargets;
    private final String infoTag = "HyLibSpecialClassInfo";
    private LinearLayout searchZone;
    private LinearLayout hyperlinkContainer;
    private ListView hyperlinkList;
    private LinearLayout popularLendContainer;
    private RecyclerView popularLendList;
    /**
     * Assigned only by setupFunctionList, and always to a ListPageAdapter; onStop casts it back to
     * read the adapter's actionMode.
     */
    BaseAdapter listAdapter;
    ActionMode actionMode;
    /**
     * First loads the search options. For a QR scan, handleBarcode replaces it with a task on
     * actionUrl, and cancelTasks cancels whichever task is current.
     */
    private AccountTask bookQueryTask;
    private InfoListTask specialClassTask;
    private BookHoldTask newBooksTask;
    BookHoldTask hotLendTask;
    /**
     * nodeId, titleText, moduleName, actionUrl and needLogin are copied from the fragment
     * arguments in onCreate.
     */
    private String nodeId;
    private String titleText;
    private String moduleName;
    private String actionUrl;
    private String needLogin;
    /**
     * The UserSession singleton; it is passed to the tasks and checked for a user id and token
     * before the usage report is sent.
     */
    private UserSession libraryConfig;

    /**
     * Arguments arrive through setArguments and are read in onCreate, so nothing needs to be set
     * up here.
     */
    public HyLibSpecialClassInfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.logDebug("TargetTypeHyLibSpecialClassInfo onCreate");
        // The fragment must be created with an arguments Bundle; a null Bundle here throws on the
        // first getString.
        Bundle args = getArguments();
        this.nodeId = args.getString(AppConfig.idAttr);
        this.titleText = args.getString(AppConfig.textAttr);
        this.moduleName = args.getString(AppConfig.moduleAttr);
        String methodName = args.getString(AppConfig.methodAttr);
        this.needLogin = args.getString(AppConfig.needLoginAttr);
        this.actionUrl = args.getString(AppConfig.actionAttr);
        AppConfig.logDebug(this.actionUrl + "123");
        // With no action argument, one is built from module and method. Example: module
        // "BookSearchModel" and method "NewBookList" give "BookSearchModel:NewBookList".
        // handleBarcode later runs this value for QR scans.
        if (this.actionUrl == null || this.actionUrl.length() == 0) {
            this.actionUrl = this.moduleName + ":" + methodName;
        }

        AppConfig.logDebug("node2Id=" + this.nodeId);
        AppConfig.logDebug("action=" + this.actionUrl);
    }

    @SuppressLint({"RestrictedApi"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is pushed both through AppConfig and straight to the tab activity's title
        // field.
        AppConfig.setTitleAndResetIcon(this.getActivity(), this.titleText);
        MainTabActivity.setTitleText(titleText);
        // The container is cleared and the layout is inflated with attachToRoot false, so the
        // fragment manager attaches only the view returned below.
        container.removeAllViews();
        // New lists on every view creation stop search-option titles from piling up when the user
        // returns to this screen and the options load again.
        titles = new ArrayList<>();
        values = new ArrayList<>();
        libraryConfig = UserSession.getInstance();

        // The usage report runs only when the resource flag is on and the session has both a user
        // id and a token. It runs on the thread pool, so it does not queue behind the other tasks.
        if (this.getActivity().getResources().getBoolean(ResourceIds.BoolRes.enableCustomStatistical)
                && libraryConfig != null && !TextUtils.isEmpty(libraryConfig.userId)
                && !TextUtils.isEmpty(libraryConfig.tokenId)) {
            ReportTask reportTask = new ReportTask(this.getActivity());
            reportTask.reportStatistic(libraryConfig.userId, "1");
            reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // loadPage runs before contentView is inflated, so its listeners that read contentView
        // (cancelAction, the cover strip) must fire after this method returns.
        loadPage();
        contentView = inflater.inflate(ResourceIds.LayoutRes.lp_hylib_book_query_module, container, false);

        searchZone = contentView.findViewById(ResourceIds.IdRes2.searchZone);
        searchZone.setVisibility(View.VISIBLE);
        LinearLayout teacherZone = contentView.findViewById(ResourceIds.IdRes2.teach_zone);
        String teacherZoneValue = this.getString(ResourceIds.StringRes.show_teacher_zone);
        // Only the exact string "true" in the resource turns on the teacher zone; any other value
        // leaves its visibility as the layout sets it.
        if (teacherZoneValue.equals("true")) {
            teacherZone.setVisibility(View.VISIBLE);
            // When offline, the list is built at once from rows cached in SpecifiedBook on an
            // earlier visit. When online, it is built after the special-class task has stored
            // fresh rows.
            if (!AppConfig.isNetworkAvailable(this.getActivity())) {
                setupFunctionList();
            }
        }
        LinearLayout newBooksZone = contentView.findViewById(ResourceIds.IdRes2.new_books_zone);
        LinearLayout newBooksListContainer = contentView.findViewById(ResourceIds.IdRes2.new_books_list_btn_container);
        String newBooksZoneValue = this.getString(ResourceIds.StringRes.show_new_books_zone);
        if (newBooksZoneValue.equals("true")) {
            newBooksZone.setVisibility(View.VISIBLE);
            newBooksListContainer.setVisibility(View.VISIBLE);
            // Opens the full new-book list through AppConfig.openTargetFragment, using the same
            // module and method as newBooksTask.
            Button button = contentView.findViewById(ResourceIds.IdRes2.btn_new_book_list);
            button.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("targetType", "hylib");
                    bundle.putString("module", "BookSearchModel");
                    bundle.putString("method", "NewBookList");
                    bundle.putString("title", "新書介紹");
                    bundle.putString("text", "新書介紹");
                    AppConfig.openTargetFragment(getActivity(), bundle);
                }
            });
        }
        ((MainTabActivity)(this.getActivity())).getSupportActionBar().invalidateOptionsMenu();

        // Shows three fixed link titles; a tap is handled by HyperlinkItemClickListener, which is
        // given this fragment.
        if (this.getActivity() != null && this.getActivity().getResources().getBoolean(ResourceIds.BoolRes.showBooksHyperlinkZone)) {
            List<String> titles = new ArrayList<>();
            titles.add("文化局電子書專區");
            titles.add("整合性圖書館自動化系統");
            titles.add("文化局入口網");
            this.hyperlinkContainer = contentView.findViewById(ResourceIds.IdRes2.linear_hyperlink_container);
            this.hyperlinkContainer.setVisibility(View.VISIBLE);
            this.hyperlinkList = contentView.findViewById(ResourceIds.IdRes2.list_hyperlink);
            HyperlinkAdapter hyperlinkAdapter = new HyperlinkAdapter(this.getActivity(), titles);
            this.hyperlinkList.setAdapter(hyperlinkAdapter);
            // Fixes the list height to the sum of its rows, so all three links show without the
            // list scrolling on its own.
            setListViewHeight(this.hyperlinkList);

            this.hyperlinkList.setOnItemClickListener(new HyperlinkItemClickListener(this));
        }

        if (this.getActivity() != null && this.getActivity().getResources().getBoolean(ResourceIds.BoolRes.showPopularLendRankZone)) {
            this.popularLendContainer = contentView.findViewById(ResourceIds.IdRes2.linear_popular_lend_container);
            this.popularLendContainer.setVisibility(View.VISIBLE);
            this.popularLendList = contentView.findViewById(ResourceIds.IdRes2.rcl_popular_lend);
            // Orientation 0 is horizontal and false means not reversed, so the ranking scrolls
            // sideways.
            LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(this.getActivity(), 0, false);
            this.popularLendList.setLayoutManager(recyclerLayoutManager);
            PopularRankAdapter popularRankAdapter = new PopularRankAdapter(this.getActivity());
            this.popularLendList.setAdapter(popularRankAdapter);
            // The adapter starts with an empty list, which the task listener below fills; the
            // click listener reads the same list by position.
            popularRankAdapter.items = new ArrayList<>();
            popularRankAdapter.listener = new ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Taking the tapped book's title under AppConfig.textAttr and starting a title
                    // search with it, in the same shape submitSearch builds.
                    String clickData = popularRankAdapter.items.get(position).get(AppConfig.textAttr).toString();
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    Bundle b = new Bundle();
                    b.putString("text", clickData);
                    b.putString("module", "BookSearchModel");
                    b.putString("method", "BookQuery");
                    // clickData is inserted as it is. Example: "abc" gives
                    // "BookSearchModel:BookQuery&parameter=input:abc&parameter=field:title".
                    String action = "BookSearchModel:BookQuery&parameter=input:" + clickData + "&parameter=field:title";
                    b.putString("search_field", "title");
                    b.putString("action", action);
                    b.putBoolean("zero", true);
                    b.putString("keyword", clickData);
                    AppConfig.logDebug(action);
                    Fragment newFragment = new TargetTypeListFragment();
                    newFragment.setArguments(b);
                    ft.replace(ResourceIds.IdRes2.realtabcontent, newFragment);
                    ft.setTransition(0);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            };

            // The hot-lend task is given no session, and it runs on the thread pool so it does not
            // wait behind the search-options task.
            hotLendTask = new BookHoldTask(this.getActivity(), null, "BookSearchModel:HotLendBookList");
            hotLendTask.addListener(new TaskListener() {
                public void onFinished() {
                    // If the task fails or has no handler, the list stays empty but the zone stays
                    // visible.
                    if (hotLendTask.getHandler() != null && hotLendTask.isSucceeded()) {
                        List<Map<String, Object>> HotLendBookMap = ((BookDetailResult)hotLendTask.getHandler()).itemList;
                        for (Map<String, Object> b : HotLendBookMap) {
                            String id = b.get(AppConfig.idAttr).toString();
                            String title = b.get(AppConfig.textAttr).toString();

                            // Only the title, id and image URL of each ranked book are copied into
                            // the adapter's item map.
                            Map<String, Object> item = new HashMap();
                            item.put(AppConfig.textAttr, title);
                            item.put(AppConfig.idAttr, id);
                            item.put("imgUrl", b.get("imgUrl"));

                            popularRankAdapter.items.add(item);
                        }
                        popularRankAdapter.notifyDataSetChanged();

                        // Hides the whole zone when the server returned no books, so no empty
                        // strip is left on screen.
                        if (popularRankAdapter.items != null && popularRankAdapter.items.size() == 0) {
                            HyLibSpecialClassInfoFragment.this.popularLendContainer.setVisibility(View.GONE);
                        }
                    }
                }
            });
            hotLendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return contentView;
    }

    /**
     * Starts a catalogue search with the typed text and every tagged spinner's choice, then
     * replaces the tab content with a result list. It reads spinnerContainer, which cancelAction
     * sets before wiring any handler that calls this method.
     */
    protected final void submitSearch(final EditText editText) {
        // Empty text shows a toast and opens nothing.
        if (editText.getText().length() > 0) {
            FragmentTransaction ft = this.getActivity().getSupportFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putString("text", titleText);
            bundle.putString("module", "BookSearchModel");
            bundle.putString("method", "BookQuery");
            // The typed text is URL-encoded with the platform default charset. Example: input
            // "java" with a "field" spinner set to value "title" gives
            // "BookSearchModel:BookQuery&parameter=input:java&parameter=field:title".
            String action = "BookSearchModel:BookQuery&parameter=input:" + URLEncoder.encode(editText.getText().toString());

            // Child i is matched to spinnerItems entry i, because cancelAction adds exactly one
            // view per entry, in list order.
            for (int i = 0; i < spinnerContainer.getChildCount(); i++) {
                Spinner spinner = (Spinner)(spinnerContainer.getChildAt(i));
                // Plain spinners are tagged with their id. The multi-choice spinner gets no tag
                // here, so it is skipped, and its choice travels as keepSite instead.
                if (spinner.getTag() != null) {
                    int selectedItemPosition = spinner.getSelectedItemPosition();
                    // The selected position indexes the same "item" list the spinner's adapter was
                    // built from, so position 2 gives that list's third "value".
                    Map<String, String> map = (Map)(((List)(spinnerItems.get(i).get("item"))).get(selectedItemPosition));
                    action = action + "&parameter=" + spinner.getTag() + ":" + map.get("value").toString();
                    // The spinner whose tag is "field" also decides searchField, which is passed
                    // on as search_field.
                    if ("field".equals(spinner.getTag().toString())) {
                        searchField = map.get("value").toString();
                    }
                }
            }
            bundle.putString("action", action);
            bundle.putBoolean("zero", true);
            bundle.putString("keyword", editText.getText().toString());
            AppConfig.logDebug(action);
            bundle.putString("search_field", searchField);

            // When a multi-choice selection exists, it is passed separately as tmpParams rather
            // than appended to the action string.
            if (keepSite != null) {
                bundle.putString("tmpParams", "&parameter=keepsite:" + keepSite);
            }

            // Replaces the tab content and adds a back-stack entry, so Back returns to this search
            // screen.
            Fragment targetFragment = new TargetTypeListFragment();
            targetFragment.setArguments(bundle);
            ft.replace(ResourceIds.IdRes2.realtabcontent, targetFragment);
            ft.setTransition(0);
            ft.addToBackStack(null);
            ft.commit();
        } else {
            Toast.makeText(this.getActivity(), "請輸入搜尋文字", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds one spinner per spinnerItems entry and wires the search box, clear and search
     * buttons, Enter key and scan button. It is called from the search-options listener, after
     * spinnerItems is set and contentView is inflated.
     */
    protected final void cancelAction() {
        // The new spinners read 全部, so no earlier branch choice stays.
        keepSite = null;
        // Gives the scan icon a drawable with a pressed state, made by AppConfig.
        ImageView btnBarCodeScan = contentView.findViewById(ResourceIds.IdRes2.isbn_search);
        Drawable cran = AppConfig.createPressedStateDrawable(this.getActivity(), ResourceIds.DrawableRes.scran);
        btnBarCodeScan.setImageDrawable(cran);

        EditText editText = (EditText)contentView.findViewById(ResourceIds.IdRes2.search_edit);
        ImageView searchIcon = contentView.findViewById(ResourceIds.IdRes2.search_icon);
        ImageView searchDelete = contentView.findViewById(ResourceIds.IdRes2.search_delete);
        ImageView searchBtn = contentView.findViewById(ResourceIds.IdRes2.search_btn);
        // Assigned here before the loop, because the new spinners are added to it and submitSearch
        // later walks its children.
        spinnerContainer = contentView.findViewById(ResourceIds.IdRes2.spinnerLayout);

        // For each entry, the "text" of every item becomes one spinner label, in the same order as
        // the item maps.
        for (int i = 0; i < spinnerItems.size(); i++) {
            Map<String, Object> spinnersMap = spinnerItems.get(i);
            final String id = (String) spinnersMap.get("id");
            final String multiSection = (String) spinnersMap.get("multiSection");
            final List<Map<String, String>> item = (List<Map<String, String>>) spinnersMap.get("item");
            final List<String> titles = new ArrayList<>();
            for (Map<String, String> itemMap : item){
                titles.add(itemMap.get("text").toString());
            }
            // Only the exact value "true" in multiSection makes a multi-choice spinner; anything
            // else, or a missing value, makes a plain single-choice one.
            if ((multiSection != null) && (multiSection.equals("true"))) {
                MultiChoiceSpinner multiChoiceSpinner = new MultiChoiceSpinner(this.getActivity());
                ArrayAdapter<String> courseAdapter = new ArrayAdapter(this.getActivity(), android.R.layout.simple_spinner_item, titles.toArray(new String[0]));
                courseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                multiChoiceSpinner.setAdapter(courseAdapter);
                // -2 is WRAP_CONTENT for both width and height; weight 1 lets the spinners share
                // the row's width.
                multiChoiceSpinner.setLayoutParams(new TableLayout.LayoutParams(-2, -2, 1.0F));
                MultiChoiceSpinner.SelectionListener listener = new MultiChoiceSpinner.SelectionListener() {
                    public void onSelectionChanged(boolean[] selected) {
                        // If the first option is ticked, only its value is kept. Otherwise the
                        // ticked values are joined with commas. Example: ticks [false, true, true]
                        // with values "A" and "B" give "A,B," and then "A,B". With nothing ticked,
                        // keepSite becomes "".
                        keepSite = "";
                        if (selected[0]) {
                            Map<String, String> courseMap = (Map)(item.get(0));
                            keepSite = courseMap.get("value").toString();
                        } else {
                            for (int i = 0; i < selected.length; i++) {
                                if (selected[i]) {
                                    Map<String, String> courseMap = (Map)(item.get(i));
                                    keepSite = keepSite + courseMap.get("value").toString() + ",";
                                }
                            }
                        }
                        StringBuilder sb = new StringBuilder("keepsiteResult:");
                        sb.append(keepSite);
                        // drop the trailing separator
                        if (keepSite.indexOf(",") >= 0) {
                            // One ticked value "A" gives "A," and then "A".
                            keepSite = keepSite.substring(0, keepSite.length() - 1);
                        }
                    }
                };
                // The spinner shows the given default text before any choice; the listener above
                // runs on each change.
                multiChoiceSpinner.setOptions(titles, "全部", listener);
                spinnerContainer.addView(multiChoiceSpinner);
            } else {
                Spinner spinner = new Spinner(this.getActivity());
                spinner.setLayoutParams(new TableLayout.LayoutParams(-2, -2, 1.0F));
                // The tag becomes the parameter name in submitSearch. Example: tag "field" with
                // value "title" adds "&parameter=field:title".
                spinner.setTag(id);
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter(this.getActivity(), android.R.layout.simple_spinner_item, titles.toArray(new String[0]));
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(spinnerArrayAdapter);

                spinnerContainer.addView(spinner);
            }
        }
        String isUseSelectorAtSearch = this.getString(ResourceIds.StringRes.isUseSelectorAtSearch);
        // When the resource reads "false", the search icon gets a listener that does nothing when
        // tapped.
        if (isUseSelectorAtSearch.equals("false")) {
            searchIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                }
            });
        }

        searchDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the text also hides this button and the search button, through the text
                // watcher below.
                editText.setText("");
            }
        });

        // The search runs before the text is cleared, because submitSearch reads the box's text;
        // afterwards the soft keyboard is hidden.
        searchBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitSearch(editText);
                editText.setText("");
                // "input_method" is the system service name for the InputMethodManager.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService("input_method");
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        editText.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before,  int count) {
            }

            // The clear and search buttons show only while the box holds text, so an empty search
            // can be started only through the Enter key, where submitSearch shows its toast.
            public void afterTextChanged(Editable charSequence) {
                if (charSequence.length() > 0) {
                    searchDelete.setVisibility(View.VISIBLE);
                    searchBtn.setVisibility(View.VISIBLE);
                } else {
                    searchDelete.setVisibility(View.GONE);
                    searchBtn.setVisibility(View.GONE);
                }
            }
        });

        editText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled, so one press of Enter submits once. Other keys
                // return false so normal typing still reaches the box.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            submitSearch(editText);
                            editText.setText("");
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService("input_method");
                            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            return true;
                    }
                }
                return false;
            }
        });

        btnBarCodeScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PackageManager pm = getActivity().getPackageManager();
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                // Checks that some installed app handles the scan action before starting it; if
                // none does, a dialog offers to open the store page of a scanner app.
                List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                boolean isIntentSafe = list.size() > 0;
                if (isIntentSafe) {
                    Intent zxing = new Intent("com.google.zxing.client.android.SCAN");
                    // The scan result comes back to onActivityResult, which acts only on this same
                    // request code.
                    startActivityForResult(zxing, AppConfig.requestCode.intValue());
                } else {
                    showMarketPrompt("發生錯誤!", "請上Google Play下載條碼掃描器程式", true);
                }
            }
        });
        AppConfig.logDebug("onCreateView");
        AppConfig.logDebug("needLogin:" + this.needLogin);
    }

    /**
     * Builds the three-row list for browsing by teacher, department or course. Each row shows the
     * number of distinct values of that column in SpecifiedBook, and a tap opens
     * BookCategoryFragment for that column.
     */
    protected final void setupFunctionList() {
        AppConfig.logDebug("setListView");
        List<Map<String, Object>> functionItems = new ArrayList();
        List<String> namesTop = new ArrayList();
        List<String> namesLeft = new ArrayList();
        List<String> namesRight = new ArrayList();

        // Rebuilds the activity's options menu before the list is set up.
        this.getActivity().invalidateOptionsMenu();

        Map<String, Object> teachersMap = new HashMap();
        teachersMap.put("functionName", "依開課教師");
        // Each count comes from one COUNT(DISTINCT column) query through queryCount, which returns
        // "0" when the query fails.
        String teacherCount = this.queryCount("SELECT COUNT(DISTINCT  teacherName ) FROM SpecifiedBook");
        teachersMap.put("count", teacherCount);
        teachersMap.put("type", "teacherName");
        teachersMap.put("image", "images/teacher.gif");
        functionItems.add(teachersMap);

        Map<String, Object> departmentsMap = new HashMap();
        departmentsMap.put("functionName", "依開課系所");
        String departmentCount = this.queryCount("SELECT COUNT(DISTINCT  department) FROM SpecifiedBook");
        departmentsMap.put("count", departmentCount);
        departmentsMap.put("type", "department");
        departmentsMap.put("image", "images/department.gif");
        functionItems.add(departmentsMap);

        Map<String, Object> coursesMap = new HashMap();
        coursesMap.put("functionName", "依課程名稱");
        String courseCount = this.queryCount("SELECT COUNT(DISTINCT  courseName ) FROM SpecifiedBook");
        coursesMap.put("count", courseCount);
        coursesMap.put("type", "courseName");
        coursesMap.put("image", "images/class.gif");
        functionItems.add(coursesMap);

        // bindTop and viewIdsForTop are parallel: functionName goes to the "title" view, count to
        // "bubble" and image to "image".
        List<String> bindTop = new ArrayList();
        bindTop.add("functionName");
        bindTop.add("count");
        bindTop.add("image");
        List<String> viewIdsForTop = new ArrayList();
        viewIdsForTop.add("title");
        viewIdsForTop.add("bubble");
        viewIdsForTop.add("image");

        // Four empty strings are passed to the adapter as its names list.
        namesTop.add("");
        namesTop.add("");
        namesTop.add("");
        namesTop.add("");

        ListView list = contentView.findViewById(ResourceIds.IdRes2.listView);
        ListPageAdapter adapter = new ListPageAdapter(this.getActivity(), functionItems, namesTop, bindTop, viewIdsForTop, this.actionMode, null, list);
        this.listAdapter = adapter;
        ((ListPageAdapter)adapter).submitter = this;
        list.setAdapter(adapter);
        list.setOnTouchListener(pageScrollListener);
        // Sizes the list to its three rows, as done for the hyperlink list.
        setListViewHeight(list);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("text", (String)(((Map)(functionItems.get(position))).get("functionName")));
                // The "type" passed on is the column name that was counted for that row:
                // teacherName, department or courseName.
                bundle.putString("type", (String)(((Map)(functionItems.get(position))).get("type")));
                Fragment targetFragment = new BookCategoryFragment();
                targetFragment.setArguments(bundle);
                ft.replace(ResourceIds.IdRes2.realtabcontent, targetFragment);
                ft.setTransition(0);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    /**
     * Runs a single-column query on the app database and returns the first column of the last row
     * as text. It returns "0" when there are no rows or when any exception is thrown.
     */
    private String queryCount(String sql) {
        String count = "0";
        this.dbHelper = new AppDatabaseHelper(this.getActivity());
        // Opens the database afresh on every call; both the cursor and the database are closed on
        // the normal path.
        this.db = this.dbHelper.getWritableDatabase();
        try {
            this.cursor = this.db.rawQuery(sql, null);
            this.cursor.moveToFirst();

            // A COUNT query yields one row, so the loop runs once and count takes that row's
            // value.
            while (!this.cursor.isAfterLast()) {
                AppConfig.logDebug("" + this.cursor.getString(0));
                count = this.cursor.getString(0);
                this.cursor.moveToNext();
            }
            this.cursor.close();
            this.db.close();
        } catch (Exception e) {
            StringBuilder errMsg = new StringBuilder("error @ getCount:");
            errMsg.append(e.getLocalizedMessage());
            return "0";
        }

        return count;

    }

    public void onStart() {
        AppConfig.logDebug("onStart");
        super.onStart();
    }

    /**
     * Ends any contextual action mode the function-list adapter started, then cancels pending
     * tasks so that no listener acts on the stopped screen.
     */
    public void onStop() {
        AppConfig.logDebug("onStop");
        if (this.listAdapter != null) {
            this.actionMode = ((ListPageAdapter)this.listAdapter).actionMode;
            if (this.actionMode != null) {
                this.actionMode.finish();
                AppConfig.logDebug("finish");
            }

            this.actionMode = null;
        }

        cancelTasks();
        super.onStop();
    }

    @Override
    protected final void loadPage() {
        this.libraryConfig = UserSession.getInstance();
        this.bookQueryTask = new AccountTask(this.getActivity(), this.libraryConfig, "BookSearchModel:BookQueryItems");
        this.bookQueryTask.addListener(new TaskListener() {
            public void onFinished() {
                if (bookQueryTask.getHandler() != null && bookQueryTask.isSucceeded()) {
                    searchOptions = ((MultiSectionXmlHandler)bookQueryTask.getHandler()).items;
                    spinnerItems = ((MultiSectionXmlHandler)bookQueryTask.getHandler()).sections;
                    // If the options list is null, no spinners are built and the other two tasks
                    // are never started.
                    if (searchOptions != null) {
                        for (int i = 0; i < searchOptions.size(); i++) {
                            HyLibSpecialClassInfoFragment.this.titles.add((searchOptions.get(i)).get("text").toString());
                            HyLibSpecialClassInfoFragment.this.values.add((searchOptions.get(i)).get("value").toString());
                        }
                        // Builds the spinners and search handlers now that spinnerItems is known.
                        cancelAction();
                        // Each task starts only when its zone is enabled and its field has been
                        // set by the code below.
                        if (getString(ResourceIds.StringRes.show_teacher_zone).equals("true") && specialClassTask != null) {
                            specialClassTask.execute();
                        }
                        if (getString(ResourceIds.StringRes.show_new_books_zone).equals("true") && newBooksTask != null) {
                            newBooksTask.execute();
                        }
                    }
                }
            }
        });
        this.bookQueryTask.execute();
        if (this.getString(ResourceIds.StringRes.show_teacher_zone).equals("true")) {
            this.specialClassTask = new InfoListTask(this.getActivity(), this.libraryConfig, "BookSearchModel:SpecialClassInfo");
            this.specialClassTask.addListener(new TaskListener() {
                public void onFinished() {
                    if (specialClassTask.getHandler() != null) {
                        if (specialClassTask.isSucceeded()) {
                            try {
                                // Each row from the server becomes one SpecifiedBook row:
                                // className goes to courseName, orgName to department and count to
                                // numOfBooks.
                                List<Map<String, String>> rows = ((RowListHandler)specialClassTask.getHandler()).rows;
                                HyLibSpecialClassInfoFragment.this.dbHelper = new AppDatabaseHelper(HyLibSpecialClassInfoFragment.this.getActivity());
                                HyLibSpecialClassInfoFragment.this.db = HyLibSpecialClassInfoFragment.this.dbHelper.getWritableDatabase();

                                for (int i = 0; i < rows.size(); i++) {
                                    ContentValues values = new ContentValues();
                                    values.put("scId", rows.get(i).get("scId"));
                                    values.put("courseName", (rows.get(i)).get("className"));
                                    values.put("department", (rows.get(i)).get("orgName"));
                                    values.put("teacherName", (rows.get(i)).get("teacherName"));
                                    values.put("numOfBooks", (rows.get(i)).get("count"));
                                    AppConfig.logDebug(String.valueOf(values));

                                    // A row rejected by the table's constraints throws
                                    // SQLiteConstraintException, which is ignored, so that row is
                                    // skipped and the rest still insert.
                                    try {
                                        AppConfig.logDebug(String.valueOf(HyLibSpecialClassInfoFragment.this.db.insertOrThrow("SpecifiedBook", null, values)));
                                    } catch (SQLiteConstraintException ignored) {
                                    }
                                }

                                // The database is closed before setupFunctionList, which reopens
                                // it through queryCount to read the new counts.
                                HyLibSpecialClassInfoFragment.this.db.close();
                                HyLibSpecialClassInfoFragment.this.setupFunctionList();
                            } catch (NullPointerException e) {
                                HyLibSpecialClassInfoFragment.this.db.close();
                            }
                        }
                    }
                }
            });
        }

        if (this.getString(ResourceIds.StringRes.show_new_books_zone).equals("true")) {
            this.newBooksTask = new BookHoldTask(this.getActivity(), this.libraryConfig, "BookSearchModel:NewBookList");
            this.newBooksTask.addListener(new TaskListener() {
                public void onFinished() {
                    if (newBooksTask.getHandler() != null && newBooksTask.isSucceeded()) {
                        // The search-option titles and values are replaced by new empty lists once
                        // the new books arrive.
                        titles = new ArrayList();
                        values = new ArrayList();
                        newBooks = ((BookDetailResult)newBooksTask.getHandler()).itemList;
                        newBookTargets = ((BookDetailResult)newBooksTask.getHandler()).targetList;
                        newBookParams = ((BookDetailResult)newBooksTask.getHandler()).parameterList;
                        newBookKeys = ((BookDetailResult)newBooksTask.getHandler()).fieldNameList;
                        newBookKeyTypes = ((BookDetailResult)newBooksTask.getHandler()).fieldTypeList;

                        // Sizes come from integer resources in dp, scaled to pixels. Example: a
                        // width of 80 at density 2.0 gives 160 px.
                        float scale = HyLibSpecialClassInfoFragment.this.getActivity().getResources().getDisplayMetrics().density;
                        int imageWidth = (int)((float)HyLibSpecialClassInfoFragment.this.getActivity().getResources().getInteger(ResourceIds.IntegerRes.lib_book_query_new_books_image_width) * scale);
                        int imageHeight = (int)((float)HyLibSpecialClassInfoFragment.this.getActivity().getResources().getInteger(ResourceIds.IntegerRes.lib_book_query_new_books_image_height) * scale);
                        StringBuilder sb = new StringBuilder("density:");
                        sb.append(scale);
                        sb.append(",width:");
                        sb.append(imageWidth);
                        sb.append(",height:");
                        sb.append(imageHeight);

                        // One image button per new book is added to this container, in list order.
                        LinearLayout imageZone = contentView.findViewById(ResourceIds.IdRes2.new_books_container);
                        int i = 0;

                        for (Map<String, Object> stringObjectMap : newBooks) {
                            sb = new StringBuilder("sid = ");
                            sb.append(stringObjectMap.get("sid"));
                            sb.append(", imgUrl = ");
                            sb.append(stringObjectMap.get("imgUrl"));
                            String imageUrl = stringObjectMap.get("imgUrl").toString();
                            if (imageUrl != null) {
                                final ImageButton button = new ImageButton(HyLibSpecialClassInfoFragment.this.getActivity());
                                ViewGroup.LayoutParams imageBtnLayoutParams = new ViewGroup.LayoutParams(imageWidth, imageHeight);
                                button.setLayoutParams(imageBtnLayoutParams);
                                ViewGroup.MarginLayoutParams btnMarginParams = new ViewGroup.MarginLayoutParams(button.getLayoutParams());
                                // The margins are in pixels: 8 on the left and right, 5 on the top
                                // and bottom.
                                btnMarginParams.setMargins(8, 5, 8, 5);
                                LinearLayout.LayoutParams imageBtnLayoutParams2 = new LinearLayout.LayoutParams(btnMarginParams);
                                button.setLayoutParams(imageBtnLayoutParams2);
                                // The tag is the running count of buttons made, which the click
                                // handler uses as the index into newBooks, newBookTargets and
                                // newBookParams.
                                button.setTag(i);
                                button.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        ImageButton theButton = (ImageButton)view;
                                        StringBuilder clickLog = new StringBuilder("click on ");
                                        clickLog.append(theButton.getTag());
                                        Map<String, Object> newBook = newBooks.get(Integer.valueOf(theButton.getTag().toString()));
                                        StringBuilder bookLog = new StringBuilder("book id = ");
                                        bookLog.append(newBook.get("sid"));
                                        int id = Integer.valueOf(theButton.getTag().toString());
                                        // A tap opens a screen only when the book's target map has
                                        // a targetType; otherwise the tap does nothing.
                                        if (newBookTargets.get(id).get("targetType") != null) {
                                            Bundle bundle = new Bundle();

                                            // The first field typed "title" gives both "text" and
                                            // "title"; if no field has that type, neither key is
                                            // set.
                                            for(int j = 0; j < newBookKeys.size(); ++j) {
                                                AppConfig.logDebug(newBookKeys.get(j));
                                                if ((newBookKeyTypes.get(j) != null) && (newBookKeyTypes.get(j)).equals("title")) {
                                                    AppConfig.logDebug((String)newBooks.get(id).get(newBookKeys.get(j)));

                                                    bundle.putString("text", (String)newBooks.get(id).get(newBookKeys.get(j)));
                                                    bundle.putString("title", (String)newBooks.get(id).get(newBookKeys.get(j)));
                                                    break;
                                                }
                                            }

                                            String module = (String)((Map)newBookTargets.get(id)).get("module");
                                            String method = (String)((Map)newBookTargets.get(id)).get("method");
                                            bundle.putString("targetType", (String)(((Map)(newBookTargets.get(id))).get("targetType")));
                                            bundle.putString("targetUrl", (String)(((Map)(newBookTargets.get(id))).get("targetUrl")));
                                            bundle.putString("targetId", (String)(((Map)(newBookTargets.get(id))).get("targetId")));
                                            bundle.putString("updateMode", (String)(((Map)(newBookTargets.get(id))).get("updateMode")));
                                            bundle.putString("module", (String)(((Map)(newBookTargets.get(id))).get("module")));
                                            bundle.putString("method", method);
                                            bundle.putString("needLogin", (String)(((Map)(newBookTargets.get(id))).get("needLogin")));
                                            bundle.putString("actioni", module + ":" + method);
                                            AppConfig.logDebug(newBookParams.size() + ",method:" + method + ",module:" + (String)(((Map)(newBookTargets.get(id))).get("module")));
                                            // The action is built only when the server sent
                                            // parameter lists. In that case newBookParams must
                                            // hold an entry for this book's index. Example: module
                                            // M, method X and parameters [{name:id, value:5}] give
                                            // "M:X&parameter=id:5".
                                            if (newBookParams.size() > 0) {
                                                ArrayList<Map<String, String>> tmpParamMapList = newBookParams.get(id);
                                                String paraLink = "";

                                                // Each parameter map adds "&parameter=name:value" in
                                                // list order.
                                                for(int i = 0; i < tmpParamMapList.size(); ++i) {
                                                    Map<String, String> tmpMap = tmpParamMapList.get(i);
                                                    paraLink = paraLink + "&parameter=" + (String)tmpMap.get("name") + ":" + (String)tmpMap.get("value");
                                                }

                                                bundle.putString("action", newBookTargets.get(id).get("module").toString() + ":" + newBookTargets.get(id).get("method").toString() + paraLink);
                                            }

                                            // AppConfig.openTargetFragment chooses and opens the
                                            // next screen from the Bundle's target fields.
                                            AppConfig.openTargetFragment(getActivity(), bundle);
                                        }
                                    }
                                });
                                button.setBackgroundColor(805306368);
                                imageZone.addView(button);
                                // The task can finish after the fragment has left its activity, so
                                // the image load is skipped when there is no activity.
                                if (HyLibSpecialClassInfoFragment.this.getActivity() != null) {
                                    com.bumptech.glide.Glide.with(HyLibSpecialClassInfoFragment.this.getActivity()).load(imageUrl)
                                            .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).apply(com.bumptech.glide.request.RequestOptions.fitCenterTransform())
                                            .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable com.bumptech.glide.load.engine.GlideException exception, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                                            StringBuilder e = new StringBuilder("TargetTypeHyLibSpecialClassInfo,Exception:");
                                            e.append(exception.toString());
                                            button.setVisibility(View.VISIBLE);
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                            button.setVisibility(View.VISIBLE);
                                            return false;
                                        }
                                    }).into(button);
                                }
                                ++i;
                                // At most 30 cover buttons are made, however many books the server
                                // returns.
                                if (i >= 30) {
                                    break;
                                }
                            }
                        }
                    }
                }
            });
        }

    }

    public void onDestroy() {
        // Cancels the tasks again and closes any cursor left by queryCount.
        cancelTasks();
        if (this.cursor != null) {
            this.cursor.close();
        }

        super.onDestroy();
    }

    /**
     * Handles the scanner result. A QR code goes to handleBarcode as a QR code, and an EAN-13 code
     * that starts with 977 or 978 goes there as a plain code. Any other EAN-13 code is dropped
     * silently, and other formats show a dialog.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        AppConfig.logDebug("requestCode=".concat(String.valueOf(requestCode)));
        AppConfig.logDebug("resultCode=".concat(String.valueOf(resultCode)));
        if (requestCode == AppConfig.requestCode.intValue()) {
            this.getActivity();
            // -1 is Activity.RESULT_OK and 0 is Activity.RESULT_CANCELED; other result codes do
            // nothing.
            if (resultCode == -1) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                AppConfig.logDebug("contents = " + contents.toString());
                AppConfig.logDebug("format = ".concat(String.valueOf(format)));
                if ("QR_CODE".equals(format)) {
                    handleBarcode(contents.toString(), true);
                } else if ("EAN_13".equals(format)) {
                    // A 977 prefix marks a serial code and a 978 prefix a book code; submitQuery2
                    // uses the same two prefixes.
                    if ("977".equals(contents.subSequence(0, 3))) {
                        handleBarcode(contents.toString(), false);
                    } else if ("978".equals(contents.subSequence(0, 3))) {
                        AppConfig.logDebug("content starts with 978");
                        handleBarcode(contents.toString(), false);
                    }
                } else {
                    this.showMarketPrompt("讀取條碼號成功", "但格式" + format + "不支援", false);
                }
            } else {
                this.getActivity();
                if (resultCode == 0) {
                    this.showMarketPrompt("讀取條碼號失敗", "使用者取消", false);
                }
            }
        }
    }

    /**
     * A QR code first runs a task on actionUrl and, once that task has a handler, opens the detail
     * screen for the id found in the code. Any other code goes straight to submitQuery2.
     */
    private void handleBarcode(final String barcode, final boolean isQrCode) {
        AppConfig.logDebug("setBarCodeId(" + barcode + ", " + isQrCode + ")@2, action = " + this.actionUrl);
        if (isQrCode) {
            this.bookQueryTask = new AccountTask(this.getActivity(), this.libraryConfig, this.actionUrl);
            this.bookQueryTask.addListener(new TaskListener() {
                public void onFinished() {
                    AppConfig.logDebug("isGetResult = " + bookQueryTask.isSucceeded());
                    if (bookQueryTask.getHandler() != null) {
                        if (isQrCode) {
                            // The id is the text after the last "=", minus the final character.
                            // Example: "x=55Z" gives "55". With no "=", the text starts from index
                            // 0.
                            String id = (String)barcode.subSequence(barcode.lastIndexOf("=") + 1, barcode.length() - 1);
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            Bundle b = new Bundle();
                            b.putString("text", "條碼查詢");
                            b.putString("module", "BookSearchModel");
                            b.putString("method", "GetBookDetail");
                            b.putString("action", "BookSearchModel:GetBookDetail&parameter=id:" + id);
                            // The detail screen gets a GetBookDetail action carrying that id and
                            // replaces the tab content with a back-stack entry.
                            Fragment newFragment = new BookDetailFragment();
                            newFragment.setArguments(b);
                            ft.replace(ResourceIds.IdRes2.realtabcontent, newFragment);
                            ft.setTransition(0);
                            ft.addToBackStack(null);
                            ft.commit();
                        } else {
                            AppConfig.logDebug("submitQuery(" + barcode + ")");
                            submitQuery2(barcode);
                        }
                    }

                }
            });
            this.bookQueryTask.execute();
        } else {
            this.submitQuery2(barcode);
        }

    }

    /**
     * A 977 prefix searches by ISSN and a 978 prefix by ISBN. Example: "9789571234567" gives
     * "BookSearchModel:BookQuery&parameter=input:9789571234567&parameter=field:ISBN". Any other
     * prefix leaves action null. onActivityResult only forwards 977 and 978 codes.
     */
    private void submitQuery2(String barcode) {
        AppConfig.logDebug("submitQuery(" + barcode + ")");
        FragmentTransaction ft = this.getActivity().getSupportFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("text", this.titleText);
        bundle.putString("module", "BookSearchModel");
        bundle.putString("method", "BookQuery");
        String action = null;
        if ("977".equals(barcode.subSequence(0, 3))) {
            action = "BookSearchModel:BookQuery&parameter=input:" + barcode + "&parameter=field:ISSN";
            bundle.putString("search_field", "ISSN");
        } else if ("978".equals(barcode.subSequence(0, 3))) {
            action = "BookSearchModel:BookQuery&parameter=input:" + barcode + "&parameter=field:ISBN";
            bundle.putString("search_field", "ISBN");
        }

        // The action can be null only for prefixes other than 977 and 978, which onActivityResult
        // does not pass in.
        bundle.putString("action", action);
        bundle.putBoolean("zero", true);
        bundle.putString("keyword", barcode);
        AppConfig.logDebug(action);
        Fragment targetFragment = new TargetTypeListFragment();
        targetFragment.setArguments(bundle);
        ft.replace(ResourceIds.IdRes2.realtabcontent, targetFragment);
        ft.setTransition(0);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Shows a one-button dialog. When openMarket is true, the button opens the scanner app's store
     * page; otherwise it only closes the dialog.
     */
    private void showMarketPrompt(String title, String message, final boolean openMarket) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.getActivity());
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton("確認", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                if (openMarket) {
                    String appName = "com.google.zxing.client.android";
                    Intent i = new Intent();

                    try {
                        // Tries the market: scheme first. If no app handles it,
                        // ActivityNotFoundException leads to the same page opened through the web
                        // address.
                        i = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + String.valueOf(appName)));
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        i = new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + String.valueOf(appName)));
                        startActivity(i);
                    }
                }

            }
        });
        dialog.show();
    }

    /**
     * Sets the list's height to the sum of its measured rows plus the dividers between them.
     * Example: three rows of 100 px with a 2 px divider give 300 + 2 × 2 = 306.
     */
    private static void setListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;

        int height = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as the convertView, so the adapter can reuse
            // one view for all measurements.
            listItem = listAdapter.getView(i, listItem, listView);
            if (i == 0) {
                // Only the first row gets layout params, which measure() needs; later rows reuse
                // that same view when the adapter recycles it.
                listItem.setLayoutParams(new ViewGroup.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels, with interruption, each of the three main tasks that exists and has not finished.
     */
    private void cancelTasks() {
        if (this.bookQueryTask != null && this.bookQueryTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.bookQueryTask.cancel(true);
        }

        if (this.specialClassTask != null && this.specialClassTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.specialClassTask.cancel(true);
        }

        if (this.newBooksTask != null && this.newBooksTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.newBooksTask.cancel(true);
        }

    }

    // Opens the HyRead reader when installed, otherwise offers to download it.
    static void openHyReadApp(HyLibSpecialClassInfoFragment fragment) {
        // The external reader opens only when its package is installed and the fragment still has
        // an activity.
        if (AppConfig.isPackageInstalled(fragment.getActivity(), "com.hyread.reader.v3")) {
            if (fragment.getActivity() != null) {
                fragment.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("hyreader://booklibrary/kinmen/do")));
            }
        } else {
            // One listener handles both the yes and no buttons of the download prompt.
            HyReadDownloadListener listener = new HyReadDownloadListener(fragment);
            new AlertDialog.Builder(fragment.getActivity())
                    .setMessage("您需安裝「HyRead 3」來開啟此App。是否要至Google Play下載？")
                    .setPositiveButton("是", listener).setNegativeButton("否", listener).show();
        }
    }

    /**
     * Opens the URL with an implicit VIEW intent. startActivity throws ActivityNotFoundException
     * when no installed app can handle it.
     */
    static void openUrl(HyLibSpecialClassInfoFragment fragment, String url) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        fragment.startActivity(intent);
    }
}
