/*
 * Drives PluginFacebook through login, logout, friend lists, sharing and app events on a
 * Robolectric NozomiActivity. answer replies to each screen the plugin opened for a result, and
 * the extras on the reply intent (user_id, friends, error, post_id) decide the outcome. AsyncTask
 * work goes to a PausedExecutorService and does nothing until engine runs it all and then pumps
 * the GL thread, where answers reach Engine.received. Engine.received keeps growing within a test,
 * so later calls to engine return every earlier answer as well.
 */
package com.velverel.plugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.velverel.Engine;
import com.velverel.zclash.NozomiActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PluginFacebookTest {
    /**
     * AsyncTask work waits here until runAll. The executor is installed in launch before the
     * activity is built, so none of that work runs early.
     */
    private final PausedExecutorService graph = new PausedExecutorService();
    private ActivityController<NozomiActivity> game;
    private NozomiActivity activity;
    private InterfacePlugin facebook;

    @Before
    public void launch() {
        ShadowPausedAsyncTask.overrideExecutor(graph);
        game = Robolectric.buildActivity(NozomiActivity.class).setup();
        activity = game.get();
        facebook = PluginUtils.loadPlugin("com/velverel/plugin/PluginFacebook");
        Engine.forget();
    }

    @After
    public void endGame() {
        // Logging out clears the current access token, which would otherwise let the next test
        // skip the login screen.
        LoginManager.getInstance().logOut();
        game.pause().stop().destroy();
        graph.shutdown();
    }

    /** Lets the graph requests and then the GL thread run; gives what reached the engine. */
    private List<String> engine() {
        // Background work runs first so that the results it posts can be delivered by the GL pump
        // that follows.
        graph.runAll();
        Engine.runGLThread();
        return Engine.received();
    }

    /** The screen the plugin opened answers; gives the intent that opened it. */
    private Intent answer(int resultCode, Intent data) {
        // This takes the oldest screen that has not been answered yet, and it throws if no screen
        // was started.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).callOnActivityResult(screen.requestCode, resultCode, data);
        return screen.intent;
    }

    private static Intent user(String id) {
        return new Intent().putExtra("user_id", id);
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    @Test
    public void loginAnswersTheProfile() throws Exception {
        // Function 4 logs in and answers with the profile built from user_id.
        facebook.sendCommand(601, 4, json("{}"));
        answer(Activity.RESULT_OK, user("42"));
        assertEquals(asList("onPluginResult 601 0 {\"id\":\"42\"}"), engine());
    }

    @Test
    public void loginCancelErrorBusySignedInAndCancelledLoading() throws Exception {
        facebook.sendCommand(602, 4, null);
        // This request arrives while 602's login screen is open and is answered 2 at once, so its
        // answer comes first.
        facebook.sendCommand(603, 4, null);
        answer(Activity.RESULT_CANCELED, null);
        facebook.sendCommand(604, 4, null);
        // An error extra is answered 4 with the FacebookException text.
        answer(Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
        facebook.sendCommand(605, 4, null);
        answer(Activity.RESULT_OK, user("42"));
        // Cancelling the loading dialog answers 605 with 2, yet the profile still arrives later
        // under request id -1.
        ShadowDialog.getLatestDialog().cancel();
        Engine.runGLThread();
        engine();
        // the token holds public_profile, user_friends and email: no login screen
        facebook.sendCommand(606, 4, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(asList("onPluginResult 603 2 null", "onPluginResult 602 2 null",
                "onPluginResult 604 4 com.facebook.FacebookException: denied", "onPluginResult 605 2 null",
                "onPluginResult -1 0 {\"id\":\"42\"}", "onPluginResult 606 0 {\"id\":\"42\"}",
                "onPluginResult -1 0 {\"id\":\"42\"}"), engine());
    }

    @Test
    public void aLateProfileAnswersOnlyItsOwnLogin() throws Exception {
        // Sharing without a token logs in first, and cancelling the loading dialog answers 619
        // with 2.
        facebook.sendCommand(619, 1, json("{\"url\":\"http://game/invite\"}"));
        answer(Activity.RESULT_OK, user("42"));
        ShadowDialog.getLatestDialog().cancel();
        Engine.runGLThread();
        facebook.sendCommand(620, 4, null);
        engine();
        // "none" is not a JSON array, but it only fails later, when the friends are asked for.
        answer(Activity.RESULT_OK, user("42").putExtra("friends", "none"));
        engine();
        facebook.sendCommand(621, 4, null);
        // 621 is answered from the token with no screen. 622 fails parsing the stored "none" and
        // gets 4 with the JSONException text.
        facebook.sendCommand(622, 4, json("{\"getFriends\":true}"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(asList("onPluginResult 619 2 null", "onPluginResult 620 0 {\"id\":\"42\"}",
                "onPluginResult 621 0 {\"id\":\"42\"}", "onPluginResult -1 0 {\"id\":\"42\"}",
                "onPluginResult 622 4 com.facebook.FacebookException: org.json.JSONException: Value none"
                + " of type java.lang.String cannot be converted to JSONArray"), engine());
    }

    @Test
    public void logoutSignsOut() throws Exception {
        facebook.sendCommand(607, 4, null);
        answer(Activity.RESULT_OK, user("42"));
        engine();
        // Logout clears the token at once. Its answer is the second one overall, after 607's
        // profile.
        facebook.sendCommand(608, 4, json("{\"logout\":true}"));
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("onPluginResult 608 0 null", engine().get(1));
    }

    @Test
    public void friendsLogInFirstWithoutAToken() throws Exception {
        facebook.sendCommand(609, 4, json("{\"getFriends\":true}"));
        // A friends extra that holds a JSON array is returned as given, and 610 reuses it from the
        // token without a screen.
        answer(Activity.RESULT_OK, user("42").putExtra("friends", "[{\"id\":\"7\"}]"));
        engine();
        facebook.sendCommand(610, 4, json("{\"getFriends\":true}"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(asList("onPluginResult 609 0 [{\"id\":\"7\"}]", "onPluginResult 610 0 [{\"id\":\"7\"}]"), engine());
    }

    @Test
    public void shareALink() throws Exception {
        facebook.sendCommand(611, 1, json("{\"url\":\"http://game/invite\"}"));
        answer(Activity.RESULT_OK, user("42"));
        engine();
        // The share screen opens only after the login screen has been answered, and it carries the
        // link in WEB mode by default.
        Intent share = answer(Activity.RESULT_OK, new Intent().putExtra("post_id", "p1"));
        assertEquals("http://game/invite", share.getStringExtra("link"));
        assertEquals("WEB", share.getStringExtra("mode"));
        assertEquals(asList("onPluginResult 611 0 null"), engine());
    }

    @Test
    public void sharePhotoBackLinkModesCancelAndNoData() throws Exception {
        File image = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 3×2 PNG, so a width of 3 identifies this image in the shared photos later.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        JSONObject photo = new JSONObject().put("image", image.getPath()).put("backUrl", "http://game/back");
        // defaultMode native turns into share mode NATIVE.
        facebook.changeConfigs(json("{\"defaultMode\":\"native\"}"));
        facebook.sendCommand(612, 1, photo);
        answer(Activity.RESULT_OK, user("42"));
        engine();
        // no Facebook app: the photo can't show, the back link is shared
        Intent share = answer(Activity.RESULT_CANCELED, new Intent());
        assertEquals("http://game/back", share.getStringExtra("link"));
        assertEquals("NATIVE", share.getStringExtra("mode"));

        PackageInfo app = new PackageInfo();
        app.packageName = "com.facebook.katana";
        // Installing this package lets the auto mode share the photo itself rather than the back
        // link.
        shadowOf(activity.getPackageManager()).installPackage(app);
        facebook.changeConfigs(json("{\"defaultMode\":\"auto\"}"));
        facebook.sendCommand(613, 1, photo);
        engine();
        // An OK result with no data is still answered 2, just like the cancelled shares.
        share = answer(Activity.RESULT_OK, null);
        assertEquals(3, share.<Bitmap>getParcelableArrayListExtra("photos").get(0).getWidth());
        assertEquals("AUTOMATIC", share.getStringExtra("mode"));
        // the web dialog can't show a photo even with the app: the back link is shared
        facebook.changeConfigs(json("{\"defaultMode\":\"web\"}"));
        facebook.sendCommand(618, 1, photo);
        engine();
        assertEquals("http://game/back", answer(Activity.RESULT_CANCELED, new Intent()).getStringExtra("link"));
        assertEquals(asList("onPluginResult 612 2 null", "onPluginResult 613 2 null", "onPluginResult 618 2 null"), engine());
    }

    @Test
    public void appEventsAreLogged() throws Exception {
        // The string params "12" becomes fb_level. The event is logged at once, while the answer
        // waits for the GL pump.
        facebook.sendCommand(614, 3, json("{\"event\":\"PreUserLevel\",\"params\":\"12\"}"));
        assertEquals(asList("logEvent fb_mobile_level_achieved {fb_level=12}"), Engine.logged("Facebook"));
        assertEquals(asList("onPluginResult 614 0 null"), engine());
    }

    @Test
    public void appEventsTakeFacebookNamesOrTheirOwn() throws Exception {
        // Each entry is spliced between {"event":" and "}. Object params end with ,"x":" so that
        // the closing "} finishes a dummy x field, as in
        // {"event":"Raid","params":{"stars":3},"x":""}.
        for (String event : new String[] {"PreAchievement\",\"params\":\"boss", "PreTutorial\",\"params\":\"t1",
                "PrePaymentInfo\",\"params\":\"1", "PreRegister\",\"params\":\"mail",
                "PrePurchase\",\"params\":{\"itemId\":\"gem\",\"price\":1.99,\"currency\":\"USD\"},\"x\":\"",
                "Raid\",\"params\":{\"stars\":3},\"x\":\""}) {
            facebook.sendCommand(615, 3, json("{\"event\":\"" + event + "\"}"));
        }
        // Each Pre event maps to a named Facebook event, and tutorial and payment info add
        // fb_success=1. PrePurchase becomes logPurchase with price and currency, and unknown
        // events keep their own name and params.
        assertEquals(asList("logEvent fb_mobile_achievement_unlocked {fb_description=boss}",
                "logEvent fb_mobile_tutorial_completion {fb_content_id=t1, fb_success=1}",
                "logEvent fb_mobile_add_payment_info {fb_success=1}",
                "logEvent fb_mobile_complete_registration {fb_registration_method=mail}",
                "logPurchase 1.99 USD {fb_content_id=gem}", "logEvent Raid {stars=3}"), Engine.logged("Facebook"));
        assertEquals(Collections.nCopies(6, "onPluginResult 615 0 null"), engine());
    }

    @Test
    public void badPurchasesAndUnknownFunctionsAreAnsweredAndFreeTheSlot() throws Exception {
        // A purchase without a price, or with a lowercase currency, is still answered 0.
        facebook.sendCommand(616, 3, json("{\"event\":\"PrePurchase\",\"params\":{\"itemId\":\"gem_pack_3\",\"currency\":\"EUR\"}}"));
        facebook.sendCommand(617, 3, json("{\"event\":\"PrePurchase\",\"params\":{\"price\":1,\"currency\":\"usd\"}}"));
        // An unknown function is answered 1, and 624 is still answered afterwards, so no request
        // is left holding the plugin.
        facebook.sendCommand(623, 2, null);
        facebook.sendCommand(624, 3, json("{\"event\":\"PreUserLevel\",\"params\":\"12\"}"));
        assertEquals(asList("onPluginResult 616 0 null", "onPluginResult 617 0 null", "onPluginResult 623 1 null",
                "onPluginResult 624 0 null"), engine());
    }
}
