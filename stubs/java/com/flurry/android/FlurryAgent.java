/*
 * Records events in the static list only after init; timed is ignored, whereas Flurry's timed=true
 * starts a timed event.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics client: there is no analytics service here. After init it
 * records each event name with its parameters.
 */
public final class FlurryAgent {
    public static final List<String> events = new ArrayList<>();
    private static boolean logEnabled;
    private static String apiKey;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String key) {
        apiKey = key;
    }

    public static void logEvent(String name, boolean timed) {
        record(name);
    }

    public static void logEvent(String name, Map<String, String> params) {
        record(params == null || params.isEmpty() ? name : name + params);
    }

    private static synchronized void record(String event) {
        if (apiKey == null) return;
        events.add(event);
        if (logEnabled) android.util.Log.d("FlurryAgent", event);
    }
}
