/*
 * Each start delivers the intent's extras as one message, then stops that start id.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Firebase messaging service: d(Intent) turns an intent's extras into a
 * RemoteMessage and hands it to onMessageReceived.
 */
public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void d(Intent intent) {
        if (intent.getExtras() != null) onMessageReceived(new RemoteMessage(intent.getExtras()));
    }

    public void onSendError(String messageId, Exception e) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        d(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
