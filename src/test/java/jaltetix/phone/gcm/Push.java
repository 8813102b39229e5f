/*
 * Base class for the push tests. Before each test it starts the server, empties the set of
 * subscribed topics and cancels every notification. It gives the tests an HTTP helper for the
 * server, delivery of messages to MyFirebaseMessagingService, access to the posted notification
 * and to shared preferences, and ways to move through the services list and log in. Because await
 * only polls and never fails, each test asserts after calling it.
 */
package jaltetix.phone.gcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import jaltetix.phone.app.AppStarter;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.fcm.MyFirebaseMessagingService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the push tests do: talk to the push server as its senders do, hand messages to the app, read
 * the notification and the services list. Each test starts with the server running, no topic
 * subscribed (the stand-in client's are static) and no notification.
 */
@RunWith(RobolectricTestRunner.class)
abstract class Push {

    /**
     * The topic set is read from the FirebaseMessaging instance once per test object; it is static
     * on that client, so it is cleared before every test.
     */
    final Set<String> topics = FirebaseMessaging.getInstance().topics;

    @Before
    public final void serverRunsAndNothingIsSubscribed() throws Exception {
        standin.StandInServer.ensureStarted();
        topics.clear();
        clearNotifications();
    }

    /** A request to the stand-in server; the reply's body, or null for an error status. */
    static String server(String method, String path, String... form) {
        try {
            StringBuilder body = new StringBuilder();
            // form holds key/value pairs in turn, so its length must be even; for example
            // ("deviceToken", "a b") gives "deviceToken=a+b". An odd length throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < form.length; i += 2)
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            // For GET the pairs go in the query string, and "?" is added only when there are
            // pairs; for POST they are written as a form body below.
            URL url = new URL("http://localhost:8089" + path + (method.equals("GET") && body.length() > 0 ? "?" + body : ""));
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            http.setRequestMethod(method);
            if (method.equals("POST")) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 returns null without reading the body; tests use this to
            // mean the server does not know the device.
            if (http.getResponseCode() != 200) return null;
            try (InputStream in = http.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // IOException is wrapped so that callers, including BooleanSupplier lambdas, need not
            // declare it.
            throw new UncheckedIOException(e);
        }
    }

    /** The reader the push server holds for a device token ("" for none, null when it doesn't hold the device). */
    static String registered(String token) {
        // Returns the server's body directly: "" when the device is known but has no reader, null
        // (through the status check) when the device is unknown.
        return server("GET", "/push/register", "deviceToken", token);
    }

    /** Waits (at most 10 s) for what a background thread does. */
    static void await(BooleanSupplier done) throws Exception {
        // Each round runs settle, which lasts at least its 500 ms quiet window, then sleeps 50 ms;
        // the loop stops when done holds or after 200 rounds, and it returns without failing
        // either way.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            AppStarter.settle();
            Thread.sleep(50);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Hands a message to the app's service as the FCM client does: keys "notification.title"/"notification.body", the rest data. */
    static void receive(String... keysAndValues) {
        Intent intent = new Intent();
        // Each pair becomes a String extra; as in server, an odd number of arguments throws.
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        // create() and then startCommand with flags 0 and start id 1 run the service as the system
        // would for one delivered message.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /** The notification showing now (the app posts each under id 0), or null. */
    static Notification notification() {
        // Returns only the notification posted under id 0, so a second message replaces the one
        // the test reads.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    static void clearNotifications() {
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** The intent that tapping the notification starts. */
    static Intent tap(Notification notification) {
        // Reads the intent held by the notification's PendingIntent without firing it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    static String prefs(String file, String key) {
        // Reading through getAll works for any value type; a missing key gives the string "null",
        // not null.
        return String.valueOf(app().getSharedPreferences(file, Context.MODE_PRIVATE).getAll().get(key));
    }

    /** Taps the services list's row with this text, and returns the list of the page it opens (or null). */
    static ListView services(MainTabActivity main, String row) {
        // The "news" tab is chosen first so that choosing "services" is always a change of tab;
        // the TabHost does nothing when the tab already selected is chosen again, and the list
        // would not be shown afresh.
        AppStarter.tab(main, "news");
        ListView list = AppStarter.tab(main, "services").getView().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            // A row matches when one of its text views equals the given text exactly, not when it
            // only contains it.
            if (texts(view).contains(row)) {
                list.performItemClick(view, i, i);
                AppStarter.settle();
                View page = AppStarter.shown(main).getView();
                // Returns null when the opened page has no view; otherwise it looks up that page's
                // R.id.absence_class_listview, which may itself be null.
                return page == null ? null : page.findViewById(R.id.absence_class_listview);
            }
        }
        throw new AssertionError("no row " + row + " in the services list");
    }

    /** Logs in as a reader from the services list's 登入 row (LoginFragment). */
    static void login(MainTabActivity main, String id, String password) {
        // The list that services returns is not needed here; what matters is the login page it
        // leaves shown.
        services(main, "登入");
        View login = AppStarter.shown(main).getView();
        ((EditText) login.findViewById(R.id.edit_account)).setText(id);
        ((EditText) login.findViewById(R.id.edit_pwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        AppStarter.settle();
    }

    /** The non-empty texts of each row, joined by "|". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // getView is called with no view to reuse, so each row is freshly built from the adapter's
        // current data.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(String.join("|", texts(list.getAdapter().getView(i, null, list))));
        return rows;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Texts are collected depth first in child order, a parent's own text before its
        // children's texts.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
