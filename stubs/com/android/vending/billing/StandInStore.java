/*
 * Stand-in for the store app (Google Play, Cafe Bazaar) behind IInAppBillingService, which these
 * machines lack. Nothing registers it: a test binds it to the store's intent itself. It answers
 * unpaid: it sells only what sell() was given, owns no purchase, and its buy screen ends cancelled
 * unless the caller's own complete() pays it, signing the purchase with the caller's private key.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInStore extends Service {
    private final Map<String, String> prices = new ConcurrentHashMap<>();
    /** sku to {purchase JSON, signature, token} */
    private final Map<String, String[]> owned = new ConcurrentHashMap<>();
    private int orders;

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Only "inapp" at version 3 or above gets 0, so "subs" gets 3 in this stub, whereas
            // the store's service also supports subscriptions.
            return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (prices.containsKey(sku)) {
                    // Each detail holds only productId, type and price, fewer fields than the
                    // store sends (no title, description, currency code or micro amount).
                    details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\",\"price\":"
                            + JSONObject.quote(prices.get(sku)) + "}");
                }
            }
            Bundle reply = answer(0);
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            if (!prices.containsKey(sku)) {
                return answer(4);
            }
            if (owned.containsKey(sku)) {
                return answer(7);
            }
            Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("packageName", packageName)
                    .putExtra("productId", sku).putExtra("developerPayload", payload);
            Bundle reply = answer(0);
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(StandInStore.this, 0, buyScreen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return reply;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Ignores type and continuationToken and never sets INAPP_CONTINUATION_TOKEN, so every
            // owned item comes back in one page, unlike the store, which lists by type and pages
            // long lists.
            ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
            for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
                skus.add(purchase.getKey());
                data.add(purchase.getValue()[0]);
                signatures.add(purchase.getValue()[1]);
            }
            Bundle reply = answer(0);
            reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return reply;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
                if (purchase.getValue()[2].equals(purchaseToken)) {
                    owned.remove(purchase.getKey());
                    return 0;
                }
            }
            return 8;
        }
    };

    private static Bundle answer(int response) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", response);
        return reply;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Puts sku on sale at price. */
    public void sell(String sku, String price) {
        prices.put(sku, price);
    }

    public boolean owns(String sku) {
        return owned.containsKey(sku);
    }

    /**
     * Pays what buyScreen (the buy intent's screen) offers: the store then owns the purchase, signed
     * with key, and this returns the screen's result data.
     */
    public synchronized Intent complete(Intent buyScreen, PrivateKey key) throws GeneralSecurityException, JSONException {
        String sku = buyScreen.getStringExtra("productId");
        String token = "token." + (++orders);
        String json = new JSONObject().put("orderId", "order." + orders)
                .put("packageName", buyScreen.getStringExtra("packageName")).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", buyScreen.getStringExtra("developerPayload"))
                .put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(sku, new String[] {json, signature, token});
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }
}
