// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignIn: makes the client and reads
// the sign-in screen's result (SignInActivity): an account id in it means signed in, anything else fails.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    static final int SIGN_IN_FAILED = 12500;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Task<GoogleSignInAccount> task = new Task<>();
        String id = data == null ? null : data.getStringExtra(SignInActivity.EXTRA_ACCOUNT_ID);
        if (id != null) {
            task.setResult(new GoogleSignInAccount(id));
        } else {
            int status = data == null ? SIGN_IN_FAILED : data.getIntExtra(SignInActivity.EXTRA_STATUS, SIGN_IN_FAILED);
            task.setException(new ApiException(status == 0 ? SIGN_IN_FAILED : status, "sign-in failed"));
        }
        return task;
    }
}
