package com.velverel.plugin;

import static com.velverel.plugin.PluginGooglePlusTest.answer;
import static com.velverel.plugin.PluginGooglePlusTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.velverel.LocalServer;
import com.velverel.zclash.NozomiActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PluginGoogleAccountTest {
    /**
     * The login server's reply, set per test before the request; the default redirect points to a
     * port nothing listens on, so only the browser's started intent matters.
     */
    private String reply = "{\"redirect\":\"http://127.0.0.1:1/login\"}";
    private final LocalServer server;
    private ActivityController<NozomiActivity> game;
    private InterfacePlugin account;

    public PluginGoogleAccountTest() throws Exception {
        server = new LocalServer((exchange, body) -> LocalServer.reply(exchange, reply.isEmpty() ? 500 : 200, reply));
    }

    private void launch(Intent intent) throws Exception {
        game = Robolectric.buildActivity(NozomiActivity.class, intent).setup();
        account = PluginUtils.loadPlugin("com/velverel/plugin/PluginGoogleAccount");
        // Configures the login server URL and a sender id; the push commands fail without the
        // sender id.
        account.changeConfigs(new JSONObject().put("loginUrl", server.url("/google")).put("SenderId", "s1"));
    }

    /**
     * Registers an activity for http VIEW intents, so the plugin finds a browser to start.
     */
    private void addBrowser() {
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(game.get().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(game.get().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    private String browsed() {
        return shadowOf(game.get()).getNextStartedActivity().getDataString();
    }

    private static Intent back(String query) {
        // The link the browser would open to return to the game; query adds guid and code.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("com.velverel.zclash://login?frombrowse=1" + query));
    }

    @After
    public void endGame() {
        game.pause().stop().destroy();
        server.close();
    }

    @Test
    public void loginAnswersTheGuidOfTheLoginServer() throws Exception {
        reply = "{\"guid\":\"g1\"}";
        launch(null);
        assertEquals("onPluginResult 901 0 {\"id\":\"g1\"}", call(account, 901, 4, "{\"click\":true}"));
        // A fresh login sends an empty code since none is cached yet.
        assertTrue(server.requests.get(0).startsWith("GET /google/sign?code=&deviceType=android "));
    }

    @Test
    public void browserLoginComesBackByIntentAndCachesTheCode() throws Exception {
        launch(null);
        addBrowser();
        account.sendCommand(902, 4, null);
        assertEquals("http://127.0.0.1:1/login", browsed());
        // The return link arrives as a new intent while the activity is paused, as it would after
        // the browser.
        game.pause().newIntent(back("&guid=g2&code=c2")).resume();
        assertEquals("onPluginResult 902 0 {\"id\":\"g2\"}", answer(902));

        game.pause().stop().destroy();
        launch(null);
        addBrowser();
        account.sendCommand(903, 4, null);
        // The code c2 from the earlier return link survived the relaunch and is sent with the next
        // sign-in.
        assertTrue(server.requests.get(1).startsWith("GET /google/sign?code=c2&"));
        game.pause().resume();
        // Resuming without a return link ends the pending login with status 2.
        assertEquals("onPluginResult 903 2 null", answer(903));

        assertEquals("onPluginResult 904 0 null", call(account, 904, 4, "{\"logout\":true}"));
        account.sendCommand(905, 4, null);
        // The logout cleared the cached code, so the next sign-in sends code= empty.
        assertTrue(server.requests.get(2).startsWith("GET /google/sign?code=&"));
    }

    @Test
    public void loginFailsWithoutGuidBrowserOrServer() throws Exception {
        launch(null);
        // Without a browser the redirect cannot be opened, and the login fails at once with status
        // 4.
        assertEquals("onPluginResult 906 4 null", call(account, 906, 4, null));
        addBrowser();
        account.sendCommand(907, 4, null);
        // A return link with a code but no guid fails the login.
        game.pause().newIntent(back("&code=c3")).resume();
        assertEquals("onPluginResult 907 4 null", answer(907));
        reply = "";
        // An empty reply makes the server answer 500, which fails with code 1.
        assertEquals("onPluginResult 908 4 {\"code\":1}", call(account, 908, 4, null));

        account.sendCommand(909, 4, new JSONObject("{\"signout\":true}"));
        // Signing out opens the server's disconnect URL in the browser.
        assertEquals(server.url("/google/disconnect?deviceType=android"), browsed());
    }

    @Test
    public void aLaunchWithALoginLinkSignsNoOneInAndPushToken() throws Exception {
        // Even though the game is launched by a login link, the login fails, and the next sign-in
        // sends no code taken from that link.
        launch(back("&guid=g4&code=c4"));
        assertEquals("onPluginResult 910 4 null", call(account, 910, 4, null));
        assertTrue(server.requests.get(0).startsWith("GET /google/sign?code=&"));

        // "onPluginResult 911 0 " is 21 characters, so substring(21) leaves the token.
        String token = call(account, 911, 3, "{\"init\":true}").substring(21);
        assertEquals("onPluginResult 912 0 " + token, call(account, 912, 3, "{\"delete\":true}"));
        // After a delete, init yields a different token.
        assertNotEquals(token, call(account, 913, 3, "{\"init\":true}").substring(21));
    }

    @Test
    public void pushBeforeASenderIdFailsAndFreesTheSlot() throws Exception {
        // No changeConfigs here, so no sender id is set.
        game = Robolectric.buildActivity(NozomiActivity.class).setup();
        account = PluginUtils.loadPlugin("com/velverel/plugin/PluginGoogleAccount");
        assertEquals("onPluginResult 914 4 {\"code\":1}", call(account, 914, 3, "{\"init\":true}"));
        assertEquals("onPluginResult 915 4 {\"code\":1}", call(account, 915, 3, "{\"delete\":true}"));
    }
}
