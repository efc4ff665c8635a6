/*
 * Tests the Google sign-in plugin in a Robolectric-run game, with Play services installed as a
 * fake package or left out. A login starts SignInActivity for a result; the test ends it with
 * finishSignIn, and the plugin answers with status 0 and the account id, 2 for a cancel or a
 * second login, or 4 with code 2 for a failed status. The static call and answer helpers poll
 * Engine.received() on the GL thread, and the Google account test uses them too.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.auth.api.signin.SignInActivity;
import com.velverel.Engine;
import com.velverel.zclash.NozomiActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PluginGooglePlusTest {
    private ActivityController<NozomiActivity> game;
    private NozomiActivity activity;
    private InterfacePlugin plus;

    private void launch(boolean playServices) throws Exception {
        if (playServices) {
            PackageInfo gms = new PackageInfo();
            // Installing a package with this name makes the plugin find Play services.
            gms.packageName = "com.google.android.gms";
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        }
        game = Robolectric.buildActivity(NozomiActivity.class).setup();
        activity = game.get();
        plus = PluginUtils.loadPlugin("com/velverel/plugin/PluginGooglePlus");
        plus.changeConfigs(new JSONObject("{\"SenderId\":\"s1\"}"));
    }

    @After
    public void endGame() {
        game.pause().stop().destroy();
    }

    /** Sends a command and returns what the engine got for it, waiting for background work. */
    static String call(InterfacePlugin plugin, int req, int func, String params) throws Exception {
        plugin.sendCommand(req, func, params == null ? null : new JSONObject(params));
        return answer(req);
    }

    static String answer(int req) throws Exception {
        // Polls up to 500 × 10 ms, running the GL thread each time so posted results reach the
        // engine; returns null if none comes.
        for (int i = 0; i < 500; i++) {
            Engine.runGLThread();
            List<String> got = Engine.received();
            // Searches newest first, so when a request code is answered more than once the latest
            // answer is returned.
            for (int j = got.size() - 1; j >= 0; j--) {
                if (got.get(j).startsWith("onPluginResult " + req + " ")) return got.get(j);
            }
            Thread.sleep(10);
        }
        return null;
    }

    private void finishSignIn(int resultCode, Intent data) {
        // Takes the next activity started for a result and delivers the result with its own
        // request code, so each call consumes one started activity.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, resultCode, data);
    }

    @Test
    public void loginSignsInThroughTheSignInScreen() throws Exception {
        launch(true);
        plus.sendCommand(801, 4, new JSONObject("{\"click\":true}"));
        // peek leaves the started activity in place for finishSignIn to consume.
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        finishSignIn(Activity.RESULT_OK, new Intent().putExtra(SignInActivity.EXTRA_STATUS, 0).putExtra(SignInActivity.EXTRA_ACCOUNT_ID, "a7"));
        assertEquals("onPluginResult 801 0 {\"id\":\"a7\"}", answer(801));
    }

    @Test
    public void loginCancelledFailedOrBusy() throws Exception {
        launch(true);
        plus.sendCommand(802, 4, null);
        // A second login while 802 waits is refused at once with status 2.
        assertEquals("onPluginResult 803 2 null", call(plus, 803, 4, "{}"));
        // Status 12501 with RESULT_CANCELED ends the pending login with status 2.
        finishSignIn(Activity.RESULT_CANCELED, new Intent().putExtra(SignInActivity.EXTRA_STATUS, 12501));
        assertEquals("onPluginResult 802 2 null", answer(802));

        plus.sendCommand(804, 4, null);
        // RESULT_OK does not suffice: status 12500 fails the login with code 2.
        finishSignIn(Activity.RESULT_OK, new Intent().putExtra(SignInActivity.EXTRA_STATUS, 12500));
        assertEquals("onPluginResult 804 4 {\"code\":2}", answer(804));
    }

    @Test
    public void logoutSignoutAndPushToken() throws Exception {
        launch(true);
        assertEquals("onPluginResult 805 0 null", call(plus, 805, 4, "{\"logout\":true}"));
        assertEquals("onPluginResult 806 0 null", call(plus, 806, 4, "{\"signout\":true}"));
        // "onPluginResult 807 0 " is 21 characters, so substring(21) leaves the token, checked to
        // be eight or more word characters.
        String token = call(plus, 807, 3, "{\"init\":true}").substring(21);
        assertTrue(token, token.matches("\\w{8,}"));
        assertEquals("onPluginResult 808 0 " + token, call(plus, 808, 3, "{\"delete\":true}"));
        // Function 3 with neither init nor delete answers status 1 with code 2.
        assertEquals("onPluginResult 809 1 {\"code\":2}", call(plus, 809, 3, "{}"));
    }

    @Test
    public void withoutPlayServicesAClickShowsTheErrorDialogWhoseStorePageLeadsToTheLogin() throws Exception {
        launch(false);
        // Without Play services, getting a push token fails with code 1.
        assertEquals("onPluginResult 810 4 {\"code\":1}", call(plus, 810, 3, "{\"init\":true}"));
        plus.sendCommand(811, 4, new JSONObject("{\"click\":true}"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Engine.runGLThread();
        // The first result ends the store page the dialog opened; only the second, from the
        // sign-in screen, carries the account.
        finishSignIn(Activity.RESULT_OK, null);
        finishSignIn(Activity.RESULT_OK, new Intent().putExtra(SignInActivity.EXTRA_STATUS, 0).putExtra(SignInActivity.EXTRA_ACCOUNT_ID, "acct-99"));
        assertEquals("onPluginResult 811 0 {\"id\":\"acct-99\"}", answer(811));
    }
}
