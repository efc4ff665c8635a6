/*
 * Checks the manifest's push wiring under Robolectric. A GCM RECEIVE message is delivered by hand
 * to each receiver the manifest declares for it, and the notifications they post are read from the
 * shadow NotificationManager. The token-refresh service found for the InstanceID action is started
 * the same way, and its AppsFlyer log line is compared with the token InstanceID returns. No
 * activity is launched.
 */
package com.velverel.zclash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.iid.InstanceID;
import com.velverel.Engine;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GooglePushTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Delivers a GCM message as the system does, to the receivers the manifest names for it. */
    private List<Notification> push(String... extras) throws Exception {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come as key, value pairs, so an odd number of arguments throws at extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(message, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, message);
        }
        // Returns all notifications posted so far, so within one test a later push's list also
        // holds earlier ones.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushShowsANotificationThatOpensTheGame() throws Exception {
        Notification shown = push("title", "Raid", "message", "Your base is under attack").get(0);
        assertEquals("Raid", shadowOf(shown).getContentTitle());
        assertEquals("Your base is under attack", shadowOf(shown).getContentText());
        assertEquals(NozomiActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushWithoutTitleOrWithUnknownClass() throws Exception {
        // Naming a class that does not exist posts nothing. Without a title, the title falls back
        // to "ZClash".
        assertEquals(0, push("message", "m", "class", "com.velverel.zclash.NoSuchActivity").size());
        assertEquals("ZClash", shadowOf(push("message", "m").get(0)).getContentTitle());
    }

    @Test
    public void tokenRefreshGoesToAppsFlyerUninstallTracking() throws Exception {
        Intent refresh = new Intent("com.google.android.gms.iid.InstanceID").setPackage(app.getPackageName());
        ResolveInfo service = app.getPackageManager().queryIntentServices(refresh, 0).get(0);
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), refresh).create().startCommand(0, 1);
        // Read back with the same sender id and scope, so it is the token the service passed to
        // AppsFlyer.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.af_sender_id), "GCM", null);
        assertEquals(Arrays.asList("updateServerUninstallToken " + token), Engine.logged("AppsFlyer"));
    }
}
