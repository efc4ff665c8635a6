// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient: the sign-in screen's
// intent, and sign-out and revoke, whose Tasks complete at once.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInActivity.class).putExtra(SignInActivity.EXTRA_EMAIL, options.email);
    }

    /**
     * Clears nothing and succeeds at once, unlike the real sign-out.
     */
    public Task<Void> signOut() {
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }

    public Task<Void> revokeAccess() {
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}
