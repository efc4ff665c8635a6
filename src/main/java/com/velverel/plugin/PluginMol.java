/*
 * Runs a purchase in a WebViewDialog. For action 0, sendCommand builds a request URL from the
 * configured purchaseUrl and the uid, product, plat and sid params, then shows the dialog on the
 * UI thread. The dialog then hands each redirect to checkRedirectUrl, which settles the request
 * when a fail, cancel or success page appears. closeWebView answers it as a user cancel. Only one
 * purchase may be pending at a time, tracked by curRequestCode.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.lib.WebViewDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginMol implements InterfacePlugin, WebViewDialog.WebViewDialogDelegate{
	/**
	 * -1 means no purchase is pending; a new request while one is pending is refused.
	 */
	private int curRequestCode = -1;
	private String webUrl;
	
	@Override
	public int getPluginFunc() {
		return 1;
	}

	@Override
	public String getPluginInfo() {
		return "SDK Version:Web Version; Platform:Android; Programmer:pluginDev";
	}
	
	@Override
    public void changeConfigs(JSONObject params)  {
        // Only purchaseUrl is read; a config without it leaves the earlier base URL in place.
        if (params != null && params.has("purchaseUrl")) {
			try {
				webUrl = params.getString("purchaseUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    }

	@Override
	public void setDebugMode(boolean isDebug) {

	}

	@Override
	public void sendCommand(int reqId, int action, JSONObject params) {
		if (action == 0) {
			if (curRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(reqId, 2, null);//Process Cancel
				return ;
			}
			else {
				curRequestCode = reqId;
			}
			
			try {
				// Any missing key throws JSONException, which fails the request with a reason and
				// frees the pending slot.
				final String product = params.getString("product");
				final String uid = params.getString("uid");
				final String sid = params.getString("sid");
				final String plat = params.getString("plat");
	
				// Values go into the query unescaped in the order uid, product, plat, sid, with
				// game=1 and func=mol fixed.
				final String requestUrl = String.format("%s?uid=%s&product=%s&plat=%s&game=1&sid=%s&func=mol", webUrl, uid, product, plat, sid);
				
				final Activity act = PluginUtils.getInstance().getMainActivity();
				
				act.runOnUiThread(new Runnable() {public void run() {
					WebViewDialog dlg = new WebViewDialog(act, requestUrl, PluginMol.this, true);
					dlg.show();
				}});
			}
			catch (JSONException e) {
				e.printStackTrace();
				PluginUtils.onPluginResultAsync(reqId, ResultType.eResultFail, "{\"reason\":\"JSON format error\"}");
				curRequestCode = -1;
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
			
	}

	@Override
	public boolean checkRedirectUrl(String redirectUrl) {
		boolean bFinished = false;
        
		// Pages are matched by substring anywhere in the URL; both the fail and the cancel page
		// fail the request. True is returned only for a fail, cancel or success page, false for
		// any other URL.
		if (redirectUrl.contains("fail.html") ||
				redirectUrl.contains("cancel.html")) {
			
			PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultFail, "{\"reason\":\"request format error\"}");
			curRequestCode = -1;
			
            bFinished = true;
        }else if (redirectUrl.contains("success.html")) {	
            PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultSuccess, null);
            curRequestCode = -1;
            
            bFinished = true;
        }
		
		return bFinished;
	}

	@Override
	public void closeWebView() {		
		// Reports result 2 with the plain string usercancel, not JSON, and frees the pending slot.
		PluginUtils.onPluginResultAsync(curRequestCode, 2, "usercancel");
		curRequestCode = -1;
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle lifecycle, Bundle param) {
		
	}


}
