/*
 * Talks to the store's billing service through its AIDL interface. startSetup binds the service,
 * and it must report success before the other calls, because each of them uses mService, which
 * only the connection callback sets. Service calls are queued on one daemon worker thread and run
 * in order; each returns a Runnable that async posts to the main looper, where the listeners run.
 * A purchase spans two calls: startBuyScreen stores the request code and listener, and
 * handleActivityResult matches, clears and answers them, so only one purchase can be pending at a
 * time.
 */
package com.velverel.plugin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * In-app billing (version 3) against the store's billing service, by default Google Play's: binds
 * the service, loads the inventory, launches purchases and consumes them. Calls to the service run
 * on a worker thread, one at a time; every listener is called on the main thread. A purchase counts
 * only when its signature verifies (SHA1withRSA) against the app's Base64 public key.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Codes at and above zero come from the store; the helper's own codes are negative so they
     * never clash with the store's.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    /**
     * Sent with every service call; isBillingSupported checks that the store supports this version
     * for in-app items.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Work for the worker thread; what it returns then runs on the main thread. */
    private interface Work {
        Runnable run();
    }

    private final Context mContext;
    private final String mSignatureBase64;
    private final String mServiceAction;
    private final String mServicePackage;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread keeps service calls in submission order, one at a time; as a daemon thread it
     * never keeps the JVM alive.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Written by the connection callbacks on the main thread and read on the worker thread, hence
     * volatile.
     */
    private volatile IInAppBillingService mService;
    private boolean mDebugLog = false;

    /**
     * The pending purchase: set in startBuyScreen, then read and cleared in handleActivityResult.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        this(ctx, base64PublicKey, "com.android.vending.billing.InAppBillingService.BIND", "com.android.vending");
    }

    /** A helper for the store whose billing service answers serviceAction in servicePackage. */
    protected IabHelper(Context ctx, String base64PublicKey, String serviceAction, String servicePackage) {
        // The application context lets the helper outlive the activity it was made in, and the
        // service binding is tied to that context.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
        mServiceAction = serviceAction;
        mServicePackage = servicePackage;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    private void async(final Work work) {
        // work.run() executes on the worker, and the Runnable it returns is posted to the main
        // thread; if work.run() throws, nothing is posted and the listener is not called.
        mWorker.execute(() -> mMainHandler.post(work.run()));
    }

    /**
     * Binds the store's billing service and asks it whether it bills in-app products. Without the
     * store on the device the listener hears response 3 (billing unavailable).
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The explicit package makes the intent resolve only to that store's service; Android 5
        // and later refuse to bind implicit service intents.
        Intent serviceIntent = new Intent(mServiceAction).setPackage(mServicePackage);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                // isBillingSupported is a remote call, so it runs on the worker rather than in
                // this main-thread callback.
                async(() -> {
                    int response;
                    try {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    } catch (RemoteException e) {
                        response = IABHELPER_REMOTE_EXCEPTION;
                    }
                    IabResult result = new IabResult(response, "Setup");
                    logDebug(result.toString());
                    return () -> listener.onIabSetupFinished(result);
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // Both failure paths, no service resolving or bindService returning false, post the result
        // instead of calling back at once, so the listener always runs after startSetup returns.
        // If binding succeeds but no connection ever arrives, the listener hears nothing.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            mMainHandler.post(() -> listener.onIabSetupFinished(new IabResult(
                    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device")));
        }
    }

    /**
     * Loads the purchases the user owns (those whose signature verifies) and, with querySkuDetails,
     * the store's details of moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        async(() -> {
            // The inventory is handed over even on failure, holding whatever was added before the
            // failing step; for example, owned purchases but no product details when getSkuDetails
            // fails.
            Inventory inv = new Inventory();
            int response;
            try {
                response = queryInventory(inv, querySkuDetails, moreSkus);
            } catch (RemoteException e) {
                response = IABHELPER_REMOTE_EXCEPTION;
            } catch (JSONException e) {
                response = IABHELPER_BAD_RESPONSE;
            }
            IabResult result = new IabResult(response, "Inventory");
            logDebug(result.toString());
            return () -> listener.onQueryInventoryFinished(result, inv);
        });
    }

    private int queryInventory(Inventory inv, boolean querySkuDetails, List<String> skus)
            throws RemoteException, JSONException {
        // Null is passed as the continuation token and no later page is requested, so only the
        // first page of owned purchases is read.
        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The two lists are parallel by index, and a purchase whose signature fails is logged and
        // left out. Bad purchase JSON throws out of here, and the whole query then reports
        // IABHELPER_BAD_RESPONSE.
        for (int i = 0; i < data.size(); i++) {
            if (verifyPurchase(data.get(i), signatures.get(i))) {
                inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
            } else {
                logDebug("Purchase signature verification failed: " + data.get(i));
            }
        }
        // Details are requested only when querySkuDetails is set and the list is non-null. A
        // failing response here returns its code, with the purchases already added to inv.
        if (querySkuDetails && skus != null) {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            response = details.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                inv.addSkuDetails(new SkuDetails(json));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Asks the store for sku's buy screen and starts it for requestCode; the purchase ends in
     * handleActivityResult, or here at once when the store refuses.
     */
    public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode,
            final OnIabPurchaseFinishedListener listener, final String extraData) {
        // getBuyIntent runs on the worker; a RemoteException ends the purchase at once with no
        // Purchase.
        async(() -> {
            Bundle buy;
            try {
                buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            } catch (RemoteException e) {
                return () -> listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Buy " + sku), null);
            }
            // Starting the buy screen is left to the main thread, where startIntentSenderForResult
            // is called on the activity.
            return () -> startBuyScreen(act, buy, requestCode, listener, sku);
        });
    }

    private void startBuyScreen(Activity act, Bundle buy, int requestCode, OnIabPurchaseFinishedListener listener,
            String sku) {
        int response = buy.getInt(RESPONSE_CODE);
        if (response == BILLING_RESPONSE_RESULT_OK) {
            PendingIntent buyScreen = buy.getParcelable("BUY_INTENT");
            // Stored before the screen starts so handleActivityResult can match the result. It is
            // cleared again if sending fails, so a later result with the same code is not taken
            // for this purchase.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            try {
                // An empty fill-in intent and zero flags send the store's PendingIntent unchanged.
                act.startIntentSenderForResult(buyScreen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            } catch (IntentSender.SendIntentException e) {
                mPurchaseListener = null;
                response = IABHELPER_SEND_INTENT_FAILED;
            }
        }
        IabResult result = new IabResult(response, "Buy " + sku);
        logDebug(result.toString());
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Ends the purchase that the buy screen for requestCode was started for: its purchase counts
     * when the screen returned OK with purchase data whose signature verifies. Returns whether
     * requestCode was that purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // mRequestCode keeps its last value after a purchase ends, so it is the null listener that
        // rejects a repeat. Returning false lets the caller route the result elsewhere.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the callback so that each purchase is answered once and the listener may
        // start the next one.
        mPurchaseListener = null;
        // A missing RESPONSE_CODE extra counts as OK. A result code other than RESULT_OK overrides
        // everything: RESULT_CANCELED with null data gives -1005, while RESULT_OK with null data
        // gives -1002.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK) {
            response = IABHELPER_USER_CANCELLED;
        }
        Purchase purchase = null;
        // data is not null here, since null data has already set a non-zero response.
        if (response == BILLING_RESPONSE_RESULT_OK) {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Missing purchase data or a missing signature fails verification and gives
            // IABHELPER_VERIFICATION_FAILED.
            if (!verifyPurchase(json, signature)) {
                response = IABHELPER_VERIFICATION_FAILED;
            } else {
                try {
                    purchase = new Purchase(json, signature);
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
            }
        }
        IabResult result = new IabResult(response, "Purchase");
        logDebug(result.toString());
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Uses up purchase in the store so that it can be bought again; listener may be null. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        async(() -> {
            int response;
            try {
                // An empty or missing token is answered with IABHELPER_MISSING_TOKEN without
                // calling the store.
                response = TextUtils.isEmpty(purchase.getToken()) ? IABHELPER_MISSING_TOKEN
                        : mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            } catch (RemoteException e) {
                response = IABHELPER_REMOTE_EXCEPTION;
            }
            IabResult result = new IabResult(response, "Consume " + purchase.getSku());
            logDebug(result.toString());
            return () -> {
                if (listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            };
        });
    }

    /** Whether signature is the store's SHA1withRSA signature of signedData under the app's key. */
    private boolean verifyPurchase(String signedData, String signature) {
        // Empty data or an empty signature fails without touching the key.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded on every check. Malformed Base64 throws IllegalArgumentException
            // and an unusable key throws GeneralSecurityException; both are caught below and count
            // as not verified.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(keySpec));
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logDebug("Signature check failed: " + e);
            return false;
        }
    }
}
