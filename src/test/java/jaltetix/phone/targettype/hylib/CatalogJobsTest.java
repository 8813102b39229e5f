/*
 * Walks the library module's catalogue features through the main screen: search, result lists, the
 * reader's lists and settings, book detail actions, mobile borrowing and e-resources, with answers
 * from the local server on port 8089. Screen and AppStarter navigate. After each action the tests
 * settle, then read the shown fragment, and back pops the fragment back stack so the next step
 * starts from the page before. Steps within a test depend on state left by earlier ones, such as a
 * login, a cancelled reservation or a changed setting. The scanner and the e-book app are
 * simulated through the shadow package manager.
 */
package jaltetix.phone.targettype.hylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.adapter.list.ListPageAdapter;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.AppStarter;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.app.SwitchedBools;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The library module's catalogue jobs, each from its menu item or caller, against the stand-in server. */
public class CatalogJobsTest extends LoggedOutTest {

    @Test
    public void theSearchHomeOffersTheServersFieldsAndOpensSearchesCoursesNewAndPopularBooks() throws Exception {
        MainTabActivity main = Screen.started();
        View home = AppStarter.tab(main, "search").getView();
        // The spinner layout shows the field spinner and then the branch spinner, both at their
        // all-values choice.
        assertEquals("全部欄位|全部", Screen.joined(home.findViewById(R.id.spinnerLayout)));
        Screen.type(home, R.id.search_edit, "程式");
        Screen.tap(home, R.id.search_btn);
        // Screen.shown returns the shown fragment as TargetTypeListFragment, and the toolbar
        // subtitle carries the hit count, 18 here.
        TargetTypeListFragment results = Screen.shown(main, TargetTypeListFragment.class);
        assertEquals("共18筆", main.getSupportActionBar().getSubtitle());
        assertTrue(Screen.joined(results.getView()), Screen.texts(results.getView()).contains("Java 程式設計入門"));
        back(main);

        home = AppStarter.shown(main).getView();
        // Opens the first MultiChoiceSpinner in the layout. After picking options 0 and 4 and
        // confirming, the spinner reads 兒童分館 alone, and a search then finds only 小王子.
        Screen.all(home.findViewById(R.id.spinnerLayout), MultiChoiceSpinner.class).get(0).performClick();
        Screen.idle();
        Screen.pick(0);
        Screen.pick(4);
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("全部欄位|兒童分館", Screen.joined(home.findViewById(R.id.spinnerLayout)));
        Screen.type(home, R.id.search_edit, "小");
        Screen.tap(home, R.id.search_btn);
        assertEquals("小王子", Screen.titles(main));
        back(main);
        // Back on the search home the branch spinner reads 全部 again, and searches all branches.
        home = AppStarter.shown(main).getView();
        assertEquals("全部欄位|全部", Screen.joined(home.findViewById(R.id.spinnerLayout)));
        Screen.type(home, R.id.search_edit, "程式");
        Screen.tap(home, R.id.search_btn);
        assertEquals("共18筆", main.getSupportActionBar().getSubtitle());
        back(main);

        // Registers an activity for the zxing SCAN action, so the implicit intent resolves and the
        // app starts it for a result. The test then returns an EAN-13 result as a scanner would.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), scanner());
        AppStarter.shown(main).getView().findViewById(R.id.isbn_search).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "9789865035678").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        Screen.settle();
        // An ISBN scan leads to a result list holding just the matching book with its author, year
        // and shelf status.
        assertEquals("資料結構與演算法|作者:陳志強|出版年:2023|館藏:1/2 冊在架", Screen.joined(Screen.shown(main, TargetTypeListFragment.class)
                .getView().findViewById(R.id.listView)));
        back(main);

        Screen.tapRow(AppStarter.shown(main).getView().findViewById(R.id.listView), "依開課系所");
        ExpandableListView courses = Screen.shown(main, BookCategoryFragment.class).getView().findViewById(R.id.mExpandableListView);
        assertEquals("資訊工程系|資料結構|陳志強| 2 |程式設計|林大明| 3 |機器學習|張文華| 2 |中國文學系", Screen.joined(courses));
        // The expandable list takes a flat position. Here 0 is the 資訊工程系 group, 1 is 資料結構 and 2 is
        // 程式設計, so position 2 opens that course's books.
        courses.performItemClick(null, 2, 0);
        Screen.settle();
        assertEquals("Java 程式設計入門|Python 資料分析實戰|程式設計叢書 第 1 冊", Screen.titles(main));
        back(main);
        // Two pops: first from the course's results, then from the course tree, back to the search
        // home.
        back(main);

        ((ViewGroup) AppStarter.shown(main).getView().findViewById(R.id.new_books_container)).getChildAt(0).performClick();
        Screen.settle();
        assertEquals("BookSearchModel:GetBookDetail&parameter=id:B009",
                Screen.shown(main, BookDetailFragment.class).getArguments().getString("action"));
        back(main);

        RecyclerView popular = AppStarter.shown(main).getView().findViewById(R.id.rcl_popular_lend);
        // Child 0 of the recycler is the first popular book on screen, whose detail shows 小王子.
        popular.getChildAt(0).performClick();
        Screen.settle();
        assertEquals("小王子", Screen.titles(main));
        back(main);

        ListView links = AppStarter.shown(main).getView().findViewById(R.id.list_hyperlink);
        // Row 1 of the hyperlink list starts a view intent whose data is the linked page.
        links.performItemClick(links.getChildAt(1), 1, 1);
        assertEquals("http://localhost:8089/library_system.html", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void resultListsPageSortActOnCheckedRowsAndKeepSettings() throws Exception {
        MainTabActivity main = AppStarter.main();
        // Logs in through the loans tab; the use statement must be accepted before the list
        // appears.
        Screen.login((LoginFragment) AppStarter.tab(main, "loans"), "C323456789", "reader");
        Screen.agreeToTheUseStatement();
        ListView loans = AppStarter.shown(main).getView().findViewById(R.id.listView);
        ListPageAdapter adapter = (ListPageAdapter) loans.getAdapter();
        // Checking two rows starts the adapter's action mode, whose subtitle counts the checked
        // rows.
        for (int i = 0; i < 2; i++) adapter.getView(i, null, loans).findViewById(R.id.checkBox).performClick();
        assertEquals("選2筆", adapter.actionMode.getSubtitle());
        // Menu item id 1 asks to renew the checked books, as the confirmation text shows.
        adapter.actionMode.getMenu().performIdentifierAction(1, 0);
        assertEquals("確定續借勾選的圖書？", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        // The new due dates depend on the day the test runs, so they are matched by pattern.
        assertTrue(Screen.message(), Screen.message().matches("續借成功：程式設計叢書 第 1 冊（新到期日 .*）、程式設計叢書 第 2 冊（新到期日 .*）。"));
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        // After the result dialog closes, the list shows the renewed status for the loans.
        assertTrue(Screen.joined(AppStarter.shown(main).getView()).contains("狀態:借閱中（已續借）|已續借過"));

        View reader = AppStarter.tab(main, "reader").getView();
        assertEquals("Hi~C323456789", Screen.texts(reader.findViewById(R.id.userInfoLayout)).get(0));
        Screen.tapRow(reader.findViewById(R.id.listView), "借閱歷史");
        Screen.select(main, "排序");
        // 排序 opens a dialog of spinners. Setting the second one to option 1 gives descending
        // titles, as the check below requires.
        List<Spinner> sort = Screen.all(Screen.dialog().getWindow().getDecorView(), Spinner.class);
        sort.get(1).setSelection(1);
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        String first = Screen.titles(main);
        // The first page holds 20 titles and the page after the swipe 4, 24 in all. The combined
        // list must already be in descending order, which shows the chosen sort was sent for the
        // second page too.
        assertEquals(20, first.split("\\|").length);
        swipeUp(AppStarter.shown(main).getView().findViewById(R.id.listView));
        String second = Screen.titles(main);
        assertEquals(4, second.split("\\|").length);
        List<String> all = new ArrayList<>(Arrays.asList((first + "|" + second).split("\\|")));
        List<String> descending = new ArrayList<>(all);
        descending.sort(Collections.reverseOrder());
        assertEquals("the second page goes on in the chosen order", descending, all);
        back(main);

        Screen.tapRow(AppStarter.shown(main).getView().findViewById(R.id.listView), "通知設定");
        View setting = ((ViewGroup) AppStarter.shown(main).getView().findViewById(R.id.settingLL)).getChildAt(0);
        // The first setting row shows the current expiry notice, 3 days.
        assertEquals("設定到期通知天數|(到期前 3 天)", Screen.joined(setting));
        setting.performClick();
        ListView options = Screen.dialog().findViewById(R.id.notificationSettingLV);
        // Clicking option 3 of the dialog's list picks 7 days, and the server's confirmation names
        // that value.
        options.getAdapter().getView(3, null, options).performClick();
        Screen.settle();
        assertEquals("設定完成：到期前 7 天通知。", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("設定到期通知天數|(到期前 7 天)",
                Screen.joined(((ViewGroup) AppStarter.shown(main).getView().findViewById(R.id.settingLL)).getChildAt(0)));
        back(main);

        // Logout clears the session's user id and returns the tab host to tab 0.
        Screen.tap(AppStarter.shown(main).getView(), R.id.logoutBtn);
        assertEquals(null, UserSession.getInstance().userId);
        assertEquals(0, MainTabActivity.tabHost.getCurrentTab());
    }

    @Test
    public void theReadersListsNeedLoginAndACancelledReservationMovesToTheHistory() throws Exception {
        MainTabActivity main = AppStarter.main();
        Screen.login((LoginFragment) AppStarter.tab(main, "loans"), "C323456789", "reader");
        Screen.agreeToTheUseStatement();
        // The reader has three loans when first logged in.
        assertEquals(3, ((ListView) AppStarter.shown(main).getView().findViewById(R.id.listView)).getAdapter().getCount());

        View reader = AppStarter.tab(main, "reader").getView();
        Screen.tapRow(reader.findViewById(R.id.listView), "預約中書目");
        assertEquals("資料結構與演算法|紅樓夢", Screen.titles(main));
        // actOnRow yields the confirmation and result messages joined by "|". After the cancel
        // only 紅樓夢 stays reserved.
        assertEquals("確定取消預約《資料結構與演算法》？|已取消預約《資料結構與演算法》。", Screen.actOnRow(main, "資料結構與演算法"));
        assertEquals("紅樓夢", Screen.titles(main));
        back(main);

        Screen.tapRow(AppStarter.shown(main).getView().findViewById(R.id.listView), "預約歷史");
        // The cancelled reservation now heads the history with status 已取消, ahead of the older 小王子
        // entry.
        assertEquals("資料結構與演算法|小王子", Screen.titles(main));
        assertTrue(Screen.joined(AppStarter.shown(main).getView()).contains("狀態:已取消"));
    }

    @Test
    public void aBookDetailShowsItsFieldsHoldingsByBranchAndTakesReserveAndInterLibraryHolds() throws Exception {
        MainTabActivity main = Screen.started();
        // 推薦好書 on the services list opens a book detail directly, here Java 程式設計入門.
        Screen.tapRow(Screen.services(main), "推薦好書");
        View detail = Screen.shown(main, BookDetailFragment.class).getView();
        assertEquals("Java 程式設計入門|作者:林大明|出版者:碁峰資訊|出版年:2024|ISBN:9789865021234|館藏狀態:2 冊在架，共 3 冊",
                Screen.joined(detail.findViewById(R.id.text)));
        assertTrue(Screen.joined(detail.findViewById(R.id.expandableTextView)).startsWith("內容簡介:本書從基本語法談起"));
        assertEquals("預約書到館後，請於 7 日內攜帶借閱證至取書館取書。", Screen.joined(detail.findViewById(R.id.display_text)));
        assertEquals("館藏|3|預約|館際調閱|加入收藏|分享", Screen.joined(detail.findViewById(R.id.linear_book_search_action_zone)));

        Screen.tap(detail, R.id.rlt_detail_collections);
        // The holdings page lists one row per copy: two at 總館 and one at 北區分館.
        assertEquals("總館|總館|北區分館", Screen.titles(main));
        Screen.select(main, "館藏地篩選");
        // In the filter dialog, option 2 of the first spinner keeps only the 北區分館 copy.
        Screen.all(Screen.dialog().getWindow().getDecorView(), Spinner.class).get(0).setSelection(2);
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("北區分館", Screen.titles(main));
        back(main);

        // Reserving while logged out leads to the login page. After logging in, the detail is
        // shown again, and a second reserve tap is refused because copies are on the shelf.
        Screen.tap(AppStarter.shown(main).getView(), R.id.text_detail_reserve);
        Screen.login(Screen.shown(main, LoginFragment.class), "D423456789", "reader");
        Screen.agreeToTheUseStatement();
        Screen.tap(Screen.shown(main, BookDetailFragment.class).getView(), R.id.text_detail_reserve);
        assertEquals("本書尚有館藏在架，請直接至書架取閱。", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);

        Screen.tap(AppStarter.shown(main).getView(), R.id.text_detail_branch_borrow);
        assertEquals("北區分館", Screen.titles(main));
        // The inter-library hold on the 北區分館 copy confirms, then reports 總館 as the pick-up branch.
        assertEquals("您確定要館際調閱嗎？|館際調閱成功：《Java 程式設計入門》，取書館：總館。", Screen.actOnRow(main, "北區分館"));
        back(main);
        back(main);

        View home = AppStarter.tab(main, "search").getView();
        Screen.type(home, R.id.search_edit, "台灣史");
        Screen.tap(home, R.id.search_btn);
        Screen.tapRow(AppStarter.shown(main).getView().findViewById(R.id.listView), "台灣史綱");
        Screen.tap(Screen.shown(main, BookDetailFragment.class).getView(), R.id.text_detail_reserve);
        // For this book, reserve lists its holdings' branch. Tapping it and picking option 0 opens
        // the form with pick-up branch 總館.
        assertEquals("南區分館|南區分館", Screen.titles(main));
        Screen.tapRow(AppStarter.shown(main).getView().findViewById(R.id.listView), "南區分館");
        Screen.pick(0);
        View form = Screen.shown(main, QuestionnaireFragment.class).getView().findViewById(R.id.add_layout);
        assertEquals("備註|取書館|總館", Screen.joined(form));
        // Option 1 of the pick-up spinner switches to 北區分館, which the success message names.
        Screen.all(form, Spinner.class).get(0).setSelection(1);
        Screen.select(main, "確定");
        assertEquals("確定預約《台灣史綱》？", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("預約成功：《台灣史綱》，取書館：北區分館。", Screen.message());
    }

    @Test
    public void aBookGoesIntoACollectionIsSharedOpensTheBranchMapAndLaunchesTheEbookApp() throws Exception {
        MainTabActivity main = AppStarter.main();
        Screen.cardPage(main, "D423456789", "reader");
        Screen.tapRow(Screen.services(main), "推薦好書");
        Screen.tap(Screen.shown(main, BookDetailFragment.class).getView(), R.id.text_detail_favorite);
        View form = Screen.shown(main, QuestionnaireFragment.class).getView().findViewById(R.id.add_layout);
        assertEquals("收藏分類|請選擇|或新增分類", Screen.joined(form));
        // A new category name is typed instead of choosing one, so the category holds one book
        // afterwards.
        Screen.all(form, EditText.class).get(0).setText("程式設計");
        Screen.select(main, "確定");
        assertEquals("已將《Java 程式設計入門》加入收藏分類「程式設計」，此分類共 1 本。", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);

        Screen.tap(Screen.shown(main, BookDetailFragment.class).getView(), R.id.text_detail_share);
        WebView web = Screen.all(AppStarter.shown(main).getView(), WebView.class).get(0);
        // Sharing shows a web view with the book's page, keyed by id B001.
        assertEquals("http://localhost:8089/library/book?id=B001", shadowOf(web).getLastLoadedUrl());
        back(main);
        Screen.select(main, "LBS");
        // The LBS menu item opens the map for the same book id.
        assertEquals("B001", Screen.shown(main, jaltetix.phone.lbs.LbsMapFragment.class).getArguments().getString("marcId"));

        View home = AppStarter.tab(main, "search").getView();
        Screen.type(home, R.id.search_edit, "Python");
        Screen.tap(home, R.id.search_btn);
        Screen.tapRow(AppStarter.shown(main).getView().findViewById(R.id.listView), "Python 資料分析實戰");
        View ebook = Screen.shown(main, BookDetailFragment.class).getView().findViewById(R.id.text_detail_launch_hyread);
        ebook.performClick();
        // With no e-book app installed, the button offers the Google Play page, and the positive
        // button starts a view intent for it.
        assertEquals("您需安裝「HyRead 電子書」來使用此功能。是否要至Google Play下載？", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.ebookreader&hl=zh_TW",
                shadowOf(main).getNextStartedActivity().getDataString());
        PackageInfo reader = new PackageInfo();
        reader.packageName = "com.example.ebookreader";
        // Installing a package with the app's name makes the same button offer to open the app
        // instead.
        shadowOf(main.getPackageManager()).installPackage(reader);
        ebook.performClick();
        assertEquals("是否開啟「HyRead 電子書」並自動登入您的圖書館帳號以查看電子書資訊", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        // The opening intent targets that package. After the frmlg: tag, its URI carries
        // URL-encoded Base64 of AES/CBC ciphertext. The key is the bytes of Md5Util.toMd5Hex of
        // the library name demo, also seen in the URI. Decoding with the MIME decoder tolerates
        // line breaks in the Base64, and decrypting must give the reader's account and password.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("com.example.ebookreader", open.getPackage());
        String prefix = "hyreadapp://booklibrary/demo/open?bookid=B003&tag=frmlg:";
        assertTrue(open.getDataString(), open.getDataString().startsWith(prefix));
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(
                jaltetix.phone.lbs.Md5Util.toMd5Hex("demo".getBytes()).getBytes(), "AES"), new javax.crypto.spec.IvParameterSpec(new byte[16]));
        assertEquals("account=D423456789&password=reader", new String(aes.doFinal(java.util.Base64.getMimeDecoder().decode(
                java.net.URLDecoder.decode(open.getDataString().substring(prefix.length()), "UTF-8")))));
    }

    @Test
    public void theTpmlDetailReservesChosenVolumesAtAPickUpBranchAfterABusyRetry() throws Exception {
        MainTabActivity main = AppStarter.main();
        // With the folder name tpml, the search result opens BookDetailFragment2 instead of
        // BookDetailFragment.
        AppConfig.appFolderName = "tpml";
        View home = AppStarter.tab(main, "search").getView();
        Screen.type(home, R.id.search_edit, "資治通鑑");
        Screen.tap(home, R.id.search_btn);
        Screen.tapRow(AppStarter.shown(main).getView().findViewById(R.id.listView), "資治通鑑");
        View detail = Screen.shown(main, BookDetailFragment2.class).getView();
        assertEquals("館藏|4", Screen.joined(detail.findViewById(R.id.holdCountLayout)));
        Screen.tap(detail, R.id.detial_reserve_textview);
        // The reserve tap asked for a login, which AppStarter.logIn completes.
        AppStarter.logIn("D423456789", "reader");

        Screen.tap(Screen.shown(main, BookDetailFragment2.class).getView(), R.id.detial_reserve_textview);
        // The first reserve answers that the system is busy. Retrying opens ReserveBookFragment,
        // listing the pick-up branch and each volume with its status.
        assertEquals("系統忙碌中，預約未完成，是否重新預約？", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        ReserveBookFragment reserve = Screen.shown(main, ReserveBookFragment.class);
        assertEquals("請選擇取書館及欲預約的卷期，預約書到館後將以簡訊通知。|資治通鑑|司馬光|取書館：|總館|變更|總館|請選擇卷期"
                + "|第 1 冊（在架）||第 2 冊（借出）||第 3 冊（在架）||第 4 冊（在架）|", Screen.joined(reserve.getView()));
        ((Spinner) reserve.getView().findViewById(R.id.reserv_book_choose_spinner)).setSelection(1);
        Screen.idle();
        ListView volumes = reserve.getView().findViewById(R.id.chooseVolumnListView);
        // Checking volumes 1 and 2 makes the menu item read 2預約.
        for (int i = 0; i < 2; i++) volumes.getAdapter().getView(i, null, volumes).findViewById(R.id.checkBox).performClick();
        Screen.select(main, "2預約");
        assertEquals("您選擇的取書館與預設取書館不相同，是否設定為預設取書館？", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        // Agreeing to the default-branch question makes 北區分館 the default, and the success message
        // notes that.
        assertEquals("預約成功：《資治通鑑》第 1、2 冊，取書館：北區分館（預設取書館）。", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        // After the last dialog the detail page must be shown again.
        Screen.shown(main, BookDetailFragment2.class);
    }

    @Test
    public void mobileBorrowingLendsTheScannedCopyAndShowsItsReturnDate() throws Exception {
        MainTabActivity main = AppStarter.main();
        Screen.login((LoginFragment) AppStarter.tab(main, "borrow"), "B223456789", "abcd");
        Screen.agreeToTheUseStatement();
        View entry = Screen.shown(main, BorrowScannerFragment.class).getView();
        assertEquals("林美華 您好", Screen.joined(entry.findViewById(R.id.text_user_name)));
        // The entry text joins its two sentences with the platform line separator, so the expected
        // text does too.
        assertEquals("請掃描書背條碼，借出後請至自助消磁區消磁。" + System.getProperty("line.separator") + "每人可借 20 冊，借期 28 天。",
                Screen.joined(entry.findViewById(R.id.txt_borrow_scanner_content)));

        View detail = scan(main, entry, "C025-1");
        assertEquals("C025-1", Screen.joined(detail.findViewById(R.id.txt_barcode)));
        assertEquals("程式設計叢書 第 16 冊|作者:王建國|索書號:312 025|館藏地:總館", Screen.joined(detail.findViewById(R.id.text)));
        Screen.tap(detail, R.id.btn_send_borrow_query);
        // The due date is today plus the 28-day loan period stated on the entry page; for example,
        // a loan made on the 1st is due on the 29th.
        assertEquals("館藏條碼：C025-1\n借閱結果：借閱成功\n應還日期：" + java.time.LocalDate.now().plusDays(28)
                + "\n系統訊息：如需要確認借閱紀錄，請到讀者專區進行查詢", Screen.joined(detail.findViewById(R.id.txt_borrow_result)));
        Screen.tap(detail, R.id.btn_borrow_finished);
        // Finishing returns to the scanner page for the next copy.
        Screen.shown(main, BorrowScannerFragment.class);
    }

    @Test
    @Config(shadows = SwitchedBools.class)
    public void withTheCameraDisabledATypedBarcodeOpensTheDetailInBorrowMode() throws Exception {
        MainTabActivity main = AppStarter.main();
        // The SwitchedBools shadow reports disableCamera as switched, so the scanner button opens
        // a dialog for typing a barcode instead of starting the scanner.
        SwitchedBools.switched.add(R.bool.disableCamera);
        Screen.login((LoginFragment) AppStarter.tab(main, "borrow"), "B223456789", "abcd");
        Screen.agreeToTheUseStatement();
        Screen.tap(Screen.shown(main, BorrowScannerFragment.class).getView(), R.id.btn_scanner);
        android.app.AlertDialog typed = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) typed.findViewById(R.id.edit_barcode)).setText("C025-1");
        // Confirming the typed barcode opens the book detail in borrow mode for that copy.
        typed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle();
        assertEquals("C025-1", Screen.joined(Screen.shown(main, BookDetailFragment.class).getView().findViewById(R.id.txt_barcode)));
    }

    @Test
    public void eResourceButtonsAndTheInfoTabOpenTheSitesPagesAndTheirSubPages() throws Exception {
        MainTabActivity main = AppStarter.main();
        View chooser = AppStarter.tab(main, "eresource").getView();
        // typeLayout2 then its volumnTextView lists journals; typeLayout1 then dbTextView lists
        // databases.
        chooser.findViewById(R.id.typeLayout2).performClick();
        Screen.tap(chooser, R.id.volumnTextView);
        assertEquals("Nature", Screen.titles(main));
        back(main);
        chooser = AppStarter.shown(main).getView();
        chooser.findViewById(R.id.typeLayout1).performClick();
        Screen.tap(chooser, R.id.dbTextView);
        assertEquals("臺灣博碩士論文知識加值系統|華藝線上圖書館|更多中文資料庫", Screen.titles(main));
        // 更多中文資料庫 opens a second list, and one of its rows opens that site in WebPageFragment.
        Screen.tapRow(AppStarter.shown(main).getView().findViewById(R.id.listView), "更多中文資料庫");
        assertEquals("中文期刊篇目索引|政府公報資訊網", Screen.titles(main));
        Screen.tapRow(AppStarter.shown(main).getView().findViewById(R.id.listView), "政府公報資訊網");
        WebView site = Screen.all(Screen.shown(main, jaltetix.phone.targettype.WebPageFragment.class).getView(), WebView.class).get(0);
        assertEquals("https://gaz.example.tw", shadowOf(site).getLastLoadedUrl());

        AppStarter.tab(main, "info");
        // The info tab shows the same database list as the e-resource chooser.
        assertEquals("臺灣博碩士論文知識加值系統|華藝線上圖書館|更多中文資料庫", Screen.titles(main));
    }

    /** Scans a barcode with the (registered) scanner app from the borrow page; returns the page it opens. */
    static View scan(MainTabActivity main, View entry, String barcode) {
        // Registers the scanner on every call and answers the started-for-result intent with a
        // CODE_128 result for the barcode.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), scanner());
        entry.findViewById(R.id.btn_scanner).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", barcode).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        Screen.settle();
        return AppStarter.shown(main).getView();
    }

    /** A swipe up at the end of a list, which pages forward. */
    static void swipeUp(ListView list) {
        // Selecting the last row and idling puts the list at its end. The down at y 400 and the up
        // at y 100, 50 ms later, form an upward swipe, which these tests expect to load the next
        // page.
        list.setSelection(list.getCount() - 1);
        Screen.idle();
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0));
        Screen.settle();
    }

    private static void back(MainTabActivity main) {
        // popBackStackImmediate pops synchronously, and settle then lets the revealed page finish
        // its work.
        main.getSupportFragmentManager().popBackStackImmediate();
        Screen.settle();
    }

    private static ResolveInfo scanner() {
        // Resolve info naming the zxing capture activity, so an implicit SCAN intent resolves to
        // an activity under the shadow package manager.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.google.zxing.client.android";
        info.activityInfo.name = "CaptureActivity";
        return info;
    }
}
