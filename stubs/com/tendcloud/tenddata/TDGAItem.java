/*
 * Stand-in for TalkingData's game analytics SDK items, TDGAItem: each call is logged with its
 * values under the tag "TalkingData".
 */
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAItem {
    public static void onPurchase(String item, int itemNumber, double priceInVirtualCurrency) {
        Log.i(TalkingDataGA.TAG, "TDGAItem.onPurchase " + item + " " + itemNumber + " " + priceInVirtualCurrency);
    }

    public static void onUse(String item, int itemNumber) {
        Log.i(TalkingDataGA.TAG, "TDGAItem.onUse " + item + " " + itemNumber);
    }
}
