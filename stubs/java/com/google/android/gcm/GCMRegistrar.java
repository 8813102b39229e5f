/*
 * Writes only the on-server flag and its one-week expiry.
 */
package com.google.android.gcm;

import android.content.Context;

/**
 * Stand-in for the GCM client's registrar: setRegisteredOnServer keeps whether the push server has
 * this device, for a week, in the preferences that GCMIntentService reads.
 */
public final class GCMRegistrar {
    private static final long ON_SERVER_LIFESPAN = 7L * 24 * 60 * 60 * 1000;

    public static void setRegisteredOnServer(Context context, boolean onServer) {
        context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit()
                .putBoolean("onServer", onServer)
                .putLong("onServerExpirationTime", System.currentTimeMillis() + ON_SERVER_LIFESPAN)
                .apply();
    }
}
