/*
 * Runs the library module's reader jobs end to end through the UI: login with the use statement,
 * saved accounts, dialog and activity logins, portal messages, the reader page, the card
 * application form, questionnaires, the library card, and the single sign-on URL for the ebook
 * history. Each test gets MainTabActivity from AppStarter.main() or Screen.started() and opens a
 * tab or a services row. It then checks the message dialog, the shown fragment or the UserSession
 * singleton, which a successful login fills. WELCOME is the greeting that follows a successful
 * login with account A123456789.
 */
package jaltetix.phone.targettype.hylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.net.URLDecoder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.AppStarter;
import jaltetix.phone.app.GipApplication;
import jaltetix.phone.app.IndexPage;
import jaltetix.phone.app.LoginActivity;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.targettype.TargetTypeTwoLevelsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The library module's reader jobs, each from its menu item, against the stand-in server. */
public class ReaderJobsTest extends LoggedOutTest {

    /**
     * The same greeting appears whether that account is typed in lower case or upper case, which
     * shows that the account is normalised before lookup.
     */
    private static final String WELCOME = "Hello ~ 王小明\n您有 1 本書即將到期，2 本預約書已到館。";

    @Test
    public void loginFromAPageThatNeedsItShowsTheUseStatementOnceAndLogsOutFromTheAccountRow() throws Exception {
        MainTabActivity main = AppStarter.main();
        // The account is entered in lower case here, and the login still succeeds.
        Screen.login((LoginFragment) AppStarter.tab(main, "loans"), "a123456789", "1234");

        // The first login brings up the use statement dialog. Its WebView loads the personal-data
        // page from the app's assets.
        Dialog statement = Screen.useStatement();
        WebView page = Screen.all(statement.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("file:///android_asset/gip/html/cp_personal.html", shadowOf(page).getLastLoadedUrl());
        Screen.press(statement, DialogInterface.BUTTON_POSITIVE);
        assertEquals(WELCOME, Screen.message());
        // After agreeing, the app goes on to the page that asked for login, which is the loan list
        // for the LendBookList action.
        assertEquals("ReaderInfoModel:LendBookList", Screen.shown(main, TargetTypeListFragment.class).action);

        Screen.tapRow(Screen.services(main), "登出");
        assertNull(UserSession.getInstance().userId);
        AppStarter.tab(main, "card");
        Screen.login(Screen.shown(main, LoginFragment.class), "A123456789", "1234");
        // After logging out and in again, no statement dialog appears, so the agreement outlives
        // the logout.
        assertEquals("the statement was agreed to already", WELCOME, Screen.message());
        // The card tab greets the reader with the masked name.
        assertEquals("王*明 您好", Screen.texts(Screen.shown(main, QrCodeOptionFragment.class).getView()).get(0));
    }

    @Test
    public void accountsAreAddedWithANicknameListedDeletedAndPickedAtLogin() throws Exception {
        MainTabActivity main = AppStarter.main();
        // Adds two accounts through the add-account page, one typed in lower case, so the list
        // shows how accounts are stored and masked.
        for (String[] each : new String[][] { { "小明", "a123456789" }, { "美華", "B223456789" } }) {
            Screen.tap(AppStarter.tab(main, "accounts").getView(), R.id.btn_add_account);
            View add = Screen.shown(main, AddAccountFragment.class).getView();
            Screen.type(add, R.id.nicknameET, each[0]);
            Screen.type(add, R.id.accountET, each[1]);
            Screen.tap(add, R.id.saveBtn);
        }
        RecyclerView accounts = Screen.shown(main, AccountManagerFragment.class).getView().findViewById(R.id.rcl_accounts);
        // Each row shows the nickname and then the account, upper-cased and masked to its first
        // three characters and its last one, with six asterisks between.
        assertEquals("小明|A12******9|美華|B22******9", Screen.joined(accounts));
        // Deletes the second account, which takes effect only after the confirm dialog.
        accounts.getChildAt(1).findViewById(R.id.deleteIV).performClick();
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("小明|A12******9", Screen.joined(accounts));

        LoginFragment login = (LoginFragment) AppStarter.tab(main, "loans");
        Screen.tap(login.getView(), R.id.btn_select_account);
        RecyclerView picker = login.getView().findViewById(R.id.rcl_accounts);
        assertEquals("小明|A12******9", Screen.joined(picker));
        picker.getChildAt(0).performClick();
        // The picker fills the box with the masked account. The login that follows still sends the
        // full account, as the userId check shows.
        assertEquals("A12******9", ((EditText) login.getView().findViewById(R.id.edit_account)).getText().toString());
        Screen.type(login.getView(), R.id.edit_pwd, "1234");
        Screen.tap(login.getView(), R.id.btn_login);
        assertEquals("A123456789", UserSession.getInstance().userId);
    }

    @Test
    public void aPageThatNeedsLoginAsksInADialog() throws Exception {
        MainTabActivity main = AppStarter.main();
        Screen.tapRow(Screen.services(main), "缺曠紀錄");
        // Tapping a services row that needs login raises a login dialog, and AppStarter.logIn
        // answers it. The login also fills readerCode.
        AppStarter.logIn("A123456789", "1234");
        assertEquals(WELCOME, Screen.message());
        assertEquals("2026000001", UserSession.getInstance().readerCode);
    }

    @Test
    public void theToolbarLoginOpensLoginActivityWhichGoesOnToTheIndexPage() throws Exception {
        AppStarter.main();
        // The toolbar login item carries the ReaderLogin action under AppConfig.actionAttr, so
        // LoginActivity knows which job it serves.
        Intent intent = Screen.menuItem("登入").getIntent();
        assertEquals("ReaderInfoModel:ReaderLogin", intent.getStringExtra(AppConfig.actionAttr));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.account)).setText("B223456789");
        ((EditText) activity.findViewById(R.id.pw)).setText("abcd");
        activity.onSubmit(null);
        // Lets the login request finish before the session is read.
        Screen.settle();
        assertEquals("林美華", UserSession.getInstance().readerName);
        // After a successful submit, LoginActivity starts IndexPage.
        assertEquals(IndexPage.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void portalLoginListsTheReadersMessagesAndALongPressDeletesOne() throws Exception {
        MainTabActivity main = Screen.started();
        View portal = AppStarter.tab(main, "portal").getView();
        // A wrong password shows the failure message and fills nothing. A second attempt on the
        // same view succeeds.
        Screen.signIn(portal, "A123456789", "9999");
        assertEquals("登入失敗", Screen.message());
        Screen.signIn(portal, "A123456789", "1234");
        assertEquals("王小明", UserSession.getInstance().readerName);
        ListView messages = portal.findViewById(R.id.listView);
        assertTrue(Screen.joined(portal), Screen.texts(messages).contains("本館 3/15 起週一休館"));
        int before = messages.getAdapter().getCount();

        // The long press is invoked on the listener directly, at position 1.
        messages.getOnItemLongClickListener().onItemLongClick(messages, null, 1, 1);
        assertEquals("是否刪除訊息?", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        // The list is fetched again from the fragment now shown before its count is compared with
        // the count taken before the delete.
        messages = AppStarter.shown(main).getView().findViewById(R.id.listView);
        assertEquals(before - 1, messages.getAdapter().getCount());
        // One message fewer and the absence of the due-date notice show that the row at position 1
        // was the one removed.
        assertTrue(!Screen.texts(messages).contains("您借閱的《資料結構》將於 3 日後到期"));
    }

    @Test
    public void readerPageLogsInInPlaceAndItsFunctionsOpenTheReadersLists() throws Exception {
        MainTabActivity main = AppStarter.main();
        UserInfoFragment reader = (UserInfoFragment) AppStarter.tab(main, "reader");
        // The reader page signs in in place, and its greeting carries the reader code instead of
        // the due counts.
        Screen.signIn(reader.getView(), "A123456789", "1234");
        assertEquals("Hello ~ 王小明\n2026000001", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);

        // The first text in the user info area shows the account, not the reader's name.
        assertEquals("Hi~A123456789", Screen.texts(reader.getView().findViewById(R.id.userInfoLayout)).get(0));
        ListView functions = reader.getView().findViewById(R.id.listView);
        // The function list shows each kind of list with its count, followed by the rows that have
        // no count.
        assertEquals("借閱中書目| 3 |預約中書目| 3 |借閱歷史| 24 |預約歷史| 1 |通知設定|電子書借閱紀錄|我的電子書",
                Screen.joined(functions));
        Screen.tapRow(functions, "預約中書目");
        assertEquals("ReaderInfoModel:UserReserveList", Screen.shown(main, TargetTypeListFragment.class).action);
        // Returns to the reader page and lets it settle before the list is looked up again for the
        // next tap.
        main.getSupportFragmentManager().popBackStackImmediate();
        Screen.settle();
        Screen.tapRow((ListView) reader.getView().findViewById(R.id.listView), "我的電子書");
        BorrowHistoryDialog ebooks = (BorrowHistoryDialog) main.getSupportFragmentManager().findFragmentByTag("Borrow_History_Dialog_Fragment");
        // "我的電子書" reuses the ebook dialog, but its redirect parameter points to the reader's own
        // ebook page instead of the history page.
        assertTrue(shadowOf(ebooks.webView).getLastLoadedUrl().endsWith("&rdurl=http://localhost:8089/ebook/myebook.html"));
    }

    @Test
    public void theCardApplicationFormBuildsEachFieldTypeAndShowsTheServersReply() throws Exception {
        MainTabActivity main = Screen.started();
        LoginFragment login = (LoginFragment) AppStarter.tab(main, "card");
        assertEquals("請輸入借閱證號或身分證號", ((EditText) login.getView().findViewById(R.id.edit_account)).getHint());
        // After startup, GipApplication.serverUrl holds this notice text.
        assertEquals("預約書到館後，請於 7 日內攜帶借閱證至取書館取書。", GipApplication.getInstance().serverUrl);
        Screen.tap(login.getView(), R.id.linear_apply_section);
        // The form opens only after agreeing on the application page.
        Screen.tap(Screen.shown(main, ApplyPageFragment.class).getView(), R.id.btn_apply_agree);

        QuestionnaireFragment form = Screen.shown(main, QuestionnaireFragment.class);
        View fields = form.getView().findViewById(R.id.add_layout);
        // The fields appear in document order with their default values. The birth date defaults
        // to today in today()'s unpadded format, and the mailing-address checkbox comes before the
        // mailing fields.
        assertEquals("申請類別|個人申請|申請身分|一般民眾|姓名|性別|男|同住家庭人數|2|出生日期|" + today() + "|戶籍地區|請選擇縣市及鄉鎮區"
                + "|臺北市|中正區(100)|戶籍地址||通訊地址同戶籍地址|通訊地區|臺北市|中正區(100)|通訊地址|取書分館|全部",
                Screen.joined(fields));
        Screen.select(main, "確定");
        // Missing required fields are listed one per line, each ending with a newline, and the
        // form is not sent.
        assertEquals("必填欄位:姓名\n必填欄位:戶籍地址\n", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);

        EditText[] edits = Screen.all(fields, EditText.class).toArray(new EditText[0]);
        edits[1].setText("王小明");
        edits[2].setText("中山路 1 號");
        // Ticking the checkbox copies the household address into the mailing address box, which is
        // the fourth EditText.
        Screen.all(fields, CheckBox.class).get(0).performClick();
        assertEquals("中山路 1 號", edits[3].getText().toString());
        Screen.select(main, "確定");
        // The application number is generated by the server, so the test pulls it out of the
        // message and fixes only the text around it.
        assertEquals("王小明 您好，線上辦證申請（個人）已收到，申請編號 AP" + Screen.message().replaceAll(".*AP(\\d+).*", "$1")
                + "。請於 14 日內攜帶身分證件至各分館完成辦證，借閱證將寄至中山路 1 號。", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aQuestionnaireIsSubmittedOnceAndTheNewBookQueryOpensItsList() throws Exception {
        MainTabActivity main = Screen.started();
        Screen.tapRow(Screen.services(main), "讀者問卷");
        ListView surveys = Screen.shown(main, TargetTypeTwoLevelsFragment.class).getView().findViewById(R.id.main_list_view);
        Screen.tapRow(surveys, "讀者滿意度調查");
        QuestionnaireFragment survey = Screen.shown(main, QuestionnaireFragment.class);
        // The toast count is taken before the first submit, so the check below can show that the
        // refused submit sent nothing.
        int toasts = ShadowToast.shownToastCount();
        Screen.select(main, "送出");
        assertEquals("必填欄位:您對本館服務的滿意度\n", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("nothing was sent", toasts, ShadowToast.shownToastCount());
        ((Spinner) ((android.view.ViewGroup) survey.getView().findViewById(R.id.add_layout)).getChildAt(1)).setSelection(1);
        Screen.select(main, "送出");
        assertEquals("感謝填寫", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);

        AppStarter.tab(main, "news");
        // Opening the same questionnaire again is refused with the already-filled message, so a
        // questionnaire can be submitted only once.
        Screen.tapRow(Screen.services(main), "讀者問卷");
        surveys = Screen.shown(main, TargetTypeTwoLevelsFragment.class).getView().findViewById(R.id.main_list_view);
        Screen.tapRow(surveys, "讀者滿意度調查");
        assertEquals("您已填寫過，謝謝您！", Screen.message());

        NewBookQueryFragment query = (NewBookQueryFragment) AppStarter.tab(main, "newbooks");
        // The new-book form opens with its defaults. Confirming it builds the query action with
        // one parameter pair per field, as in days:30 and keepsite:ALL.
        assertEquals("到館期間|近 30 天|館藏地|類別|全部|全部", Screen.joined(query.getView().findViewById(R.id.add_layout)));
        Screen.select(main, "確定");
        assertEquals("BookSearchModel:NewBookQuery&parameter=days:30&parameter=keepsite:ALL",
                Screen.shown(main, TargetTypeListFragment.class).action);
    }

    @Test
    public void theLibraryCardShowsTheReaderAndGeneratesATimedCode() throws Exception {
        MainTabActivity main = AppStarter.main();
        View option = Screen.cardPage(main, "A123456789", "1234");
        assertEquals("本證僅限本人使用，請勿轉借他人。" + System.getProperty("line.separator") + "遺失請儘速至各分館辦理掛失。",
                Screen.texts(option.findViewById(R.id.txt_library_card_content)).get(0));
        option.findViewById(R.id.btn_gen_qrcode).performClick();
        // QR generation finishes asynchronously, so the looper is drained before the card is read.
        Screen.idle();
        View card = Screen.shown(main, LibraryCardFragment.class).getView();
        assertEquals(View.VISIBLE, card.findViewById(R.id.imageQRCode).getVisibility());
        // The countdown starts at 02:00, and the name beside the account is masked.
        assertEquals("A123456789(王*明)|剩餘可用時間 02:00", Screen.joined(card));
        main.getSupportFragmentManager().popBackStackImmediate();

        Screen.tapRow(Screen.services(main), "數位借閱證", false);
        card = Screen.shown(main, LibraryCardFragment.class).getView();
        assertEquals(View.VISIBLE, card.findViewById(R.id.image_barcode).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.imageQRCode).getVisibility());
        main.getSupportFragmentManager().popBackStackImmediate();

        // Logging out from the card tab clears tokenId and returns to the first tab.
        Screen.tap(AppStarter.tab(main, "card").getView(), R.id.logout_button_layout);
        assertNull(UserSession.getInstance().tokenId);
        assertEquals(0, MainTabActivity.tabHost.getCurrentTab());
    }

    @Test
    public void theEbookHistoryLoadsTheSingleSignOnUrlOfTheLoggedInReader() throws Exception {
        MainTabActivity main = AppStarter.main();
        AppStarter.tab(main, "card");
        Screen.login(Screen.shown(main, LoginFragment.class), "B223456789", "abcd");
        Screen.tapRow(Screen.services(main), "電子書借閱紀錄");
        BorrowHistoryDialog dialog = (BorrowHistoryDialog) main.getSupportFragmentManager().findFragmentByTag("Borrow_History_Dialog_Fragment");
        String url = shadowOf(dialog.webView).getLastLoadedUrl();
        String prefix = "http://localhost:8089/ebook/service/authCenter.jsp?data=", suffix = "&rdurl=http://localhost:8089/ebook/lendhistory.html";
        assertTrue(url, url.startsWith(prefix) && url.endsWith(suffix));
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), "AES"));
        // The payload is the part between prefix and suffix. It is URL-decoded first, then
        // Base64-decoded and decrypted, and read as UTF-8.
        String request = new String(aes.doFinal(java.util.Base64.getDecoder().decode(
                URLDecoder.decode(url.substring(prefix.length(), url.length() - suffix.length()), "utf-8"))), "UTF-8");
        // The request carries a login action, a timestamp in CDATA in yyyy/MM/dd HH:mm:ss form,
        // and the logged-in account and password in CDATA. guestIP may hold any value.
        assertTrue(request, request.matches("<request><action>login</action><time><!\\[CDATA\\[\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d]]></time>"
                + "<hyreadtype>1</hyreadtype><unit>demo</unit><colibid></colibid><account><!\\[CDATA\\[B223456789]]></account>"
                + "<passwd><!\\[CDATA\\[abcd]]></passwd><guestIP>.*</guestIP></request>"));
    }

    /**
     * Builds today's date as year-month-day without zero padding, as the form's date field shows
     * it. Calendar months start at 0, hence the +1, so day 5 of month index 2 gives a string
     * ending in -3-5.
     */
    private static String today() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        return c.get(java.util.Calendar.YEAR) + "-" + (c.get(java.util.Calendar.MONTH) + 1) + "-" + c.get(java.util.Calendar.DAY_OF_MONTH);
    }
}
