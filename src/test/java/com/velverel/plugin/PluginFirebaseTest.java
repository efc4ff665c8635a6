/*
 * Tests the Firebase plugin in a Robolectric-run game: the token handed to the engine at launch,
 * the dynamic link opened from the launch intent, the ctypes mapped to analytics log lines, and
 * how a pending request is answered. Each event goes in as request 7800, function 3, with a ctype
 * and its params, and the test compares the lines recorded by Engine.logged("FirebaseAnalytics").
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.iid.FirebaseInstanceId;
import com.velverel.Engine;
import com.velverel.zclash.NozomiActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PluginFirebaseTest {
    private ActivityController<NozomiActivity> game;

    private NozomiActivity launch(Intent intent) {
        game = Robolectric.buildActivity(NozomiActivity.class, intent).setup();
        // Runs the GL thread once so the messages posted during start-up reach Engine.received().
        Engine.runGLThread();
        return game.get();
    }

    @After
    public void endGame() {
        game.pause().stop().destroy();
    }

    private static void send(int requestCode, int func, String json) throws Exception {
        // The plugin is loaded again for each command; PluginUtilsTest expects loadPlugin to
        // return the same instance for a name.
        PluginUtils.loadPlugin("com/velverel/plugin/PluginFirebase").sendCommand(requestCode, func, new JSONObject(json));
    }

    private static void event(String ctype, String params) throws Exception {
        send(7800, 3, "{ctype:'" + ctype + "',params:" + params + "}");
    }

    @Test
    public void launchHandsOnTheTokenAndOpensTheDynamicLink() {
        NozomiActivity plain = launch(null);
        String token = FirebaseInstanceId.getInstance().getToken();
        // A plain launch sends the engine exactly one line, the device token.
        assertEquals(Arrays.asList("setDeviceInfo fireBaseToken " + token), Engine.received());
        assertNull(shadowOf(plain).getNextStartedActivity());
        game.pause().stop().destroy();

        Intent linked = new Intent(Intent.ACTION_VIEW, Uri.parse("zclash://open?link=zclash%3A%2F%2Fgift%2F7"));
        Intent opened = shadowOf(launch(linked)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("zclash://gift/7"), opened.getData());
    }

    @Test
    public void eventsReachAnalytics() throws Exception {
        launch(null);
        List<String> expected = new ArrayList<>();
        for (String pf : new String[] {"gg", "fb", "wc", "c47"}) {
            event(pf + "registration", "{pf:'" + pf + "x'}");
            // Each registration ctype is logged as GP_<ctype>, and its pf parameter is logged
            // under the ctype as key.
            expected.add("logEvent GP_" + pf + "registration {" + pf + "registration=" + pf + "x}");
        }
        event("prebuy", "{itemId:'gem1',currency:'USD',price:'1.99'}");
        event("overbuy", "{itemId:'gem1',currency:'USD',price:'1.99',success:1}");
        // An overbuy with success 0 logs nothing, so only two purchase lines are expected.
        event("overbuy", "{itemId:'gem2',currency:'USD',price:'2.99',success:0}");
        expected.addAll(Arrays.asList("logEvent begin_checkout {currency=USD, item_id=gem1, price=1.99}",
                "logEvent ecommerce_purchase {currency=USD, item_id=gem1, price=1.99}"));
        assertEquals(expected, Engine.logged("FirebaseAnalytics"));
    }

    @Test
    public void eventNamesFollowTheirCtype() throws Exception {
        launch(null);
        event("baseachieved", "{level:5}");
        event("tutorial", "{gid:'g1'}");
        event("userinfo", "{uid:'u7'}");
        event("dayretention", "{day:3}");
        event("goldnums", "{gold:20}");
        event("login", "{a:1}");
        event("onlinereward", "{a:2}");
        event("dailypoints", "{a:3}");
        // register logs nothing; ten events yield ten lines only because userinfo yields two, a
        // user property and GP_custom_active.
        event("register", "{a:4}");
        event("shop", "{tab:'gold'}");
        assertEquals(Arrays.asList("logEvent level_up {level=5}", "logEvent tutorial_complete {content=g1}",
                "setUserProperty uid u7", "logEvent GP_custom_active {uid=u7}",
                "logEvent GP_custom_3dayretention {day=3}", "logEvent GP_custom_20Kgoldnumber {gold=20}",
                "logEvent GP_custom_loginloading {a=1}", "logEvent GP_custom_3onlinereward {a=2}",
                "logEvent GP_custom_350dailytask {a=3}", "logEvent shop {tab=gold}"), Engine.logged("FirebaseAnalytics"));
    }

    @Test
    public void thePendingRequestIsAnsweredByTheNextEvent() throws Exception {
        launch(null);
        // Function 5 is left pending, and a second one (7802) is answered at once with status 2.
        send(7801, 5, "{}");
        send(7802, 5, "{}");
        Engine.runGLThread();
        event("shop", "{tab:'gold'}");
        Engine.runGLThread();
        List<String> received = Engine.received();
        // The first line received is the launch token, so it is skipped; the pending 7801 is
        // answered with 0 once the shop event arrives.
        assertEquals(Arrays.asList("onPluginResult 7802 2 null", "onPluginResult 7801 0 null"), received.subList(1, received.size()));
    }
}
