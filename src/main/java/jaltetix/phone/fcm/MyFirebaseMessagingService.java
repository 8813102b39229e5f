/*
 * Turns each incoming Firebase Cloud Messaging message that has a notification part into a system
 * notification. Tapping that notification opens IndexCheck. onMessageReceived reads the title and
 * text from the notification part. It reads targetId and targetType from the data map and passes
 * them on as intent extras only when both are present. On Android 8.0 and later it makes sure the
 * notification channel exists before posting. Below 8.0, the d override reads a badge count from
 * resources and pushes it to the launcher icon; the badgeCount field it sets is shown as the
 * notification number.
 */
package jaltetix.phone.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jaltetix.phone.app.IndexCheck;
import jaltetix.phone.app.ResourceIds;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Used as both the channel id and its visible name; the builder below must use the same id as
     * the channel created here.
     */
    private String channelId = "channel1";

    public MyFirebaseMessagingService() {
    }

    /**
     * Stays 0 on Android 8.0 and later, because only the pre-8.0 branch of d assigns it, so
     * setNumber then receives 0.
     */
    private int badgeCount;

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        new StringBuilder("From: ").append(remoteMessage.getFrom());
        // A data-only message carries no notification to post.
        if (remoteMessage.getNotification() == null) return;

        if (!TextUtils.isEmpty(remoteMessage.getNotification().c) && !TextUtils.isEmpty(remoteMessage.getNotification().a)) {
            new StringBuilder("Notification Message Body: ").append(remoteMessage.getNotification().c);

            new StringBuilder("remoteMessage, From:").append(remoteMessage.getFrom())
                    .append(",CollapseKey:").append(remoteMessage.a.getString("collapse_key"))
                    .append(",MessageId:").append(remoteMessage.a.getString("google.message_id") == null ? remoteMessage.a.getString("message_id") : remoteMessage.a.getString("google.message_id"))
                    .append(",MessageType:").append(remoteMessage.a.getString("message_type"))
                    .append(",To:").append(remoteMessage.a.getString("google.to"))
                    .append(",Data:").append(remoteMessage.getData().toString())
                    .append(",Notification:").append(remoteMessage.getNotification())
                    .append(",SentTime:").append(remoteMessage.getSentTime())
                    .append(",Ttl:").append(remoteMessage.getTtl())
                    .append(",Class:").append(remoteMessage.getClass());

            new StringBuilder("Notification, Body: ").append(remoteMessage.getNotification().c)
                    .append(",BodyLocalizationKey:").append(remoteMessage.getNotification().d)
                    .append(",ClickAction:").append(remoteMessage.getNotification().i)
                    .append(",Color:").append(remoteMessage.getNotification().h)
                    .append(",Icon:").append(remoteMessage.getNotification().e)
                    .append(",Sound:").append(remoteMessage.getNotification().f)
                    .append(",Tag:").append(remoteMessage.getNotification().g)
                    .append(",Title:").append(remoteMessage.getNotification().a)
                    .append(",TitleLocalizationKey:").append(remoteMessage.getNotification().b);
        }

        String title = remoteMessage.getNotification().a;
        String content = remoteMessage.getNotification().c;
        // Without both targets no extras are added.
        Map<String, String> data = remoteMessage.getData();

        // CLEAR_TOP clears any activities above an existing IndexCheck in its task when the
        // notification is tapped.
        Intent notificationIntent = new Intent(this, IndexCheck.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String targetId = "";
        String targetType = "";
        // getString throws JSONException on a missing key, so the catch keeps whatever was read
        // before it: for data {targetId: "42"} targetId becomes "42" but targetType stays empty,
        // and the check below adds nothing.
        if (data != null) {
            try {
                JSONObject jsonObj = new JSONObject(data);
                targetId = jsonObj.getString("targetId");
                targetType = jsonObj.getString("targetType");

            } catch (JSONException exception) {
                new StringBuilder("JSONException: ").append(exception.getMessage());
            }

        }
        // Both values must be non-empty, and the intent gets the action "notification" only in
        // that case.
        if (targetType.length() > 0 && targetId.length() > 0) {
            notificationIntent.putExtra("TARGET_ID", targetId);
            notificationIntent.putExtra("TARGET_TYPE", targetType);
            notificationIntent.setAction("notification");
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; creating one whose id is already registered does not
        // add a second channel, so this can run on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(true);
            manager.createNotificationChannel(channel);
        }

        // FLAG_ONE_SHOT lets this intent fire only once; FLAG_UPDATE_CURRENT gives it the newest
        // message's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // On API 26 and later the channel's sound applies, and this setSound value is ignored.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(ResourceIds.DrawableRes.icon)
                .setContentTitle(title)
                .setContentText(content)
                .setSound(alarmSound)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableRes.icon))
                .setNumber(badgeCount)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                ;
        Notification notification = nBuilder.build();
        // The notification id is fixed at 0, so each new message replaces the one already shown
        // rather than adding another.
        manager.notify(0, notification);
    }

    /**
     * Below Android 8.0 the count comes from a fixed integer resource, not from the number of
     * received messages, and ShortcutBadger applies it to the launcher icon; the intent then goes
     * to the superclass unchanged, after the badge is set.
     */
    @Override
    public final void d(Intent intent) {
        // Launcher badges are set manually before notification channels existed
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            badgeCount = this.getApplicationContext().getResources().getInteger(ResourceIds.IntegerRes.badgeCount);
            ShortcutBadger.applyCount(this.getApplicationContext(), badgeCount);
        }
        super.d(intent);
    }

    @Override
    public final void onSendError(String str, Exception e) {
        super.onSendError(str, e);

        new StringBuilder("onSendError, str:").append(str).append(", Exception:").append(e.getMessage());
    }

}
