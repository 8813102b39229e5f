/*
 * Receives push-service callbacks for the app. A new registration id is passed to
 * ServerUtilities.register, and unregistration calls ServerUtilities.unregister only while the
 * stored on-server flag is still valid. Each incoming message becomes a system notification that
 * opens the app's launch activity, tagged with a target taken from the message's optional
 * additionalData JSON. onError clears the registered-on-server flag.
 */
package jaltetix.phone.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;

import java.sql.Timestamp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService 
{	
	public GCMIntentService() {
		// The sender id given to the base class is the value from AppConfig.getGcmSenderId().
		super(AppConfig.getGcmSenderId());
		new StringBuilder("GCMIntentService(").append(AppConfig.getGcmSenderId()).append(")");
	}

	/**
	 * Method called on device registered
	 **/
	@Override
	public final void onRegistered(Context context, String registrationId) {
		ServerUtilities.register(context, registrationId);
	}

	/**
	 * Method called on device un registred
	 * */
	@Override
	public final void onUnregistered(Context context, String registrationId) {
		// only unregister when the "on server" flag is set and not yet expired
		boolean isOnServer = false;
		SharedPreferences gcmPrefs = context.getSharedPreferences("com.google.android.gcm", 0);
		boolean onServerFlag = gcmPrefs.getBoolean("onServer", false);
		if (onServerFlag) {
			// A missing expiration time defaults to -1, so a set flag with no stored time always
			// counts as expired and nothing is sent.
			long expirationTime = gcmPrefs.getLong("onServerExpirationTime", -1L);
			if (System.currentTimeMillis() > expirationTime) {
				new StringBuilder("flag expired on: ").append(new Timestamp(expirationTime));
			} else {
				isOnServer = onServerFlag;
			}
		} else {
			isOnServer = onServerFlag;
		}
		if (isOnServer) {
			ServerUtilities.unregister(context, registrationId);
		}
	}

	/**
	 * Method called on Receiving a new message
	 * */
	@Override
	public final void onMessage(Context context, Intent intent) {
		AppConfig.initialize(context);
		String msg = intent.getStringExtra("message");
        String targetId = "";
        String targetType = "";
        try
        {
        	if (intent.getStringExtra("additionalData") != null)
        	{
        		// A missing key or malformed JSON throws JSONException, which is ignored. If
        		// targetId parses but targetType does not, targetId keeps its value while
        		// targetType stays empty.
        		JSONObject json = new JSONObject(intent.getStringExtra("additionalData"));
        		targetId = json.getString("targetId");
        		targetType = json.getString("targetType");
        	}
        }
        catch (JSONException ex)
        {
        }

        Intent appIntent = getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The target extras and the "notification" action are added only when both values are
        // non-empty; otherwise the notification opens a plain launch intent.
        if (targetType.length() > 0 && targetId.length() > 0)
        {
            appIntent.putExtra("TARGET_ID", targetId);
            appIntent.putExtra("TARGET_TYPE", targetType);
            appIntent.setAction("notification");
        }

        // A message without text posts no notification, even when a target was parsed.
        if (msg == null) return;
        CharSequence msgCharSequence = msg.toString();

		// notifies user
        int iconResourceId = ResourceIds.DrawableRes.icon;

		Notification.Builder builder = new Notification.Builder(context)
				.setContentTitle(msgCharSequence)
				.setContentText(msgCharSequence)
				.setSmallIcon(iconResourceId)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), ResourceIds.DrawableRes.icon));

    	// When the user clicks the notification, the app's launch activity starts.
    	PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	// Request code 0 with FLAG_UPDATE_CURRENT means a newer message replaces the extras of any
    	// pending intent still held by an earlier notification.
    	builder.setContentIntent(resultPendingIntent);			
    	Notification notification = builder.build();		
		// Assigning rather than OR-ing replaces any flags the builder set; auto-cancel dismisses
		// the notification when it is tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;	
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 0 is reused, so each message replaces the previous notification instead of stacking.
		nm.notify(0, notification);
	}

	@Override
	public final void onDeletedMessages(int errorId) {
		getString(ResourceIds.StringRes.gcm_deleted, errorId);
	}

	@Override
	public final void onError() { GCMRegistrar.setRegisteredOnServer(this.getApplicationContext(), false); }

	@Override
	public final boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}
}
