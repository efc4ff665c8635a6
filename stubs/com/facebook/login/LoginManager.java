/*
 * Stand-in for the Facebook SDK's LoginManager: login opens the stand-in sign-in screen
 * (LoginActivity) for a result. RESULT_OK with a user id signs in with the asked permissions (and
 * the friends the screen gave); RESULT_OK without one is an error; any other result cancels.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    static final int REQUEST_CODE = 0xFB10;
    private static final LoginManager instance = new LoginManager();

    private Set<String> asked = new HashSet<>();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (data == null || data.getStringExtra(LoginActivity.EXTRA_USER_ID) == null) {
                    callback.onError(new FacebookException(data != null && data.hasExtra(LoginActivity.EXTRA_ERROR)
                            ? data.getStringExtra(LoginActivity.EXTRA_ERROR) : "login returned no user"));
                } else {
                    // Every asked permission is granted. The SDK's login can decline some and
                    // reports those in the result and the token.
                    AccessToken.setCurrentAccessToken(new AccessToken(data.getStringExtra(LoginActivity.EXTRA_USER_ID),
                            asked, data.getStringExtra(LoginActivity.EXTRA_FRIENDS)));
                    callback.onSuccess(new LoginResult());
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        asked = new HashSet<>(permissions);
        Intent screen = new Intent(activity, LoginActivity.class)
                .putStringArrayListExtra(LoginActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(screen, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
