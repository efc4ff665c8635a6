/*
 * Stand-in for Facebook's share screen (the Facebook app or its web dialog): shows what is shared
 * and in which mode; Post answers a new post id as the activity result, Cancel cancels.
 */
package com.facebook.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

public class ShareActivity extends Activity {
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_LINK = "link";
    public static final String EXTRA_PHOTOS = "photos";
    public static final String EXTRA_POST_ID = "post_id";
    public static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView content = new TextView(this);
        Intent asked = getIntent();
        content.setText(asked.getStringExtra(EXTRA_MODE) + ": " + (asked.hasExtra(EXTRA_LINK)
                ? asked.getStringExtra(EXTRA_LINK) : asked.getParcelableArrayListExtra(EXTRA_PHOTOS).size() + " photo(s)"));
        Button post = new Button(this);
        post.setText("Post");
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each post gives a fresh random id and nothing is posted, unlike Facebook's
                // dialog.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_POST_ID, UUID.randomUUID().toString()));
                finish();
            }
        });
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        });
        layout.addView(content);
        layout.addView(post);
        layout.addView(cancel);
        setContentView(layout);
    }
}
