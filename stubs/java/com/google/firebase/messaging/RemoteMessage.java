/*
 * Reads every field straight from the Bundle on each call. getData keeps only String values
 * outside the notification and metadata keys. A missing sent_time or ttl reads as zero.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Firebase message: a Bundle whose "notification.*" keys form the notification,
 * "from", "sent_time" and "ttl" describe the message, and every other key is data.
 */
public class RemoteMessage {
    public final Bundle a;

    public RemoteMessage(Bundle bundle) {
        a = bundle;
    }

    public String getFrom() {
        return a.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : a.keySet()) {
            if (!key.startsWith("notification.") && !key.equals("from") && !key.equals("sent_time")
                    && !key.equals("ttl") && a.get(key) instanceof String) {
                data.put(key, a.getString(key));
            }
        }
        return data;
    }

    /** null when the message carries no notification title or body. */
    public Notification getNotification() {
        if (!a.containsKey("notification.title") && !a.containsKey("notification.body")) return null;
        return new Notification(a);
    }

    public long getSentTime() {
        return a.getLong("sent_time");
    }

    public int getTtl() {
        return a.getInt("ttl");
    }

    /** a title, b title key, c body, d body key, e icon, f sound, g tag, h colour, i click action. */
    public static class Notification {
        public final String a, b, c, d, e, f, g, h, i;

        Notification(Bundle bundle) {
            a = bundle.getString("notification.title");
            b = bundle.getString("notification.title_loc_key");
            c = bundle.getString("notification.body");
            d = bundle.getString("notification.body_loc_key");
            e = bundle.getString("notification.icon");
            f = bundle.getString("notification.sound");
            g = bundle.getString("notification.tag");
            h = bundle.getString("notification.color");
            i = bundle.getString("notification.click_action");
        }
    }
}
