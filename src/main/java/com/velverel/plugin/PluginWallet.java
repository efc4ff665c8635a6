/*
 * Runs in-app billing for a plugin host. changeConfigs supplies the key, the verify URL and the
 * product ids, then starts IabHelper setup; a successful setup queries the inventory. sendCommand
 * either starts a purchase (func 0) or asks for product prices (func 3). A purchase goes through
 * launchPurchaseFlow, then verifyOnServer posts the signed receipt to verifyUrl, and
 * checkPurchaseResult reports the outcome and resumes any waiting order. One request is served at
 * a time: curRequestCode holds it, while isWorking blocks overlapping helper calls and inPurchase
 * separates a live purchase from owned orders found in the inventory.
 */
package com.velverel.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.plugin.util.IabHelper;
import com.velverel.plugin.util.IabResult;
import com.velverel.plugin.util.Inventory;
import com.velverel.plugin.util.Purchase;
import com.velverel.plugin.util.SkuDetails;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginWallet implements 
	InterfacePlugin, 
	IabHelper.OnIabSetupFinishedListener, 
	IabHelper.QueryInventoryFinishedListener, 
	IabHelper.OnIabPurchaseFinishedListener {
	
	/**
	 * Host request being answered; -1 means none is pending, and each reply resets it so the next
	 * sendCommand is accepted.
	 */
	private int curRequestCode = -1;

	private String key = null;
	private String verifyUrl = null;
	/**
	 * Set when setup fails with BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE or response 4; later
	 * purchase commands then fail at once without retrying setup.
	 */
	private boolean notSupport = false;
	
	/**
	 * True while setup, an inventory query, a purchase flow or server verification is in progress;
	 * doPurchase returns early while it is set.
	 */
	private boolean isWorking = false;
	private IabHelper iabHelper = null;
	/**
	 * Filled by a successful inventory query; owned purchases are erased from it as they are
	 * verified.
	 */
	private Inventory productInv = null;
	/**
	 * Separates a purchase started by doPurchase from pending orders found in the inventory, which
	 * are verified without replying to the host.
	 */
	private boolean inPurchase = false;
	
	private List<String> products;
	private String productName;
	private String extraString;
	
	/**
	 * Builds the helper only once all config is known and nothing is running, so calls from both
	 * changeConfigs and doPurchase create at most one helper until a failure clears it.
	 */
	private void initIabHelper() {
		if(key != null && verifyUrl != null &&
		   iabHelper == null && !isWorking) {
			Context context = PluginUtils.getInstance().getMainActivity();
			iabHelper = new IabHelper(context, key);
			iabHelper.enableDebugLogging(false);
			iabHelper.startSetup(this);
			isWorking = true;
		}
	}
	
	/**
	 * Advances a purchase one stage per call: create the helper, query the inventory, then launch
	 * the flow. checkPurchaseResult calls it again while productName is still set.
	 */
	private void doPurchase() {	
		if(isWorking) return;
		
		if(iabHelper == null) {
			initIabHelper();
			// If config is incomplete no helper is created, so the pending request fails at once
			// instead of waiting with no callback to come.
			if(iabHelper == null && curRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultFail, null);
				curRequestCode = -1;
			}			
		} else {
			if(productInv == null) {
				isWorking = true;
				iabHelper.queryInventoryAsync(true, products, this);
			} else {
				if(productName != null) {
					isWorking = true;
					inPurchase = true;
					// Ties the returned request code to this plugin so the purchase activity
					// result reaches onActivityResult here.
					int requestCode = PluginUtils.getInstance().registerRequestCode(this, 1010);
					iabHelper.launchPurchaseFlow(PluginUtils.getInstance().getMainActivity(), 
							productName, requestCode, this, extraString);
				}
			}
		}
	}
	
	/**
	 * Replies only to a price query (productName null); for products [a, b] with only a found, the
	 * reply is {"a":"<price>","b":""}.
	 */
	private void answerSkuList() {
		if(curRequestCode >= 0 && productName == null) {

			try {
				JSONObject priceDict = new JSONObject();
				for (String pname : products) {
					SkuDetails product = productInv.getSkuDetails(pname);
					if(product != null) {
						priceDict.put(pname, product.getPrice());
					} else {
						priceDict.put(pname, "");
					}
				}
				PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultSuccess, priceDict.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultFail, null);
			}
			curRequestCode = -1;
		}
	}
	
	/**
	 * The form is built on the calling thread, and the HTTP call runs in the runnable given to
	 * runOnGLThread. Only the exact body "success" counts as verified, and consumption starts on
	 * the UI thread after any response that does not throw.
	 */
	private void verifyOnServer(final Purchase purchase) {
		final HttpPost post = new HttpPost(verifyUrl);
		try {
			List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>();
			postData.add(new BasicNameValuePair("signature", purchase.getSignature()));
			postData.add(new BasicNameValuePair("response", purchase.getOriginalJson()));
			postData.add(new BasicNameValuePair("func", "google"));
			postData.add(new BasicNameValuePair("package", 
				PluginUtils.getInstance().getMainActivity().getPackageName()));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postData, "UTF-8");
			post.setEntity(entity);
		} catch(UnsupportedEncodingException e) {
			checkPurchaseResult(false, purchase);
			return;
		}
		PluginUtils.getInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String response = httpClient.execute(post, responseHandler);
					checkPurchaseResult("success".equals(response), purchase);
					//consume it async at the main thread
					PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							iabHelper.consumeAsync(purchase, null);
						}
					});
				} catch (Exception e) {
					checkPurchaseResult(false, purchase);
					return;
				}
			}
		});
	}
	
	/**
	 * Clears isWorking, then either moves on to the next unverified order, resumes a waiting
	 * purchase, or replies to the host for a finished live purchase.
	 */
	private void checkPurchaseResult(boolean verifySuccess, Purchase purchase) {
		isWorking = false;

		// Outside a live purchase, owned orders are verified one at a time: the handled one is
		// erased, the scan restarts, and isWorking stays set until none are left.
		if(!inPurchase) {			
			//do init or old orders
			if(purchase != null) {
				// remove the handled order so it is not verified again
				productInv.erasePurchase(purchase.getSku());
			}
			// check and verify any pending purchase
			for (String pname : products) {
				Purchase pur = productInv.getPurchase(pname);
				if(pur != null) {
					isWorking = true;
					verifyOnServer(pur);
					return;
				}
			}
		}

		// continue a waiting order
		if(productName != null) {
			// A purchase requested while old orders were being verified resumes here once
			// isWorking has been cleared.
			PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					doPurchase();
				}
			});
		} else {
			// Replies only for a live purchase; the inventory pass calls this with a null
			// purchase, which skips the reply.
			if(purchase != null && inPurchase) {
				if(curRequestCode >= 0) {
					if(verifySuccess) {
						PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultSuccess, null);
					} else {
						PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultFail, null);
					}
					curRequestCode = -1;
				}

				// clean current inPurchase state
				inPurchase = false;
			}
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		// Clearing productName first stops checkPurchaseResult from relaunching the same order
		// after verification.
		productName = null;
		if(result.isFailure()) {
			if(curRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultFail, null);
				curRequestCode = -1;
			}
			isWorking = false;
			inPurchase = false; // pay failed, leave the purchase state
		} else {
		    //verify it's a valid purchase
		    verifyOnServer(info);
		}
	}
	
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if(result.isFailure()) {
			if(curRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultFail, null);
				curRequestCode = -1;
			}
			// Dropping the helper lets the next doPurchase run setup again from the start.
			iabHelper = null;
			isWorking = false;
		} else {
			productInv = inv;
			answerSkuList();
			// A null purchase starts verification of any owned orders left in the inventory.
			checkPurchaseResult(true, null);
		}
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		if(result.isSuccess()) {
			// isWorking stays set from initIabHelper through this query.
			iabHelper.queryInventoryAsync(true, products, this);
		} else {
			// Billing-unavailable responses mark the plugin unsupported, so later purchases skip
			// setup; other failures only fail the pending request.
			if(result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE ||
			   result.getResponse() == 4) {
				notSupport = true;
				if(curRequestCode >= 0) {
					PluginUtils.onPluginResultAsync(curRequestCode, 1, null);
					curRequestCode = -1;
				}
			} else {
				if(curRequestCode >= 0) {
					PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultFail, null);
					curRequestCode = -1;
				}
			}
			iabHelper = null;
			isWorking = false;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Lets the helper finish the purchase flow that was started with the registered request
		// code.
		iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setDebugMode(boolean isDebugMode) {
	}

	@Override
	public int getPluginFunc() {
		return 9;
	}

	@Override
	public String getPluginInfo() {
		return "Bried: Android Google Wallet Plugin; PluginVersion:1.0; SDK Version:3.0; Platform:Android; Programmer:devone";
	}

	@Override
	public void changeConfigs(JSONObject params) {
		try {
			if(params != null) {
				if(params.has("secret")) {
					key = params.getString("secret");
				}
				if(params.has("verifyUrl")) {
					verifyUrl = params.getString("verifyUrl");
				}
				if(params.has("products")) {
					JSONArray jlist = params.getJSONArray("products");
					products = new ArrayList<String>();
					for (int i = 0; i < jlist.length(); i++) {
						products.add(jlist.getString(i));
					}
				}
				initIabHelper();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sendCommand(int requestCode, int func, JSONObject params) {
		// A second command while one is pending gets code 2 straight away and leaves the first
		// request in place.
		if(curRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(requestCode, 2, null);
		} else {
			curRequestCode = requestCode;
			if(func == 0) {
				if(notSupport) {
					PluginUtils.onPluginResultAsync(curRequestCode, 1, null);
					curRequestCode = -1;
				} else {
					try {
						String productId = params.getString("product");
						int amount = params.getInt("amount");
						JSONObject extra = new JSONObject();
						extra.put("plat", params.getString("plat"));
						extra.put("sid", params.getString("sid"));
						extra.put("roleId", params.getString("uid"));
						// An amount of 0 marks the order with "noads" instead of amount and type;
						// the resulting JSON is passed to launchPurchaseFlow as extra data.
						if(amount == 0) {
							extra.put("noads", 1);
						} else {
							extra.put("amount", amount);
							extra.put("type", params.getInt("type"));
						}
						productName = productId;
						extraString = extra.toString();
						doPurchase();
					} catch (JSONException e) {
						e.printStackTrace();
						PluginUtils.onPluginResultAsync(requestCode, ResultType.eResultFail,
								"{\"reason\":\"JSON format error\"}");
						curRequestCode = -1;
					}
				}
			} else if(func == 3) {
				// Clearing productName makes answerSkuList reply; with no inventory yet, the reply
				// comes when a query completes.
				productName = null;
				if(productInv != null) {
					answerSkuList();
				}
			}
		}
	}
	
	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {}
}
