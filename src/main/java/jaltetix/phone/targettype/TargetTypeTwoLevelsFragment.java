/*
 * Shows a catalog page whose content comes from a network request, either as a tabbed list with
 * category buttons and optional keyword search, or as stacked category headers each followed by a
 * swiping pager of articles. onCreate reads the page title, source id and search flag from the
 * arguments, onCreateView inflates the layout and wires the search box, and onResume finds the
 * views and either redraws already loaded data or starts a GET request whose result the
 * CatalogParser reports back through onResult. displayData then picks the layout from the parser's
 * display type. A daemon timer started in each onResume and cancelled in onPause sends messages to
 * a handler that advances every section pager. onCreateView must have run before onResume, because
 * onResume reads its views from contentView.
 */
package jaltetix.phone.targettype;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import jaltetix.phone.adapter.TwoLevelTabAdapter;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.FlurryHelper;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.targettype.kaohsiungbus.CatalogParser;
import jaltetix.phone.targettype.kaohsiungbus.CatalogParser.Article;
import jaltetix.phone.targettype.kaohsiungbus.CatalogParser.Category;
import jaltetix.phone.targettype.kaohsiungbus.CatalogParser.DisplayType;
import jaltetix.phone.targettype.kaohsiungbus.ResultCallback;
import jaltetix.phone.targettype.hylib.QuestionnaireFragment;
import jaltetix.phone.utils.NetworkRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/** 這個Fragment是用於兩層式 list page. */
public class TargetTypeTwoLevelsFragment extends Fragment implements ResultCallback {

    /**
     * Root view inflated in onCreateView; onResume and the drawing methods look up all their child
     * views through it.
     */
    protected View contentView;
    private final String logTag = "TargetTypeTwoLevelsLP";
    public Context context;

    /**
     * Page title taken from the arguments; used for the activity title and the page-view log
     * entry.
     */
    private String pageAction;
    /**
     * Source id for the CatalogParser and the key that onResult compares against, so only results
     * for this page are displayed.
     */
    public String listUrl;
    // controls for links
    private ListView listView;
    private ScrollView sectionScrollView;
    private LinearLayout sectionContainer;
    /**
     * Created once by setupListView and then kept, so the category buttons and the search box can
     * swap its entries in place.
     */
    TwoLevelTabAdapter listAdapter;
    private List<Category> categories;
    /**
     * One ViewPager per section-page category, in categoryOrder order; the refresh handler walks
     * this list on each timer tick.
     */
    private List<ViewPager> pagers;
    // end of controls for links
    CatalogParser dataModel;
    private ProgressBar progressBar;
    private boolean searchEnabled;
    EditText searchText;
    Button clearSearchButton;
    /**
     * Index into dataModel.categoryOrder of the highlighted tab; it is also the category passed to
     * getFilteredArticles for the list and for item clicks.
     */
    int selectedCategory = 0;
    /**
     * Screen width in pixels, read in onResume; section pages are laid out at this width.
     */
    private int screenWidth = 0;

    // auto refresh process
    private Handler refreshHandler;
    private Timer refreshTimer;
    private boolean refreshEnabled = true;
    private boolean resumed;

    /**
     * The handler belongs to the looper of the thread that builds the fragment, so pager changes
     * run there and not on the timer's background thread, which only posts messages of type 1.
     */
    public TargetTypeTwoLevelsFragment() {
        refreshHandler = new Handler() {
            @Override
            public final void handleMessage(final Message message) {
                if (message.what == 1) {
                    AppConfig.logDebug("next page");
                    // advance every pager to its next page, wrapping around without animation
                    if (pagers != null && pagers.size() > 0) {
                        for (int i = 0; i < pagers.size(); i++) {

                            int numPages = pagers.get(i).getAdapter().getCount();
                            if (numPages > 1) {
                                // Moves one page forward and wraps to the first. With 3 pages and
                                // page 2 showing, (2 + 1) % 3 = 0, so the pager jumps back to page
                                // 0 without animation; any other step slides smoothly. Pagers with
                                // zero or one page are left alone.
                                int nextPage = (pagers.get(i).getCurrentItem() + 1) % numPages;
                                boolean smooth = (nextPage == 0) ? false : true;
                                pagers.get(i).setCurrentItem(nextPage, smooth);
                            }
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onStop() {
        AppConfig.logDebug("onStop");
        super.onStop();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.logDebug("onCreate");
        Bundle arguments = getArguments();
        context = getActivity();
        // The arguments Bundle must be set before the fragment is created; there is no null check
        // on it here.
        pageAction = arguments.getString(AppConfig.textAttr);
        if (pageAction == null) {
            this.pageAction = arguments.getString(AppConfig.textAttr);
        }
        // A listUrl assigned before onCreate is kept; the argument only fills it in when it is
        // still null.
        if (listUrl == null) {
            listUrl = arguments.getString(AppConfig.targetIdAttr);
        }
        String enableLocalSearch = arguments.getString(AppConfig.enableLocalSearchAttr);
        if (enableLocalSearch != null) {
            // Search is turned on only by a case-insensitive "true"; a missing or other value
            // leaves it off.
            if (enableLocalSearch.equalsIgnoreCase("true")) {
                searchEnabled = true;
            }
        }
        FlurryHelper.logPageView(this.pageAction);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        AppConfig.setTitleAndResetIcon(getActivity(), this.pageAction);
        // Views already in the container are removed first, and the page is inflated without
        // attaching, leaving the fragment manager to add it.
        container.removeAllViews();
        AppConfig.logDebug("onCreateView");
        View v = inflater.inflate(ResourceIds.LayoutRes.two_level_list_page, container, false);
        contentView = v;
        // The search panel stays in its layout state unless search was enabled in onCreate; only
        // then are the text and clear-button fields set.
        if (searchEnabled) {
            LinearLayout searchPanel =
                    (LinearLayout) contentView.findViewById(ResourceIds.IdRes2.searchPanel);
            searchPanel.setVisibility(View.VISIBLE);
            clearSearchButton =
                    (Button) contentView.findViewById(ResourceIds.IdRes2.btnClearSearchText);
            clearSearchButton.setVisibility(View.GONE);
            searchText = (EditText) contentView.findViewById(ResourceIds.IdRes2.txtSearchText);
            // Clearing the text goes back through the TextWatcher below, which resets the keyword
            // and hides this button again.
            clearSearchButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(final View v) {
                    searchText.setText("");
                }
            });
            // searchText
            searchText.addTextChangedListener(new TextWatcher() {

                public void onTextChanged(final CharSequence s, final int start, final int before,
                        final int count) {
                    // Each edit stores the keyword on the parser and rebuilds the list from
                    // getFilteredArticles for the current category, so the list, tab clicks and
                    // item clicks all see the same filtered entries. The clear button shows only
                    // while the keyword is not empty.
                    String newKeyword = s.toString();
                    dataModel.keyword = newKeyword;
                    int clearSearchVis = (newKeyword.length() > 0) ? View.VISIBLE : View.GONE;
                    clearSearchButton.setVisibility(clearSearchVis);
                    // Before setupListView has run there is no adapter yet; the keyword is still
                    // stored and takes effect when the list is first built.
                    if (listAdapter != null) {
                        List<Article> entries = dataModel.getFilteredArticles(selectedCategory);
                        listAdapter.replaceEntries(entries);
                        listAdapter.notifyDataSetChanged();
                    }
                }

                public void afterTextChanged(final Editable s) {
                }

                public void beforeTextChanged(final CharSequence s, final int start,
                        final int count, final int after) {
                }
            });
        }
        AppConfig.logDebug("onCreateView, contentView = " + contentView);
        return v;
    }

    @Override
    public void onPause() {
        AppConfig.logDebug("onPause");
        // The refresh timer is cancelled here so pagers are not advanced while the page is in the
        // background; onResume builds a new one.
        resumed = false;
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        super.onPause();
    }

    /** 開始 */
    @Override
    public void onStart() {
        AppConfig.logDebug("onStart");
        super.onStart();
    }

    /**
     * Set by onResult once this page's data has been parsed; it lets a later onResume redraw from
     * the kept parser without another request.
     */
    private boolean dataLoaded = false;

    @Override
    public void onResume() {
        super.onResume();
        AppConfig.logDebug("onResume");
        // Views are looked up again on every resume, so the fields point into the current
        // contentView even after the view was recreated.
        listView = (ListView) contentView.findViewById(ResourceIds.IdRes2.main_list_view);
        sectionScrollView =
                (ScrollView) contentView.findViewById(ResourceIds.IdRes2.section_style_scrollview);
        sectionContainer = (LinearLayout) contentView
                .findViewById(ResourceIds.IdRes2.section_style_views_container);
        if (pageAction != null) {
            if (pageAction.length() > 0) {
                MainTabActivity.setTitleText(pageAction);
            }
        }
        progressBar = (ProgressBar) contentView.findViewById(ResourceIds.IdRes2.progress_bar);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Read before displayData so section pages get the current width, for example after a
        // rotation.
        screenWidth = dm.widthPixels;

        if (dataLoaded && dataModel != null) {
            AppConfig.logDebug("display loaded data directly");
            displayData();
        } else if (listUrl != null) {
            if (listUrl.length() > 0) {
                // A fresh parser is created per request and registers this fragment as listener;
                // the network request hands its response to the parser, which calls onResult with
                // its source url.
                dataModel = new CatalogParser(listUrl);
                dataModel.listener = this;
                String urlStr = AppConfig.serviceRoot + dataModel.sourceUrl;
                AppConfig.logDebug("urlStr = ".concat(String.valueOf(urlStr)));
                NetworkRequest request = new NetworkRequest();
                request.callback = dataModel;
                NetworkRequest.RequestTask task = request.new RequestTask();
                task.request = request;
                // The method check compares two constant strings, so the request is always sent as
                // GET with the XML format.
                if ("GET".equalsIgnoreCase("POST")) {
                    task.execute(urlStr, "POST", "XML", null);
                } else {
                    task.execute("" + urlStr, "GET", "XML");
                }
            }
        }
        // Any earlier timer is cancelled before a new one is made, so only one timer sends refresh
        // ticks at a time.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = new Timer(true);
        try {
            // First tick after 3000 ms, then one every 4000 ms; each tick moves every section
            // pager forward by one page.
            refreshTimer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    // instantiate the object
                    Message message = new Message();
                    message.what = 1;
                    refreshHandler.sendMessage(message);
                }
            }, 3000, 4000);
            refreshEnabled = true;
        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds the row of tab buttons from scratch, one per entry in categoryOrder, and does
     * nothing unless the display type is TAB.
     */
    private void drawCategoryButtons() {
        if (dataModel.displayType != DisplayType.TAB) {
            return;
        }
        LinearLayout categoryContainer =
                (LinearLayout) contentView.findViewById(ResourceIds.IdRes2.category_container);
        categoryContainer.removeAllViews();
        // With no category map the count is zero and the row is left empty after being cleared.
        int numCategories = (dataModel.categories == null) ? 0 : dataModel.categoryOrder.size();
        for (int i = 0; i < numCategories; i++) {
            Button btn = new Button(context);
            Category category = (dataModel.categories != null && i >= 0
                    && i < dataModel.categoryOrder.size())
                    ? (Category) dataModel.categories.get(dataModel.categoryOrder.get(i))
                    : null;
            String name = category.categoryName;
            btn.setText(name);
            // The button at selectedCategory gets the selected background and black text; every
            // other button gets the plain background and grey text.
            if (i != selectedCategory) {
                btn.setBackgroundResource(ResourceIds.DrawableRes.rectangle_button_bg);
                btn.setTextColor(0xff666666);
            } else {
                btn.setBackgroundResource(ResourceIds.DrawableRes.selected_rectangle_button_bg);
                btn.setTextColor(0xff000000);
            }
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            btn.setLayoutParams(params);
            // The index is stored as a string tag and parsed back on click, for example tag "2"
            // gives category 2.
            btn.setTag(String.valueOf(i));
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    int index = Integer.parseInt((String) v.getTag());

                    // Clicking the tab already selected does nothing. Otherwise the whole row is
                    // redrawn to move the highlight and the list entries are replaced with the new
                    // category's filtered articles.
                    if (index != selectedCategory) {
                        // re-draw list
                        selectedCategory = index;
                        drawCategoryButtons();
                        List<Article> entries = dataModel.getFilteredArticles(selectedCategory);
                        listAdapter.replaceEntries(entries);
                        listAdapter.notifyDataSetChanged();
                    }
                }
            });
            categoryContainer.addView(btn);
        }

    }

    /**
     * Builds the adapter on the first call only and then re-attaches it, because onResume may have
     * looked up a new ListView.
     */
    private void setupListView() {
        // 從parser裡拿出資料
        if (listAdapter == null) {
            AppConfig.logDebug("set adapter");
            List<Article> entries = dataModel.getFilteredArticles(selectedCategory);
            listAdapter = new TwoLevelTabAdapter(context, dataModel.fieldList, entries);
        }
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                // The filtered list is computed again with the current category and keyword, so
                // the clicked position maps to the same article the adapter is showing.
                List<Article> startList = dataModel.getFilteredArticles(selectedCategory);
                Article article = startList.get(position);
                String postId = article.targetId;
                Bundle targetParams = null;
                // Article types are compared without case. A "cp" article opens its target by id
                // through openTargetFragment.
                if (article.targetType.equalsIgnoreCase("cp")) {
                    targetParams = new Bundle();
                    // 如果是 cp 的 type 這裡做 receiver
                    targetParams.putString("targetType", "cp");
                    targetParams.putString("targetId", postId);
                } else if (article.targetType.equalsIgnoreCase("hylibForm")) {
                    for (Map.Entry entry : article.attributes.entrySet()) {
                        AppConfig.logDebug("hylibform with " + entry.getKey().toString() + ":" +
                                entry.getValue().toString());
                    }
                    // A hylibForm article needs both module and method attributes; they are joined
                    // as "module:method", for example module "vote" and method "list" give
                    // "vote:list", and a QuestionnaireFragment replaces the tab content and is
                    // added to the back stack.
                    if (article.attributes.containsKey("module")
                            && article.attributes.containsKey("method")) {
                        String action = (String) article.attributes.get("module") + ":"
                                + (String) article.attributes.get("method");
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction tx = fm.beginTransaction();
                        targetParams = new Bundle();
                        // Fixed title and name passed to the questionnaire fragment.
                        targetParams.putString("title", "\u7968\u9078\u6d3b\u52d5");
                        targetParams.putString("action", action);
                        targetParams.putString("name", "\u7968\u9078\u6d3b\u52d5");
                        QuestionnaireFragment questionnaire = new QuestionnaireFragment();
                        questionnaire.setArguments(targetParams);
                        tx.replace(ResourceIds.IdRes2.realtabcontent, questionnaire);
                        tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                        tx.addToBackStack(null);
                        tx.commit();
                    }
                    // 執行 投票
                } else {
                    String arg = "article.targetType = " + article.targetType;
                    AppConfig.logDebug(arg);
                }
                // Any article whose branch built a Bundle, including a hylibForm one after its
                // transaction commits, also gets every child value copied in as a string before
                // openTargetFragment is called. Other types are only logged.
                if (targetParams != null) {
                    for (Map.Entry entry : article.childValues.entrySet()) {
                        targetParams.putString(entry.getKey().toString(),
                                entry.getValue().toString());
                    }
                    AppConfig.openTargetFragment(getActivity(), targetParams);
                }
            }
        });
    }

    /**
     * Supplies one ArticlePageFragment per article of a single category; entries is set right
     * after construction and getCount reports 0 while it is null.
     */
    final class SectionPagerAdapter extends FragmentStatePagerAdapter {

        List<Article> entries;

        public SectionPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final Fragment getItem(final int i) {
            StringBuilder msg = new StringBuilder();
            msg.append("getItem(");
            msg.append(i);
            msg.append(")");
            int pageW = screenWidth;
            ArticlePageFragment fragment = new ArticlePageFragment();
            // Pages keep a fixed width-to-height ratio: a 1080-pixel-wide screen gives round(1080
            // × 0.38) = round(410.4) = 410 pixels high.
            int pageH = (int) Math.round(pageW * 0.38);
            fragment.width = pageW;
            fragment.height = pageH;
            fragment.article = entries.get(i);
            return fragment;

        }

        // getCount() - Returns the number of pages you have.
        @Override
        public final int getCount() {
            return entries != null ? entries.size() : 0;
        }
    }

    /**
     * Lays out, for each category in categoryOrder, a black header with the name and an optional
     * link button, followed by a ViewPager over that category's articles.
     */
    private void drawSectionPages() {
        List<Category> categoryList = new ArrayList<Category>();
        for (int i = 0; i < dataModel.categoryOrder.size(); i++) {
            categoryList.add((Category) dataModel.categories.get(dataModel.categoryOrder.get(i)));
        }
        categories = categoryList;
        int pageW = screenWidth;
        int pageH = (int) Math.round(pageW * 0.38);
        Random rn = new Random();
        // Density turns the dp sizes below into pixels: at density 2.0, 44 dp is 88 pixels and 52
        // dp is 104 pixels.
        float scale = context.getResources().getDisplayMetrics().density;
        // Pagers are not built again when the current container already holds at least as many
        // as categories, for example when data is displayed again on a later resume.
        if (pagers != null && sectionContainer.getChildCount() > 0) {
            if (pagers.size() >= categories.size()) {
                return; // avoid twice adding
            }
        } else {
            // A container with no children, as after a recreated view, starts a new pager list so
            // the refresh handler does not advance pagers that are no longer shown.
            pagers = new ArrayList<ViewPager>();
        }
        for (int i = 0; i < categories.size(); i++) {
            AppConfig.logDebug("drawSectionPagedUI() -> category " + i);
            String title = categories.get(i).categoryName;
            RelativeLayout header = new RelativeLayout(context);
            header.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            header.setBackgroundColor(Color.parseColor("#FF000000"));
            header.setPadding(5, 0, 0, 0);
            TextView headerTitle = new TextView(context);
            headerTitle.setText(title);
            headerTitle.setTextColor(Color.parseColor("#FFFFFFFF"));
            headerTitle.setTextSize(17);
            android.widget.RelativeLayout.LayoutParams labelParam =
                    new android.widget.RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            labelParam.addRule(RelativeLayout.CENTER_VERTICAL);
            headerTitle.setLayoutParams(labelParam);
            header.addView(headerTitle);
            String url = categories.get(i).url;
            if (url != null) {
                // A link button appears only for category urls starting with "http"; clicking it
                // opens the url with an ACTION_VIEW intent.
                if (url.startsWith("http")) {
                    boolean displayButtonWithText =
                            context.getResources().getBoolean(
                                    ResourceIds.BoolRes.use_two_levels_lp_section_url_text);
                    // When the resource flag asks for a text button but the label resource is
                    // empty, the flag is cleared so the earth icon button below is drawn instead.
                    if (displayButtonWithText) {
                        String labelText =
                                context
                                        .getResources().getString(
                                                ResourceIds.StringRes.two_levels_lp_section_url_text);
                        if (labelText.length() > 0) {
                            Button sectionButton = new Button(context);
                            sectionButton.setText(labelText);
                            android.widget.RelativeLayout.LayoutParams btnParam =
                                    new android.widget.RelativeLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            (int)
                                                    (44 * scale));
                            btnParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            btnParam.addRule(RelativeLayout.CENTER_VERTICAL);
                            sectionButton.setLayoutParams(btnParam);
                            sectionButton.setTextAppearance(context,
                                    android.R.style.TextAppearance_Medium);
                            sectionButton.setBackgroundColor(Color.parseColor("#30FFFFFF"));
                            sectionButton.setTextColor(Color.parseColor("#FFFFFFFF"));
                            final String sectionUrl = url;
                            sectionButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(final View v) {
                                    Intent intent =
                                            new Intent(Intent.ACTION_VIEW, Uri.parse(sectionUrl));
                                    startActivity(intent);
                                }
                            });
                            header.addView(sectionButton);
                            displayButtonWithText = true;
                        } else {
                            displayButtonWithText = false;
                        }
                    }
                    if (!displayButtonWithText) {
                        ImageButton sectionButton = new ImageButton(context);
                        sectionButton.setImageDrawable(
                                context.getResources()
                                        .getDrawable(ResourceIds.DrawableRes.btn_earth));
                        android.widget.RelativeLayout.LayoutParams btnParam =
                                new android.widget.RelativeLayout.LayoutParams(
                                        (int)
                                                (52
                                                        *
                                                        scale),
                                        (int)
                                                (44
                                                        *
                                                        scale));
                        btnParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        btnParam.addRule(RelativeLayout.CENTER_VERTICAL);
                        sectionButton.setScaleType(ImageView.ScaleType.FIT_XY);
                        sectionButton.setLayoutParams(btnParam);
                        sectionButton.setBackgroundColor(Color.parseColor("#00000000"));
                        final String sectionUrl = url;
                        sectionButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(final View v) {
                                Intent intent =
                                        new Intent(Intent.ACTION_VIEW, Uri.parse(sectionUrl));
                                startActivity(intent);
                            }
                        });
                        header.addView(sectionButton);
                    }
                }
            }
            sectionContainer.addView(header);
            ViewPager pager = new ViewPager(context);
            // Each pager gets an id from 10000 to 89999; a ViewPager needs an id to host fragment
            // pages.
            pager.setId(10000 + rn.nextInt(80000));
            pagers.add(pager);
            android.widget.LinearLayout.LayoutParams pagerParams =
                    new android.widget.LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // The pager's height is set to the same height as its pages, since its layout params
            // only ask for wrapped content.
            pagerParams.height = pageH;
            pager.setLayoutParams(pagerParams);
            String categoryId = categories.get(i).categoryId;
            List<Article> entries = dataModel.getArticlesByCategory(categoryId);
            SectionPagerAdapter adapter =
                    new SectionPagerAdapter(getFragmentManager());
            adapter.entries = entries;
            pager.setAdapter(adapter);
            sectionContainer.addView(pager);

        }

    }

    @Override
    public final void onResult(final String sourceUrl) {
        // Results for a different source url are ignored.
        if (sourceUrl.equals(listUrl)) {
            AppConfig.logDebug("listDataGotten, isFromCache:" + false);
            this.dataLoaded = true;
            displayData();
        }
    }

    /**
     * Shows the parsed data in the layout its display type selects. TAB shows the list and
     * category buttons and hides the section scroll view; SECTION_PAGE hides the list and category
     * row and draws the pagers. For any other display type nothing is changed, and the progress
     * bar keeps showing.
     */
    private void displayData() {
        AppConfig.logDebug("displayLoadedData");
        if (progressBar != null) {
            progressBar = (ProgressBar) contentView.findViewById(ResourceIds.IdRes2.progress_bar);
        }
        if (dataModel.displayType == DisplayType.TAB) {
            listView.setVisibility(View.VISIBLE);
            sectionScrollView.setVisibility(View.GONE);
            drawCategoryButtons();
            setupListView();
            progressBar.setVisibility(View.GONE);
        } else if (dataModel.displayType == DisplayType.SECTION_PAGE) {
            LinearLayout categoryContainer =
                    (LinearLayout) contentView.findViewById(ResourceIds.IdRes2.category_container);
            categoryContainer.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            sectionScrollView.setVisibility(View.VISIBLE);
            drawSectionPages();
            progressBar.setVisibility(View.GONE);
        }
    }

}
