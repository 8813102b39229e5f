/*
 * Random token per process, unlike Firebase's persisted one.
 */
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for the Firebase instance id: e() gives this install's token, made once per run.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String e() {
        return token;
    }
}
