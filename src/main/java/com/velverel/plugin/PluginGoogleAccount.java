/*
 * Signs a user in to Google through a login server and a browser round trip, and registers or
 * removes a GCM push token. sendCommand stores the request code and sets curRequestType, then
 * doRequest dispatches on that type. Login first tries a known id, then asks the server at
 * configLoginUrl; if the server returns no guid, login opens its redirect URL in a browser with
 * curPageCode 0. The browser result comes back through onActivityResult, which onLifeCycle(Create)
 * calls with sentinel codes, while Pause and Resume detect a return with no result. Login and push
 * keep separate pending codes, curRequestCode and curPushRequestCode, each holding one request at
 * a time.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.velverel.plugin.helper.MoYuLog;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginGoogleAccount implements InterfacePlugin {
	private static final String LOG_TAG = "GoogleAccount";
	private boolean bDebug = false;
	/**
	 * Base for the sign, signout and disconnect paths; changeConfigs may replace it with loginUrl.
	 */
	private String configLoginUrl = "https://login.game.example:9991/google";

	/**
	 * Runs on the UI thread and opens requestingUrl in the first activity that can view it, made
	 * explicit by package and class name. With no such activity the pending login fails and
	 * curPageCode and curRequestCode are reset, so a new request can start. The do-while(false)
	 * only gives break a block to leave.
	 */
	private Runnable openUrlRunnable = new Runnable() {
		public void run() {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setData(Uri.parse(requestingUrl));

			List<ResolveInfo> act_list = mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			do {
				if (act_list.size() >= 1) {
					ResolveInfo app = act_list.get(0);
					if (app.activityInfo != null) {
						intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
					}
					mContext.startActivity(intent);
				} else {
					PluginUtils.onPluginResultAsync(curRequestCode, InterfacePlugin.ResultType.eResultFail, null);
					curPageCode = -1;
					curRequestCode = -1;
					break;
				}
			} while (false);
		}
	};
	@Override
	public int getPluginFunc() {
		return 24;
	}

	@Override
	public String getPluginInfo() {
		return "Brief:Android Google+ Plugin; PluginVersion:0.1; Google Play Service SDK Version:7.5+; Platform:Android; Programmer:sam";
	}

	/**
	 * Each key is optional, and an absent key keeps the current value. SenderId must be set before
	 * push init or delete, which otherwise fail at once.
	 */
	@Override
	public void changeConfigs(JSONObject jsonObject) {
		try {
			if (jsonObject.has("SenderId")) {
				mGoogleSenderId = jsonObject.getString("SenderId");
			}
			if (jsonObject.has("loginUrl")) {
				configLoginUrl = jsonObject.getString("loginUrl");
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always writes the error log, unlike LogD, which logs only after setDebugMode(true).
	 */
	private void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}

	private void LogD(String msg) {
		if (bDebug) {
			Log.d(LOG_TAG, msg);
		}
	}

	@Override
	public void setDebugMode(boolean debugMode) {
		bDebug = debugMode;
	}

	/**
	 * Dispatches on the curRequestType set by sendCommand. Type 4 registers and type 5 deletes the
	 * push token, both finishing later on a background task. Type 6, a push command without init
	 * or delete, answers result type 1 with code 2. Types 1, 2 and 3 are login, logout and
	 * disconnect.
	 */
	private void doRequest() {
		do {
			if (curRequestType == 4) {
				requestToken();
				break;
			}
			if (curRequestType == 5) {
				deleteToken();
				break;
			}
			if (curRequestType == 6) {
				PluginUtils.onPluginResultAsync(curPushRequestCode, 1, "{\"code\":2}");
				curPushRequestCode = -1;
				break;
			}
			if (curRequestType == 1) {
				// A guid already known to this instance answers the login at once, with no network
				// call.
				if (loginedGoogleId != null) {
					PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultSuccess, String.format("{\"id\":%s}", JSONObject.quote(loginedGoogleId)));
					curRequestCode = -1;
					break;
				}
				SharedPreferences pref = mContext.getSharedPreferences("GoogleCache", Context.MODE_PRIVATE);
				// The code stored by an earlier browser login is sent so the server can sign the
				// user in again without a browser; it is empty on first use.
				String cacheCode = pref.getString("code", "");
				
				//调用GooglePlus登录授权
				do {
					try {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("code", cacheCode));
						params.add(new BasicNameValuePair("deviceType", "android"));
						String paramString = EntityUtils.toString(new UrlEncodedFormEntity(params, "utf-8"));
						// With no cached code this appends "/sign?code=&deviceType=android" to
						// configLoginUrl. The GET below runs synchronously and blocks the caller
						// until the response arrives.
						requestingUrl = String.format(Locale.US, "%s/sign?%s", configLoginUrl, paramString);
						HttpGet httpGet = new HttpGet(requestingUrl);

						HttpClient httpClient = new DefaultHttpClient();
						ResponseHandler<String> responseHandler = new BasicResponseHandler();
						String response = httpClient.execute(httpGet, responseHandler);
						JSONObject json = new JSONObject(response);
						// A reply without guid must carry redirect, which becomes the page to
						// open; a missing redirect throws, and the login fails through
						// onNormalFail.
						if (!json.has("guid")) {
							requestingUrl = json.getString("redirect");
						} else {
							loginedGoogleId = json.getString("guid");
							PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultSuccess, String.format("{\"id\":%s}", JSONObject.quote(loginedGoogleId)));
							curRequestCode = -1;
							break;
						}
					} catch (Exception e1) {
						// Network errors, non-2xx replies (BasicResponseHandler throws for them)
						// and unparsable JSON all end here.
						e1.printStackTrace();
						onNormalFail();
						break;
					}

					// Marks the login page as open, so Pause, Resume and onActivityResult treat
					// the next return from the browser as this login's answer.
					curPageCode = 0;
					mContext.runOnUiThread(openUrlRunnable);
				} while (false);
			} else if (curRequestType == 2) {
				//调用GooglePlus登出
				requestingUrl = String.format(Locale.US, "%s/signout?deviceType=android", configLoginUrl);
				// Logout only forgets the id and the cached code and answers success at once; the
				// signout URL built above is not opened in this branch.
				curPageCode = 1;
				loginedGoogleId = null;
				SharedPreferences pref = mContext.getSharedPreferences("GoogleCache", Context.MODE_PRIVATE);
				pref.edit().clear().commit();
				curPageCode = -1;
				PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultSuccess, null);
				curRequestCode = -1;
			} else if (curRequestType == 3) {
				// Disconnect clears the same local state, then opens the disconnect page with
				// curPageCode 1; its result arrives in onActivityResult or on Resume.
				requestingUrl = String.format(Locale.US, "%s/disconnect?deviceType=android", configLoginUrl);
				curPageCode = 1;
				loginedGoogleId = null;
				SharedPreferences pref = mContext.getSharedPreferences("GoogleCache", Context.MODE_PRIVATE);
				pref.edit().clear().commit();
				mContext.runOnUiThread(openUrlRunnable);
			}
		} while (false);
	}

	/**
	 * Types below 4 belong to a login request, so a login failure goes to curRequestCode, while
	 * push types fall through to curPushRequestCode. When called from requestToken or deleteToken
	 * the type is 4 or 5, so only the push request fails.
	 */
	private void onNormalFail() {
		if (curRequestCode >= 0 && curRequestType < 4) {
			PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultFail, "{\"code\":1}");
			curRequestCode = -1;
		} else if (curPushRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(curPushRequestCode, ResultType.eResultFail, "{\"code\":1}");
			curPushRequestCode = -1;
		}
	}

	@Override
	public void sendCommand(int nRequestCode, int nFuncCode, JSONObject jsonObject) {
		do {
			if (nFuncCode == 4) {
				// param: click, logout, signout
				if (curRequestCode >= 0) {
					// While a login request is pending, the new code gets result type 2, and break
					// skips doRequest, leaving the pending request untouched.
					PluginUtils.onPluginResultAsync(nRequestCode, 2, null);
					break;
				}
				curRequestCode = nRequestCode;
				// Defaults to login, and logout wins over signout when both are true. A null
				// object or a JSON error keeps the type set so far, and doRequest still runs.
				curRequestType = 1;
				do {
					if (jsonObject == null)
						break;
					try {
						if (jsonObject.has("click")) {
							// read but not used
							jsonObject.getBoolean("click");
						}
						if (jsonObject.has("logout") && jsonObject.getBoolean("logout")) {
							curRequestType = 2;
						} else if (jsonObject.has("signout") && jsonObject.getBoolean("signout")) {
							curRequestType = 3;
						}
					} catch (JSONException e) {
						LogE("JSON Error", e);
						break;
					}
				} while (false);
			} else if (nFuncCode == 3) {
				// GooglePush params: init, delete, not define
				if (curPushRequestCode >= 0) {
					PluginUtils.onPluginResultAsync(nRequestCode, 2, null);
					break;
				}
				curPushRequestCode = nRequestCode;
				// Defaults to type 6 when neither init nor delete is true; init wins over delete.
				curRequestType = 6;
				do {
					if (jsonObject == null)
						break;
					try {
						if (jsonObject.has("init") && jsonObject.getBoolean("init")) {
							curRequestType = 4;
						} else if (jsonObject.has("delete") && jsonObject.getBoolean("delete")) {
							curRequestType = 5;
						}
					} catch (JSONException e) {
						LogE("JSON Error", e);
						break;
					}
				} while (false);
			}
			doRequest();
		} while (false);
	}

	///////////////////
	//GooglePushService
	///////////////////

	private String mGooglePushToken = null;
	private String mGoogleSenderId = null;

	/**
	 * With no sender id the push request fails at once; otherwise registration runs on an
	 * AsyncTask, and its result is reported from that background thread.
	 */
	private void requestToken() {
		do{
			if (mGoogleSenderId == null) {
				onNormalFail();
				break;
			}

			Log.i(LOG_TAG, "Start Request Token:" + mGoogleSenderId);

			AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... strings) {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);

					Log.i(LOG_TAG, "Get gcm Token:" + ((gcm == null) ? "GCM INSTANCE" : "None"));

					try {
						Log.i(LOG_TAG, "Register gcm Token:" + mGoogleSenderId);
						// register blocks until GCM returns a token, which is kept in
						// mGooglePushToken and sent as the success payload.
						mGooglePushToken = gcm.register(mGoogleSenderId);

						Log.i(LOG_TAG, "Get Token:" + mGooglePushToken);

						do {
							if (curPushRequestCode >= 0) {
								PluginUtils.onPluginResultAsync(curPushRequestCode, ResultType.eResultSuccess, mGooglePushToken);
								curPushRequestCode = -1;
							}
						} while (false);
					} catch (IOException e) {
						e.printStackTrace();

						do {
							if (curPushRequestCode >= 0) {
								PluginUtils.onPluginResultAsync(curPushRequestCode, ResultType.eResultFail, null);
								curPushRequestCode = -1;
							}
						} while (false);
					} catch (Exception e) {
						// Any other exception is logged and reported as a failure, the same way as
						// an IOException.
						e.printStackTrace();
						LogE(LOG_TAG, e);

						do {
							if (curPushRequestCode >= 0) {
								PluginUtils.onPluginResultAsync(curPushRequestCode, ResultType.eResultFail, null);
								curPushRequestCode = -1;
							}
						} while (false);
					}
					return mGooglePushToken;
				}
			};
			task.execute();
		}while (false);

	}

	/**
	 * Mirrors requestToken: unregister runs on an AsyncTask, and the success payload is the token
	 * being removed, read before the field is cleared.
	 */
	private void deleteToken() {
		if (mGoogleSenderId == null) {
			onNormalFail();
			return;
		}

		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... strings) {
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);

				try {
					gcm.unregister();
					do {
						if (curPushRequestCode >= 0) {
							PluginUtils.onPluginResultAsync(curPushRequestCode, ResultType.eResultSuccess, mGooglePushToken);
							curPushRequestCode = -1;
						}
					} while (false);
					mGooglePushToken = null;
				} catch (IOException e) {
					e.printStackTrace();

					do {
						if (curPushRequestCode >= 0) {
							PluginUtils.onPluginResultAsync(curPushRequestCode, ResultType.eResultFail, null);
							curPushRequestCode = -1;
						}
					} while (false);
				}

				return null;
			}
		};
		task.execute();
	}

	//////////
	//GooglePlus
	//////////
	private Activity mContext = PluginUtils.getInstance().getMainActivity();

	private int curRequestCode = -1;
	/**
	 * -1 when no page is open, 0 while the browser login page is out, 1 while the disconnect page
	 * is out.
	 */
	private int curPageCode = -1;
	private int curPushRequestCode = -1;
	/**
	 * Set by sendCommand and read by doRequest and onNormalFail: 1 login, 2 logout, 3 disconnect,
	 * 4 push init, 5 push delete, 6 other push command.
	 */
	private int curRequestType = 0;
	/**
	 * Becomes true when the activity pauses while a page is open, meaning the user left for the
	 * browser.
	 */
	private boolean loginJumped = false;
	private String loginedGoogleId = null;
	private String requestingUrl;

	public void onLifeCycle(InterfacePlugin.ActivityLifeCycle lifeCycle, Bundle params) {
		switch (lifeCycle) {
			case Resume:
				MoYuLog.i("Resume");
				// A return from the browser with a page still open and a request still pending
				// settles that request with result type 2. Page state is reset either way.
				if (loginJumped && curPageCode >= 0) {
					do {
						if (curRequestCode >= 0) {
							PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
							curRequestCode = -1;
						}
					} while (false);
				}

				curPageCode = -1;
				loginJumped = false;
				break;
			case Create:
				MoYuLog.i("create");
				// Feeds the launching intent through onActivityResult with sentinel codes, so a
				// browser redirect back into the app is handled like a result.
				onActivityResult(-10000, -10000, mContext.getIntent());
				break;
			case Pause:
				do {
					if (curPageCode >= 0) {
						loginJumped = true;
					}
				} while (false);
				break;
			default:
				break;
		}
	}


	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MoYuLog.i("onActivityResult" + requestCode + resultCode + (data != null ? data.getExtras() : null));

		do {
			// Only the sentinel call from Create with intent data is handled; ordinary activity
			// results are ignored.
			if (requestCode == -10000 && resultCode == -10000 && data != null) {
				Uri url = data.getData();
				do{
					if (url == null) {
						break;
					}
					String scheme = url.getScheme();
					do {
						if (scheme == null) {
							break;
						}
						do {
							// Only the browser login that this plugin opened (curPageCode 0) may sign in.
							if (curPageCode != 0 || !"1".equals(url.getQueryParameter("frombrowse")) || url.getQueryParameter("guid") == null) {
								break;
							}

							// For example, the query frombrowse=1&guid=g1&code=c1 while
							// curPageCode is 0 stores id "g1" and caches code "c1" for the next
							// sign-in through the server.
							loginedGoogleId = url.getQueryParameter("guid");

							SharedPreferences pref = mContext.getSharedPreferences("GoogleCache", Context.MODE_PRIVATE);
							pref.edit().putString("code", url.getQueryParameter("code")).commit();
						} while (false);

						// Answers only when the app actually left for the browser. Page 0 returns
						// the id, or a failure when no guid arrived, and page 1 (disconnect)
						// returns plain success.
						if (loginJumped && curPageCode >= 0) {
							do {
								if (curRequestCode >= 0) {

									if (curPageCode == 0) {
										if (loginedGoogleId != null) {
											MoYuLog.i("loginedGoogleId success");

											PluginUtils.onPluginResultAsync(curRequestCode, InterfacePlugin.ResultType.eResultSuccess, String.format("{\"id\":%s}", JSONObject.quote(loginedGoogleId)));
										} else {
											MoYuLog.i("loginedGoogleId eResultFail");

											PluginUtils.onPluginResultAsync(curRequestCode, InterfacePlugin.ResultType.eResultFail, null);
										}
									} else {
										MoYuLog.i("eResultSuccess");

										PluginUtils.onPluginResultAsync(curRequestCode, InterfacePlugin.ResultType.eResultSuccess, null);
									}
									curRequestCode = -1;
								}
							} while (false);
							loginJumped = false;
							curPageCode = -1;
						}
					} while (false);
				} while (false);
			}
		} while (false);
	}
}
