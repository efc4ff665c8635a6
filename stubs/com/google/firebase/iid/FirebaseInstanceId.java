/*
 * Stand-in for Firebase's instance id (com.google.firebase.iid.FirebaseInstanceId): with no
 * Firebase servers here, the push token is made once per app (a random id) and kept.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public synchronized String getToken() {
        if (token == null) {
            // Memory only; Firebase persists it.
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
