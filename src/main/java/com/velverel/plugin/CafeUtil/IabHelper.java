package com.velverel.plugin.CafeUtil;

import android.content.Context;

/** The billing helper bound to Cafe Bazaar's billing service instead of Google Play's. */
public class IabHelper extends com.velverel.plugin.util.IabHelper {
    public IabHelper(Context ctx, String base64PublicKey) {
        // The other store's bind action and package; all billing logic is the base helper's.
        super(ctx, base64PublicKey, "ir.cafebazaar.pardakht.InAppBillingService.BIND", "com.farsitel.bazaar");
    }
}
