/*
 * Bridges host requests to Google Sign-In and to instance-ID push tokens, reporting every outcome
 * through PluginUtils.onPluginResultAsync. sendCommand records a pending request id and a numeric
 * request type. It then runs doRequest directly or, when Play services is unavailable, shows the
 * platform recovery dialog or fails the request. Sign-in and recovery results come back through
 * onActivityResult, which matches the request codes registered here; sign-out and revoke finish in
 * task listeners, and token calls run in an AsyncTask. Login-style and token requests keep
 * separate pending ids, so one of each may be outstanding, but they share curRequestType.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.velverel.plugin.helper.MoYuLog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginGooglePlus implements InterfacePlugin {
    private static final String LOG_TAG = "GooglePlus";

    /**
     * Built only by initGoogle once a SenderId has been configured; login, signOut and
     * revokeAccess call it, so changeConfigs must supply SenderId before those actions run.
     */
    private GoogleSignInClient mGoogleSignInClient;

    private Activity mContext;
    /**
     * Pending id for login, revoke and sign-out requests, or -1 when none is pending; a second
     * such request arriving while one is pending is refused at once.
     */
    private int curRequestCode = -1;
    /**
     * Pending id for token requests, or -1 when none is pending; it is independent of
     * curRequestCode.
     */
    private int curPushRequestCode = -1;
    /**
     * Fresh codes from PluginUtils.registerRequestCode, taken each time the sign-in activity or
     * the error dialog is launched; onActivityResult matches against them and resets them to -1.
     */
    private int signInRequestCode = -1;
    private int recoverRequestCode = -1;

    /**
     * Chooses the branch in doRequest: 1 login, 2 revoke access, 3 sign out, 4 fetch token, 5
     * delete token, 6 plain token reply. Types below 4 belong to curRequestCode and the rest to
     * curPushRequestCode; the latest sendCommand sets it for both kinds.
     */
    private int curRequestType = 0;

    private boolean bDebug = true;
    private String mGoogleSenderId;
    private String mGooglePushToken = null;

    private boolean mIntentInProgress = false;

    /**
     * Last Play services status; it is read at construction, on Resume and after the recovery
     * dialog returns, and sendCommand proceeds only when it equals ConnectionResult.SUCCESS.
     */
    private int googleAvailable;
    public PluginGooglePlus() {
        // The main activity must already be registered with PluginUtils, because it serves as the
        // context for every later call.
        mContext = PluginUtils.getInstance().getMainActivity();
        googleAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
    }

    @Override
    public int getPluginFunc() {
        return 24;
    }

    @Override
    public String getPluginInfo() {
        return "Brief:Android Google+ Plugin; PluginVersion:0.1; Google Play Service SDK Version:7.5+; Platform:Android; Programmer:pluginDev";
    }

    @Override
    public void changeConfigs(JSONObject params) {
        try {
            // Only a config carrying SenderId builds the sign-in client; calling again rebuilds
            // it, and other keys are ignored.
            if (params.has("SenderId")) {
                mGoogleSenderId = params.getString("SenderId");
                Log.e("PluginGooglePlus", "changeConfigs" + mGoogleSenderId);
                initGoogle();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initGoogle() {
        if(mGoogleSenderId != null){
            // Default sign-in plus the account email; the sender id is not part of these options,
            // it only gates creation here and is passed to the token calls later.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);
            LogD("initGoogle"+mGoogleSenderId);
        }
    }

    /**
     * Logs regardless of bDebug, unlike LogD.
     */
    private void LogE(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
        e.printStackTrace();
    }
    /**
     * bDebug starts true, so debug output stays on until setDebugMode(false).
     */
    private void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    @Override
    public void setDebugMode(boolean isDebug) {
        bDebug = isDebug;
    }

    @Override
    public void sendCommand(int reqId, int action, JSONObject params) {
        LogD("params"+params+action);
        boolean isClick = false;
        // The params flags pick the variant: logout wins over signout when both are true, and
        // click only matters if Play services is unavailable.
        if (action == 4) {//Login action
            // The check comes before curRequestCode is overwritten, so the pending request keeps
            // its id.
            if (curRequestCode >= 0) {
                PluginUtils.onPluginResultAsync(reqId, 2, null);//Process Cancel
                return;
            }
            else {
                curRequestCode = reqId;
                curRequestType = 1;
            }

            if (params !=null) {
                try {
                    if (params.has("click")) {
                        isClick = params.getBoolean("click");
                    }
                    if (params.has("logout") && params.getBoolean("logout")) {
                        curRequestType = 2;
                    }
                    else if (params.has("signout") && params.getBoolean("signout")) {
                        curRequestType = 3;
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (action == 3) {//GetToken
            if (curPushRequestCode >= 0) {
                PluginUtils.onPluginResultAsync(reqId, 2, null);//Process Cancel
                return;
            }
            else
            {
                curPushRequestCode = reqId;
                curRequestType = 6;
            }

            if (params !=null) {
                try {
                    if (params.has("init") && params.getBoolean("init")) {
                        curRequestType = 4;
                    }
                    else if (params.has("delete") && params.getBoolean("delete")) {
                        curRequestType = 5;
                    }
                } catch (JSONException e) {
                    LogE("JSON Error", e);
                }
            }
        }

        // When Play services is unavailable, only a request with click true can offer the
        // user-resolvable error dialog; if the user resolves it, onActivityResult runs doRequest
        // again.
        if(googleAvailable != ConnectionResult.SUCCESS) {
            LogD("googleAvailable != ConnectionResult.SUCCESS");
            if (isClick) {
                // The dialog is built and shown on the UI thread.
                mContext.runOnUiThread(new Runnable() {public void run() {
                    if (GoogleApiAvailability.getInstance().isUserResolvableError(googleAvailable)) {
                        recoverRequestCode = PluginUtils.getInstance().registerRequestCode(PluginGooglePlus.this, 10);
                        GoogleApiAvailability.getInstance().getErrorDialog(mContext, googleAvailable, recoverRequestCode).show();
                        mIntentInProgress = true;
                    }
                    else {
                        onNormalFail();
                    }
                }});
            }
            else {
                onNormalFail();
            }
        }
        else {
            doRequest();
        }
    }
    /**
     * Called from sendCommand and again after a successful recovery, using the stored type and
     * ids.
     */
    private void doRequest() {
        switch (curRequestType) {
            case 1:
                login();
                break;
            case 2:
                revokeAccess();
                break;
            case 3:
                signOut();
                break;
            case 4:
                requestToken();
                break;
            case 5:
                deleteToken();
                break;
            case 6:
                PluginUtils.onPluginResultAsync(curPushRequestCode, 1, "{\"code\":2}");
                curPushRequestCode = -1;
                break;

            default:
                break;
        }
    }
    /**
     * With type 1 to 3 and a pending login id, that id fails; otherwise a pending push id fails
     * instead, and with neither pending no result is sent.
     */
    private void onNormalFail() {
        if (curRequestCode >= 0 && curRequestType < 4) {
            PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultFail, "{\"code\":1}");
            curRequestCode = -1;
        }
        else if (curPushRequestCode >= 0) {
            PluginUtils.onPluginResultAsync(curPushRequestCode, ResultType.eResultFail, "{\"code\":1}");
            curPushRequestCode = -1;
        }
    }

    /**
     * Each login registers a new request code; the sign-in activity is launched from the UI thread
     * and its outcome arrives in onActivityResult.
     */
    private void login() {
        mContext.runOnUiThread(new Runnable() {public void run() {
            signInRequestCode = PluginUtils.getInstance().registerRequestCode(PluginGooglePlus.this, 20);
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            mContext.startActivityForResult(signInIntent, signInRequestCode);
            MoYuLog.i("login");
        }});
    }

    private void signOut() {
            // The listener is bound to the activity; the result carries no payload and clears the
            // pending login id.
            mGoogleSignInClient.signOut().addOnCompleteListener(mContext, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    PluginUtils.onPluginResultAsync(curRequestCode, task.isSuccessful() ? ResultType.eResultSuccess : ResultType.eResultFail, null);//Process OK or Fail
                    curRequestCode = -1;
                    LogD("sign out success:" + task.isSuccessful());
                }
            });
    }
    private void revokeAccess() {
            // Completes like signOut, with a null payload and the pending login id cleared.
            mGoogleSignInClient.revokeAccess().addOnCompleteListener(mContext, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    PluginUtils.onPluginResultAsync(curRequestCode, task.isSuccessful() ? ResultType.eResultSuccess : ResultType.eResultFail, null);//Process OK or Fail
                    curRequestCode = -1;
                    LogD("revoke access success:" + task.isSuccessful());
                }
            });
    }
    /**
     * InstanceID.getToken is a blocking call, so it runs in doInBackground. On success the payload
     * is the bare token string, not JSON. Both outcomes clear the push id, and the token is kept
     * for deleteToken.
     */
    private void requestToken() {
        if(mGoogleSenderId != null){
            AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    try {
                        InstanceID instanceID = InstanceID.getInstance(mContext);
                        mGooglePushToken = instanceID.getToken(mGoogleSenderId,
                                "GCM", null);

                        if (curPushRequestCode >= 0) {
                            PluginUtils.onPluginResultAsync(curPushRequestCode, ResultType.eResultSuccess, mGooglePushToken);//Process OK
                            curPushRequestCode = -1;
                            LogD("request token success");
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();

                        if (curPushRequestCode >= 0) {
                            PluginUtils.onPluginResultAsync(curPushRequestCode, ResultType.eResultFail, null);//Process Fail
                            curPushRequestCode = -1;
                            LogD("request token fail");
                        }
                    }
                    return mGooglePushToken;
                }
            };
            task.execute();
        } else {
            onNormalFail();
        }
    }
    /**
     * The success payload is the token last fetched in this instance, or null if none was; it is
     * cleared only after being reported.
     */
    private void deleteToken() {
        if(mGoogleSenderId != null){
            AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    try {
                        InstanceID instanceID = InstanceID.getInstance(mContext);
                        instanceID.deleteToken(mGoogleSenderId, "GCM");

                        if (curPushRequestCode >= 0) {
                            PluginUtils.onPluginResultAsync(curPushRequestCode, ResultType.eResultSuccess, mGooglePushToken);//Process OK
                            curPushRequestCode = -1;
                            LogD("delete token success");
                        }

                        mGooglePushToken = null;
                    }
                    catch (Exception e) {
                        e.printStackTrace();

                        if (curPushRequestCode >= 0) {
                            PluginUtils.onPluginResultAsync(curPushRequestCode, ResultType.eResultFail, null);//Process Fail
                            curPushRequestCode = -1;
                            LogD("delete token fail");
                        }
                    }
                    return null;
                }
            };
            task.execute();
        } else {
            onNormalFail();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The intent may be null; its extras, if any, are logged key by key.
        Bundle bundle = intent == null ? null : intent.getExtras();
        LogD("onActivityResult"+requestCode+resultCode+bundle);
        if (bundle != null) for (String key: bundle.keySet())
        {
            MoYuLog.i("bundle" + key + "value" + intent.getExtras().get(key));
        }
        // Only the two codes registered here are handled; any other request code passes through
        // untouched.
        if (requestCode == signInRequestCode || requestCode == recoverRequestCode) {
            mIntentInProgress = false;

            // With no pending login id, the result only resets the request code.
            if (curRequestCode >= 0) {
                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == signInRequestCode) {
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
                        LogD("task:"+task);
                        handleSignInResult(task);
                    } else {
                        // The user resolved the Play services error, so the pending request is
                        // retried with its stored type.
                        doRequest();
                    }
                } else {
                    // A cancel answers with result 2; any other non-OK code answers with failure.
                    if (resultCode == Activity.RESULT_CANCELED) {
                        LogD("Cancel during resolving recoverable error.");
                        PluginUtils.onPluginResultAsync(curRequestCode, 2, null);//Process Cancel
                    } else {
                        LogD("Error during resolving recoverable error.");
                        PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultFail, null);//Process Fail
                    }
                    curRequestCode = -1;
                }
            }

            // Each code is single-use; after recovery the availability is read again so later
            // commands see the new status.
            if (requestCode == signInRequestCode) {
                signInRequestCode = -1;
            }else {
                recoverRequestCode = -1;
                googleAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
            }
        }
    }

    /**
     * On success the payload is {"id":"<account id>"}, built with String.format and not escaped;
     * an ApiException answers failure with {"code":2}. Either way the pending login id is cleared.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultSuccess, String.format("{\"id\":\"%s\"}", account.getId()));//Process OK
            curRequestCode = -1;
            LogD("success:"+account.getId());
        } catch (ApiException e) {
            PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultFail, "{\"code\":2}");//Process Fail
            curRequestCode = -1;
            LogE("signInResult:failed code=" + e.getStatusCode() + e.getMessage(), e);
        }
    }

    @Override
    public void onLifeCycle(ActivityLifeCycle lifecycle, Bundle param) {
        // On Resume the status is read again, so a Play services change made while the app was in
        // the background is picked up.
        switch (lifecycle) {
            case Resume:
                googleAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
                break;
        }
    }
}
