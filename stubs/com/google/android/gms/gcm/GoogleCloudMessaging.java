// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging: registers the app for push
// with the sender ids (a token kept by InstanceID until unregister) and reads a push message's type.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;
    private final SharedPreferences registration;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
        registration = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    public synchronized String register(String... senderIds) throws IOException {
        String senders = TextUtils.join(",", senderIds);
        registration.edit().putString("senders", senders).commit();
        // The token is made and kept on the device and never comes from a server. GCM's register
        // asks its servers for one.
        return InstanceID.getInstance(context).getToken(senders, "GCM", null);
    }

    public synchronized void unregister() throws IOException {
        String senders = registration.getString("senders", null);
        if (senders != null) {
            InstanceID.getInstance(context).deleteToken(senders, "GCM");
            registration.edit().remove("senders").commit();
        }
    }
}
