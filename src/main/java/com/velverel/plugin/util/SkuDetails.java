package com.velverel.plugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product as the store sells it, read from the store's JSON. */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        // productId is required; details without it throw JSONException, which fails the inventory
        // query as a bad response.
        mSku = o.getString("productId");
        // Optional; without it getPrice returns an empty string.
        mPrice = o.optString("price");
    }

    String getSku() {
        return mSku;
    }

    /** The formatted price, currency included. */
    public String getPrice() {
        return mPrice;
    }
}
