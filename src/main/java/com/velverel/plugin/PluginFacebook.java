/*
 * Bridges a host plugin framework to the Facebook Android SDK for login, logout, friend lists,
 * sharing and app-event logging. sendCommand accepts one request at a time and records its code in
 * curRequestCode; results go back through PluginUtils.onPluginResultAsync, and the slot is then
 * reset to -1. Share and friend requests pass through loginToFacebook first. Its callback, or a
 * current token that already holds the needed permissions, leads to doAfterRequest, which branches
 * on curRequestType to fetch friends, to fetch the profile and then share, or to fetch the profile
 * for a plain login. The Create lifecycle event must come before any command, because it builds
 * the CallbackManager that login and share callbacks register with and that onActivityResult
 * forwards to.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.velverel.lib.AlphaProgressDialog;
import com.velverel.plugin.helper.MoYuLog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginFacebook implements InterfacePlugin{
  private static final String LOG_TAG = "SocialFacebook";
  private static final String TAG_FACEBOOK = "PluginFacebook";
  protected static boolean bDebug = false;
  private CallbackManager callbackManager;
  /**
   * Request code the share dialog registered its callback under; onActivityResult compares
   * incoming codes against it to spot a share that returned without data.
   */
  private int lastRequestCode;
  /**
   * Guards the LoginManager callback so it is registered only once. That callback reads
   * curRequestType and curRequestCode when it fires, so the single registration serves every later
   * request.
   */
  private boolean m_loginInited = false;

  //等待Dialog取消回调
  private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener(){
      @Override
      public void onCancel(DialogInterface dialog) {
          // Cancelling the loading dialog reports code 2 and frees the request slot. A login's
          // profile that arrives later still reports, but under request code -1; a share after
          // login opens no share.
          PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
          curRequestCode = -1;
          mSpinner = null;
      }
  };

  /**
   * -1 means no request is pending. Any value of 0 or more is the caller's code, which owns the
   * slot until a result is sent for it.
   */
  private int curRequestCode = -1;
  // 用户上下文
  private Activity mContext = null;
  // 等待Dialog
  private ProgressDialog mSpinner = null;

  // 当前登陆账号
  private String lastUid = null;

  /**
   * Chooses what doAfterRequest does after login: 0 reports the profile, 2 fetches friends, 3
   * fetches the profile and then shares.
   */
  private int curRequestType = 0;
  /**
   * Share parameters built by sendCommand under the keys "link", "picture" and "backLink"; cleared
   * when a share or a failed share login finishes.
   */
  private Bundle requestInfos = null;
  /**
   * Share dialog mode read by shareToFacebook: null, "web", "native", "feed", or anything else for
   * automatic.
   */
  private String defaultMode = null;
  
  @Override
  public void setDebugMode(boolean isDebug) {
    bDebug = isDebug;
  }
    
  public PluginFacebook() {
      // Every SDK call that touches UI is posted to this main activity through runOnUiThread, and
      // the activity is also the dialog and logger context.
      mContext = PluginUtils.getInstance().getMainActivity();
      defaultMode = null;
  }
  
  //fb分享到fb
  private void shareToFacebook() {
      //分享到facebook
      mContext.runOnUiThread(new Runnable() {
          @Override
          public void run() {
              // Stays null only if the request was already finished, for example by a share
              // callback that cleared it, in which case nothing is shown.
              if (requestInfos != null) {

                  ShareContent shareContent;
                  // A link takes precedence: when both "url" and "image" were given, the picture
                  // is ignored and a link is shared.
                  if (requestInfos.getString("link") != null) {
                      ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                      builder.setContentUrl(Uri.parse(requestInfos.getString("link")));
                      shareContent = builder.build();
                  }
                  else{
                      //自定义分享
                      Bitmap image = BitmapFactory.decodeFile(requestInfos.getString("picture"));
                      SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
                      // compose simple photo
                      SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
                      builder.addPhoto(photo);
                      shareContent = builder.build();
                  }
                  ShareDialog shareDialog = new ShareDialog(mContext);
                  ShareDialog.Mode mode = defaultMode == null || "web".equals(defaultMode) ? ShareDialog.Mode.WEB
                          : "native".equals(defaultMode) ? ShareDialog.Mode.NATIVE
                          : "feed".equals(defaultMode) ? ShareDialog.Mode.FEED : ShareDialog.Mode.AUTOMATIC;
                  // If the dialog cannot show the built content in the mode it will use and a backLink
                  // was given, the content is replaced by a plain link share of backLink.
                  if(!shareDialog.canShow(shareContent, mode) && requestInfos.getString("backLink") != null) {
                      ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                      builder.setContentUrl(Uri.parse(requestInfos.getString("backLink")));
                      shareContent = builder.build();
                  }
                  // The returned code is stored before registering so that onActivityResult can
                  // match the dialog's activity result against it.
                  lastRequestCode = PluginUtils.getInstance().registerRequestCode(PluginFacebook.this, 3001);
                  shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                      @Override
                      public void onSuccess(Sharer.Result result) {
                          MoYuLog.i("onSuccess"+result.getPostId());
                          // Each share callback reports under curRequestCode, frees the slot and
                          // resets the type and parameters, so the next command starts clean.
                          PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultSuccess, null);
                          curRequestCode = -1;
                          
                          curRequestType = 0;
                          requestInfos = null;
                      }

                      @Override
                      public void onCancel() {
                          MoYuLog.i("onCancel");
                          PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
                          curRequestCode = -1;
                          
                          curRequestType = 0;
                          requestInfos = null;
                      }

                      @Override
                      public void onError(FacebookException e) {
                          MoYuLog.e("onError"+e.toString(), e);
                          PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultFail, e.toString());
                          curRequestCode = -1;
                          
                          curRequestType = 0;
                          requestInfos = null;
                      }
                  }, lastRequestCode);
                  // With defaultMode unset (null), sharing is forced through the web dialog.
                  // "auto", like an unknown mode, lets the SDK choose.
                  if(mode == ShareDialog.Mode.AUTOMATIC){
                      shareDialog.show(shareContent);
                  }
                  else if(mode == ShareDialog.Mode.WEB){
                      //强制使用浏览器分享
                      shareDialog.show(shareContent, ShareDialog.Mode.WEB);
                  } else if (mode == ShareDialog.Mode.NATIVE) {
                      shareDialog.show(shareContent, ShareDialog.Mode.NATIVE);
                  } else if (mode == ShareDialog.Mode.FEED) {
                      shareDialog.show(shareContent, ShareDialog.Mode.FEED);
                  }
              }
          }
      });
  }

  private void showLoading()
  {
      // At most one spinner exists. A second call while it shows is a no-op, and closeLoading or
      // the cancel listener nulls it so the next call builds a fresh one.
      if (mSpinner == null) {
          mSpinner = new AlphaProgressDialog(mContext);
          mSpinner.show();
          // Making it cancelable routes a back-press to mCancelListener, which answers the pending
          // request with code 2.
          mSpinner.setOnCancelListener(mCancelListener);
          mSpinner.setCancelable(true);
      }
  }

  private void closeLoading()
  {
      if (mSpinner != null) {
          mSpinner.dismiss();
          mSpinner = null;
      }
  }

  // 登录成功之后的操作
  private void doAfterRequest() {
      // Runs after a successful login or when the current token already had the permissions. The
      // branch is picked by the type that sendCommand or PluginFacebookGetFriends set.
      if (curRequestType == 2) {
          PluginFacebookGetFriends();
      } else if (curRequestType == 3) {
          showLoading();
          // Captured so the callback can tell whether the request it serves still owns the slot
          // when the Graph answer arrives.
          final int requestCode = curRequestCode;

          AccessToken accesstoken = AccessToken.getCurrentAccessToken();
          GraphRequest request = GraphRequest.newMeRequest(accesstoken,
                                        new GraphRequest.GraphJSONObjectCallback() {
                                            @Override
                                            public void onCompleted(
                                                    JSONObject me,
                                                    GraphResponse response) {
                                                // Cancelling the loading dialog answered this request:
                                                // no share opens, and a newer request is left alone.
                                                if (curRequestCode != requestCode) {
                                                    return;
                                                }
                                                // A Graph error ends the share with a failure; the
                                                // dialog is never opened and the share parameters
                                                // are dropped.
                                                if (response.getError() != null) {
                                                    PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultFail, response.getError().toString());
                                                    curRequestCode = -1;
                                                    curRequestType = 0;
                                                    requestInfos = null;
                                                } else {
                                                    // optString yields an empty string when "id" is
                                                    // absent, so lastUid is never left null on this
                                                    // path.
                                                    lastUid = me.optString("id");
                                                    shareToFacebook();
                                                }
                                                // Runs on both the error and success branches, so
                                                // the spinner never outlives the profile request.
                                                closeLoading();
                                            }
                                        });
          // Asks the me-request for these profile fields only; they make up the JSON object passed
          // on success.
          request.getParameters().putString("fields", "id,name,email,picture");
          request.executeAsync();
      } else {
          // A uid cached from an earlier login answers at once with a small JSON object, e.g.
          // lastUid "123" gives {"id":"123"}. The slot is freed, and the profile is still
          // refreshed below.
          if (lastUid != null) {
              MoYuLog.i("success id"+lastUid);
              PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultSuccess, String.format("{\"id\":\"%s\"}", lastUid));
              curRequestCode = -1;
          }
          showLoading();
          final int requestCode = curRequestCode;

          AccessToken accesstoken = AccessToken.getCurrentAccessToken();
          GraphRequest request = GraphRequest.newMeRequest(accesstoken,
                                      new GraphRequest.GraphJSONObjectCallback() {
                                          @Override
                                          public void onCompleted(
                                                  JSONObject me,
                                                  GraphResponse response) {
                                              // The answer goes to the login that asked for the
                                              // profile. When that login was already answered (a
                                              // cached uid, or the loading dialog cancelled), it
                                              // goes under request code -1 and a newer request
                                              // keeps its slot.
                                              int code = curRequestCode == requestCode ? requestCode : -1;
                                              if (response.getError() != null) {
                                                  MoYuLog.i("loginToFacebook getError");
                                                  PluginUtils.onPluginResultAsync(code, ResultType.eResultFail, response.getError().toString());
                                              } else {
                                                  MoYuLog.i("loginToFacebook"+me.toString());
                                                  lastUid = me.optString("id");
                                                  PluginUtils.onPluginResultAsync(code, ResultType.eResultSuccess, me.toString());
                                              }
                                              // Only a login that still owned the slot frees it.
                                              // An answer sent under -1 leaves curRequestCode as
                                              // another request set it.
                                              if (code >= 0) {
                                                  curRequestCode = -1;
                                              }
                                              closeLoading();
                                          }
                                      });
          request.getParameters().putString("fields", "id,name,email,picture");
          request.executeAsync();

      }
  }

  private void loginToFacebook(){
      mContext.runOnUiThread(new Runnable() {
          @Override
          public void run() {
              //授权类型
              List<String> permissionsList = new ArrayList<>();
              // A share asks only for public_profile. Login and friend requests also need
              // user_friends and email.
              permissionsList.add("public_profile");
              if (curRequestType != 3) {
                  permissionsList.add("user_friends");
                  permissionsList.add("email");
              }
              Set<String> permissions = Collections.unmodifiableSet(new HashSet<>(permissionsList));

              AccessToken accesstoken = AccessToken.getCurrentAccessToken();
              MoYuLog.i("loginToFacebook()");
              if(!PluginFacebook.this.m_loginInited){
                  PluginFacebook.this.m_loginInited = true;
                  LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                      @Override
                      public void onSuccess(LoginResult loginResult) {
                          // The result object is not read; doAfterRequest works from the SDK's
                          // current access token instead.
                          doAfterRequest();
                      }

                      @Override
                      public void onCancel() {
                          // Clearing the cached uid means the next successful login cannot answer
                          // early from a stale id.
                          lastUid = null;
                          PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
                          curRequestCode = -1;
                          
                          curRequestType = 0;
                          requestInfos = null;
                      }

                      @Override
                      public void onError(FacebookException e) {
                          MoYuLog.e(e.toString(), e);
                          lastUid = null;
                          PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultFail, e.toString());
                          curRequestCode = -1;

                          curRequestType = 0;
                          requestInfos = null;
                      }
                  });
              }
              
              // The login dialog is skipped when the current token already holds every needed
              // permission. A token from a full login covers a later share, but a share-only token
              // lacks user_friends and email, so a later login prompts again.
              if(accesstoken!=null && accesstoken.getPermissions().containsAll(permissions)){
                 doAfterRequest();
              }
              else{
                  MoYuLog.i("logInWithReadPermissions(mContext, permissions)");
                  LoginManager.getInstance().logInWithReadPermissions(mContext, permissions);
              }
          }
      });
  }

  private void logoutFacebook() {
      mContext.runOnUiThread(new Runnable() {
          @Override
          public void run() {
              // The cached uid is dropped even when no token exists. The SDK logout runs only when
              // there is a token to revoke.
              lastUid = null;
              AccessToken accesstoken = AccessToken.getCurrentAccessToken();
              if (accesstoken != null) {
                  LoginManager.getInstance().logOut();
              }
              // Logout always reports success and frees the slot, whether or not a session
              // existed.
              PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultSuccess, null);
              curRequestCode = -1;
          }
      });
  }

  @Override
  public int getPluginFunc() {
      return 26;
  }

  @Override
  public String getPluginInfo() {
      return "Brief:Android Facebook Plugin; PluginVersion:0.1; SDK Version:"+FacebookSdk.getSdkVersion()+"; Platform:Android; Programmer:dev";
  }

  @Override
  public void changeConfigs(JSONObject params) {
      // Only "defaultMode" is read; a missing key or a JSONException keeps the previous mode.
      if (params != null && params.has("defaultMode"))
      {
          try {
            defaultMode = params.getString("defaultMode");
          } catch (JSONException e) {
            e.printStackTrace();
          }
      }
  }

  @Override
  public void sendCommand(int requestCode, int func, JSONObject params) {
      // A command arriving while another is pending is refused with code 2 under its own request
      // code. E.g. with 7 pending, sendCommand(8, ...) answers 8 at once and 7 keeps the slot.
      if (curRequestCode >= 0) {
          PluginUtils.onPluginResultAsync(requestCode, 2, null);
          return;
      }
      MoYuLog.i("PluginFacebook sendCommand ");
      curRequestCode = requestCode;
      if (func == 1) {
          // Built in a local Bundle and only stored in the field after parsing. A JSONException
          // part-way keeps the keys already put, and the share still proceeds.
          Bundle requestInfos = new Bundle();
          try {
              if(params.has("url")){
                  requestInfos.putString("link", params.getString("url"));
              } 
              if(params.has("image")){
                  String image = params.getString("image");
                  requestInfos.putString("picture", image);

                  // "backUrl" is read only together with "image", since the link fallback applies
                  // when a photo share cannot be shown.
                  if(params.has("backUrl")){
                      requestInfos.putString("backLink", params.getString("backUrl"));
                  }
              }

          } catch (JSONException e) {
              e.printStackTrace();
          }
          // Type 3 makes the login step, or an already sufficient token, continue into the profile
          // fetch and share.
          curRequestType = 3;
          this.requestInfos = requestInfos;
          loginToFacebook();
      } else if (func == 4) {
          
          // Resetting the type to 0 makes a plain login report the profile. Logout and getFriends
          // return early and take their own paths.
          curRequestType = 0;
          if (params != null) {
              try {
                  if (params.has("logout") && params.getBoolean("logout")) {
                      MoYuLog.i("logoutFacebook()");
                      logoutFacebook();
                      return;
                  } else if (params.has("getFriends") && params.getBoolean("getFriends")) {
                      MoYuLog.i("PluginFacebookGetFriends()");
                      PluginFacebookGetFriends();
                      return;
                  }
                  if (params.has("rtype")) { }
                  
              } catch (JSONException e) {
                  e.printStackTrace();
              }
          }
          loginToFacebook();
      } else if (func == 3) {
          try {
              // Named events map to the SDK's standard event names with one parameter each. Any
              // other name is logged as a custom event carrying every key of the "params" object.
              String event = params.getString("event");
              AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
              Bundle bparams = new Bundle();
              switch (event) {
                  case "PreAchievement": {
                      bparams.putString("fb_description", params.optString("params"));
                      logger.logEvent("fb_mobile_achievement_unlocked", bparams);
                      break;
                  }
                  case "PreTutorial": {
                      bparams.putString("fb_content_id", params.optString("params"));
                      bparams.putInt("fb_success", 1);
                      logger.logEvent("fb_mobile_tutorial_completion", bparams);
                      break;
                  }
                  case "PreUserLevel": {
                      bparams.putString("fb_level", params.optString("params"));
                      logger.logEvent("fb_mobile_level_achieved", bparams);
                      break;
                  }
                  case "PrePaymentInfo": {
                      // getInt needs a number, or a numeric string, under "params"; otherwise a
                      // JSONException is caught below and no event is logged.
                      bparams.putInt("fb_success", params.getInt("params"));
                      logger.logEvent("fb_mobile_add_payment_info", bparams);
                      break;
                  }
                  case "PreRegister": {
                      bparams.putString("fb_registration_method", params.optString("params"));
                      logger.logEvent("fb_mobile_complete_registration", bparams);
                      break;
                  }
                  case "PrePurchase": {
                      //支付类
                      JSONObject json = params.getJSONObject("params");
                      bparams.putString("fb_content_id", json.optString("itemId"));
                      // BigDecimal.valueOf keeps the decimal text of the double, e.g. 0.99 stays
                      // 0.99. Currency.getInstance takes an ISO 4217 code such as "USD" and throws
                      // IllegalArgumentException for unknown codes, which the catch below absorbs.
                      logger.logPurchase(BigDecimal.valueOf(json.getDouble("price")),
                              Currency.getInstance(json.getString("currency")), bparams);
                      break;
                  }
                  default: {
                      JSONObject json = params.getJSONObject("params");
                      Iterator<String> jsonkeys = json.keys();
                      while (jsonkeys.hasNext()) {
                          String key = jsonkeys.next();
                          // getString converts non-string values to text, so {"score":10} is sent
                          // as the string "10".
                          String v = json.getString(key);
                          bparams.putString(key, v);
                      }
                      logger.logEvent(event, bparams);
                      break;
                  }
              }

          } catch (JSONException | IllegalArgumentException e) {
              e.printStackTrace();
          }
          // Reached even after a caught exception, so event logging always reports success and
          // frees the slot.
          PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultSuccess, null);
          curRequestCode = -1;
      } else {
          // Unknown function numbers are answered with code 1 and the slot is freed.
          PluginUtils.onPluginResultAsync(curRequestCode, 1, null);
          curRequestCode = -1;
      }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Must run first so login and share callbacks can answer. If one did, curRequestCode is
      // already -1 and the check below does nothing.
      callbackManager.onActivityResult(requestCode, resultCode, data);
      // A share dialog that returns with no intent data while the request is still pending is
      // answered as cancelled (code 2).
      if (requestCode == lastRequestCode && data==null && curRequestCode >= 0) {
          PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
          curRequestCode = -1;
      }
  }

  @Override
  public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle param) {
    // Only Create is handled, and it must arrive before any command, because callbackManager is
    // null until then.
    switch (lifeCycle) {
        case Create:
            PluginFacebookInit();
            break;
        default:
            break;
    }
  }

  private void PluginFacebookInit() {
      MoYuLog.i("PluginFacebookInit()");
      callbackManager = CallbackManager.Factory.create();
  }

  private void PluginFacebookGetFriends() {
      AccessToken accesstoken = AccessToken.getCurrentAccessToken();
      // Without a token, the request type is set to 2 and login runs first, then doAfterRequest
      // fetches the friends. A Graph error is reported as a failure, and the slot is freed.
      if (accesstoken != null) {
          // The friends list arrives as a JSON array and is passed to the caller as its string
          // form, with each entry limited to the fields set below.
          GraphRequest request = GraphRequest.newMyFriendsRequest(accesstoken,
                                    new GraphRequest.GraphJSONArrayCallback() {
                                        @Override
                                        public void onCompleted(JSONArray jsonArray, GraphResponse response) {
                                            if (response.getError() != null) {
                                                MoYuLog.i("PluginFacebookGetFriends getError");
                                                PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultFail, response.getError().toString());
                                            } else {
                                                MoYuLog.i("PluginFacebookGetFriends success"+jsonArray.toString());
                                                PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultSuccess, jsonArray.toString());
                                            }
                                            
                                            // Both outcomes reset the type to 0 and free the slot,
                                            // so a friends request started through login does not
                                            // loop back here.
                                            curRequestType = 0;
                                            curRequestCode = -1;
                                        }
                                    });
          request.getParameters().putString("fields", "id,name,picture");
          request.executeAsync();
      } else {
          // Once login succeeds, doAfterRequest sees type 2 and calls this method again, now with
          // a token.
          curRequestType = 2;
          loginToFacebook();
      }
  }


}
