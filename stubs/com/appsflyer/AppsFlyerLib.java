/*
 * Stand-in for AppsFlyer's Android SDK (4.x) entry point, AppsFlyerLib. AppsFlyer's servers are not
 * here, so each call is logged with its values under the tag "AppsFlyer" (android.util.Log) instead
 * of being sent. Only the members the game calls.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    private String devKey;

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public void enableUninstallTracking(String senderId) {
        Log.i(TAG, "enableUninstallTracking " + senderId);
    }

    /**
     * The listener is dropped, so no conversion callback ever arrives, unlike in the SDK.
     */
    public void init(String key, AppsFlyerConversionListener listener) {
        devKey = key;
        Log.i(TAG, "init " + key);
    }

    public void startTracking(Application application) {
        Log.i(TAG, "startTracking " + devKey + " " + application.getPackageName());
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent " + eventName + " " + (eventValues == null ? null : new TreeMap<>(eventValues)));
    }

    public void setCustomerUserId(String id) {
        Log.i(TAG, "setCustomerUserId " + id);
    }

    public void updateServerUninstallToken(Context context, String token) {
        Log.i(TAG, "updateServerUninstallToken " + token);
    }
}
