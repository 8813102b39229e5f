/*
 * Checks the rules under the reader jobs: how login input is validated and reported, how
 * remember-me stores and restores the login, how the card application validates each tab, and what
 * the card's QR codes contain. The QR checks read the rendered ImageView bitmap back through ZXing
 * in decode. checkPayload then tests the text against stamp() values taken just before and after
 * generation, and recomputes its MD5-based check digits.
 */
package jaltetix.phone.targettype.hylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jaltetix.mobilegip.gip_csu.CustomHyLibMyQRCode;
import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.AppStarter;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.lbs.Md5Util;
import jaltetix.phone.utils.FileCrypto;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The rules the reader jobs rest on: login outcomes, remember-me, form validation, the card's codes. */
public class ReaderRulesTest extends LoggedOutTest {

    @Test
    public void onlyARightPasswordFillsTheSessionAndEachFailureSaysWhy() throws Exception {
        MainTabActivity main = AppStarter.main();
        LoginFragment login = (LoginFragment) AppStarter.tab(main, "loans");
        // An empty password is caught before any request and reported by a toast, not a dialog.
        Screen.login(login, "A123456789", "");
        assertEquals("帳號或密碼未填", ShadowToast.getTextOfLatestToast());
        // A 31-character password is refused with an error on the password field itself.
        Screen.type(login.getView(), R.id.edit_pwd, "1234567890123456789012345678901");
        Screen.tap(login.getView(), R.id.btn_login);
        assertEquals("輸入的長度超過限制", ((EditText) login.getView().findViewById(R.id.edit_pwd)).getError().toString());

        // A wrong password and an unknown account each bring their own dialog text, and neither
        // leaves userId or tokenId set.
        Screen.login(login, "A123456789", "4321");
        assertEquals("密碼錯誤，請重新輸入。", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        Screen.login(login, "Z000", "1234");
        assertEquals("查無此借閱證號：Z000", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        assertNull(UserSession.getInstance().userId);
        assertNull(UserSession.getInstance().tokenId);

        // The surrounding spaces and lower case are removed before login, so userId is stored as
        // the trimmed upper-case account.
        Screen.login(login, " a123456789 ", "1234");
        UserSession session = UserSession.getInstance();
        assertEquals("A123456789,1234,王小明,王*明,2026000001,R001,2026****01,ming@example.tw,4",
                String.join(",", session.userId, session.password, session.readerName, session.maskReaderName, session.readerCode,
                        session.readerId, session.maskReaderCode, session.email, "" + session.bookCount));
        // tokenId is 16 lowercase hex digits.
        assertTrue(session.tokenId, session.tokenId.matches("[0-9a-f]{16}"));
    }

    @Test
    public void rememberMeKeepsTheLoginEncryptedAndFillsItInNextTime() throws Exception {
        MainTabActivity main = AppStarter.main();
        LoginFragment login = (LoginFragment) AppStarter.tab(main, "loans");
        ((Switch) login.getView().findViewById(R.id.switch_save_account)).setChecked(true);
        Screen.login(login, "A123456789", "1234");
        Screen.agreeToTheUseStatement();
        // With the switch on, a successful login writes tmp.data in the app's files directory. The
        // file holds the bytes of "account,password" encrypted by FileCrypto, so the plain account
        // is not found in it.
        File saved = new File(main.getFilesDir(), "tmp.data");
        assertFalse(new String(FileCrypto.readFileBytes(saved)).contains("A123456789"));
        assertEquals("A123456789,1234", new String(FileCrypto.decrypt(FileCrypto.readFileBytes(saved))));

        UserSession.getInstance().logout();
        AppStarter.tab(main, "card");
        login = Screen.shown(main, LoginFragment.class);
        // On the next login page the saved login is filled in with the account masked, the
        // password in plain text and the switch on.
        assertEquals("A12******9", ((EditText) login.getView().findViewById(R.id.edit_account)).getText().toString());
        assertEquals("1234", ((EditText) login.getView().findViewById(R.id.edit_pwd)).getText().toString());
        assertTrue(((Switch) login.getView().findViewById(R.id.switch_save_account)).isChecked());
        ((Switch) login.getView().findViewById(R.id.switch_save_account)).setChecked(false);
        Screen.tap(login.getView(), R.id.btn_login);
        // Logging in from the masked box still sends the kept full account.
        assertEquals("the masked box logs in with the kept account", "王小明", UserSession.getInstance().readerName);
        assertFalse("switched off, the login is forgotten", saved.exists());
    }

    @Test
    public void theCardApplicationRefusesMissingAndOutOfRangeValuesPerTab() throws Exception {
        MainTabActivity main = Screen.started();
        UserInfoFragment reader = (UserInfoFragment) AppStarter.tab(main, "reader");
        Screen.tap(reader.getView(), R.id.applyBtn);
        Screen.tap(reader.getView(), R.id.applyAgreeBtn);
        View fields = Screen.shown(main, QuestionnaireFragment.class).getView().findViewById(R.id.add_layout);
        java.util.List<Spinner> spinners = Screen.all(fields, Spinner.class);
        spinners.get(1).setSelection(1);
        Screen.settle();
        java.util.List<EditText> edits = Screen.all(fields, EditText.class);
        assertEquals("choosing 學生 shows the school", View.VISIBLE, edits.get(0).getVisibility());
        edits.get(1).setText("林小華");
        edits.get(2).setText("民生路 2 號");
        // Tomorrow is now plus 86400000 ms, one day, formatted without zero padding like the
        // form's date field.
        String tomorrow = new SimpleDateFormat("yyyy-M-d").format(new Date(System.currentTimeMillis() + 86400000L));
        TextView birthday = null;
        // The birthday view is found as the TextView whose text looks like a date, and the last
        // match wins.
        for (TextView each : Screen.all(fields, TextView.class))
            if (each.getText().toString().matches("\\d{4}-\\d+-\\d+")) birthday = each;
        birthday.setText(tomorrow);
        Screen.select(main, "確定");
        // The date error names today in zero-padded yyyy-MM-dd form, unlike the form's own
        // unpadded display.
        assertEquals("必填欄位:學校名稱\n出生日期不能大於" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "\n",
                Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);

        spinners.get(0).setSelection(1);
        Screen.settle();
        // The EditTexts are fetched again because the group tab replaces the individual tab's
        // fields.
        edits = Screen.all(fields, EditText.class);
        assertEquals(2, edits.size());
        edits.get(0).setText("快樂讀書會");
        Screen.select(main, "確定");
        assertEquals("必填欄位:聯絡人\n", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        edits.get(1).setText("張老師");
        Screen.select(main, "確定");
        assertTrue(Screen.message(), Screen.message().startsWith("快樂讀書會 您好，線上辦證申請（團體）已收到"));
    }

    @Test
    public void theCardCodesCarryTheAccountTheTimeAndItsHash() throws Exception {
        MainTabActivity main = AppStarter.main();
        View option = Screen.cardPage(main, "A123456789", "1234");
        // Stamps are taken before and after generation, so the time in the payload must fall
        // between them.
        String before = stamp();
        option.findViewById(R.id.btn_gen_qrcode).performClick();
        Screen.idle();
        String payload = decode(Screen.shown(main, LibraryCardFragment.class).getView().findViewById(R.id.imageQRCode));
        checkPayload("", payload, "A123456789", before, stamp());
        main.getSupportFragmentManager().popBackStackImmediate();

        // Once AppConfig.appFolderName is set, the card page reached after switching account is
        // CustomHyLibMyQRCode.
        AppConfig.appFolderName = "gip_csu";
        Screen.tap(Screen.shown(main, QrCodeOptionFragment.class).getView(), R.id.btn_switch_account);
        Screen.login(Screen.shown(main, LoginFragment.class), "S1234567", "csu2026");
        Screen.agreeToTheUseStatement();
        before = stamp();
        Screen.shown(main, QrCodeOptionFragment.class).getView().findViewById(R.id.btn_gen_qrcode).performClick();
        Screen.idle();
        View card = Screen.shown(main, CustomHyLibMyQRCode.class).getView();
        assertEquals(View.VISIBLE, card.findViewById(R.id.segmented_switch_type).getVisibility());
        ((RadioButton) card.findViewById(R.id.rb_admission)).setChecked(true);
        assertEquals(View.GONE, card.findViewById(R.id.imageQRCode).getVisibility());
        checkPayload("#", decode(card.findViewById(R.id.image_custom_QRCode)), "S1234567", before, stamp());
        ((RadioButton) card.findViewById(R.id.rb_borrow)).setChecked(true);
        assertEquals(View.GONE, card.findViewById(R.id.image_custom_QRCode).getVisibility());
        checkPayload("", decode(card.findViewById(R.id.imageQRCode)), "S1234567", before, stamp());
        main.getSupportFragmentManager().popBackStackImmediate();
    }

    /** prefix + "HYAPP" + yyyyMMddHHmmss + account + the first 8 hex digits of MD5(hash_header + time + account). */
    private static void checkPayload(String prefix, String payload, String account, String from, String to) {
        // The prefix is quoted so that a character such as "#" is matched literally. Group 1 is
        // the 14-digit time and group 2 the 8 hex digits.
        Matcher m = Pattern.compile(Pattern.quote(prefix) + "HYAPP(\\d{14})" + account + "([0-9a-f]{8})").matcher(payload);
        assertTrue(payload, m.matches());
        // Fixed-width yyyyMMddHHmmss stamps sort as strings in time order, so two string
        // comparisons bound the generation time.
        assertTrue(from + " <= " + m.group(1) + " <= " + to, from.compareTo(m.group(1)) <= 0 && m.group(1).compareTo(to) <= 0);
        // The check digits are recomputed from the same header string, the time read from the
        // payload and the account, and must equal the first 8 hex digits.
        assertEquals(Md5Util.toMd5Hex(("DemoLibSalt2026" + m.group(1) + account).getBytes()).substring(0, 8), m.group(2));
    }

    /**
     * Returns the current time to the second in the payload's 14-digit form.
     */
    private static String stamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /**
     * Fails unless the image is visible, then reads its bitmap's ARGB pixels and decodes them as a
     * QR code. The PURE_BARCODE hint tells ZXing that the image holds only the code, with nothing
     * else around it.
     */
    private static String decode(ImageView image) throws Exception {
        assertEquals(View.VISIBLE, image.getVisibility());
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
