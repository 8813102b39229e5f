package jaltetix.phone.gcm;

import static jaltetix.phone.gcm.Push.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.Set;

import jaltetix.phone.app.AppStarter;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.utils.CryptoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The rules the push jobs rest on: the notification's extras, the registration reply check, the topic names at login. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

    private final Set<String> topics = FirebaseMessaging.getInstance().topics;

    @Before
    public void serverRunsAndNothingIsSubscribed() throws Exception {
        standin.StandInServer.ensureStarted();
        topics.clear();
        Push.clearNotifications();
    }

    @Test
    public void theNotificationCarriesTheTargetOnlyWhenTheDataGivesBoth() {
        Push.receive("notification.title", "活動", "notification.body", "說故事", "targetId", "n03, 說故事 時間", "targetType", "cp");
        Intent tapped = Push.tap(Push.notification());
        assertEquals("notification", tapped.getAction());
        assertEquals("n03, 說故事 時間|cp", tapped.getStringExtra("TARGET_ID") + "|" + tapped.getStringExtra("TARGET_TYPE"));

        Push.receive("notification.title", "活動", "notification.body", "說故事", "targetId", "n03");
        tapped = Push.tap(Push.notification());
        assertNull(tapped.getAction());
        assertNull(tapped.getStringExtra("TARGET_ID"));

        Push.clearNotifications();
        Push.receive("targetId", "n03", "targetType", "cp");
        assertNull("a data-only message posts nothing", Push.notification());
        Push.receive("notification.title", "只有標題");
        assertEquals("只有標題", Push.notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void onlyAnOkOrASuccessYesReplyMarksTheDeviceRegistered() throws Exception {
        AppStarter.main();
        assertEquals(false, ServerUtilities.register(app(), ""));
        assertEquals("false", Push.prefs("com.google.android.gcm", "onServer"));
        assertEquals(true, ServerUtilities.register(app(), "device-rules"));
        assertEquals("true", Push.prefs("com.google.android.gcm", "onServer"));
        assertEquals(false, ServerUtilities.sendUserId(app(), "Z000000000"));
        assertEquals("false", Push.prefs("com.google.android.gcm", "onServer"));
        assertEquals(true, ServerUtilities.sendUserId(app(), "b223456789"));
        assertEquals("true", Push.prefs("com.google.android.gcm", "onServer"));
        assertEquals("B223456789", Push.registered("device-rules"));
    }

    @Test
    public void theDialogLoginSubscribesTheDigestedReaderTopicThatLogoutDrops() throws Exception {
        MainTabActivity main = AppStarter.main();
        Push.services(main, "缺曠紀錄");
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.account)).setText("A123456789");
        ((EditText) login.findViewById(R.id.pw)).setText("1234");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStarter.settle();
        String reader = "user_" + CryptoUtils.digestHex("a123456789".getBytes());
        assertEquals(Arrays.asList("all_registered", reader), Arrays.asList(topics.toArray()));

        Push.services(main, "登出");
        assertTrue(topics.toString(), !topics.contains(reader));
    }

    @Test
    @Config(shadows = PlainTopics.class)
    public void withoutEnableFCMUserIdEncryptTheReaderTopicIsTheLowerCasedAccount() throws Exception {
        MainTabActivity main = AppStarter.main();
        Push.login(main, "A123456789", "1234");
        assertEquals(Arrays.asList("all_registered", "user_a123456789"), Arrays.asList(topics.toArray()));
        Push.services(main, "登出");
        assertTrue(topics.toString(), !topics.contains("user_a123456789"));
    }

    /** The resources with enableFCMUserIdEncrypt off. */
    @Implements(Resources.class)
    public static class PlainTopics extends ShadowResources {
        @RealObject
        private Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            return id != R.bool.enableFCMUserIdEncrypt && reflector(Real.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            boolean getBoolean(int id);
        }
    }
}
