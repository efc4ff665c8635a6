/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging): the
 * messaging servers are not here; the call is logged with its value under the tag
 * "FirebaseMessaging".
 */
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {
    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    public void setAutoInitEnabled(boolean enabled) {
        Log.i("FirebaseMessaging", "setAutoInitEnabled " + enabled);
    }
}
