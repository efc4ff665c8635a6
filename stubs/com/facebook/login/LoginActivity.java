/*
 * Stand-in for Facebook's sign-in screen (the Facebook app or its web login): shows the asked
 * permissions, takes a user id and answers it as the activity result; Cancel cancels.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoginActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_FRIENDS = "friends";
    public static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView asked = new TextView(this);
        asked.setText("Permissions: " + getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS));
        final EditText userId = new EditText(this);
        userId.setHint("user id");
        Button login = new Button(this);
        login.setText("Log in");
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any text, even empty, becomes the user id; no account is checked, unlike a real
                // Facebook login.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_USER_ID, userId.getText().toString()));
                finish();
            }
        });
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(asked);
        layout.addView(userId);
        layout.addView(login);
        layout.addView(cancel);
        setContentView(layout);
    }
}
