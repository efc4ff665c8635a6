/*
 * Stand-in for Firebase's Analytics (com.google.firebase.analytics.FirebaseAnalytics). Firebase's
 * servers are not here, so each call is logged with its values under the tag "FirebaseAnalytics"
 * (android.util.Log) instead of being sent. Only the members and names the game uses.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * One shared instance is made on the first getInstance call, whose context this stub ignores.
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String CURRENCY = "currency";
        public static final String PRICE = "price";
        public static final String LEVEL = "level";
        public static final String CONTENT = "content";
    }

    public static final class Event {
        public static final String BEGIN_CHECKOUT = "begin_checkout";
        public static final String ECOMMERCE_PURCHASE = "ecommerce_purchase";
        public static final String LEVEL_UP = "level_up";
        public static final String TUTORIAL_COMPLETE = "tutorial_complete";
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    /**
     * Any name is logged here; Firebase drops events whose names break its naming rules.
     */
    public void logEvent(String name, Bundle params) {
        Map<String, Object> values = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                values.put(key, params.get(key));
            }
        }
        Log.i(TAG, "logEvent " + name + " " + values);
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "setUserProperty " + name + " " + value);
    }
}
