/*
 * Checks three push rules through helpers inherited from Push. The first is the notification
 * posted for an incoming message and the intent its tap carries. The second is the registration
 * reply that sets the onServer preference, and the third is the topic list after login and logout.
 * Each test drives the app through those helpers in order, then reads back shared state such as
 * the topics collection or the stored preference.
 */
package jaltetix.phone.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;

import java.util.Arrays;

import jaltetix.phone.app.AppStarter;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.app.SwitchedBools;
import jaltetix.phone.utils.CryptoUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The rules the push jobs rest on: the notification's extras, the registration reply check, the topic names at login. */
public class PushRulesTest extends Push {

    @Test
    public void theNotificationCarriesTheTargetOnlyWhenTheDataGivesBoth() {
        // The newest message's target, not an earlier one's
        receive("notification.title", "無線網路更新", "notification.body", "無線網路", "targetId", "n14", "targetType", "cp");
        // The second message replaces the first, and its id holds a comma and spaces, so the
        // assertion shows the extra arrives whole rather than split or trimmed.
        receive("notification.title", "活動", "notification.body", "說故事", "targetId", "n03, 說故事 時間", "targetType", "cp");
        Intent tapped = tap(notification());
        assertEquals("notification", tapped.getAction());
        assertEquals("n03, 說故事 時間|cp", tapped.getStringExtra("TARGET_ID") + "|" + tapped.getStringExtra("TARGET_TYPE"));

        // With targetType missing the tap intent has no action and no target extras, so the two
        // keys only count together.
        receive("notification.title", "活動", "notification.body", "說故事", "targetId", "n03");
        tapped = tap(notification());
        assertNull(tapped.getAction());
        assertNull(tapped.getStringExtra("TARGET_ID"));

        // Cleared first, so the null from notification() below can only mean the data-only message
        // posted nothing.
        clearNotifications();
        receive("targetId", "n03", "targetType", "cp");
        assertNull("a data-only message posts nothing", notification());
        // A title alone is enough to post a notification.
        receive("notification.title", "只有標題");
        assertEquals("只有標題", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void onlyAnOkOrASuccessYesReplyMarksTheDeviceRegistered() throws Exception {
        // Brings the app up before the ServerUtilities calls read app() and its preferences.
        AppStarter.main();
        // An empty id fails and writes "false", so a failed reply resets onServer rather than
        // leaving the old value.
        assertEquals(false, ServerUtilities.register(app(), ""));
        assertEquals("false", prefs("com.google.android.gcm", "onServer"));
        assertEquals(true, ServerUtilities.register(app(), "device-rules"));
        assertEquals("true", prefs("com.google.android.gcm", "onServer"));
        // sendUserId drives the same onServer flag, so a rejected id turns a registered device
        // back to false.
        assertEquals(false, ServerUtilities.sendUserId(app(), "Z000000000"));
        assertEquals("false", prefs("com.google.android.gcm", "onServer"));
        assertEquals(true, ServerUtilities.sendUserId(app(), "b223456789"));
        assertEquals("true", prefs("com.google.android.gcm", "onServer"));
        // The id is stored upper-cased: b223456789 was sent, B223456789 is recorded for the
        // device.
        assertEquals("B223456789", registered("device-rules"));
    }

    @Test
    public void theDialogLoginSubscribesTheDigestedReaderTopicThatLogoutDrops() throws Exception {
        MainTabActivity main = AppStarter.main();
        services(main, "缺曠紀錄");
        AppStarter.logIn("A123456789", "1234");
        // The topic suffix is the hex digest of the lower-cased account, so A123456789 is digested
        // as a123456789.
        String reader = "user_" + CryptoUtils.digestHex("a123456789".getBytes());
        // Order counts: all_registered comes first, then the reader topic.
        assertEquals(Arrays.asList("all_registered", reader), Arrays.asList(topics.toArray()));

        services(main, "登出");
        assertTrue(topics.toString(), !topics.contains(reader));
    }

    @Test
    @Config(shadows = SwitchedBools.class)
    public void withoutEnableFCMUserIdEncryptTheReaderTopicIsTheLowerCasedAccount() throws Exception {
        MainTabActivity main = AppStarter.main();
        // With the bool listed in SwitchedBools.switched, the reader topic below is the plain
        // lower-cased account with no digest.
        SwitchedBools.switched.add(R.bool.enableFCMUserIdEncrypt);
        login(main, "A123456789", "1234");
        assertEquals(Arrays.asList("all_registered", "user_a123456789"), Arrays.asList(topics.toArray()));
        services(main, "登出");
        assertTrue(topics.toString(), !topics.contains("user_a123456789"));
    }
}
