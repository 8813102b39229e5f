package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client's intent service; there is no GCM service here. It hands each
 * intent that GCMBroadcastReceiver passes on to the callbacks: b registered, c unregistered,
 * a(Context, Intent) message, a(int) deleted messages, a() error.
 */
public abstract class GCMBaseIntentService extends IntentService {
    public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void b(Context context, String registrationId);

    protected abstract void c(Context context, String registrationId);

    protected abstract void a(Context context, Intent intent);

    protected void a(int total) {
    }

    protected abstract void a();

    protected boolean a(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (REGISTRATION.equals(intent.getAction())) {
            if (intent.getStringExtra("registration_id") != null) {
                b(context, intent.getStringExtra("registration_id"));
            } else if (intent.getStringExtra("unregistered") != null) {
                c(context, intent.getStringExtra("unregistered"));
            } else if (intent.getStringExtra("error") != null) {
                a();
            }
        } else if (RECEIVE.equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                a(intent.getIntExtra("total_deleted", 0));
            } else {
                a(context, intent);
            }
        }
    }
}
