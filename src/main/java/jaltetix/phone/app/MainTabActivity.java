/*
 * Builds the tab bar from a menu XML document, making one tab for each element found under each
 * Menu element. For each tab it picks the fragment class from that element's menuType, targetType,
 * module and related attributes. TabManager hosts the fragments in the realtabcontent container.
 * onCreate follows a fixed order: screen metrics, toolbar, TabHost setup, an optional home tab,
 * buildTabs, selection of the tab named by the intent's "id" extra, the tab scroller, then
 * title-bar styling. The activity and many of its views sit in static fields so other classes can
 * call the static helpers (badge, title, progress bar, tab selection, screen lock). Back actions
 * pop the fragment back stack before finishing, and "cp" notification intents open a content
 * fragment, waiting for resume if needed.
 */
package jaltetix.phone.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.base.BundleListFragment;
import jaltetix.phone.base.DateListFragment;
import jaltetix.phone.base.ExpandListFragment;
import jaltetix.phone.base.LinkListFragment;
import jaltetix.phone.base.PagerFragment;
import jaltetix.phone.base.SegmentTabFragment;
import jaltetix.phone.base.XmlListFragment;
import jaltetix.phone.lbs.BranchListFragment;
import jaltetix.phone.targettype.MultiLayerInfoFragment;
import jaltetix.phone.targettype.RssFragment;
import jaltetix.phone.targettype.TargetTypeCpFragment;
import jaltetix.phone.targettype.TargetTypeHtmlFragment;
import jaltetix.phone.targettype.TargetTypeSetting;
import jaltetix.phone.targettype.TargetTypeTwoLevelsFragment;
import jaltetix.phone.targettype.WebPageFragment;
import jaltetix.phone.targettype.hylib.AccountManagerFragment;
import jaltetix.phone.targettype.hylib.HyLibSpecialClassInfoFragment;
import jaltetix.phone.targettype.hylib.BorrowScannerFragment;
import jaltetix.phone.targettype.hylib.EResourceFragment;
import jaltetix.phone.targettype.hylib.LoginFragment;
import jaltetix.phone.targettype.hylib.LoginFragment2;
import jaltetix.phone.targettype.hylib.NewBookQueryFragment;
import jaltetix.phone.targettype.hylib.QrCodeOptionFragment;
import jaltetix.phone.targettype.hylib.TargetListFragment;
import jaltetix.phone.targettype.hylib.TargetTypeListFragment;
import jaltetix.phone.targettype.hylib.UserInfoFragment;
import jaltetix.phone.targettype.kaohsiungbus.BusListFragment;
import jaltetix.phone.targettype.kaohsiungbus.FoodsListFragment;
import jaltetix.phone.targettype.kaohsiungbus.KaohsiungBusStopFragment;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MainTabActivity
  extends AppCompatActivity
{
  /**
   * Maps each tab position to its indicator view. It is filled at the end of buildTabs and read by
   * the tab click listener and by updateTabBadge; being static, it is replaced on every onCreate.
   */
  private static Map<Integer, View> tabViews;
  /**
   * Overwritten for every menu element in buildTabs. It holds "" when the attribute is absent, and
   * that empty value is what sends tab selection into the targetType branches.
   */
  private String menuType = null;
  private Context context;
  private TabManager tabHostHelper;
  private MenuXmlLoader menuLoader;
  /**
   * Root of the menu document, loaded in buildTabs; updateTabBadge reads its Metadata elements, so
   * buildTabs must have run before any badge update.
   */
  private static Element menuXML;
  /**
   * These title-bar views are looked up only when customNavigationBar is "true"; setTitleText
   * tests the same flag before touching titleText.
   */
  private static TextView titleText;
  private static LinearLayout titleBackground;
  private static Button prePageButton;
  private static Button backHomeButton;
  private static ImageButton backImageButton;
  /**
   * Position counter while buildTabs wires the tab views; after the loop it equals the number of
   * tabs.
   */
  private int tabIndex;
  /**
   * Replaced by every setCustomTabStyle call and consumed by the addTab that follows, so each
   * style call must come right before its own addTab.
   */
  private View customTabView;
  private ImageView tabIcon;
  private ImageView tabSelectedIcon;
  private TextView tabTextView;
  private LinearLayout tabBackgroundLayout;
  private StateListDrawable tabBackground;
  /**
   * Set in onCreate and used by the static helpers and anonymous listeners, which have no other
   * reference to the activity.
   */
  public static FragmentActivity activity;
  private static AppConfig2 appConfig;
  public static TabHost tabHost;
  public static boolean tabsReady;
  /**
   * Re-read from the tab_notify_location string resource on each updateTabBadge call.
   */
  public static int notifyTabIndex;
  public static Toolbar toolbar;
  public static ProgressBar progressBar;
  private RelativeLayout rootLayout;
  /**
   * Filled from the root layout's size 200 ms after onCreate; both stay 0 until then.
   */
  public static int toolbarWidth;
  public static int toolbarHeight;

  public void onCreate(Bundle savedInstanceState)
  {
    this.context = this;
    activity = this;
    // Created before buildTabs, which fills it.
    tabViews = new HashMap();

    AppConfig.logDebug(activity + ".");
    // Window features have to be requested before setContentView, so this runs ahead of the layout
    // being set.
    requestWindowFeature(5);

    AppConfig.logDebug("onCreate");

    // The screen size is stored in AppConfig before the layout is inflated, so code that reads it
    // during setup already sees the values.
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    AppConfig.screenHeight = dm.heightPixels;
    AppConfig.screenWidth = dm.widthPixels;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main_tab);

    this.rootLayout = ((RelativeLayout)findViewById(R.id.rlt_main_tab));
    toolbar = ((Toolbar)findViewById(R.id.toolbar));

    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    // The launcher icon serves as the toolbar navigation icon, and setNavigationListener routes
    // its clicks to handleBack.
    this.navigationIcon = AppConfig.createLauncherIcon(this);
    toolbar.setNavigationIcon(this.navigationIcon);
    setNavigationListener();

    progressBar = (ProgressBar)findViewById(R.id.toolbar_progress_bar);

    tabsReady = true;
    // setup() has to run on a TabHost taken from a layout before any tab can be added to it.
    tabHost = ((TabHost)findViewById(16908306));
    tabHost.setup();
    // TabManager attaches the fragment of the selected tab into the realtabcontent container.
    this.tabHostHelper = new TabManager(this, tabHost, R.id.realtabcontent);

    this.tabWidget = tabHost.getTabWidget();

    appConfig = AppConfig2.getInstance();
    // With indexFirst, a home tab tagged "index" is added before the menu tabs, so it takes
    // position 0, which selectHomeTab always selects. It uses TabContentFragment with no
    // arguments, and its icon and selected icon both come from assetsImagePath.
    if (appConfig.indexFirst)
    {
      AppConfig.logDebug("addHomeTab");
      String homeTabName = (String)getResources().getText(R.string.index);
      String imgUrl = AppConfig.assetsImagePath;
      setCustomTabStyle(imgUrl, imgUrl, homeTabName, "images/topbar_bg.png");
      this.tabHostHelper.addTab(tabHost.newTabSpec("index").setIndicator(this.customTabView), TabContentFragment.class, null);
    }
    buildTabs();

    // The launching intent must carry extras; the tab whose tag equals the "id" string becomes
    // current. Menu tabs take their tags from each element's "id" attribute.
    String id = getIntent().getExtras().getString("id");
    tabHost.setCurrentTabByTag(id);
    View tabView = tabHost.getCurrentTabView();
    ImageView tabIcon = (ImageView)tabView.findViewById(R.id.tab_icon);
    ImageView tabSelectedIcon = (ImageView)tabView.findViewById(R.id.tab_selected_icon);
    // Gives the initially chosen tab the same icon swap that a tab click applies.
    if (AppConfig.useCustomTabSelectedImage)
    {
      tabSelectedIcon.setVisibility(0);
      tabIcon.setVisibility(8);
    }
    // Runs after buildTabs because it measures the tab widget's children.
    setupTabScroller();

    getWindow().getDecorView().getRootView();
    // A customNavigationBar value of "true" hides the support action bar and uses the layout's own
    // title bar; any other value removes that bar and styles the action bar instead.
    if (AppConfig.customNavigationBar.equals("true"))
    {
      getSupportActionBar().hide();

      titleText = (TextView)findViewById(R.id.title);
      titleBackground = (LinearLayout)findViewById(R.id.title_bg);
      prePageButton = (Button)findViewById(R.id.pre_page);
      backHomeButton = (Button)findViewById(R.id.back_home);
      if (findViewById(R.id.back_img_home) != null) {
        backImageButton = (ImageButton)findViewById(R.id.back_img_home);
      }
      try
      {
        // userName and accountId are parsed as color strings; when accountId is present the bar
        // gets a two-color gradient, otherwise a single-color gradient built from userName.
        if (appConfig.accountId != null) {
          titleBackground.setBackgroundDrawable(createTwoColorGradient(appConfig.userName, appConfig.accountId, 0, 0));
        }
        else {
          titleBackground.setBackgroundDrawable(createSelectableGradient(appConfig.userName, Boolean.valueOf(true), 0, 0));
        }
      }
      catch (NullPointerException e)
      {
        AppConfig.logDebug("NullPointerException");
      }
      if (AppConfig.customNavigationBar.equals("true")) {
        // Pops one back-stack entry, or finishes the activity when the stack is empty.
        prePageButton.setOnClickListener(new View.OnClickListener()
        {
          public final void onClick(View v)
          {
            if (MainTabActivity.activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
              MainTabActivity.activity.getSupportFragmentManager().popBackStack();
            } else
              MainTabActivity.activity.finish();
          }
        });
      }
      // back_img_home exists only in some layouts. When it is there it gets the clear-everything
      // handler; otherwise backHomeButton gets the same handler.
      if ((AppConfig.customNavigationBar.equals("true")) && 
        (backImageButton != null)) {
        backImageButton.setOnClickListener(new View.OnClickListener()
        {
          public final void onClick(View v) {
            // popBackStack only queues the pop, so the count stays the same while the loop runs:
            // one pop is queued per entry, and then the activity finishes.
            for (int i = 0; i < MainTabActivity.activity.getSupportFragmentManager().getBackStackEntryCount(); i++) {
              MainTabActivity.activity.getSupportFragmentManager().popBackStack();
            }

          MainTabActivity.activity.finish();
          }
        });
      }
      else
      {
        backHomeButton.setOnClickListener(new View.OnClickListener()
        {
          public final void onClick(View v) {
            for (int i = 0; i < MainTabActivity.activity.getSupportFragmentManager().getBackStackEntryCount(); i++) {
              MainTabActivity.activity.getSupportFragmentManager().popBackStack();
            }

          MainTabActivity.activity.finish();
          }
        });
      }
      // Without indexFirst there is no home tab, so the back-home button's visibility is changed.
      if (!AppConfig2.getInstance().indexFirst) {
        backHomeButton.setVisibility(4);
      }
      GradientDrawable normalBackFrame;
      GradientDrawable pressedBackFrame;
      // Pressed and normal looks differ only in gradient order. With one color, isDown true or
      // false swaps the two gradient ends; with two colors, the arguments are swapped. Both use
      // corner 10 and stroke 2.
      if (appConfig.accountId == null)
      {
       normalBackFrame = createSelectableGradient(appConfig.userName, Boolean.valueOf(true), 10, 2);
       pressedBackFrame = createSelectableGradient(appConfig.userName, Boolean.valueOf(false), 10, 2);
      }
      else {
        normalBackFrame = createTwoColorGradient(appConfig.userName, appConfig.accountId, 10, 2);
        pressedBackFrame = createTwoColorGradient(appConfig.accountId, appConfig.userName, 10, 2);
      }

      // Both buttons share the same pair of drawables.
      prePageButton.setBackgroundDrawable(createStateDrawable(normalBackFrame, pressedBackFrame));
      backHomeButton.setBackgroundDrawable(createStateDrawable(normalBackFrame, pressedBackFrame));
    }
    else
    {
      findViewById(R.id.navigation_bar).setVisibility(8);
      // The bool resource takes precedence. Before SDK 21 the color drawable comes from
      // Resources.getDrawable, and after that from ContextCompat.
      if (getResources().getBoolean(R.bool.actionbar_use_custom_color)) {
        Drawable myDrawable = Build.VERSION.SDK_INT < 21 ? getResources().getDrawable(R.color.custom_navigation_bar_color) : ContextCompat.getDrawable(this, R.color.custom_navigation_bar_color);
        getSupportActionBar().setBackgroundDrawable(myDrawable);
      }
      else if ((appConfig.serverUrl != null) && (appConfig.serverUrl.length() > 0)) {
        Drawable navigationBar;

        if (Build.VERSION.SDK_INT >= 21)
          navigationBar = AppConfig.loadDrawable(this, appConfig.serverUrl);
        else
        {
          navigationBar = AppConfig.loadDrawable(this, appConfig.serverUrl);
        }
        if (navigationBar != null)
          getSupportActionBar().setBackgroundDrawable(navigationBar);
      }
    }
    String action = getIntent().getAction();
    // A launch from a notification with action "notification" and TARGET_TYPE "cp" (both compared
    // ignoring case) opens the cp fragment at once. A matching action requires a TARGET_TYPE
    // extra, since it is dereferenced.
    if ((action != null) && (action.equalsIgnoreCase("notification")) && (getIntent().getStringExtra("TARGET_TYPE").equalsIgnoreCase("cp")))
    {
      String target = getIntent().getStringExtra("TARGET_ID");
      String notificationMessage = getIntent().getStringExtra("MESSAGE");
      Bundle bundle = new Bundle();
      bundle.putString(AppConfig.targetTypeAttr, "cp");
      bundle.putString(AppConfig.targetIdAttr, target);
      bundle.putString(AppConfig.textAttr, notificationMessage);
      AppConfig.openTargetFragment(this, bundle);
    }

    // Posted with a 200 ms delay so the root layout has been measured before its width and height
    // are copied into the static toolbar size fields.
    this.rootLayout.postDelayed(new Runnable() {
    public void run() {
    toolbarWidth = rootLayout.getWidth();
     toolbarHeight = rootLayout.getHeight();
    }
     }
                               , 200L);
  }

  public void onResume() {
    super.onResume();
   // resumed is the flag polled by the background thread that onNewIntent starts.
   this.resumed = true;
  }

  public void onPause() {
    super.onPause();
   this.resumed = false;
  }
  public void onSaveInstanceState(Bundle outState) {
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    AppConfig.logDebug("onOptionsItemSelected");
    AppConfig.logDebug(item.getItemId() + "");
    // The home menu item id runs the same back logic as the navigation icon; the item is still
    // passed on to super afterwards.
    if (item.getItemId() == 16908332) {
      handleBack();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * The toolbar's account menu (the login page, the settings) and navigation menu (the home tab).
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    SubMenu account = menu.addSubMenu(R.string.menu_account);
    // Kept in static fields so setNavigationVisible can toggle the navigation item later. They
    // stay null until the menu is created, which is why that method checks for null.
    accountMenuItem = account.getItem();
    accountMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    account.add(R.string.menu_login).setIntent(new Intent(this, LoginActivity.class)
        .putExtra(AppConfig.actionAttr, AppConfig.readerLoginModel));
    account.add(R.string.menu_settings).setIntent(new Intent(this, TargetTypeSetting.class));
    SubMenu navigation = menu.addSubMenu(R.string.index);
    navigationMenuItem = navigation.getItem();
    navigation.add(R.string.index).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      public final boolean onMenuItemClick(MenuItem item) {
        selectHomeTab();
        return true;
      }
    });
    return super.onCreateOptionsMenu(menu);
  }

  public static void setNavigationVisible(boolean visible) {
    if (navigationMenuItem != null)
      navigationMenuItem.setVisible(visible);
  }

  /**
   * Routes toolbar navigation clicks to handleBack; setNavigationOnClickListener can later replace
   * this handler, and calling this method again puts it back.
   */
  public final void setNavigationListener()
  {
    View.OnClickListener navigationBackListener = new View.OnClickListener() {
      public final void onClick(View v) {
        MainTabActivity.this.handleBack();
      }
    };
    toolbar.setNavigationOnClickListener(navigationBackListener);
  }

  public static void setNavigationOnClickListener(View.OnClickListener listener) {
    toolbar.setNavigationOnClickListener(listener);
  }

  /**
   * Clears the subtitle, then picks one action in order. If a LoginFragment fills the content
   * container, it goes to the home tab instead of popping. Otherwise it pops one back-stack entry
   * if any exist; if none exist, it shows the exit dialog when app_exit_check is "true", or else
   * finishes.
   */
  public final void handleBack() {
    AppConfig.logDebug(getSupportFragmentManager().getBackStackEntryCount() + ".");
    if (getSupportActionBar() != null)
      getSupportActionBar().setSubtitle(null);
    boolean needLogin = getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof LoginFragment;
    if (needLogin) {
      selectHomeTab();
    }
    else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      getSupportFragmentManager().popBackStack();
      // popBackStack is asynchronous, so the count still includes the queued entry. Example: with
      // one entry on the stack the count reads 1 here, meaning the stack is about to empty, and
      // the navigation icon is removed.
      if (getSupportFragmentManager().getBackStackEntryCount() == 1)
        toolbar.setNavigationIcon(null);
    }
    else if (getString(R.string.app_exit_check).equals("true"))
      showExitDialog();
    else
      finish();
  }

  /**
   * Walks every Menu element and turns each element child into one tab. That child's attributes
   * and its own child elements fill the tab's argument Bundle, its attributes choose the fragment
   * class, and its "id" attribute becomes the tab tag. After all tabs are added, each tab view is
   * registered in tabViews and given a click listener.
   */
  private void buildTabs()
  {
    this.menuLoader = MenuXmlLoader.getInstance();
    menuXML = this.menuLoader.loadDocument(getApplicationContext());

    NodeList root = menuXML.getElementsByTagName("Menu");

    for (int o = 0; o < root.getLength(); o++) {
      NodeList categoryNodes = root.item(o).getChildNodes();

      for (int l = 0; l < categoryNodes.getLength(); l++) {
        // Skips child nodes whose type is not 1, so only those reach the Element cast below.
        if (categoryNodes.item(l).getNodeType() != 1) {
          continue;
        }
        Element categoryElement = (Element)categoryNodes.item(l);
        Bundle data = new Bundle();

        // getAttribute yields "" for an absent attribute, so these fields never hold null and the
        // equals("") tests below rely on that.
        this.menuType = categoryElement.getAttribute(AppConfig.menuTypeAttr);
        this.targetType = categoryElement.getAttribute(AppConfig.targetTypeAttr);
        this.menuTitle = categoryElement.getAttribute(AppConfig.actionAttr);
        this.menuCategory = categoryElement.getAttribute(AppConfig.methodAttr);
        this.moduleName = categoryElement.getAttribute(AppConfig.moduleAttr);
        String targetId = categoryElement.getAttribute(AppConfig.targetIdAttr);
        this.menuKey = categoryElement.getAttribute(AppConfig.targetModuleAttr);
        this.menuExtra = categoryElement.getAttribute(AppConfig.themeBackgroundAttr);

        String text = categoryElement.getAttribute(AppConfig.textAttr);
        categoryElement.setAttribute(AppConfig.textAttr, text);

        String cpControllerName = categoryElement.getAttribute("controller");
        // data is replaced by the Bundle that fillBundleFromElement returns; the child elements
        // below add further keys to it.
        data = AppConfig.fillBundleFromElement(data, categoryElement);

        NodeList categoryChildNodes = categoryNodes.item(l).getChildNodes();
        // Child elements add keys by tag name: the title text, promotion attributes, template
        // attributes and background attributes. A later child with the same tag overwrites the
        // earlier keys.
        for (int m = 0; m < categoryChildNodes.getLength(); m++) {
          if (categoryChildNodes.item(m).getNodeType() != 1) {
            continue;
          }
          Element e = (Element)categoryChildNodes.item(m);
          if (e.getNodeName().equals(AppConfig.titleTag)) {
            data.putString(AppConfig.titleTag, e.getTextContent());
          }
          else if (e.getNodeName().equals(AppConfig.promotionTag)) {
            data.putString(AppConfig.countAttr, e.getAttribute(AppConfig.countAttr));
            data.putString(AppConfig.defaultValue1, e.getAttribute(AppConfig.defaultValue1));

            data.putString(AppConfig.androidPhoneValue, e.getAttribute(AppConfig.androidPhoneValue));
            data.putString(AppConfig.androidPadValue, e.getAttribute(AppConfig.androidPadValue));
          }
          else if (e.getNodeName().equals(AppConfig.templateTag)) {
            data.putString(AppConfig.defaultValue2, e.getAttribute(AppConfig.defaultValue2));
            data.putString(AppConfig.androidPhoneValue2, e.getAttribute(AppConfig.androidPhoneValue2));
            data.putString(AppConfig.androidPadValue2, e.getAttribute(AppConfig.androidPadValue2));
          }
          else if (e.getNodeName().equals(AppConfig.backgroundAttr)) {
            data.putString(AppConfig.colorAttr, e.getAttribute(AppConfig.colorAttr));
            data.putString(AppConfig.imageAttr, e.getAttribute(AppConfig.imageAttr));
            data.putString(AppConfig.cellColorAttr, e.getAttribute(AppConfig.cellColorAttr));
            data.putString(AppConfig.cellImageAttr2, e.getAttribute(AppConfig.cellImageAttr2));
          }
        }

        // Stays TabContentFragment when no branch below matches.
        Class tabClass = TabContentFragment.class;

        // A non-empty menuType decides the class and the targetType branches are then skipped; an
        // unmatched menuType keeps the default. Example: menuType equal to listType with
        // targetType "nqu" gives LinkListFragment.
        if (!this.menuType.equals(""))
        {
          if (this.menuType.equals(AppConfig.listType))
          {
            if (this.targetType.equals("tmpl"))
              tabClass = BundleListFragment.class;
            else if (this.targetType.equals("tpml2"))
              tabClass = DateListFragment.class;
            else if (this.targetType.equals("nqu"))
              tabClass = LinkListFragment.class;
            else
              tabClass = XmlListFragment.class;
          }
          else if (this.menuType.equals(AppConfig.pageType)) {
            tabClass = PagerFragment.class;
          }
          else if (this.menuType.equals("segment")) {
            tabClass = SegmentTabFragment.class;
          }
          else if (this.menuType.equals("group")) {
            tabClass = ExpandListFragment.class;
          }
          else if ("Multilayer".equals(this.menuType)) {
            tabClass = MultiLayerInfoFragment.class;
          }

        }
        else if (this.targetType.equalsIgnoreCase("lp"))
        {
          AppConfig.logDebug("targetType lp");
          String displayTwoLevelsStr = categoryElement.getAttribute(AppConfig.displayTwoLevelsKey);
          AppConfig.logDebug("displayTwoLevelsStr = " + displayTwoLevelsStr);

          // Only a displayTwoLevels value of "true", ignoring case, selects the two-level
          // fragment.
          if ((displayTwoLevelsStr != null) && (displayTwoLevelsStr.equalsIgnoreCase("true")))
            tabClass = TargetTypeTwoLevelsFragment.class;
          else
            tabClass = jaltetix.phone.targettype.TargetListFragment.class;
        }
        else if (this.targetType.equalsIgnoreCase("html")) {
          tabClass = TargetTypeHtmlFragment.class;
        }
        else if (this.targetType.equalsIgnoreCase("cp")) {
          tabClass = TargetTypeCpFragment.class;
        }
        else if (this.targetType.equalsIgnoreCase("url"))
        {
          // For the "hylib_kfsyscc" folder the class is loaded by name and used only when found;
          // otherwise the default stays. Every other folder gets WebPageFragment.
          if (AppConfig.appFolderName.equals("hylib_kfsyscc")) {
            Class cls = AppConfig.loadClass("jaltetix.mobilegip.hylib_kfsyscc.CustomTargetTypeUrl");
            if (cls != null)
            {
              tabClass = cls;
            }
          }
          else
          {
            tabClass = WebPageFragment.class;
          }
        }
        else if (this.targetType.equalsIgnoreCase("rss")) {
          tabClass = RssFragment.class;
        }
        else if (this.targetType.equalsIgnoreCase("hylibLP")) {
          // This TargetListFragment is the hylib one, not the targettype one used for "lp". The
          // fixed method and module values overwrite any copied from the element.
          tabClass = TargetListFragment.class;
          data.putString("method", "LP");
          data.putString("module", "GIPInfoModel");
          // getAttribute returns an empty string for an absent attribute. Example: targetId "123"
          // gives "&parameter=nodeID:123".
          if (targetId != null)
            data.putString("tmpParams", "&parameter=nodeID:" + targetId);
        }
        else if (this.targetType.equalsIgnoreCase("customized")) {
          // The controller attribute names a string resource whose value, prefixed with appPackage
          // and a dot, is the class name. Example: package "a.b" and a resource value "C" load
          // "a.b.C". getIdentifier gives 0 when no resource matches, and a failed lookup only
          // prints a trace and keeps the default.
          if ((cpControllerName != null) && 
            (getResources().getIdentifier(cpControllerName, "string", AppConfig.appPackage) > 0)) {
              try {
                tabClass = Class.forName(AppConfig.appPackage + "." + getResources().getString(getResources().getIdentifier(cpControllerName, "string", AppConfig.appPackage)));
              }
              catch (Resources.NotFoundException e)
              {
                e.printStackTrace();
              }
              catch (ClassNotFoundException e)
              {
                e.printStackTrace();
              }
            }
        }
        else if (this.targetType.equalsIgnoreCase("hylib")) { if ((this.moduleName.equals("BookQueryModule")) && (this.menuCategory.equals("")))
            tabClass = HyLibSpecialClassInfoFragment.class;
          else if ((this.moduleName.equals("LbsBranchModule")) && (this.menuCategory.equals("")))
            tabClass = BranchListFragment.class;
          else if ((this.moduleName.equals("BookSearchModel")) && (this.menuCategory.equals("ReaderRegistrationForm")))
            tabClass = UserInfoFragment.class;
          else if ((this.moduleName.equals("BookSearchModel")) && (this.menuCategory.equals("NewBookQueryItems")))
            tabClass = NewBookQueryFragment.class;
          else if (this.moduleName.equals("EResource"))
            tabClass = EResourceFragment.class;
          else if (this.moduleName.equals("BorrowCard"))
            tabClass = QrCodeOptionFragment.class;
          else if (this.moduleName.equals("BorrowScanner"))
            tabClass = BorrowScannerFragment.class;
          else if (this.moduleName.equalsIgnoreCase("AccountsModule")) {
            tabClass = AccountManagerFragment.class;
          }
          else {
            tabClass = TargetTypeListFragment.class;
          }
        } else if (this.targetType.equals("nsc")) {
          // Unlike the other branches, the "nsc" test is case-sensitive, and only LoginModule with
          // an empty method changes the class.
          if ((this.moduleName.equals("LoginModule")) && (this.menuCategory.equals(""))) {
            tabClass = LoginFragment2.class;
          }
        }
        else if (this.targetType.equalsIgnoreCase("module")) {
          // menuKey comes from the targetModule attribute; any other key keeps the default class.
          if (this.menuKey.equals("KaohsiungBus"))
            tabClass = BusListFragment.class;
          else if (this.menuKey.equals("KaohsiungBusNearestStop"))
            tabClass = KaohsiungBusStopFragment.class;
          else if (this.menuKey.equals("KaohsiungFoods"))
            tabClass = FoodsListFragment.class;
        }

        AppConfig.logDebug("data:" + data.getString(AppConfig.targetPathAttr) + "," + this.menuType + "," + this.targetType + "," + tabClass);

        String icon = "add tab icon= " + categoryElement.getAttribute(AppConfig.iconAttr);
        icon = categoryElement.getAttribute(AppConfig.iconAttr);
        String selected_icon = categoryElement.getAttribute(AppConfig.selectedIconAttr);

        String tabTitle = categoryElement.getAttribute(AppConfig.textAttr);
        String selectedTextColor = AppConfig.tabTextSelectedColor;
        String unSelectedTextColor = AppConfig.tabTextColor;

        // Must come right before addTab, which takes the customTabView this call just inflated.
        setCustomTabStyle(icon, selected_icon, tabTitle, "images/topbar_bg.png");

        this.tabHostHelper.addTab(tabHost.newTabSpec(categoryElement.getAttribute("id")).setIndicator(this.customTabView), tabClass, data);
      }

    }

    // Tab views are wired only after every tab exists, so positions in tabViews match the widget's
    // child order, including the home tab at 0 when present.
    int tabCount = tabHost.getTabWidget().getChildCount();
    this.tabIndex = 0;
    for (int i = 0; i < tabCount; i++) {
      tabViews.put(Integer.valueOf(i), this.tabWidget.getChildAt(this.tabIndex));
      // On a click, the progress bar is turned off and every tab is visited. The clicked tab
      // becomes current, all back-stack entries are queued for popping, and it gets the selected
      // background and icon; every other tab gets the reverse.
      this.tabWidget.getChildAt(this.tabIndex).setOnClickListener(new View.OnClickListener()
      {
        public final void onClick(View v) {
          MainTabActivity.setProgressVisible(false);
          for (int i = 0; i < MainTabActivity.tabViews.size(); i++) {
            ImageView selectedBg = (ImageView)((View)MainTabActivity.tabViews.get(Integer.valueOf(i))).findViewById(R.id.selected_bg);
            ImageView tabIcon = (ImageView)((View)MainTabActivity.tabViews.get(Integer.valueOf(i))).findViewById(R.id.tab_icon);
            ImageView tabSelectedIcon = (ImageView)((View)MainTabActivity.tabViews.get(Integer.valueOf(i))).findViewById(R.id.tab_selected_icon);
            if (MainTabActivity.tabViews.get(Integer.valueOf(i)) == v) {
              new StringBuilder("checking tab(").append(i).append(")");
              // Clicking the tab at position 1 clears the badge by calling updateTabBadge with
              // count 0 and isShow false.
              if (i == 1) {
                MainTabActivity.updateTabBadge(0, false);
              }
              new StringBuilder("click tab ").append(i).append(".1");
              MainTabActivity.tabHost.setCurrentTab(i);
              new StringBuilder("click tab ").append(i).append(".2");

              for (int o = 0; o < MainTabActivity.activity.getSupportFragmentManager().getBackStackEntryCount(); o++) {
                new StringBuilder("click tab ").append(i).append(".2.").append(o);
                MainTabActivity.activity.getSupportFragmentManager().popBackStack();
              }
              new StringBuilder("click tab ").append(i).append(".3");
              if (AppConfig.useCustomTabSelectedBg)
                selectedBg.setVisibility(0);
              new StringBuilder("click tab ").append(i).append(".4");
              if (AppConfig.useCustomTabSelectedImage) {
                tabSelectedIcon.setVisibility(0);
                tabIcon.setVisibility(8);
              }
              new StringBuilder("click tab ").append(i).append(".5");
            } else {
              selectedBg.setVisibility(8);
              if (AppConfig.useCustomTabSelectedImage) {
                tabSelectedIcon.setVisibility(8);
                tabIcon.setVisibility(0);
              }
            }
          }
        }
      });
      ImageView selectedBg = (ImageView)this.tabWidget.getChildAt(this.tabIndex).findViewById(R.id.selected_bg);
      ImageView tabIcon = (ImageView)this.tabWidget.getChildAt(this.tabIndex).findViewById(R.id.tab_icon);
      ImageView tabSelectedIcon = (ImageView)this.tabWidget.getChildAt(this.tabIndex).findViewById(R.id.tab_selected_icon);
      // Initial look: only position 0 keeps its selected background, and only when
      // useCustomTabSelectedBg is set; the icon swap marks position 0 the same way.
      if ((this.tabIndex > 0) || (!AppConfig.useCustomTabSelectedBg)) {
        selectedBg.setVisibility(8);
      }
      if (AppConfig.useCustomTabSelectedImage) {
        if (this.tabIndex == 0) {
          tabSelectedIcon.setVisibility(0);
          tabIcon.setVisibility(8);
        } else {
          tabSelectedIcon.setVisibility(8);
          tabIcon.setVisibility(0);
        }
      }
      this.tabIndex += 1;
    }
  }

  /**
   * Sizes the tabs so that AppConfig.tabCount of them span the screen and computes how far the bar
   * can scroll. After layout it scrolls to the intent's "position" extra and shows or hides the
   * left and right more indicators.
   */
  private void setupTabScroller() {
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    int screenWidth = dm.widthPixels;
    int width = AppConfig.tabCount;
    int tabsCount = this.tabWidget.getChildCount();
    // Widths are set only when there are at least tabCount tabs; otherwise tabWidth stays 0.
    // Example: screen 1080 and tabCount 5 give a minimum width of 216 per tab, and with 7 tabs
    // maxScrollOffset is 7*216-1080 = 432.
    if (tabsCount >= width)
      for (int i = 0; i < tabsCount; i++) {
        View tabView = this.tabWidget.getChildTabViewAt(i);
        tabView.setMinimumWidth(screenWidth / width);
        this.tabWidth = (screenWidth / width);
      }
    this.maxScrollOffset = (this.tabWidth * tabsCount - screenWidth);
    tabBarContainer = (RelativeLayout)findViewById(R.id.tab_bar_container);

    int offset = screenWidth / width;

    HorizontalScrollView scroller = (HorizontalScrollView)findViewById(R.id.scroller);
    ImageView leftMore = (ImageView)findViewById(R.id.left_more);
    ImageView rightMore = (ImageView)findViewById(R.id.right_more);
    int padding = 200;
    // Posted so it runs after layout. The target is position+1, and the bar scrolls so that point
    // sits 200 px from the left edge. Example: position 2 and offset 216 give 216*3-200 = 448.
    scroller.post(new Runnable() {
      public final void run() {
        MainTabActivity.scrollTarget = MainTabActivity.this.getIntent().getExtras().getInt("position");
        MainTabActivity.scrollTarget += 1;
        scroller.scrollTo(offset * MainTabActivity.scrollTarget - padding, 0);
        if (MainTabActivity.tabBarContainer.getVisibility() != 8) {
          leftMore.setVisibility(0);
          rightMore.setVisibility(0);
          // The left indicator goes when less than one tab width is scrolled; the right one goes
          // within one tab width of the end, or when the bar is not more than one tab wider than
          // the screen.
          if (scroller.getScrollX() < MainTabActivity.this.tabWidth) {
            leftMore.setVisibility(8);
          }
          if (scroller.getScrollX() > MainTabActivity.this.maxScrollOffset - MainTabActivity.this.tabWidth) {
            rightMore.setVisibility(8);
          }
          if (MainTabActivity.this.maxScrollOffset - MainTabActivity.this.tabWidth < 0)
            rightMore.setVisibility(8);
        }
        else {
          leftMore.setVisibility(8);
          rightMore.setVisibility(8);
        }
      }
    });
    // Runs on every touch and returns false, so the scroller still handles the event. Thresholds
    // are half a tab. Example: tabWidth 216 and maxScrollOffset 432 show only the right indicator
    // at scrollX 0 and only the left one past 432-108 = 324.
    scroller.setOnTouchListener(new View.OnTouchListener() {
      public final boolean onTouch(View v, MotionEvent event) {
        if (((scroller.getScrollX() == 0) && (MainTabActivity.this.maxScrollOffset - MainTabActivity.this.tabWidth / 2 >= 0)) || ((scroller.getScrollX() > 0) && (scroller.getScrollX() < MainTabActivity.this.tabWidth / 2))) {
          rightMore.setVisibility(0);
          leftMore.setVisibility(8);
        } else if ((MainTabActivity.this.maxScrollOffset - MainTabActivity.this.tabWidth / 2 >= 0) && (scroller.getScrollX() > MainTabActivity.this.maxScrollOffset - MainTabActivity.this.tabWidth / 2)) {
          rightMore.setVisibility(8);
          leftMore.setVisibility(0);
        } else if (MainTabActivity.this.maxScrollOffset - MainTabActivity.this.tabWidth / 2 < 0) {
          leftMore.setVisibility(8);
          rightMore.setVisibility(8);
        } else {
          leftMore.setVisibility(0);
          rightMore.setVisibility(0);
        }
        return false;
      }
    });
  }

  /**
   * Inflates a fresh custom_tab view and stores its parts in fields for the caller's addTab, and
   * also resets the scroller background from assetsName. When useCustomTabSelectedBg is off, the
   * tab background comes from the first of these that applies: the custom tab color, the custom
   * action bar color, then the tinted state drawable. Icons are set only when they load.
   */
  private void setCustomTabStyle(String iconName, String selectedIconName, String tabTitle, String assetsName) {
    AppConfig.logDebug("setCustomTabStyle");
    this.customTabView = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
    this.tabBackgroundLayout = ((LinearLayout)this.customTabView.findViewById(R.id.tab_bg));
    this.tabIcon = ((ImageView)this.customTabView.findViewById(R.id.tab_icon));
    this.tabSelectedIcon = ((ImageView)this.customTabView.findViewById(R.id.tab_selected_icon));
    this.tabTextView = ((TextView)this.customTabView.findViewById(R.id.tab_text));

    this.tabBackground = AppConfig.createTintedStateDrawable(this, assetsName, null);
    HorizontalScrollView backgroundScroller = (HorizontalScrollView)findViewById(R.id.scroller);
    backgroundScroller.setBackgroundDrawable(AppConfig.loadDrawable(this, assetsName));
    if (!AppConfig.useCustomTabSelectedBg) {
      if (getResources().getBoolean(R.bool.tab_use_custom_color)) {
        this.tabBackgroundLayout.setBackgroundColor(getResources().getColor(R.color.custom_tab_color));
      }
      else if (getResources().getBoolean(R.bool.actionbar_use_custom_color)) {
        this.tabBackgroundLayout.setBackgroundColor(getResources().getColor(R.color.custom_navigation_bar_color));
      }
      else {
        this.tabBackgroundLayout.setBackgroundDrawable(this.tabBackground);
      }
    }
    this.tabTextView.setText(tabTitle);
    Drawable iconDrawable = AppConfig.loadDrawable(this, iconName);
    Drawable selectedIconDrawable = AppConfig.loadDrawable(this, selectedIconName);
    AppConfig.logDebug(iconName);
    new StringBuilder("iconDrawable=").append(iconDrawable);
    if (iconDrawable != null) {
      this.tabIcon.setImageDrawable(iconDrawable);
    }
    if (selectedIconDrawable != null) {
      this.tabSelectedIcon.setImageDrawable(selectedIconDrawable);
    }
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    AppConfig.logDebug(String.valueOf(keyCode));
    // Key code 4 is always consumed. Unlike handleBack, it neither checks for a LoginFragment nor
    // clears the subtitle.
    if (keyCode == 4) {
      if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
        getSupportFragmentManager().popBackStack();
      }
      else if (getString(R.string.app_exit_check).equals("true"))
        showExitDialog();
      else
        finish();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Confirming finishes the activity; cancelling only closes the dialog.
   */
  private void showExitDialog() {
    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
    builder.setTitle("是否關閉App");
    builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface dialog, int which) {
        MainTabActivity.this.finish();
      }
    });
    builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.show();
  }

  /**
   * The tab position comes from the tab_notify_location string, which must parse as an int.
   * Nothing happens when no tab sits at that position. If any Metadata child element's text equals
   * a fixed string, the count view's visibility is set and the method returns whatever isShow is.
   * Otherwise isShow true writes the count (3 shows "3") on a rounded background with radius 15
   * and a 2 px white stroke.
   */
  public static void updateTabBadge(int newMessageCount, boolean isShow) {
    AppConfig.logDebug("" + tabHost.getCurrentTab());
    notifyTabIndex = Integer.parseInt(activity.getResources().getString(R.string.tab_notify_location));
    if (tabViews.get(Integer.valueOf(notifyTabIndex)) == null) {
      return;
    }
    TextView countTextView = (TextView)((View)tabViews.get(Integer.valueOf(notifyTabIndex))).findViewById(R.id.count);

    NodeList metaList = menuXML.getElementsByTagName("Metadata");
    NodeList subMetaList;
    if (metaList.getLength() > 0) {
      subMetaList = metaList.item(0).getChildNodes();

      for (int l = 0; l < subMetaList.getLength(); l++) {
        if ((subMetaList.item(l).getNodeType() == 1) && 
          (subMetaList.item(l).getTextContent().equals("台北市立圖書館"))) {
          countTextView.setVisibility(8);
          return;
        }
      }
    }

    if (isShow) {
      countTextView.setText(String.valueOf(newMessageCount));
      countTextView.setVisibility(0);
      countTextView.setTextColor(-1);
      GradientDrawable bg = new GradientDrawable();
      bg.setCornerRadius(15.0F);
      bg.setColor(-65536);
      bg.setStroke(2, Color.parseColor("#FFFFFF"));
      countTextView.setBackgroundDrawable(bg);
    } else {
      countTextView.setVisibility(8);
    }
  }

  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Has effect only with the custom title bar, the only case where titleText is looked up.
   */
  public static void setTitleText(String title) {
    if (AppConfig.customNavigationBar.equals("true")) {
      titleText.setText(title);
      titleText.setSelected(true);
    }
  }

  /**
   * A null color string falls back to defaultSeparatorColor. The same constant is subtracted from
   * and added to the parsed color int to give the two gradient ends. isDown true puts the
   * subtracted value first in BOTTOM_TOP order and false reverses them, and the stroke uses the
   * base color.
   */
  private static GradientDrawable createSelectableGradient(String colorString, Boolean isDown, int corner, int storkeWidth)
  {
    if (colorString == null)
      colorString = AppConfig.defaultSeparatorColor;
    int color = Color.parseColor(colorString);
    int darkColor = color - 1777446;
    int lightColor = color + 1777446;
    GradientDrawable gradientDrawable;
    if (isDown.booleanValue())
      gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { darkColor, lightColor });
    else {
      gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { lightColor, darkColor });
    }
    gradientDrawable.setCornerRadius(corner);
    gradientDrawable.setStroke(storkeWidth, color);
    return gradientDrawable;
  }

  /**
   * Unlike the single-color version, there is no null fallback; both strings go straight to
   * Color.parseColor. The gradient runs top to bottom from start to end, and the stroke uses the
   * end color.
   */
  private static GradientDrawable createTwoColorGradient(String startColorString, String endColorString, int corner, int storkeWidth)
  {
    int startColor = Color.parseColor(startColorString);
    int endColor = Color.parseColor(endColorString);
    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { startColor, endColor });
    gradientDrawable.setCornerRadius(corner);
    gradientDrawable.setStroke(storkeWidth, endColor);
    return gradientDrawable;
  }

  /**
   * A StateListDrawable uses the first entry that matches, and the empty state set matches every
   * state, so the normal drawable has to be added last.
   */
  private static StateListDrawable createStateDrawable(Drawable normal, Drawable pressed)
  {
    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(new int[] { 16842913 }, pressed);
    drawable.addState(new int[] { 16842919 }, pressed);
    drawable.addState(new int[0], normal);
    return drawable;
  }

  public void onNewIntent(Intent intent)
  {
    String action = intent.getAction();
    // The same notification test as in onCreate. The extras are read into final locals so the
    // thread and the Runnable below can capture them.
    if ((action != null) && (action.equalsIgnoreCase("notification")) && (intent.getStringExtra("TARGET_TYPE").equalsIgnoreCase("cp"))) {
      final String target = intent.getStringExtra("TARGET_ID");
      final String notificationMessage = intent.getStringExtra("MESSAGE");
      if (this.resumed) {
        openCpTarget(notificationMessage, target);
      } else {
        // Wait until the activity is resumed before opening the target
        new Thread() {
          public final void run()
          {
            // The volatile resumed flag is polled every 300 ms; an interrupt is swallowed and
            // polling goes on. Once the flag is set, opening the target is handed to the UI
            // thread.
            while (!MainTabActivity.this.resumed)
              try
              {
                sleep(300L);
              }
              catch (InterruptedException localInterruptedException) {
              }
            MainTabActivity.this.runOnUiThread(new Runnable() {
              public void run() {
                MainTabActivity.this.openCpTarget(notificationMessage, target);
              }
            });
          }
        }
        .start();
      }
    }
  }

  /**
   * Builds the same cp Bundle as the notification branch in onCreate: target type "cp", the target
   * id, and the message as text.
   */
  private void openCpTarget(String notificationMessage, String target)
  {
    Bundle bundle = new Bundle();
    bundle.putString(AppConfig.targetTypeAttr, "cp");
    bundle.putString(AppConfig.targetIdAttr, target);
    bundle.putString(AppConfig.textAttr, notificationMessage);
    AppConfig.openTargetFragment(this, bundle);
  }

  /**
   * Does nothing until onCreate has assigned progressBar.
   */
  public static void setProgressVisible(boolean visible) {
    if (progressBar != null) {
      if (visible) {
        progressBar.setVisibility(0);
      } else
        progressBar.setVisibility(8);
    }
  }

  /**
   * Applies only when the enableTabView resource is true, and only after setupTabScroller has
   * assigned tabBarContainer.
   */
  public static void setTabViewVisible(boolean visible)
  {
    if (GipApplication.getInstance().getResources().getBoolean(R.bool.enableTabView)) {
      if (tabBarContainer != null)
        if (visible)
          tabBarContainer.setVisibility(0);
        else
          tabBarContainer.setVisibility(8);
    }
  }

  public static void selectHomeTab()
  {
    // Without indexFirst, position 0 is the first menu tab rather than a home tab, so
    // LoginFragment.openHomeTab is set before switching, unless that tab is already current.
    if ((!AppConfig2.getInstance().indexFirst) && (tabHost.getCurrentTab() != 0)) {
      LoginFragment.openHomeTab = true;
    }
    tabHost.setCurrentTab(0);
  }

  /**
   * Shows the tab with this tag, or the home tab for null, and shows or hides the badge with the
   * reader's book count. Used after a logout.
   */
  public static void openTab(String tag, boolean showBadge)
  {
    updateTabBadge(UserSession.getInstance().bookCount, showBadge);
    if (tag != null)
      tabHost.setCurrentTabByTag(tag);
    else
      selectHomeTab();
  }

  /**
   * Behaves exactly like openTab.
   */
  public static void refreshTabs(String tag, boolean showBadge) {
    openTab(tag, showBadge);
  }

  /**
   * Goes to the home tab, and passing false sets the badge from the not-shown branch.
   */
  public static void onLogout() {
    openTab(null, false);
  }

  /**
   * false keeps the screen on while a library card shows; true lets it lock again.
   */
  public static void setScreenLockEnabled(boolean enabled) {
    if (enabled)
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * showing true keeps the screen on, and false clears that flag again.
   */
  public static void setQrCodeShowing(boolean showing) {
    setScreenLockEnabled(!showing);
  }

  public static MenuItem accountMenuItem;
  public static MenuItem navigationMenuItem;
  /**
   * Assigned in setupTabScroller and read by the scroller's posted Runnable and by
   * setTabViewVisible.
   */
  private static RelativeLayout tabBarContainer;
  /**
   * Stays 0 when there are fewer tabs than AppConfig.tabCount, which leaves maxScrollOffset at
   * minus the screen width.
   */
  private int tabWidth;
  private int maxScrollOffset;
  private static int scrollTarget;
  /**
   * These hold the attributes of the menu element being processed in buildTabs and are overwritten
   * for each element.
   */
  private String targetType;
  private String menuTitle;
  private String menuCategory;
  private String moduleName;
  private String menuKey;
  private String menuExtra;
  private TabWidget tabWidget;
  Drawable navigationIcon;
  /**
   * volatile because the UI thread writes it in onResume and onPause while the polling thread
   * started in onNewIntent reads it.
   */
  private volatile boolean resumed;
}
