/*
 * Drives the app's screens in Robolectric tests the way a reader would: a test starts the app with
 * started(), types into boxes, taps views, list rows and menu items, and reads back visible texts
 * or answers dialogs. Every step that changes the screen ends in settle(), or idle() for a page
 * that keeps posting, so the next read sees the resulting page. type() and settle() share the
 * static focused field: type() records the box it focused, and settle() clears the activity's
 * reported focus once that box has left its window. Dialog helpers read Robolectric's record of
 * dialogs: the latest one for message(), press() and pick(), and the newest showing one holding a
 * WebView for the use statement.
 */
package jaltetix.phone.targettype.hylib;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import jaltetix.phone.app.AppStarter;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;

import org.robolectric.shadows.ShadowDialog;

/** What the library tests do on a screen: type, tap, read texts, answer dialogs. */
final class Screen {

    /**
     * The program's real start (IndexCheck copies the assets folder and mounts storage, which the
     * LP pages and the area codes need), with the stand-in server running.
     */
    static MainTabActivity started() throws Exception {
        // The server is brought up before AppStarter.start(), so it is already listening for
        // anything the start or later steps request.
        standin.StandInServer.ensureStarted();
        return AppStarter.start();
    }

    /** Agrees to the use statement that a reader's first login shows. */
    static void agreeToTheUseStatement() {
        // The dialog is found by the WebView it holds rather than by being the latest one. press()
        // settles afterwards.
        press(useStatement(), android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /** The showing dialog with the use statement page in it. */
    static Dialog useStatement() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog to the oldest, so the most recent showing one wins
        // and dismissed ones are skipped by isShowing().
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && !all(shown.get(i).getWindow().getDecorView(), android.webkit.WebView.class).isEmpty())
                return shown.get(i);
        // Failing here, rather than returning null, stops the test at the missing dialog instead
        // of at a later NullPointerException.
        throw new AssertionError("no use statement");
    }

    /**
     * Types into a box, which takes the focus. Robolectric's activity reports a focused view only
     * when told, and settle() forgets it once the page that held it is gone, as a device does.
     */
    static void type(View root, int id, String text) {
        EditText edit = root.findViewById(id);
        edit.requestFocus();
        // Remembered so that settle() can clear the reported focus once this box's page is gone; a
        // later type() replaces it.
        focused = edit;
        // The view's context may be a ContextWrapper around the activity rather than the activity
        // itself, so activityOf() unwraps it before shadowOf().
        org.robolectric.Shadows.shadowOf(activityOf(edit.getContext())).setCurrentFocus(edit);
        // The focus is in place before the text changes.
        edit.setText(text);
    }

    /**
     * The last box typed into whose focus may still need clearing; null when none is pending.
     */
    private static View focused;

    private static android.app.Activity activityOf(android.content.Context context) {
        while (!(context instanceof android.app.Activity)) context = ((android.content.ContextWrapper) context).getBaseContext();
        return (android.app.Activity) context;
    }

    /** AppStarter.settle(), then the typed box loses the focus if its page is gone. */
    static void settle() {
        AppStarter.settle();
        // Clears the focus only for a box that is no longer attached, so a box still on screen
        // keeps its focus across settles.
        if (focused != null && !focused.isAttachedToWindow()) {
            org.robolectric.Shadows.shadowOf(activityOf(focused.getContext())).setCurrentFocus(null);
            focused = null;
        }
    }

    static void tap(View root, int id) {
        // findViewById() returns null for an id that is not under root, and the click then throws
        // a NullPointerException.
        root.findViewById(id).performClick();
        settle();
    }

    /** Logs in on a LoginFragment as a reader types it. */
    static void login(LoginFragment login, String id, String password) {
        type(login.getView(), R.id.edit_account, id);
        type(login.getView(), R.id.edit_pwd, password);
        // The account and then the password are typed before the tap, so at tap time the password
        // box holds the focus.
        tap(login.getView(), R.id.btn_login);
    }

    /** The list of the services tab (the menu's Node "services"). */
    static ListView services(MainTabActivity main) {
        return AppStarter.tab(main, "services").getView().findViewById(R.id.listView);
    }

    /** Logs in from the card tab, a first login agreeing to the use statement; returns the card page. */
    static View cardPage(MainTabActivity main, String id, String password) {
        AppStarter.tab(main, "card");
        // shown() asserts that the card tab first shows a LoginFragment. agreeToTheUseStatement()
        // throws if no use statement appears, so this helper only fits a reader's first login.
        login(shown(main, LoginFragment.class), id, password);
        agreeToTheUseStatement();
        return shown(main, QrCodeOptionFragment.class).getView();
    }

    /** Logs in on a page with the account, pw and loginBtn boxes (the portal, the reader page). */
    static void signIn(View page, String id, String password) {
        type(page, R.id.account, id);
        type(page, R.id.pw, password);
        tap(page, R.id.loginBtn);
    }

    /** Every text shown under a view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is INVISIBLE or GONE is skipped together with all its children. The null
        // check covers a Spinner with no selected view.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        // Typed input in an EditText is left out, while labels of Buttons, which are TextViews,
        // are kept.
        if (view instanceof TextView && !(view instanceof EditText)) texts.add(((TextView) view).getText().toString());
        if (view instanceof android.widget.Spinner) {
            // A Spinner gives only its selected item, not every entry of its drop-down.
            collect(((android.widget.Spinner) view).getSelectedView(), texts);
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // Other AdapterViews are read through their adapter, building each row afresh with
            // getView(i, null, list). Rows scrolled off screen count too, in adapter order, and
            // the attached children are not walked, so shown rows are not counted twice.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                collect(((android.widget.Adapter) list.getAdapter()).getView(i, null, list), texts);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The views of a type under a view, in order (hidden ones too). */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The view itself is checked before its children, so results come in pre-order, and
        // visibility is not checked.
        if (type.isInstance(view)) found.add(type.cast(view));
        // Children of an AdapterView are not searched, so list rows never match.
        if (view instanceof ViewGroup && !(view instanceof AdapterView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    static String joined(View view) {
        // For example, texts "A" and "B" give "A|B", and a view with no visible text gives "".
        return String.join("|", texts(view));
    }

    /** Taps the list row that shows this text. */
    static void tapRow(ListView list, String text) {
        tapRow(list, text, true);
    }

    /** settle: false for a page that keeps posting (a card's countdown), which idle() runs instead. */
    static void tapRow(ListView list, String text, boolean settle) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh from the adapter, and the first row whose visible texts
            // include this text exactly is the one tapped.
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                // The item id passed is the adapter's own id for that position.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                if (settle) settle();
                else idle();
                return;
            }
        }
        // The failure message lists every visible text of the list, joined with "|".
        throw new AssertionError("no row " + text + " in " + joined(list));
    }

    /** Runs what the main looper has queued, without waiting for quiet. */
    static void idle() {
        // Five rounds, because running queued tasks can queue more. The fixed count also ends the
        // loop for a page that keeps reposting and never goes quiet.
        for (int i = 0; i < 5; i++) org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog() can return a dialog that has since been dismissed, so isShowing() is
        // checked as well.
        assertTrue("a dialog shows", dialog != null && dialog.isShowing());
        return dialog;
    }

    /** The message of the latest dialog (framework or appcompat). */
    static String message() {
        // Framework and appcompat AlertDialogs both give their message view the id
        // android.R.id.message. A dialog without one gives null, and getText() then throws.
        TextView message = dialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Presses a dialog button: AlertDialog.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
    static void press(Dialog dialog, int which) {
        // The two AlertDialog classes are unrelated types, so the dialog is cast by its class. Any
        // other kind of Dialog throws a ClassCastException.
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        settle();
    }

    /** Picks an item of the latest (framework) list dialog. */
    static void pick(int item) {
        // clickOnItem() is only on the framework AlertDialog shadow, so an appcompat list dialog
        // fails the cast.
        org.robolectric.Shadows.shadowOf((android.app.AlertDialog) dialog()).clickOnItem(item);
        settle();
    }

    /** Taps a row of the list shown, picks its first action and confirms it; returns "question|answer". */
    static String actOnRow(FragmentActivity activity, String row) {
        tapRow(AppStarter.shown(activity).getView().findViewById(R.id.listView), row);
        // The row tap opens a list dialog, and pick(0) takes its first action. That shows a
        // confirmation whose message is the question, and pressing its positive button brings a
        // second dialog whose message is the answer. The second press closes it, so the result is,
        // for example, "question text|answer text".
        pick(0);
        String question = message();
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        String answer = message();
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        return question + "|" + answer;
    }

    static void press(int which) {
        press(dialog(), which);
    }

    /** The toolbar's menu item with this title (the pages add theirs to it), in submenus too. */
    static MenuItem menuItem(String title) {
        java.util.ArrayDeque<Menu> menus = new java.util.ArrayDeque<>();
        menus.add(MainTabActivity.toolbar.getMenu());
        // Breadth-first over the toolbar menu and its submenus: top-level items are checked before
        // submenu items, and the first match wins.
        while (!menus.isEmpty()) {
            Menu menu = menus.poll();
            for (int i = 0; i < menu.size(); i++) {
                // contentEquals() compares the title as a CharSequence, so a styled (Spannable)
                // title still matches plain text.
                if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
                if (menu.getItem(i).hasSubMenu()) menus.add(menu.getItem(i).getSubMenu());
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Selects a page's menu item as the toolbar does. */
    static void select(FragmentActivity activity, String title) {
        // Sending the item as FEATURE_OPTIONS_PANEL makes FragmentActivity handle it as an options
        // menu choice, giving both the activity and its fragments their onOptionsItemSelected.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(title));
        settle();
    }

    /** The titles of the result list shown now (the rows' first texts). */
    static String titles(FragmentActivity activity) {
        ListView list = AppStarter.shown(activity).getView().findViewById(R.id.listView);
        List<String> titles = new ArrayList<>();
        // A row's first visible text is taken as its title. A row with no visible text throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(texts(list.getAdapter().getView(i, null, list)).get(0));
        return String.join("|", titles);
    }

    /** The page the tab area shows now. */
    static <T> T shown(FragmentActivity activity, Class<T> type) {
        Object page = AppStarter.shown(activity);
        // The failure message names both the expected class and the page actually shown.
        assertTrue("shows " + type.getSimpleName() + ", not " + page, type.isInstance(page));
        return type.cast(page);
    }
}
