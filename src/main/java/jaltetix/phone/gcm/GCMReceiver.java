package jaltetix.phone.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * GCM broadcast receiver naming GCMIntentService as its service.
 */
public class GCMReceiver extends GCMBroadcastReceiver 
{
	@Override
	public final String a(Context ctx) {
		// This must stay equal to GCMIntentService's fully qualified class name.
		return "jaltetix.phone.gcm.GCMIntentService";
	}
}
