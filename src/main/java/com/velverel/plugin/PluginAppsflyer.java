/*
 * Connects the plugin command interface to the AppsFlyer SDK for install attribution and event
 * tracking. The constructor takes the main activity from PluginUtils and reads the app id from
 * resources. changeConfigs can replace that id, but only before the Create lifecycle event,
 * because the SDK is initialised with whatever value is current at that point. sendCommand handles
 * only func 3 and routes either by an integer callKey (user id or custom event) or by an event
 * name. Every SDK call sits inside a catch that only prints the stack trace.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.velverel.zclash.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginAppsflyer implements InterfacePlugin {
    private static final String TAG_APPSFLYER="PluginAppsflyer";
    private boolean inited = false;
    private int curRequestCode = -1;
    private Activity mContext;
    private String appId;
    public PluginAppsflyer() {
        // PluginUtils must already hold the main activity, because the app id is read from its
        // resources at construction time.
        mContext = PluginUtils.getInstance().getMainActivity();
        appId = mContext.getResources().getString(R.string.af_app_id);
    }
    @Override
    public int getPluginFunc() {
        return 8;
    }

    @Override
    public void setDebugMode(boolean debug) {

    }

    @Override
    public void changeConfigs(JSONObject params) {
        // The id changes only when the key is present, and only an id set before the Create event
        // reaches the SDK.
        if(params.has("appId")){
            appId = params.optString("appId");
        }
    }

    @Override
    public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {
        switch (lifeCycle) {
            case Create:
                // Every callback is empty, so conversion and attribution results are received but
                // not used.
                AppsFlyerConversionListener conversionDataListener =new AppsFlyerConversionListener() {
                    @Override
                    public void onInstallConversionDataLoaded(Map<String, String> map) {
                    }

                    @Override
                    public void onInstallConversionFailure(String s) {
                    }

                    @Override
                    public void onAppOpenAttribution(Map<String, String> map) {
                    }
                    @Override
                    public void onAttributionFailure(String s) {
                    }
                };

                // Uninstall tracking is enabled with the sender id before init, and tracking is
                // then started on the Application. Any exception is only printed, so the caller is
                // not told that the SDK stayed uninitialised.
                try {
                    AppsFlyerLib.getInstance().enableUninstallTracking(mContext.getResources().getString(R.string.af_sender_id));
                    AppsFlyerLib.getInstance().init(appId, conversionDataListener);
                    AppsFlyerLib.getInstance().startTracking(mContext.getApplication());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public String getPluginInfo() {
        return TAG_APPSFLYER;
    }


    @Override
    public void sendCommand(int requestCode, int func, JSONObject params) {
        // Other func values are ignored. When both callKey and event are present, callKey wins.
        if (func == 3) {
            try {

                if (params.has("callKey")) {
                    int callKey = params.getInt("callKey");

                    // callKey 0 sets the customer user id and 5 sends a custom event through
                    // onEvent; any other value does nothing.
                    switch (callKey) {
                        case 0:
                            //各渠道的用户信息，按需定义
                            setUserInfos(params);
                            break;
                        case 5:
                            onEvent(params);
                            break;
                        default:
                            break;
                    }

                } else if (params.has("event")) {
                    String event = params.getString("event");

                    Map<String, Object> bparams = new HashMap<>();

                    // The Pre* names other than PrePurchase are accepted but send nothing. Any
                    // name not listed here is forwarded to the SDK under its own name.
                    switch (event) {
                        case "PreRegister":     //注册事件,按需定义
                            break;
                        case "PrePurchase":
                            JSONObject purchase = params.getJSONObject("params");
                            // Example: params {"price":4.99,"itemId":"gem_1","currency":"USD"}
                            // sends af_purchase with af_revenue 4.99, af_content_id gem_1 and
                            // af_currency USD. A missing price becomes NaN, and missing strings
                            // become empty strings.
                            bparams.put("af_revenue", purchase.optDouble("price"));
                            bparams.put("af_content_id", purchase.optString("itemId"));
                            bparams.put("af_currency", purchase.optString("currency"));
                            AppsFlyerLib.getInstance().trackEvent(mContext, "af_purchase", bparams);
                            break;
                        case "PrePaymentInfo":     //支付信息
                            break;
                        case "PreTutorial":     //教程事件，按需定义

                            break;
                        case "PreAchievement":     //成就系统事件，按需定义
                            break;
                        case "PreUserLevel":     //用户等级事件，按需定义
                            break;
                        default:
                            // Unlisted events require a params object; without one getJSONObject
                            // throws and the event is not sent. Values keep their JSON types when
                            // copied.
                            JSONObject eventParams = params.getJSONObject("params");
                            Iterator<String> keys = eventParams.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                bparams.put(key, eventParams.get(key));
                            }
                            AppsFlyerLib.getInstance().trackEvent(mContext, event, bparams);
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 给各渠道的用户信息，账号名，按需定义
     * @param params
     */
    public void setUserInfos(JSONObject params) {
        // A missing uid sets an empty string as the customer id.
        AppsFlyerLib.getInstance().setCustomerUserId(params.optString("uid"));
    }

    /**
     * 事件信息，按需定义
     * @param params
     */
    public void onEvent(JSONObject params){
        String eventId = null;
        Map<String,Object> map = null;
        try {
            // A missing eventId leaves it null, so nothing is tracked at the end.
            eventId = params.getString("eventId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The map is created before params is read, so a missing or non-object params still
            // sends the event, with an empty map.
            map = new HashMap<>();
            JSONObject json = params.getJSONObject("params");
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()){
                String key = iterator.next();
                Object v = json.get(key);
                map.put(key,v);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (eventId!=null){
            AppsFlyerLib.getInstance().trackEvent(mContext, eventId, map);
        }
    }
}
