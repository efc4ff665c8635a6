/*
 * Stand-in for TalkingData's game analytics SDK account, TDGAAccount: each call is logged with its
 * values under the tag "TalkingData".
 */
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAAccount {
    public enum AccountType { TYPE1, TYPE2, TYPE3, TYPE4, TYPE5, TYPE6, TYPE7 }

    private final String accountId;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        Log.i(TalkingDataGA.TAG, "setAccount " + accountId);
        return new TDGAAccount(accountId);
    }

    public void setGameServer(String gameServer) {
        Log.i(TalkingDataGA.TAG, "setGameServer " + accountId + " " + gameServer);
    }

    public void setAccountType(AccountType type) {
        Log.i(TalkingDataGA.TAG, "setAccountType " + accountId + " " + type);
    }

    public void setLevel(int level) {
        Log.i(TalkingDataGA.TAG, "setLevel " + accountId + " " + level);
    }
}
