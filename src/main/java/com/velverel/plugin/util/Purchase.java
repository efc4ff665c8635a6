package com.velverel.plugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One in-app purchase as the store signed it: its JSON and the signature over that JSON. */
public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // productId is required: without it the constructor throws JSONException.
        mSku = o.getString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        // Reads "token", falling back to "purchaseToken"; with neither the token is empty, which
        // consumeAsync reports as missing.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    /** The token that consuming the purchase hands back to the store. */
    String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
