/*
 * Holds app-wide settings in static fields and provides static helpers that the rest of the app
 * calls. initialize fills those fields from string, boolean and array resources and from the
 * parsed menu XML. It must run before anything that reads them: translate dereferences
 * translations, and loadDrawable and openTargetFragment use appFolderName. fillBundleFromElement
 * turns menu item elements into Bundles, and openTargetFragment reads the same keys back to choose
 * a Fragment and replace the tab content with it. The drawable helpers build pressed/selected
 * state lists from internal storage, assets or resources, and showLoginDialog runs the reader
 * login and updates push topics when it succeeds.
 */
package jaltetix.phone.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.adapter.ActionListAdapter;
import jaltetix.phone.adapter.Template1Adapter;
import jaltetix.phone.adapter.Template2Adapter;
import jaltetix.phone.adapter.Template3Adapter;
import jaltetix.phone.adapter.Template4Adapter;
import jaltetix.phone.adapter.TemplateEightListAdapter;
import jaltetix.phone.adapter.TemplateFiveListAdapter;
import jaltetix.phone.adapter.TemplateSixListAdapter;
import jaltetix.phone.gcm.ServerUtilities;
import jaltetix.phone.lbs.BranchListFragment;
import jaltetix.phone.task.LoginSynchronizeTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.base.XmlListFragment;
import jaltetix.phone.targettype.PushMessageFragment;
import jaltetix.phone.targettype.ReaderLpFragment;
import jaltetix.phone.targettype.RssFragment;
import jaltetix.phone.targettype.TargetListFragment;
import jaltetix.phone.targettype.TargetTypeCpFragment;
import jaltetix.phone.targettype.TargetTypeHtmlFragment;
import jaltetix.phone.targettype.TargetTypeMapFragment;
import jaltetix.phone.targettype.TargetTypeTwoLevelsFragment;
import jaltetix.phone.targettype.WebPageFragment;
import jaltetix.phone.targettype.hylib.BookDetailFragment;
import jaltetix.phone.targettype.hylib.BorrowHistoryDialog;
import jaltetix.phone.targettype.hylib.BorrowScannerFragment;
import jaltetix.phone.targettype.hylib.EResourceFragment;
import jaltetix.phone.targettype.hylib.HyLibSpecialClassInfoFragment;
import jaltetix.phone.targettype.hylib.LibraryCardFragment;
import jaltetix.phone.targettype.hylib.NewBookQueryFragment;
import jaltetix.phone.targettype.hylib.QrCodeOptionFragment;
import jaltetix.phone.targettype.hylib.TargetTypeListFragment;
import jaltetix.phone.targettype.hylib.BookDetailFragment2;
import jaltetix.phone.targettype.hylib.UserInfoFragment;
import jaltetix.phone.targettype.kaohsiungbus.AbsenceFragment;
import jaltetix.phone.targettype.kaohsiungbus.BusListFragment;
import jaltetix.phone.targettype.kaohsiungbus.CertificateQueryFragment;
import jaltetix.phone.targettype.kaohsiungbus.FoodsListFragment;
import jaltetix.phone.targettype.kaohsiungbus.ItemListAdapter;
import jaltetix.phone.targettype.kaohsiungbus.KaohsiungBusStopFragment;
import jaltetix.phone.targettype.kaohsiungbus.NoApplyQueryFragment;
import jaltetix.phone.targettype.kaohsiungbus.NotarialQueryFragment;
import jaltetix.phone.targettype.kaohsiungbus.StudentClassFragment;
import jaltetix.phone.targettype.module.TwCopyQueryFragment;
import jaltetix.phone.utils.CryptoUtils;
import jaltetix.phone.utils.FileCrypto;
import jaltetix.phone.utils.FileUtils;
import jaltetix.phone.utils.LanguageSetupFragment;
import jaltetix.phone.utils.SettingsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * All members are static, so every caller in the process shares one copy of this state, and values
 * set by initialize stay until it runs again.
 */
public final class AppConfig {
    /**
     * Filled by initialize from string resources and null until then. appFolderName is the assets
     * subfolder that loadDrawable searches, and openTargetFragment compares it with "tpml" and
     * "gip_csu".
     */
    public static String appFolderName;
    /**
     * Base address for service calls; showLoginDialog appends a Model:method name to it directly,
     * with no separator added.
     */
    public static String dataSource;
    public static String serviceRoot;
    public static String absenceClassUrl;
    public static String assetsImagePath = "images/tabbar00.png";
    public static final Integer requestCode = 123;
    /**
     * Used by createTintedStateDrawable as the fill colour when no image is found under the given
     * path and no colour string is passed.
     */
    public static String defaultSeparatorColor = "#E3E3E3";
    public static String navigationBarKey = "NavigationBar";
    /**
     * Parsed with Integer.parseInt from the tab_count string in initialize, so a non-numeric
     * resource makes initialize throw NumberFormatException.
     */
    public static int tabCount;
    public static String gcmSenderId;
    public static String gcmApplicationId;
    public static String gcmRegistrationId;
    /**
     * Values matched against an item's targetType in openTargetFragment. lp, html, cp, url, rss,
     * hylib, module, syncableLp and readerlp are compared with equals, so case matters; only "map"
     * and "customized" are compared ignoring case.
     */
    public static String groupType = "group";
    public static String segmentType = "segment";
    public static String gridType = "grid";
    public static String pageType = "page";
    public static String readerLpType = "readerlp";
    public static String lpType = "lp";
    public static String cpType = "cp";
    public static String htmlType = "html";
    public static String urlType = "url";
    public static String rssType = "rss";
    public static String telType = "tel";
    public static String hyLibType = "hylib";
    public static String hyLibCpType = "hylib_cp";
    public static String hyLibSdiType = "hylib_sdi";
    public static String hyLibHyCollType = "hylib_hycoll";
    public static String hyLibReserveType = "hylib_reserve";
    public static String hyLibIllType = "hylib_ill";
    public static String syncableLpType = "syncableLp";
    public static String displayTwoLevelsKey = "displayTwoLevels";
    public static String moduleType  = "module";
    /**
     * Set first from the gcm_server string, then replaced by the regURL attribute when the menu
     * holds exactly one Notification element.
     */
    public static String gcmServerUrl;
    /**
     * Kept as raw text; the login success handler sends the user id to the GCM server only when
     * this equals "true" exactly.
     */
    public static String openGcm;
    /**
     * Attribute and tag names read from menu and page XML elements; fillBundleFromElement uses
     * several of these both as the attribute name and as the bundle key.
     */
    public static String unitNameAttr = "UnitName";
    public static String backgroundAttr = "Background";
    public static String fieldListAttr = "FieldList";
    public static String fieldAttr = "Field";
    public static String cellColorAttr = "cellColor";
    public static String cellImageAttr2 = "cellImage";
    public static String colorAttr = "color";
    public static String imageAttr = "image";
    public static String themeBackgroundAttr  = "themeBackground";
    public static String listGroupTag = "ListGroup";
    public static String promotionTag = "Promotion";
    public static String countAttr = "count";
    public static String defaultValue1 = "default";
    public static String androidPhoneValue = "androidPhone";
    public static String androidPadValue = "androidPad";
    public static String templateTag = "Template";
    public static String defaultValue2 = "default";
    public static String androidPhoneValue2 = "androidPhone";
    public static String androidPadValue2 = "androidPad";
    public static String imageAttr2 = "image";
    public static String titleAttr = "title";
    public static String subtitleAttr = "subtitle";
    public static String descriptionAttr = "description";
    public static String subDescriptionAttr = "subdescription";
    public static String appPackage = "jaltetix.phone.gip";
    public static String iconAttr = "icon";
    public static String appVersion = "1.0";
    public static String customNavigationBar;
    public static String indexPageClass = "IndexPage";
    public static boolean defaultFlagTrue = true;
    public static boolean useCustomTabSelectedImage = false;
    public static boolean useCustomTabSelectedBg = false;
    public static String tabTextColor = "#FFFFFF";
    public static String tabTextSelectedColor = "#000000";
    public static Location lastLocation;
    public static String busLpUrl;
    public static String busStopLpUrl;
    public static String busEstimateTimeUrl;
    public static String busStopStaticUrl;
    public static String foodsLpUrl;
    public static String studentClassUrl;
    public static String teacherClassUrl;
    public static String cpWebsiteUrl;
    public static String lpWebsiteUrl;
    public static int zeroCounter = 0;
    /**
     * True when the enable_cp_sharing string equals "true" ignoring case; cpSharingTargets is
     * loaded from the array resource only in that case and otherwise keeps its previous value.
     */
    public static boolean enableCpSharing = false;
    public static String[] cpSharingTargets = null;
    public static String facebookName = "facebook";
    public static String plurkName = "plurk";
    public static String twitterName = "twitter";
    public static String googlePlusName = "google+";
    /**
     * Keyed first by language code, then by the English text. initialize rebuilds it with "OK" and
     * "Cancel" entries for "zh" and "gb" only.
     */
    public static HashMap<String, HashMap<String, String>> translations;
    /**
     * Taken from SettingsManager.getLanguageCode during initialize; translate uses it to pick the
     * inner map.
     */
    public static String currentLang;
    public static int maxImageWidth = 480;
    public static int maxImageHeight = 800;
    public static boolean reloadRequired = false;
    public static boolean refreshRequired = false;
    public static boolean restartRequired = false;
    /**
     * Read from the enableCustomCertificates boolean resource as the last step of initialize.
     */
    public static boolean enableCustomCertificates;

    public static int screenWidth;
    public static int screenHeight;
    public static int pendingCount = 0;
    public static boolean showGuide;
    // The hylib list's remembered row, and whether a page load is running
    public static boolean restoreSelection, loadingData;
    public static int selectedPosition;

    /**
     * Replaced in initialize by the isShowLog string; logDebug compares it with "true" exactly, so
     * before initialize it stays "false".
     */
    public static String showLogFlag = "false";

    public static String targetTypeAttr = "targetType";
    public static String controllerAttr = "controller";
    public static String targetIdAttr = "targetId";
    public static String targetPathAttr = "targetPath";
    public static String targetUrlAttr = "targetUrl";
    public static String targetTelAttr = "targetTel";
    public static String targetFeedAttr = "targetFeed";
    public static String getLpCategoryAttr = "getLPCategory";
    public static String targetCategoryAttr = "targetCategory";
    public static String cellImageAttr = "cellImage";
    public static String displayToolAttr = "displayTool";
    public static String filterAttr = "filter";
    public static String nodeTag = "Node";
    public static String tabbarTag = "Tabbar";
    public static String itemTag = "item";
    public static String webviewTag = "webview";
    public static String webviewWithToolbarTag = "WebviewWithToolbar";
    public static String browserTag = "browser";
    public static String pageTag = "Page";
    public static String titleTag = "Title";
    public static String menuAboutKey = "menuAbout";
    public static String pushNotificationAttr = "pushNotification";
    public static String targetFunctionAttr = "targetFunction";
    public static String enableLocalSearchAttr = "enableLocalSearch";
    public static String searchHintAttr = "searchHint";
    public static String hideTabbarAttr = "hideTabbar";
    /**
     * Model:method names in the form that follows dataSource in service addresses; showLoginDialog
     * appends the same text as readerLoginModel to dataSource as its login address.
     */
    public static String bookQueryModel = "BookSearchModel:BookQuery";
    public static String bookBarCodeModel = "BookSearchModel:BookBarCode";
    public static String readerLoginModel = "ReaderInfoModel:ReaderLogin";
    public static String mySdiQueryModel = "BookSearchModel:MySDIQueryItems";
    public static String myCollectionQueryModel = "ReaderInfoModel:MyCollectionQueryItems";
    public static String reserveQueryModel = "BookSearchModel:ReserveQueryItems";
    public static String illHoldByMarcIdModel   = "BookSearchModel:getIllHoldByMarcId";
    public static String requiredAttr = "required";
    public static String actionAttr = "action";
    public static String moduleAttr = "module";
    public static String targetModuleAttr = "targetModule";
    public static String methodAttr = "method";
    public static String needLoginAttr = "needLogin";
    public static String idAttr = "id";
    public static String selectedIconAttr = "selected_icon";
    public static String gridIconAttr = "gridicon";
    public static String textAttr = "text";
    public static String menuTypeAttr = "menutype";
    public static String backgroundImageAttr2 = "backgroundimage";
    public static String backgroundImageAttr = "backgroundimage";
    public static String updateModeAttr = "updateMode";
    public static String enableLibraryCardAttr = "enableLibraryCard";
    public static String enableBorrowScannerAttr = "enableBorrowScanner";
    public static String libraryCardFormatAttr = "libraryCardFormat";
    public static String logoImageAttr = "logoimage";
    public static String menuFileName = "menu.xml";
    /**
     * From the open_fcm boolean resource; when true, each successful login in showLoginDialog
     * updates FCM topic subscriptions.
     */
    public static boolean openFcm;
    /**
     * Held statically so the listener added in showLoginDialog can read loggedIn from the task
     * once it finishes; each press of the login button replaces it.
     */
    private static LoginSynchronizeTask loginTask = null;
    /**
     * A menutype equal to this value takes priority over targetType in openTargetFragment and
     * always opens XmlListFragment.
     */
    public static String listType = "list";
    public static List<Object> pendingItems = new ArrayList<Object>();
    /**
     * Parsed with Integer.parseInt from assets_folder_file_count; a non-numeric resource makes
     * initialize throw.
     */
    public static int assetsFileCount;


    /**
     * Runs once at startup and again whenever settings must be reloaded. It overwrites the
     * resource-backed fields, rereads the menu XML, stores NavigationBar settings in the
     * AppConfig2 singleton, sets tab UI flags, initialises SettingsManager and rebuilds
     * translations. Later steps depend on earlier ones: the language code is read only after
     * SettingsManager.init.
     */
    public static void initialize(Context context) {
        appFolderName = context.getString(R.string.assets_folder);
        new StringBuilder("App folder name = ").append(appFolderName);
        dataSource = context.getString(R.string.data_source);
        cpWebsiteUrl = context.getString(R.string.website_cp);
        lpWebsiteUrl = context.getString(R.string.website_lp);
        busLpUrl = context.getString(R.string.external_api_kaohsiung_bus_lp);
        busStopLpUrl = context.getString(R.string.external_api_kaohsiung_bus_stop_lp);
        busEstimateTimeUrl = context.getString(R.string.external_api_kaohsiung_bus_estimatetime_lp);
        busStopStaticUrl = context.getString(R.string.external_api_kaohsiung_bus_stop_static_lp);
        foodsLpUrl = context.getString(R.string.external_api_kaohsiung_foods_lp);
        studentClassUrl = context.getString(R.string.external_api_student_class_lp);
        teacherClassUrl = context.getString(R.string.external_api_teacher_class_lp);
        absenceClassUrl = context.getString(R.string.external_api_absence_class_lp);
        serviceRoot = context.getString(R.string.service_root);
        gcmServerUrl = context.getString(R.string.gcm_server);
        gcmSenderId = context.getString(R.string.gcm_sender_id);
        gcmApplicationId = context.getString(R.string.gcm_application_id);
        // Both counts here and tab_count below use Integer.parseInt, so these string resources
        // must hold plain decimal integers.
        assetsFileCount = Integer.parseInt(context.getString(R.string.assets_folder_file_count));
        openGcm = context.getString( R.string.open_gcm );
        openFcm = context.getResources().getBoolean(R.bool.open_fcm);
        tabCount = Integer.parseInt(context.getString(R.string.tab_count));
        customNavigationBar = context.getString(R.string.custom_navigation_bar);
        showLogFlag = context.getString( R.string.isShowLog );
        indexPageClass = context.getString(R.string.index_page_class);
        // Replaced with the real package name; openTargetFragment uses it both to look up
        // controller string resources and as the prefix of the class name it loads for customized
        // items.
        appPackage = context.getPackageName();

        // drop the cached menu data so that the menu is parsed again
        MenuXmlLoader menuLoader = MenuXmlLoader.getInstance();
        MenuXmlLoader.cachedDocument = null;
        menuLoader.cachedDocument = null;
        // loadDocument must return a root element; each lookup below calls getElementsByTagName on
        // it without a null check.
        Element rootElement = MenuXmlLoader.getInstance().loadDocument(context);
        NodeList gcmNodes = rootElement.getElementsByTagName("Notification");
        // Only a single Notification element overrides the URL from resources; when there are none
        // or several, gcm_server stays in effect.
        if (gcmNodes != null && gcmNodes.getLength() == 1) {
            gcmServerUrl = ((Element) gcmNodes.item(0)).getAttribute("regURL");
        }
        // The NavigationBar's backgroundcolor, backgroundcolorend and backgroundimage attributes
        // are stored in config2.userName, accountId and serverUrl respectively; an absent
        // attribute is stored as the empty string that DOM getAttribute returns.
        AppConfig2 config2 = AppConfig2.getInstance();
        NodeList navigationBar = rootElement.getElementsByTagName("NavigationBar");
        // Without a NavigationBar element nothing in AppConfig2 is assigned, so indexFirst,
        // useFirstLevelMenu and columnCount keep their earlier values.
        if (navigationBar.getLength() > 0) {
            Element element = (Element) navigationBar.item(0);
            String backgroundColor = element.getAttribute("backgroundcolor");
            String backgroundColorEnd = element.getAttribute("backgroundcolorend");
            String backgroundImage = element.getAttribute("backgroundimage");
            config2.userName = backgroundColor;
            config2.accountId = backgroundColorEnd;
            config2.serverUrl = backgroundImage;

            // Any value other than exactly "false", including a missing attribute, sets the flag;
            // for example displayGridHome="False" still gives indexFirst TRUE. useFirstLevelMenu
            // below follows the same rule.
            if (!element.getAttribute("displayGridHome").equals("false")) {
                config2.indexFirst = Boolean.TRUE;
            } else {
                config2.indexFirst = Boolean.FALSE;
            }

            if (!element.getAttribute("useFirstLevelMenu").equals("false")) {
                config2.useFirstLevelMenu = Boolean.TRUE;
            } else {
                config2.useFirstLevelMenu = Boolean.FALSE;
            }

            // An absent columnsPerRow reads as an empty string and gives three columns; a
            // non-numeric value such as "3a" throws NumberFormatException out of initialize.
            String columnCount = element.getAttribute("columnsPerRow");
            if (columnCount == null || columnCount.length() == 0) {
                config2.columnCount = 3;
            } else {
                config2.columnCount = Integer.parseInt( columnCount );
            }
        }

        // Compared ignoring case, unlike the tab flags below, so "TRUE" also enables sharing.
        enableCpSharing = context.getString(R.string.enable_cp_sharing).equalsIgnoreCase("true");
        if (enableCpSharing) {
            cpSharingTargets = context.getResources().getStringArray(R.array.cp_sharing_targets);
        }

        // UI
        String flagString = context.getString( R.string.ui_use_custom_tabselected_image );
        // Only the lowercase text "true" enables each tab flag; any other text sets it to false,
        // replacing the default.
        if ( flagString != null ) {
            useCustomTabSelectedImage = flagString.equals( "true" );
        }

        flagString = context.getString( R.string.ui_use_custom_tabselected_bg );
        if ( flagString != null ) {
            useCustomTabSelectedBg = flagString.equals( "true" );
        }

        // Tab colours are kept as strings and are not parsed here, so an invalid colour string
        // passes initialize unnoticed.
        String color = context.getString(R.string.ui_tab_text_color);
        if (color != null) {
            tabTextColor = color;
        }

        String selected = context.getString(R.string.ui_tab_text_selected_color);
        if (selected != null) {
            tabTextSelectedColor = selected;
        }
        // SettingsManager must be initialised before getLanguageCode is read two lines below,
        // otherwise currentLang would not reflect the saved setting.
        SettingsManager.init(context);
        ServerUtilities.registerFavoriteNodes(context);
        currentLang = SettingsManager.getLanguageCode();

        // A fresh map is built on every call. translate falls back to its input for any language
        // other than "zh" or "gb" and for any key other than "OK" or "Cancel".
        translations = new HashMap<String, HashMap<String, String> >();
        HashMap<String, String> sTranslate = new HashMap<String, String>();
        sTranslate.put("OK", "確定");
        sTranslate.put("Cancel", "取消");
        translations.put("zh", sTranslate);
        sTranslate = new HashMap<String, String>();
        sTranslate.put("OK", "确定");
        sTranslate.put("Cancel", "取消");
        translations.put("gb", sTranslate);
        FlurryHelper.init(context);
        enableCustomCertificates = context.getResources().getBoolean( R.bool.enableCustomCertificates );
    }

    /**
     * Returns true only when the context and the connectivity service exist and the active network
     * reports both connected and available; a null context, a missing service or no active network
     * all give false.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Never returns null: before initialize, or if the resource was empty-null, callers get an
     * empty string instead.
     */
    public static String getGcmSenderId() {
        return gcmSenderId == null ? "" : AppConfig.gcmSenderId;
    }

    /**
     * Looks up currentLang in translations, then s in that language's map. With currentLang "zh",
     * "OK" returns the zh wording; "Yes", or any key under "en", comes back unchanged.
     * translations must already be built, or the first get throws NullPointerException.
     */
    public static String translate(String s) {
        new StringBuilder("curLang = ").append(currentLang);
        HashMap<String, String> values = translations.get(currentLang);
        if (values != null) {
            String translation = values.get(s);
            if (translation != null) {
                return translation;
            }
        }
        return s;
    }

    /**
     * Copies each listed menu attribute into the bundle under a key equal to the attribute name,
     * so openTargetFragment reads them back with the same constants. Under the DOM contract a
     * missing attribute becomes an empty string, not an absent key, so getString(...) != null
     * checks succeed for it. The bundle passed in is filled and returned for chained use.
     */
    public static Bundle fillBundleFromElement(Bundle bundle, Element itemElement) {
        bundle.putString(textAttr, itemElement.getAttribute(textAttr));
        bundle.putString(menuTypeAttr, itemElement.getAttribute(menuTypeAttr));
        bundle.putString(targetTypeAttr, itemElement.getAttribute(targetTypeAttr));
        bundle.putString(controllerAttr, itemElement.getAttribute(controllerAttr));
        bundle.putString(targetIdAttr, itemElement.getAttribute(targetIdAttr));
        bundle.putString(displayTwoLevelsKey, itemElement.getAttribute(displayTwoLevelsKey));
        bundle.putString(enableLocalSearchAttr, itemElement.getAttribute(enableLocalSearchAttr));
        bundle.putString(targetPathAttr, itemElement.getAttribute(targetPathAttr));
        bundle.putString(idAttr, itemElement.getAttribute(idAttr));
        bundle.putString(updateModeAttr, itemElement.getAttribute(updateModeAttr));
        bundle.putString(targetUrlAttr, itemElement.getAttribute(targetUrlAttr));
        bundle.putString(targetFeedAttr, itemElement.getAttribute(targetFeedAttr));
        bundle.putString(filterAttr, itemElement.getAttribute(filterAttr));
        bundle.putString(actionAttr, itemElement.getAttribute(actionAttr));
        bundle.putString(methodAttr, itemElement.getAttribute(methodAttr));
        bundle.putString(moduleAttr, itemElement.getAttribute(moduleAttr));
        bundle.putString(needLoginAttr, itemElement.getAttribute(needLoginAttr));
        bundle.putString(getLpCategoryAttr, itemElement.getAttribute(getLpCategoryAttr));
        bundle.putString(targetCategoryAttr, itemElement.getAttribute(targetCategoryAttr));
        bundle.putString(iconAttr, itemElement.getAttribute(iconAttr));
        bundle.putString(targetModuleAttr, itemElement.getAttribute(targetModuleAttr));
        bundle.putString(targetFunctionAttr, itemElement.getAttribute(targetFunctionAttr));
        if (itemElement.getAttribute(themeBackgroundAttr) != null) {
            bundle.putString(themeBackgroundAttr, itemElement.getAttribute(themeBackgroundAttr));
        }
        if (itemElement.getAttribute(selectedIconAttr) != null) {
            bundle.putString(selectedIconAttr, itemElement.getAttribute(selectedIconAttr));
        } else {
            bundle.putString(selectedIconAttr, itemElement.getAttribute(iconAttr));
        }
        bundle.putString(logoImageAttr, itemElement.getAttribute(logoImageAttr));
        bundle.putString(backgroundImageAttr, itemElement.getAttribute(backgroundImageAttr));
        bundle.putString(hideTabbarAttr, itemElement.getAttribute(hideTabbarAttr));
        bundle.putString(displayToolAttr, itemElement.getAttribute(displayToolAttr));
        bundle.putString(enableBorrowScannerAttr, itemElement.getAttribute(enableBorrowScannerAttr));
        bundle.putString(enableLibraryCardAttr, itemElement.getAttribute(enableLibraryCardAttr));
        bundle.putString(libraryCardFormatAttr, itemElement.getAttribute(libraryCardFormatAttr));
        return bundle;
    }

    /**
     * Maps a template code from page XML to its adapter: "t1" to "t6", "t8" and "food". Any other
     * code, such as "t7", returns null, so callers must handle a null adapter; a null
     * elementTemplate throws on the first equals.
     */
    public static ActionListAdapter createPageTemplate( Context activity, String elementTemplate, List<Map<String, Object>> items, Bundle bundle) {
        ActionListAdapter template = null;
        if (elementTemplate.equals("t1")) {
            template = new Template1Adapter(activity, items, bundle);
        } else if (elementTemplate.equals("t2")) {
            template = new Template2Adapter(activity, items, bundle);
        } else if (elementTemplate.equals("t3")) {
            template = new Template3Adapter(activity, items, bundle);
        } else if (elementTemplate.equals("t4")) {
            template = new Template4Adapter(activity, items, bundle);
        } else if (elementTemplate.equals("t5")) {
            template = new TemplateFiveListAdapter(activity, items, bundle);
        } else if (elementTemplate.equals("t6")) {
            template = new TemplateSixListAdapter(activity, items, bundle);
        } else if (elementTemplate.equals("t8")) {
            template = new TemplateEightListAdapter(activity, items, bundle);
        }else if (elementTemplate.equals("food")) {
            template = new ItemListAdapter(activity, items, bundle);
        }
        return template;
    }

   //將原始圖片轉換為按下時半透明的圖片
    public static StateListDrawable createPressedStateDrawable(Context context, int resid){
        // Builds a selector from a drawable resource: the original image for normal state and a
        // translucent copy for pressed or selected. getDrawable must find resid, or it throws
        // before any bitmap is made.
        Drawable drawble = ContextCompat.getDrawable(context, resid);
        Bitmap stateBitmap = drawableToBitmap(drawble);
        // The copy is sized from the drawable's intrinsic size; a drawable that reports -1, such
        // as a colour, makes createBitmap throw here, while createTintedStateDrawable catches that
        // case and uses 10×10.
        Bitmap pressedMap = Bitmap.createBitmap(drawble.getIntrinsicWidth() , drawble.getIntrinsicHeight() , Bitmap.Config.ARGB_8888);
        Canvas pressedCanvas = new Canvas(pressedMap);
        Paint paint = new Paint();
        // Alpha 150 of 255 draws the copy at about 59% opacity over the transparent new bitmap.
        paint.setAlpha(150);
        pressedCanvas.drawBitmap(stateBitmap, 0, 0, paint);

        BitmapDrawable pressedDrawable = new BitmapDrawable(context.getResources(), pressedMap);

        StateListDrawable stateDrawable = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so selected and pressed show
        // the translucent copy, and the empty set, added last, covers every other state.
        stateDrawable.addState(new int[] { android.R.attr.state_selected }, pressedDrawable);
        stateDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
        stateDrawable.addState(new int[] {}, drawble);
        return stateDrawable;
    }

    /**
     * create a StateListDrawable with a translucent pressed state from the drawable at path , or from a color drawable
     *
     * @param colorString color in #RRGGBB
     */
    public static StateListDrawable createTintedStateDrawable(Context context, String path , String colorString) {
        Drawable drawble = loadDrawable(context , path);

        // When nothing is found under path, a solid ColorDrawable is used instead; a null
        // colorString falls back to defaultSeparatorColor. Color.parseColor throws
        // IllegalArgumentException for text it cannot parse, such as "red1".
        if ( drawble == null ) {
            int color = -1;
            if ( colorString != null ) {
                color = Color.parseColor( colorString );
            } else {
                color = Color.parseColor( AppConfig.defaultSeparatorColor );
            }

            drawble = new ColorDrawable( color );
        }

        final Bitmap stateBitmap = AppConfig.drawableToBitmap(drawble);

        Bitmap pressedMap = null;
        try {
            // A ColorDrawable reports -1 for its intrinsic width and height, so createBitmap
            // rejects it and the catch makes a 10×10 bitmap; drawableToBitmap applies the same
            // fallback to its source.
            pressedMap = Bitmap.createBitmap( drawble.getIntrinsicWidth(), drawble.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } catch ( IllegalArgumentException e ) {
            pressedMap = Bitmap.createBitmap( 10 , 10 , Bitmap.Config.ARGB_8888 );
        }

        final Canvas pressedCanvas = new Canvas(pressedMap);
        final Paint paint = new Paint();
        // Alpha 126 of 255 draws the source at just under half opacity, which gives the pressed
        // look.
        paint.setAlpha(126);
        pressedCanvas.drawColor(Color.parseColor( "#00FFFFFF" ));
        pressedCanvas.drawBitmap(stateBitmap, 0, 0, paint);

        final BitmapDrawable pressedDrawable = new BitmapDrawable(context.getResources(), pressedMap);

        final StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, pressedDrawable);
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        stateDrawable.addState(new int[]{}, drawble);

        return stateDrawable;
    }

    //去圖片的資訊檔，幫助製作StateDrawable
    private static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable hands back its own bitmap; callers here only draw it onto another
        // canvas.
        if (drawable instanceof BitmapDrawable) {
          return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = null;
        try {
            // Other drawables are rendered into a new ARGB_8888 bitmap of their intrinsic size, or
            // 10×10 when that size is zero or negative, after setBounds stretches them to the
            // canvas.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } catch ( IllegalArgumentException e ) {
            bitmap = Bitmap.createBitmap( 10 , 10 , Bitmap.Config.ARGB_8888 );
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * load drawble by local name , if not found in internal storage , will try to load from assets ,
     * then from the drawable resources
     */
    public static Drawable loadDrawable(Context context , String name ) {
        Drawable d = null;
        // name is appended to the data directory path directly, with no separator added here, and
        // is tried there first.
        String fullName = FileUtils.getDataDirPath(context) + name;
        try {
            // loadSampledDrawable returns null when the file is missing, which moves the search on
            // to assets under appFolderName + "/" + name.
            d = loadSampledDrawable(fullName, context);
            if ( d == null ) {
                String assetsName = AppConfig.appFolderName + "/" + name;
                // An asset that cannot be opened throws and leaves d null, so the resource lookup
                // below still runs.
                InputStream fis = context.getAssets().open( assetsName );
                d = Drawable.createFromStream(fis, null);
                fis.close();
            }
        } catch (FileNotFoundException e) {
            d = null;
        } catch (IOException e) {
            d = null;
        }
        if ( d == null ) {
            // Only .png names reach the resource fallback: folder and extension are cut off, so
            // "icons/home.png" becomes "drawable/home". getIdentifier returns 0 for an unknown
            // name, the lookup of id 0 throws, and the catch leaves d null.
            if ( name != null && name.endsWith( ".png" ) ) {
                String znName = "drawable/" + name.substring( name.lastIndexOf( "/" ) + 1 , name.length() - 4 );
                try {
                    int resId = context.getResources().getIdentifier( znName , null , context.getPackageName() );
                    // ContextCompat is used from API 21 on and Resources.getDrawable before that;
                    // both resolve the same resource id.
                    if(Build.VERSION.SDK_INT >= 21) {
                        d = ContextCompat.getDrawable(context, resId);
                    } else {
                        d = context.getResources().getDrawable( resId );
                    }
                } catch (Exception e) {

                }
            }
            new StringBuilder("getDrawable(mContext, ").append(name).append(")");
        }
        return d;
    }
    //從檔案載入縮小取樣、比較省記憶體的圖片
    private static Drawable loadSampledDrawable(String filePath, Context mContext){
        // Decodes a file in two passes to bound memory: the first reads only the image size, the
        // second decodes at a power-of-two sample size. Returns null only when the file cannot be
        // opened.
        Drawable localDrawable = null;
        try {
            // Two streams are opened on the same file because the bounds-only decode consumes the
            // first; the second feeds the real decode.
            FileInputStream stream = new FileInputStream(filePath);
            FileInputStream stream_2 = new FileInputStream(filePath);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, opts);
            // compute sample size
            int sampleSize = 1;
            // Doubles while both dimensions would stay at least 400 after halving. A 3000×2000
            // image goes to 2 (1500×1000), then 4 (750×500), and stops since 375 < 400, so it
            // decodes at 750×500. An image under 800 pixels on either side keeps sampleSize 1.
            while ((opts.outWidth / sampleSize / 2 >= 400)
                    && (opts.outHeight / sampleSize / 2 >= 400))
                sampleSize *= 2;
            BitmapFactory.Options scaleOpts = new BitmapFactory.Options();
            scaleOpts.inPurgeable = true;
            scaleOpts.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeStream(stream_2, null,scaleOpts);
            // Setting the bitmap on an ImageView and reading getDrawable back yields a Drawable
            // wrapping the decoded bitmap.
            ImageView imageView = new ImageView(mContext);
            imageView.setImageBitmap(bitmap);
            try {
                stream.close();
                stream_2.close();
                System.gc();
            } catch (IOException e) {
                e.printStackTrace();
            }
            localDrawable = imageView.getDrawable();
        } catch (FileNotFoundException e) {
            return null;
        }
        return localDrawable;
    }

    public static Drawable getDrawableById(Context context , int id ) {
        return ContextCompat.getDrawable(context, id);
    }

    /**
     * Scales R.drawable.icon to a fixed pixel size chosen by screen density: below 160 dpi 30 px,
     * below 240 40, below 320 60, below 480 80, below 640 120, and 160 otherwise. The cast
     * requires the icon resource to be a bitmap; any other drawable type throws
     * ClassCastException.
     */
    public static Drawable createLauncherIcon( Context context ) {
        BitmapDrawable originalDrawable = null;
        if(Build.VERSION.SDK_INT >= 21) {
            originalDrawable = ((BitmapDrawable) ContextCompat.getDrawable(context , R.drawable.icon) );
        } else {
            originalDrawable = ((BitmapDrawable) context.getResources().getDrawable( R.drawable.icon ));
        }
        Bitmap originalBitmap = originalDrawable.getBitmap();

        BitmapDrawable iconDrawable = null;
        int density = context.getResources().getDisplayMetrics().densityDpi;
        if ( density < DisplayMetrics.DENSITY_DEFAULT ) {
            Bitmap scaleBitmap = Bitmap.createScaledBitmap( originalBitmap , 30 , 30 , true );
            iconDrawable = new BitmapDrawable( context.getResources() , scaleBitmap );
        } else if ( density < DisplayMetrics.DENSITY_HIGH ) {
            Bitmap scaleBitmap = Bitmap.createScaledBitmap( originalBitmap , 40 , 40 , true );
            iconDrawable = new BitmapDrawable( context.getResources() , scaleBitmap );
        } else if ( density < DisplayMetrics.DENSITY_XHIGH ) {
            Bitmap scaleBitmap = Bitmap.createScaledBitmap( originalBitmap , 60 , 60 , true );
            iconDrawable = new BitmapDrawable( context.getResources() , scaleBitmap );
        } else if ( density < 480 ) {  // DisplayMetrics.DENSITY_XXHIGH == 480
            // For example a 420 dpi screen is at least 320 and below 480, so it gets an 80×80
            // icon.
            Bitmap scaleBitmap = Bitmap.createScaledBitmap( originalBitmap , 80 , 80 , true );
            iconDrawable = new BitmapDrawable( context.getResources() , scaleBitmap );
        } else if ( density < 640 ) { //DisplayMetrics.DENSITY_XXXHIGH == 640
            Bitmap scaleBitmap = Bitmap.createScaledBitmap( originalBitmap , 120 , 120 , true );
            iconDrawable = new BitmapDrawable( context.getResources() , scaleBitmap );
        } else if ( density >= 640 ) {
            Bitmap scaleBitmap = Bitmap.createScaledBitmap( originalBitmap , 160 , 160 , true );
            iconDrawable = new BitmapDrawable( context.getResources() , scaleBitmap );
        }
        return iconDrawable;
    }


    /**
     * Chooses a Fragment from a bundle made by fillBundleFromElement and shows it in
     * R.id.realtabcontent, replacing the current one and adding the change to the back stack so
     * Back returns to the previous screen. menutype "list" wins over everything; otherwise
     * targetType picks a branch, and method, module or targetModule refine it. When nothing
     * matches, no transaction is committed and the screen stays as it was.
     */
    public static void openTargetFragment(FragmentActivity activity, Bundle mBundle) {
        if (mBundle == null) {
            return;
        }

        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = null;
        boolean openNewFragment = false;
        // A null or other menutype falls through to targetType; a null targetType opens nothing.
        if(mBundle.getString(menuTypeAttr) !=  null && mBundle.getString(menuTypeAttr).equals(AppConfig.listType)){
            fragment = new XmlListFragment();
            openNewFragment = true;
        } else {
            String type = mBundle.getString(targetTypeAttr);
            if (type != null) {
                Class clazz = null;
                // For lp, displayTwoLevels "true" in any case picks the two-level list; an absent
                // or other value gives the plain TargetListFragment.
                if (type.equals(lpType)) {
                    String displayTwoLevels = mBundle.getString(displayTwoLevelsKey);
                    boolean twoLevels = false;
                    if (displayTwoLevels != null) {
                        twoLevels = displayTwoLevels.equalsIgnoreCase("true");
                    }
                    if (twoLevels) {
                        fragment = new TargetTypeTwoLevelsFragment();
                        openNewFragment = true;
                    } else {
                        fragment = new TargetListFragment();
                        openNewFragment = true;
                    }
                } else if (type.equals(htmlType)) {
                    fragment = new TargetTypeHtmlFragment();
                    openNewFragment = true;
                } else if (type.equals(cpType)) {
                    //CP section
                    fragment = new TargetTypeCpFragment();
                    openNewFragment = true;
                } else if (type.equals(urlType)) {
                    fragment = new WebPageFragment();
                    openNewFragment = true;
                } else if (type.equals(rssType)) {
                    fragment = new RssFragment();
                    openNewFragment = true;
                } else if (type.equalsIgnoreCase("map")) {
                    // Matched ignoring case, so "Map" and "MAP" also open the map screen.
                    fragment = new TargetTypeMapFragment();
                    openNewFragment = true;
                } else if (type.equals(hyLibType) && mBundle.getString(methodAttr) != null && mBundle.getString(methodAttr).equals("GetBookDetail") && appFolderName.equals("tpml")) {
                    // GetBookDetail under hylib opens BookDetailFragment2 only for the "tpml"
                    // assets folder and BookDetailFragment elsewhere; appFolderName must be set,
                    // since equals is called on it.
                    fragment = new BookDetailFragment2();
                    openNewFragment = true;
                } else if (type.equals(hyLibType) && mBundle.getString(methodAttr) != null && mBundle.getString(methodAttr).equals("GetBookDetail")) {
                    fragment = new BookDetailFragment();
                    openNewFragment = true;
                } else if (type.equalsIgnoreCase("customized")) {
                    // controller names a string resource whose value is a class name relative to
                    // appPackage: controller "myPage" whose string holds "custom.MyFragment" loads
                    // appPackage + ".custom.MyFragment". A missing resource or class, or one
                    // without an accessible no-argument constructor, is caught and opens nothing;
                    // a class that is not a Fragment fails the cast.
                    String controller = mBundle.getString(controllerAttr);
                    new StringBuilder("controller = ").append(mBundle.getString(controllerAttr));
                    if (controller != null) {
                        int id = activity.getResources().getIdentifier(controller, "string", AppConfig.appPackage);
                        // getIdentifier returns 0 when no such string resource exists, so this
                        // check skips the reflective load.
                        if (id > 0) {
                            try {
                                clazz = Class.forName(AppConfig.appPackage + "." + activity.getResources().getString(id));
                                try {
                                    fragment = (Fragment) clazz.newInstance();
                                    openNewFragment = true;
                                } catch (InstantiationException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                }
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                    // Whatever controller produced, module userInfoManualForEbook shows
                    // BorrowHistoryDialog instead and returns before the replace below, so a
                    // fragment built from controller is dropped; the commit is skipped while the
                    // activity is finishing.
                    if ("userInfoManualForEbook".equals(mBundle.getString(moduleAttr))) {
                        fragmentTransaction.addToBackStack(null);
                        BorrowHistoryDialog fragmentDialog = BorrowHistoryDialog.newInstance();
                        fragmentDialog.setArguments(mBundle);
                        // Decor view sizes are 0 until the window's first layout pass, so the
                        // dialog receives zero sizes if this runs before then.
                        int windowWidth = activity.getWindow().getDecorView().getWidth();
                        int windowHeight = activity.getWindow().getDecorView().getHeight();
                        fragmentDialog.windowWidth = windowWidth;
                        fragmentDialog.windowHeight = windowHeight;
                        fragmentTransaction.add(fragmentDialog, "Borrow_History_Dialog_Fragment");
                        if (!activity.isFinishing()) {
                            fragmentTransaction.commitAllowingStateLoss();
                        }
                        return;
                    }
                } else if (type.equals(hyLibType)) {
                    //hylib section
                    if (mBundle.getString(methodAttr) != null && mBundle.getString(methodAttr).equals("GetBookDetail") && appFolderName.equals("tpml")) {
                        fragment = new BookDetailFragment2();
                        openNewFragment = true;
                    } else if (mBundle.getString(methodAttr) != null && mBundle.getString(methodAttr).equals("GetBookDetail")) {
                        fragment = new BookDetailFragment();
                        openNewFragment = true;
                    } else if (mBundle.getString(moduleAttr) != null) {
                        if (mBundle.getString(moduleAttr).equals("BookQueryModule")) {
                            fragment = new HyLibSpecialClassInfoFragment();
                            openNewFragment = true;
                        } else if (mBundle.getString(moduleAttr).equals("LbsBranchModule")) {
                            fragment = new BranchListFragment();
                            openNewFragment = true;
                        } else if (mBundle.getString(moduleAttr).equals("LbsBranchModule")) {
                            fragment = new BranchListFragment();
                            openNewFragment = true;
                        } else if (mBundle.getString(moduleAttr).equals("EResource")) {
                            fragment = new EResourceFragment();
                            openNewFragment = true;
                        } else if (mBundle.getString(moduleAttr).equals("BorrowCard")) {
                            fragment = new QrCodeOptionFragment();
                            openNewFragment = true;
                        } else if (mBundle.getString(moduleAttr).equals("MyQRCode")) {
                            // MyQRCode loads an app-specific class by name for the tpml and
                            // gip_csu assets folders and uses LibraryCardFragment for every other
                            // folder.
                            if (appFolderName.equals("tpml")) {
                                clazz = loadClass("jaltetix.mobilegip.tpml.TargetTypeHyLibMyQRCodeForTPML");
                                if (clazz != null) {
                                    fragment = newFragmentInstance(clazz);
                                    openNewFragment = true;
                                }
                            } else if (appFolderName.equals("gip_csu")) {
                                clazz = loadClass("jaltetix.mobilegip.gip_csu.CustomHyLibMyQRCode");
                                if (clazz != null) {
                                    fragment = newFragmentInstance(clazz);
                                    openNewFragment = true;
                                }
                            } else {
                                fragment = new LibraryCardFragment();
                                openNewFragment = true;
                            }
                        } else if (mBundle.getString(moduleAttr).equals("BorrowScanner")) {
                            fragment = new BorrowScannerFragment();
                            openNewFragment = true;
                        } else if (mBundle.getString(moduleAttr).equals("BookSearchModel") && mBundle.getString(methodAttr) != null) {
                            // BookSearchModel also needs a method: ReaderRegistrationForm opens
                            // UserInfoFragment and NewBookQueryItems opens NewBookQueryFragment;
                            // other methods fall to the default below.
                            if (mBundle.getString(methodAttr).equals("ReaderRegistrationForm")) {
                                fragment = new UserInfoFragment();
                                openNewFragment = true;
                            } else if (mBundle.getString(methodAttr).equals("NewBookQueryItems")) {
                                fragment = new NewBookQueryFragment();
                                openNewFragment = true;
                            }
                        }
                    }
                    // The default also catches a MyQRCode class that failed to load or
                    // instantiate, since fragment is still null then.
                    if (fragment == null) {
                        fragment = new TargetTypeListFragment();
                        openNewFragment = true;
                    }
                } else if (type.equals(moduleType)) {
                    // Module items need an exact targetModule match; an unknown or absent name
                    // leaves fragment null, so unlike hylib no fallback screen opens.
                    if (mBundle.getString(targetModuleAttr) != null) {
                        if (mBundle.getString(targetModuleAttr).equals("KaohsiungBus")) {
                            fragment = new BusListFragment();
                            openNewFragment = true;
                        } else if (mBundle.getString(targetModuleAttr).equals("KaohsiungBusNearestStop")) {
                            fragment = new KaohsiungBusStopFragment();
                            openNewFragment = true;
                        } else if (mBundle.getString(targetModuleAttr).equals("KaohsiungFoods")) {
                            fragment = new FoodsListFragment();
                            openNewFragment = true;
                        } else if (mBundle.getString(targetModuleAttr).equals("StudentClass")) {
                            fragment = new StudentClassFragment();
                            openNewFragment = true;
                        } else if (mBundle.getString(targetModuleAttr).equals("AbsenceClass")) {
                            fragment = new AbsenceFragment();
                            openNewFragment = true;
                        } else if (mBundle.getString(targetModuleAttr).equals("LanguageSetup")) {
                            fragment = new LanguageSetupFragment();
                            openNewFragment = true;
                        } else if (mBundle.getString(targetModuleAttr).equals("AllCodeChinaCopyQuery")) {
                            fragment = new NotarialQueryFragment();
                            openNewFragment = true;
                        } else if (mBundle.getString(targetModuleAttr).equals("AllCodeChinaCopyQueryWithCert")) {
                            fragment = new CertificateQueryFragment();
                            openNewFragment = true;
                        } else if (mBundle.getString(targetModuleAttr).equals("AllCodeChinaCopyQueryWithoutApply")) {
                            fragment = new NoApplyQueryFragment();
                            openNewFragment = true;
                        } else if (mBundle.getString(targetModuleAttr).equals("AllCodeTWCopyQuery")) {
                            fragment = new TwCopyQueryFragment();
                            openNewFragment = true;
                        }
                    }

                } else if (type.equals(syncableLpType)) {
                    // syncableLp uses the TargetListFragment from the hylib package, a different
                    // class from the one lp opens.
                    fragment = new jaltetix.phone.targettype.hylib.TargetListFragment();
                    openNewFragment = true;
                } else if (type.equals(readerLpType)) {
                    fragment = new ReaderLpFragment();
                    openNewFragment = true;
                } else if (type.equals(pushNotificationAttr) && mBundle.getString(targetFunctionAttr) != null && mBundle.getString(targetFunctionAttr).equals("receivedMessages")) {
                    // Here the pushNotification constant serves as a targetType value; only
                    // targetFunction "receivedMessages" opens the message list.
                    fragment = new PushMessageFragment();
                    openNewFragment = true;
                }
            }
        }
            // The whole bundle becomes the fragment's arguments. Transition 0 means no animation,
            // and commitAllowingStateLoss lets this run after the activity saved its state, though
            // the change can then be lost if that state is restored.
            if (fragment != null && openNewFragment) {
                fragment.setArguments(mBundle);
                fragmentTransaction.replace(R.id.realtabcontent, fragment);
                fragmentTransaction.setTransition(0);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commitAllowingStateLoss();
            }
    }

    /**
     * Compares with MEDIA_MOUNTED exactly, so read-only media (MEDIA_MOUNTED_READ_ONLY) counts as
     * not mounted.
     */
    public static final boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    //取得目前的版本號
    public static int getVersionCode(Context context) {
        // Returns 0 when the package manager cannot find this app's own package.
        try {
            PackageInfo pi = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }


    public static void showToast(Context context, CharSequence toastText) {
        Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
    }

    public static void logDebug(String logString) {
        if (showLogFlag.equals("true")) {
            new StringBuilder().append(logString);
        }
    }

    /**
     * Returns null instead of throwing when the class is absent, so callers must null-check, as
     * the MyQRCode branch does. Class.forName also initialises the class it finds.
     */
    public static Class loadClass(String name) {
        Class clazz = null;
        try {
            clazz = Class.forName(name);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return clazz;
    }

    /**
     * Returns null when the class cannot be instantiated or its constructor is not accessible; a
     * class that is not a Fragment throws ClassCastException, which is not caught here.
     */
    private static Fragment newFragmentInstance(Class clazz) {
        Fragment fragment = null;
        try {
            fragment = (Fragment) clazz.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return fragment;
    }


    /**
     * Casts without checking, so the context must be a MainTabActivity or this throws
     * ClassCastException; setActionBarSubtitle and clearNavigationIcon below have the same
     * requirement.
     */
    public static void setActionBarTitle(Context context, String title) {
        MainTabActivity mainTabActivity = (MainTabActivity) context;
        if (mainTabActivity.getSupportActionBar() != null) {
            mainTabActivity.getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Sets the title, clears the subtitle, puts back the stored navigation icon and hides
     * navigation. Another activity (the settings) is left as it is.
     */
    public static void setTitleAndResetIcon(Context context, String title) {
        MainTabActivity mainTabActivity = context instanceof MainTabActivity ? (MainTabActivity) context : null;
        if (mainTabActivity != null && mainTabActivity.getSupportActionBar() != null) {
            mainTabActivity.getSupportActionBar().setTitle(title);
            mainTabActivity.getSupportActionBar().setSubtitle(null);
            // The icon is restored only when both the shared toolbar and the saved icon exist, so
            // a screen that removed it with clearNavigationIcon gets it back here.
            if (MainTabActivity.toolbar != null && mainTabActivity.navigationIcon != null) {
                MainTabActivity.toolbar.setNavigationIcon(mainTabActivity.navigationIcon);
            }
            MainTabActivity.setNavigationVisible(false);
        }
    }

    public static void setActionBarSubtitle(Context context, String title) {
        MainTabActivity mainTabActivity = (MainTabActivity) context;
        if (mainTabActivity.getSupportActionBar() != null) {
            mainTabActivity.getSupportActionBar().setSubtitle(title);
        }
    }

    /**
     * Removes only the toolbar's icon and leaves mainTabActivity.navigationIcon in place, so
     * setTitleAndResetIcon can restore it later; nothing happens when no icon was saved.
     */
    public static void clearNavigationIcon(Context context) {
        MainTabActivity mainTabActivity = (MainTabActivity) context;
        if (mainTabActivity != null && mainTabActivity.getSupportActionBar() != null) {
            if (MainTabActivity.toolbar != null && mainTabActivity.navigationIcon != null) {
                MainTabActivity.toolbar.setNavigationIcon(null);
            }
        }
    }

    /**
     * Accepts any AppCompatActivity, not only MainTabActivity; any other context still fails the
     * cast.
     */
    public static void setActionBarBackground(Context context, Drawable d) {
        AppCompatActivity mainTabActivity = (AppCompatActivity) context;
        if (mainTabActivity.getSupportActionBar() != null) {
            mainTabActivity.getSupportActionBar().setBackgroundDrawable(d);
        }
    }

    /**
     * The account as its FCM topic names it after specified_channel: digested when
     * enableFCMUserIdEncrypt, as LoginFragment does.
     */
    public static String fcmChannel(Context context, String account) {
        // With enableFCMUserIdEncrypt true, the account is lowercased and passed through
        // CryptoUtils.digestHex, so "AB12" and "ab12" give the same channel and a null account
        // throws; otherwise the account is returned unchanged.
        return context.getResources().getBoolean(R.bool.enableFCMUserIdEncrypt) ? CryptoUtils.digestHex(account.toLowerCase().getBytes()) : account;
    }

    /**
     * Builds a non-cancelable login dialog, pre-filled from the saved credential file when it
     * decrypts, and starts a LoginSynchronizeTask when the confirm button is pressed.
     * callback.onLoginSuccess runs only after the task reports loggedIn; a failed login calls
     * nothing here. dismissOnCancel decides what cancel does: dismiss and close the navigation
     * submenu, or leave the screen by popping the back stack or switching to the first tab.
     */
    public static void showLoginDialog(final Context context, final LoginCallback callback, final boolean dismissOnCancel) {
        AppConfig.logDebug("showLoginDialog @1");
        final View view = LayoutInflater.from(context).inflate(R.layout.login_dialog, null);
        final String encryTargetFilePath;
        String tempPasswordFilePath = "tmp.data";
        // The credential file is tmp.data in getFilesDir(); the folder is created if missing so
        // the path built below is usable.
        File internalStorageFolder = context.getFilesDir();
        if( !internalStorageFolder.exists() ) {
            AppConfig.logDebug( "encryTargetFilePath: file not exists" );
            boolean makeDirSuccess = internalStorageFolder.mkdirs();
            AppConfig.logDebug( "encryTargetFilePath: makeDirSuccess = " + makeDirSuccess );
        }
        encryTargetFilePath = internalStorageFolder.getAbsolutePath()+"/"+tempPasswordFilePath;

        AppConfig.logDebug("encryTargetFilePath"+encryTargetFilePath+"@2");
        final CheckBox keepCb = (CheckBox) view.findViewById(R.id.keepCb);

        // The forgot-password link is shown only when website_forget_pw is non-empty; tapping it
        // opens that address through ACTION_VIEW.
        String forgotUrl = context.getString(R.string.website_forget_pw);
        if (forgotUrl != null & forgotUrl.length() > 0) {
            TextView forgot = (TextView) view.findViewById(R.id.forgetPwd);
            forgot.setVisibility(View.VISIBLE);
            forgot.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String forgotUrl = context.getString(R.string.website_forget_pw);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(forgotUrl));
                    context.startActivity(intent);
                }
            });
        }
        String userNameString = "";
        String userPasswordString = "";
        File pwdFile = new File( encryTargetFilePath );
        if ( pwdFile.exists() ) {
            AppConfig.logDebug( "encryTargetFilePath: pwdFile exists" );
            // After decryption the file holds the account and password separated by a comma; the
            // first two parts fill the fields and the keep box is ticked. Any decrypt or split
            // failure is caught and leaves the fields empty.
            byte[] encrypted = FileCrypto.readFileBytes(pwdFile);
            try {
                String clearText = new String(FileCrypto.decrypt(encrypted));
                String[] text=clearText.split(",");
                userNameString = text[0];
                userPasswordString = text[1];
                EditText account = (EditText) view.findViewById(R.id.account);
                account.setText(userNameString);
                EditText pw = (EditText) view.findViewById(R.id.pw);
                pw.setText(userPasswordString);
                keepCb.setChecked(true);
            } catch (Exception e) {
                AppConfig.logDebug( "encryTargetFilePath: error @ setting password: " + e.getLocalizedMessage() );
                e.printStackTrace();
            }
        } else {
            AppConfig.logDebug( "encryTargetFilePath: pwdFile doesn't exist" );
        }
        AlertDialog.Builder builder=new AlertDialog.Builder(context);

        builder.setTitle( R.string.hylib_login_certain );

        View loginView = view;
        builder.setView(loginView);
        // With setCancelable(false), Back and outside taps do not dismiss the dialog; only the two
        // buttons close it.
        builder.setCancelable(false);
        // swallow the search key while the login dialog is shown
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });
        // The saved credentials are captured so the success handler can tell whether the user
        // logged in with an account or password different from the stored one.
        final String finalUserNameString = userNameString;
        final String finalUserPasswordString = userPasswordString;
        builder.setPositiveButton( R.string.hylib_login_certain, new DialogInterface.OnClickListener() {

            public void onClick( DialogInterface dialog,int which ){
                String account = ((EditText) view.findViewById(R.id.account)).getText().toString();
                String pw = ((EditText) view.findViewById(R.id.pw)).getText().toString();

                AppConfig.logDebug("account:"+account);
                final String inputAccount = account;
                final String inputPassword = pw;
                // The login address is dataSource followed by the ReaderLogin method name; the
                // keep checkbox state is passed along with the typed credentials.
                loginTask = new LoginSynchronizeTask(context , account, pw,
                        AppConfig.dataSource + "ReaderInfoModel:ReaderLogin", true, keepCb.isChecked());
                loginTask.addListener(new TaskListener() {

                    @Override
                    public void onFinished() {
                        // loggedIn is read from the static loginTask field once the task finishes;
                        // nothing after this runs for a failed login.
                        if( loginTask.loggedIn){

                            // A non-empty alertMsg shows a greeting with the reader name and that
                            // message; the tab badge is updated only in this case and only when
                            // bookCount is positive.
                            if(UserSession.getInstance().alertMsg != null && UserSession.getInstance().alertMsg.length()>0){
                                AlertDialog.Builder dialog = new AlertDialog.Builder(context);

                                dialog.setMessage("Hello ~ " + UserSession.getInstance().readerName + "\n" + UserSession.getInstance().alertMsg);
                                dialog.setPositiveButton( R.string.common_confirm, new AlertDialog.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                dialog.show();
                                AppConfig.logDebug("user count"+UserSession.getInstance().bookCount+".....");
                                if (UserSession.getInstance().bookCount > 0 ) {
                                    MainTabActivity.updateTabBadge(UserSession.getInstance().bookCount, true);
                                }
                            }

                            TextUtils.isEmpty(UserSession.getInstance().tokenId);
                            if (MainTabActivity.accountMenuItem != null) {
                                // Closes the account submenu if it is open, so it does not stay
                                // open after logging in.
                                MainTabActivity.accountMenuItem.getSubMenu().close();
                            }
                            // Sends the account to the GCM server on a new thread so the network
                            // call stays off the thread delivering onFinished; only the exact
                            // string "true" enables it.
                            if(!android.text.TextUtils.isEmpty(AppConfig.openGcm) && "true".equals(AppConfig.openGcm)){
                                new Thread() {
                                    public void run() {
                                        ServerUtilities.sendUserId(context, inputAccount);
                                    }
                                }.start();
                            }
                            if (AppConfig.openFcm) {
                                // When the saved account or password differs from the input, the
                                // topic for the saved account is dropped. Topic names are
                                // specified_channel plus the account (fcmChannel), lowercased:
                                // prefix "user_" with account "AB12" gives "user_ab12". Both sides
                                // are lowercased so the names match.
                                if ((!TextUtils.isEmpty(finalUserNameString) && !finalUserNameString.equals(inputAccount)) || (!TextUtils.isEmpty(finalUserPasswordString) && !finalUserPasswordString.equals(inputPassword))) {
                                    String erasedFCMChannel = context.getString( R.string.specified_channel ) + fcmChannel(context, finalUserNameString);
                                    String lowerErasedFCMChannel = erasedFCMChannel.toLowerCase();
                                    FirebaseMessaging.getInstance().unsubscribeFromTopic(lowerErasedFCMChannel);
                                }
                                // Every successful login subscribes to the all_registered_channel
                                // topic and then to the lowercase per-account topic for the typed
                                // account.
                                FirebaseMessaging.getInstance().subscribeToTopic(context.getString( R.string.all_registered_channel ) );
                                String FCMChannel = context.getString( R.string.specified_channel ) + fcmChannel(context, inputAccount);
                                String lowerFCMChannel = FCMChannel.toLowerCase();
                                FirebaseMessaging.getInstance().subscribeToTopic(lowerFCMChannel);
                                new StringBuilder("FCM channel2:").append(lowerFCMChannel).append(",token: ").append(FirebaseInstanceId.getInstance().e());
                            }
                            // Runs after the topic calls are started; Firebase topic subscription
                            // completes asynchronously, so it may not have finished by now.
                            callback.onLoginSuccess();
                        }
                    }
                });
                // The dialog closes on the positive button before the task finishes, so the result
                // reaches the caller only through the listener above.
                loginTask.execute();
            }
        });
        builder.setNegativeButton( R.string.hylib_login_cancel,new DialogInterface.OnClickListener() {

            public void onClick( DialogInterface dialog,int which ){
                if (dismissOnCancel) {
                    dialog.dismiss();
                    // Also closes the navigation item's submenu when it has one.
                    MenuItem item = MainTabActivity.navigationMenuItem;
                    if (item != null && item.getSubMenu() != null) {
                        item.getSubMenu().close();
                    }    
                }else {
                    // Without dismissOnCancel the context must be a FragmentActivity; the back
                    // stack is popped when it has entries, otherwise the first tab is selected.
                    if( ((FragmentActivity) context).getSupportFragmentManager().getBackStackEntryCount() >0 ){
                        ((FragmentActivity) context).getSupportFragmentManager().popBackStack();
                    }else{
                        AppConfig.logDebug( "login cancel" );
                        // tabHost is a static field of MainTabActivity and must be set before a
                        // login can be cancelled with an empty back stack.
                        MainTabActivity.tabHost.setCurrentTab(0);
                    }
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Implemented by callers of showLoginDialog; onLoginSuccess is called from the task listener
     * after each successful login and never for a failed one.
     */
    public interface LoginCallback {
        public void onLoginSuccess();
    }

    /**
     * Uses the application instance from GipApplication, so it works without an activity; nothing
     * is shown if that instance is not set yet.
     */
    public static void showToastMessage( String message ) {
        Context context = GipApplication.getInstance();
        if ( context != null ) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Code 200 shows nothing; 302 shows the network error text, 500 the second service error text,
     * and any other code the general service error text, each followed by the code in parentheses,
     * so 404 gives the general message plus "(404)".
     */
    public static void showErrorToast( final int errorCode ) {

        Context context = GipApplication.getInstance();
        if ( context != null ) {
            if ( errorCode == 200) {
                return;
            } else {
                Toast.makeText(context,
                        (errorCode == 302 ? context.getResources().getText(R.string.network_error_msg).toString()+"(" + errorCode + ")"
                        : (errorCode == 500 ?
                         context.getResources().getText(R.string.service_error_msg2).toString()+"(" + errorCode + ")" :
                         context.getResources().getText(R.string.service_error_msg).toString()+"(" + errorCode + ")")), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads url into imageView with DiskCacheStrategy.ALL, which caches both the source data and
     * the transformed result, plus a cross-fade and fit-center scaling. progressBar is hidden only
     * on success, so it stays visible after a failure; a null context does nothing.
     */
    public static void loadImageWithGlide( final Context context, String url, ImageView imageView, final ProgressBar progressBar ) {
        if( context != null ){
            Glide.with(context)
                    .load( url )
                    .apply( new RequestOptions().diskCacheStrategy( DiskCacheStrategy.ALL ) )
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply( RequestOptions.fitCenterTransform() )
                    .listener( new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed( @Nullable GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                            new StringBuilder("Class:").append(context.getClass().toString()).append(",Exception:").append(e.toString());
                            // Returning false lets Glide go on with its default failure handling
                            // for the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            if ( progressBar != null ) {
                                progressBar.setVisibility(View.GONE);

                            }
                            // Returning false lets Glide set the drawable into imageView as usual.
                            return false;
                        }
                    } )
                    .into(imageView);
        }
    }


    /**
     * Replaces the five predefined XML entities. &amp; is handled after &lt; and &gt;, so
     * "&amp;lt;" becomes "&lt;" rather than "<". Null input throws.
     */
    public static String unescapeXml(String sBuffer) {
        // replaceAll treats its first argument as a regular expression; these entity strings
        // contain no special characters, so they match literally, and each contains check skips
        // the replace when the entity is absent.
        if (sBuffer.contains("&lt;")) {
            sBuffer = sBuffer.replaceAll("&lt;", "<");
        }
        if (sBuffer.contains("&gt;")) {
            sBuffer = sBuffer.replaceAll("&gt;", ">");
        }
        if (sBuffer.contains("&amp;")) {
            sBuffer = sBuffer.replaceAll("&amp;", "&");
        }
        if (sBuffer.contains("&apos;")) {
            sBuffer = sBuffer.replaceAll("&apos;", "'");
        }
        if (sBuffer.contains("&quot;")) {
            sBuffer = sBuffer.replaceAll("&quot;", "\"");
        }
        return sBuffer;
    }

    /**
     * Returns true when getPackageInfo finds the package and false on NameNotFoundException; on
     * Android 11 and later, package visibility rules can make an installed package report false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

}
