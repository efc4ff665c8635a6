/*
 * Stand-in for TalkingData's game analytics SDK entry point, TalkingDataGA. TalkingData's servers
 * are not here, so each call is logged with its values under the tag "TalkingData"
 * (android.util.Log) instead of being sent. Only the members the game calls.
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class TalkingDataGA {
    static final String TAG = "TalkingData";

    public static void init(Context context, String appId, String channelId) {
        Log.i(TAG, "init " + appId + " " + channelId);
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause");
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume");
    }

    public static void onEvent(String eventId, Map<String, Object> eventData) {
        Log.i(TAG, "onEvent " + eventId + " " + (eventData == null ? null : new TreeMap<>(eventData)));
    }
}
