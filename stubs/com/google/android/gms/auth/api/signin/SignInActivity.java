// Stand-in for Google Play services' sign-in screen: the player types an account id and signs in, which returns
// RESULT_OK with the id; Back returns RESULT_CANCELED. Either way the result intent carries a status code.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SignInActivity extends Activity {
    public static final String EXTRA_ACCOUNT_ID = "accountId";
    public static final String EXTRA_STATUS = "status";
    static final String EXTRA_EMAIL = "email";
    static final int SIGN_IN_CANCELLED = 12501;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_STATUS, SIGN_IN_CANCELLED));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(getIntent().getBooleanExtra(EXTRA_EMAIL, false)
                ? "Sign in with Google. The game will see your email address." : "Sign in with Google.");
        final EditText account = new EditText(this);
        account.setHint("Account id");
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_STATUS, 0)
                        .putExtra(EXTRA_ACCOUNT_ID, account.getText().toString()));
                finish();
            }
        });
        layout.addView(text);
        layout.addView(account);
        layout.addView(signIn);
        setContentView(layout);
    }
}
