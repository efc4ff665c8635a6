/*
 * Stand-in for TalkingData's game analytics SDK virtual currency, TDGAVirtualCurrency: each call is
 * logged with its values under the tag "TalkingData".
 */
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAVirtualCurrency {
    public static void onReward(double virtualCurrencyAmount, String reason) {
        Log.i(TalkingDataGA.TAG, "TDGAVirtualCurrency.onReward " + virtualCurrencyAmount + " " + reason);
    }
}
