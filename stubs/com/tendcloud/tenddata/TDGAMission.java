/*
 * Stand-in for TalkingData's game analytics SDK missions, TDGAMission: each call is logged with its
 * values under the tag "TalkingData".
 */
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAMission {
    public static void onBegin(String missionId) {
        Log.i(TalkingDataGA.TAG, "TDGAMission.onBegin " + missionId);
    }

    public static void onCompleted(String missionId) {
        Log.i(TalkingDataGA.TAG, "TDGAMission.onCompleted " + missionId);
    }

    public static void onFailed(String missionId, String cause) {
        Log.i(TalkingDataGA.TAG, "TDGAMission.onFailed " + missionId + " " + cause);
    }
}
