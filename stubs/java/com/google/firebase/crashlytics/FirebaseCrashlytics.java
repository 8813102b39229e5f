/*
 * Holds one process-wide switch; nothing is reported.
 */
package com.google.firebase.crashlytics;

/**
 * Stand-in for the Crashlytics client: there is no crash service here; it keeps the switch.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    public boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
