/*
 * Forwards each intent with startService only, without the library's wake lock.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client's receiver: passes each GCM intent on to the service that a(Context)
 * names.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    protected String a(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setComponent(new ComponentName(context.getPackageName(), a(context)));
        context.startService(intent);
    }
}
