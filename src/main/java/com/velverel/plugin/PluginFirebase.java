/*
 * Forwards game statistics commands to Firebase Analytics and sets up Firebase services when the
 * main activity is created. onLifeCycle(Create) must run first: it creates the analytics instance
 * that every func 3 command uses, opens any pending dynamic link as an ACTION_VIEW intent, and
 * passes the instance token to the activity through setDeviceInfo. sendCommand maps each func 3
 * stat event to a Firebase event name and bundle. Func 5 parks one request code in curRequestCode,
 * and the next func 3 answers it.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.velverel.lib.VelverelActivity;
import com.velverel.lib.StaticUtil;
import com.velverel.plugin.helper.MoYuLog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appinvite.FirebaseAppInvite;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginFirebase implements InterfacePlugin {
	private Activity mContext;
	private String mRefreshedToken;


	/**
	 * Null until the Create lifecycle event, and every logging path below dereferences it.
	 */
	private FirebaseAnalytics mFirebaseAnalytics;

	// Pending request (func 5), answered after the next stat event (func 3)
	private int curRequestCode = -1;
	public PluginFirebase() {
		mContext = PluginUtils.getInstance().getMainActivity();
	}

	@Override
	public void setDebugMode(boolean debugMode) {

	}

	@Override
	public int getPluginFunc() {
		return 40;
	}

	@Override
	public String getPluginInfo() {
		return "PluginFirebase";
	}


	@Override
	public void changeConfigs(JSONObject jsonObject) {

	}

	@Override
	public void sendCommand(int nRequestCode, int nFuncCode, JSONObject jsonObject) {
		if(nFuncCode == 3) {
			try {
			// A missing ctype or params throws JSONException, which is caught below, so nothing is
			// logged for that command.
			String  eventname = jsonObject.getString("ctype");
			JSONObject params= jsonObject.getJSONObject("params");
			Bundle bparams = new Bundle();
			    switch(eventname) {
					case "ggregistration":
					case "fbregistration":
					case "wcregistration":
					case "c47registration": {
						// For example ctype "fbregistration" logs event "GP_fbregistration" with a
						// single bundle key, the ctype itself, holding params.pf, or an empty
						// string when pf is absent.
						String  registrationEvent = String.format("%s%s", "GP_",eventname);
							bparams.putString(eventname,params.optString("pf"));
							mFirebaseAnalytics.logEvent(registrationEvent, bparams);
						}
						break;
					case "prebuy": {
							bparams.putString(FirebaseAnalytics.Param.ITEM_ID, params.optString("itemId"));
							bparams.putString(FirebaseAnalytics.Param.CURRENCY, params.optString("currency"));
							bparams.putString(FirebaseAnalytics.Param.PRICE, params.optString("price"));
							mFirebaseAnalytics.logEvent (FirebaseAnalytics.Event.BEGIN_CHECKOUT, bparams);
						}
						break;
					case "overbuy":
							// getInt throws when success is missing or not numeric, which skips
							// the purchase event; only success == 1 logs it.
							if (params.getInt("success") == 1) {
								bparams.putString(FirebaseAnalytics.Param.ITEM_ID, params.optString("itemId"));
								bparams.putString(FirebaseAnalytics.Param.CURRENCY, params.optString("currency"));
								bparams.putString(FirebaseAnalytics.Param.PRICE, params.optString("price"));
								mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bparams);
							}
						break;
					case "baseachieved":
							bparams.putString(FirebaseAnalytics.Param.LEVEL,params.optString("level"));
							mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bparams);
						break;
					case "tutorial":
							bparams.putString(FirebaseAnalytics.Param.CONTENT,params.optString("gid"));
							mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, bparams);
						break;
					default:{
						// statNames and firebaseNames are parallel arrays, so the index found for
						// ctype picks the renamed event: "login" at index 1 becomes
						// "GP_custom_loginloading". An unlisted ctype keeps its own name and gets
						// index -1.
						String[] statNames = new String[]{"register","login","userinfo","dayretention","onlinereward","dailypoints","goldnums"};
						String[] firebaseNames = new String[]{"register","GP_custom_loginloading","GP_custom_active","dayretention","GP_custom_3onlinereward"
								,"GP_custom_350dailytask","Kgoldnumber"};
						String firebaseEvent = eventname;
						int statIndex = StaticUtil.indexOfObject(statNames,eventname);
						if(statIndex !=-1)
						{
							firebaseEvent = firebaseNames [statIndex];
						}
						// Indexes 0, 2, 3 and 6 get their own handling: "register" logs nothing,
						// "userinfo" sets the uid property, and retention and gold build their
						// names from params. Every other index, including -1, logs params under
						// firebaseEvent.
						switch(statIndex) {
							case 0:
								break;
							case 2:
								setUserProperty(params);
								break;
							case 3:
								statRetention(params);
								break;
							case 6:
								statGoldNums(params);
								break;
							default:
								logEvent(params,firebaseEvent);
						    break;
					   }

					 }
				 }

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Reached even after a JSONException, so the request held from func 5 is answered with
			// success after each func 3 command and then released.
			PluginUtils.onPluginResultAsync(curRequestCode, InterfacePlugin.ResultType.eResultSuccess,null);
			curRequestCode = -1;
		}
		// Only one func 5 request is held at a time; a second one while curRequestCode is set gets
		// result type 2 at once and does not replace the held one.
		if(nFuncCode == 5) {
			if(curRequestCode >=0) {
				PluginUtils.onPluginResultAsync(nRequestCode, 2,null);
			}else
			{
				curRequestCode =nRequestCode;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onLifeCycle(InterfacePlugin.ActivityLifeCycle lifeCycle, Bundle params) {
		switch (lifeCycle) {
			case Create:
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

				// Resolves the launching intent's dynamic link asynchronously; listeners
				// registered with the activity are removed when it stops.
				FirebaseDynamicLinks.getInstance()
						.getDynamicLink(mContext.getIntent())
						.addOnSuccessListener(mContext, new OnSuccessListener<PendingDynamicLinkData>() {
							@Override
							public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
								if (pendingDynamicLinkData == null) {
									MoYuLog.i("getInvitation: no data");
									return;
								}

								// Get the deep link
								Uri deepLink = null;
								// Get the invitation ID
								FirebaseAppInvite invite = FirebaseAppInvite.getInvitation(pendingDynamicLinkData);
								if (invite != null) {
									invite.getInvitationId();
								}

								// The deep link is opened with an implicit ACTION_VIEW intent, so
								// whichever activity handles that URI receives it.
								if (pendingDynamicLinkData != null) {
									deepLink = pendingDynamicLinkData.getLink();
									Intent queryIntent = new Intent();
									queryIntent.setAction(Intent.ACTION_VIEW);
									queryIntent.setData(deepLink);
									mContext.startActivity(queryIntent);
								}
							}
						})
						.addOnFailureListener(mContext, new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception e) {
								MoYuLog.i("getDynamicLink:onFailure");
							}
						});

				// The token read here is handed to the activity under the key fireBaseToken and
				// written to the log.
				mRefreshedToken = FirebaseInstanceId.getInstance().getToken();
				((VelverelActivity)mContext).setDeviceInfo("fireBaseToken",mRefreshedToken);//to report google token

				FirebaseMessaging.getInstance().setAutoInitEnabled(true);

				MoYuLog.i("FCM----" + mRefreshedToken);


				break;
			default:
				break;
		}
	}
	/**
	 * Copies every top-level key of params into the bundle as a string via optString, so a number
	 * 3 is sent as "3" and a nested object as its JSON text.
	 */
	private void logEvent(JSONObject params,String eventName) {
		Bundle bundle = new Bundle();
		Iterator<String> iterator = params.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			String v = params.optString(key);
			bundle.putString(key, v);
		}
		mFirebaseAnalytics.logEvent(eventName, bundle);
	}

	/**
	 * A missing uid throws before anything is set or logged; otherwise the uid property is set and
	 * all params are logged as GP_custom_active.
	 */
	public	void setUserProperty(JSONObject params) {
		try {
			mFirebaseAnalytics.setUserProperty("uid",params.getString("uid"));
			logEvent(params,"GP_custom_active");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	/**
	 * Embeds the gold value in the event name: gold "5" gives "GP_custom_5Kgoldnumber", and an
	 * absent gold gives "GP_custom_Kgoldnumber".
	 */
	public void statGoldNums(JSONObject params) {
		String gold = params.optString("gold");
		String eventName = String.format("%s%s%s","GP_custom_",gold,"Kgoldnumber");
		logEvent(params,eventName);
	}
	/**
	 * Same pattern with day: day "7" gives "GP_custom_7dayretention".
	 */
	public void statRetention(JSONObject params) {
		String day = params.optString("day");
		String eventName = String.format("%s%s%s","GP_custom_",day,"dayretention");
		logEvent(params,eventName);
	}








}
