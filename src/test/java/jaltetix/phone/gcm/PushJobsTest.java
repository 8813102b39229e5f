/*
 * Runs the push features end to end against the running push server. At start the app saves its
 * token, registers it and subscribes to all_devices; a received message is posted as a
 * notification that opens IndexCheck; logging in adds reader topics and registers the reader, and
 * logging out removes them. The GCM path registers, notifies and unregisters in the same way, and
 * the inbox lists messages sent to the device and to the reader.
 */
package jaltetix.phone.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Arrays;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppStarter;
import jaltetix.phone.app.IndexCheck;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.utils.CryptoUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The push jobs, from the program's start with the push server running. */
public class PushJobsTest extends Push {

    /**
     * The token is read once per test instance and compared with what the app saves and registers.
     */
    private final String token = FirebaseInstanceId.getInstance().e();

    @Test
    public void theStartKeepsTheTokenRegistersItWithItsNodesAndSubscribesAllDevices() throws Exception {
        AppStarter.start();
        // The app saves the token in MyPreferences, and the GCM library's "onServer" flag records
        // that registration succeeded.
        assertEquals(token, prefs("MyPreferences", "gcmTokenId"));
        // "" means the server holds this device with no reader, since nobody is logged in yet.
        assertEquals("", registered(token));
        assertEquals("true", prefs("com.google.android.gcm", "onServer"));
        // The nodes are sent in the background, so the test waits until the server knows them
        // before checking the value.
        await(() -> server("GET", "/push/nodes", "deviceToken", token) != null);
        assertEquals("news,about", server("GET", "/push/nodes", "deviceToken", token));
        assertEquals(Arrays.asList("all_devices"), Arrays.asList(topics.toArray()));
    }

    @Test
    public void aMessageIsNotifiedAndItsNotificationOpensTheTargetPage() throws Exception {
        AppStarter.start();
        // The title and body go in the notification keys; targetId and targetType are data the tap
        // carries to the page.
        receive("notification.title", "閉館通知", "notification.body", "館舍整修，暫停開放", "targetId", "n01", "targetType", "cp");
        Notification notification = notification();
        assertEquals("閉館通知", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("館舍整修，暫停開放", notification.extras.getString(Notification.EXTRA_TEXT));

        Intent tapped = tap(notification);
        // The tap opens IndexCheck, not the page itself, so the app goes through its normal start
        // before showing the target.
        assertEquals(IndexCheck.class.getName(), tapped.getComponent().getClassName());
        // Starting again from the tapped intent runs IndexCheck with the target extras, and
        // MainTabActivity should then show page n01.
        MainTabActivity main = AppStarter.start(tapped);
        AppStarter.settle();
        WebView page = AppStarter.shown(main).getView().findViewById(R.id.web);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("館舍整修閉館，詳情請洽服務台。"));
    }

    @Test
    public void loginSendsTheReaderAndSubscribesItsTopicsWhichLogoutDrops() throws Exception {
        MainTabActivity main = AppStarter.start();
        login(main, "a123456789", "1234");
        // The reader's topic is "user_" plus the hex digest of the id as it was typed, in lower
        // case.
        String reader = "user_" + CryptoUtils.digestHex("a123456789".getBytes());
        assertEquals(Arrays.asList("all_devices", "all_registered", reader), Arrays.asList(topics.toArray()));
        // The server holds the id in upper case although it was typed in lower case, and it gets
        // it from a background task, hence the wait.
        await(() -> "A123456789".equals(registered(token)));
        assertEquals("A123456789", registered(token));

        // Choosing the 登出 row logs out; the session id becomes null and only all_devices stays
        // subscribed.
        services(main, "登出");
        assertNull(UserSession.getInstance().userId);
        assertEquals(Arrays.asList("all_devices"), Arrays.asList(topics.toArray()));
    }

    @Test
    public void theGcmServiceRegistersNotifiesAndUnregistersTheDevice() throws Exception {
        AppStarter.main();
        // The registration intent carries the GCM id that the service saves as the token and
        // registers with the server.
        gcm(new Intent(GCMBaseIntentService.REGISTRATION).putExtra("registration_id", "gcm-device-1"));
        await(() -> "true".equals(prefs("com.google.android.gcm", "onServer")));
        assertEquals("gcm-device-1", prefs("MyPreferences", "gcmTokenId"));
        assertEquals("", registered("gcm-device-1"));

        // The message text comes from "message", and the target comes from the JSON in
        // additionalData.
        gcm(new Intent(GCMBaseIntentService.RECEIVE).putExtra("message", "本週六延長開放")
                .putExtra("additionalData", "{\"targetId\":\"n02\",\"targetType\":\"cp\"}"));
        await(() -> notification() != null);
        assertEquals("本週六延長開放", notification().extras.getString(Notification.EXTRA_TEXT));
        Intent tapped = tap(notification());
        assertEquals(IndexCheck.class.getName(), tapped.getComponent().getClassName());
        assertEquals("notification", tapped.getAction());
        // The tap intent uses the "notification" action and carries the JSON's targetId and
        // targetType as the TARGET_ID and TARGET_TYPE extras.
        assertEquals("n02|cp", tapped.getStringExtra("TARGET_ID") + "|" + tapped.getStringExtra("TARGET_TYPE"));

        // An "unregistered" extra makes the service clear onServer and remove the device, so the
        // server then answers with an error status and registered returns null.
        gcm(new Intent(GCMBaseIntentService.REGISTRATION).putExtra("unregistered", "gcm-device-1"));
        await(() -> "false".equals(prefs("com.google.android.gcm", "onServer")));
        assertNull(registered("gcm-device-1"));
    }

    /** Delivers a GCM intent as the GCM client does: to the app's receiver, which starts the service. */
    private static void gcm(Intent intent) {
        // The receiver only starts the service; that started intent is taken from the application
        // and run through the service by hand.
        new GCMReceiver().onReceive(app(), intent);
        Intent started = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void theInboxListsTheMessagesForTheDeviceAndTheReaderWithTheirTime() throws Exception {
        MainTabActivity main = AppStarter.start();
        // One message is sent to the device's token and one to the reader's account; before login
        // only the token message is in the inbox.
        assertEquals("{\"success\":\"YES\"}", server("POST", "/push/send", "token", token, "message", "本館 5/1 休館"));
        server("POST", "/push/send", "account", "A123456789", "message", "您預約的書已到館");
        ListView inbox = services(main, "推播訊息");
        assertEquals(1, inbox.getAdapter().getCount());
        // A row is the send time as yyyy/MM/dd HH:mm:ss and the message, joined by "|".
        assertTrue(rows(inbox).get(0), rows(inbox).get(0).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\|本館 5/1 休館"));

        login(main, "A123456789", "1234");
        inbox = services(main, "推播訊息");
        // After login both messages show, the newest first.
        assertEquals(Arrays.asList("您預約的書已到館", "本館 5/1 休館"), Arrays.asList(message(inbox, 0), message(inbox, 1)));

        // Once the device is unregistered the inbox can no longer load, and its first row becomes
        // "0|…|" followed by the failure text.
        ServerUtilities.unregister(main, token);
        inbox = services(main, "推播訊息");
        assertTrue(rows(inbox).toString(), rows(inbox).get(0).matches("0\\|.*\\|推播訊息接收失敗，請檢查相關推播服務"));
    }

    private static String message(ListView list, int row) {
        // The message is the row's last text, whatever other texts come before it.
        String[] texts = rows(list).get(row).split("\\|");
        return texts[texts.length - 1];
    }
}
