/*
 * Google Play services calls this listener when the instance ID token changes; it requests a new
 * token for the sender ID held in resources and forwards any non-null result to AppsFlyer.
 */
package com.velverel.zclash;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Fetches a fresh GCM token and hands it to AppsFlyer for uninstall tracking.
     */
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
        try {
            // The "GCM" scope requests a messaging token; the null argument passes no extra
            // options.
            String token = instanceID.getToken(getString(R.string.af_sender_id), "GCM", null);
            if(token != null) {
                AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
            }
        } catch (Throwable e) {
            // Catching Throwable means any failure, including an IOException from getToken, is
            // only logged, and no token is forwarded.
            Log.e("MyInstanceIdService", "onTokenRefresh: Couldn't get the refreshed token.", e);
        }

    }
}
