/*
 * Exercises the web-payment plugins and WebViewDialog under Robolectric, with a game activity
 * launched before each test and torn down after it. A purchase loads a plugin by path, sets its
 * purchase URL and sends a command. The dialog's WebView is then driven by faked page starts,
 * button clicks, back keys and load errors. After acting, each helper flushes queued engine work
 * with Engine.runGLThread, and the plugins' replies are read back in order from Engine.received().
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velverel.Engine;
import com.velverel.lib.WebViewDialog;
import com.velverel.zclash.NozomiActivity;
import com.velverel.zclash.R;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebPaymentTest {
    /**
     * Root shared by the configured purchase URL ("buy.php") and the result pages the tests
     * navigate to.
     */
    private static final String PAY = "http://127.0.0.1:8601/pay/";
    /**
     * A well-formed purchase command; the expected query strings below are built from its uid,
     * product, sid and plat fields.
     */
    private static final String CMD = "{\"product\":\"gem1\",\"uid\":\"7\",\"sid\":\"3\",\"plat\":\"android\"}";
    private ActivityController<NozomiActivity> game;

    @Before
    public void launch() {
        game = Robolectric.buildActivity(NozomiActivity.class).setup();
        // Clears what the engine recorded while the activity launched, so each test's final list
        // holds only its own replies.
        Engine.forget();
    }

    @After
    public void endGame() {
        game.pause().stop().destroy();
    }

    /** A purchase as the engine sends it; returns the latest dialog. */
    private Dialog buy(String plugin, int request, String command) throws Exception {
        // The purchase URL is set before the command so the page the dialog loads starts with PAY
        // + "buy.php".
        InterfacePlugin p = PluginUtils.loadPlugin("com/velverel/plugin/" + plugin);
        p.changeConfigs(new JSONObject().put("purchaseUrl", PAY + "buy.php"));
        p.sendCommand(request, 0, new JSONObject(command));
        Engine.runGLThread();
        // The last dialog shown, which is the payment dialog only if this command opened one; a
        // refused command leaves an older dialog here.
        return ShadowDialog.getLatestDialog();
    }

    private static WebView web(Dialog dlg) {
        return dlg.findViewById(R.id.webview);
    }

    private static WebViewClient client(Dialog dlg) {
        return shadowOf(web(dlg)).getWebViewClient();
    }

    /** The page goes to url. */
    private static void go(Dialog dlg, String url) {
        // Calls the WebViewClient the dialog installed, the same path a real navigation takes, so
        // the plugin judges the purchase by this URL.
        client(dlg).onPageStarted(web(dlg), url, null);
        Engine.runGLThread();
    }

    private static void press(Dialog dlg, int button) {
        dlg.findViewById(button).performClick();
        Engine.runGLThread();
    }

    /** A press of the back key: down, then up. */
    private static void back(Dialog dlg) {
        // Both halves are needed because a dialog acts on back at key-up, and only after a
        // matching key-down.
        dlg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dlg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Engine.runGLThread();
    }

    /**
     * Shared scenario for both payment plugins: query is what the plugin must build from CMD, and
     * success is the page name that means paid.
     */
    private void purchases(String plugin, String query, String success) throws Exception {
        Dialog dlg = buy(plugin, 8101, CMD);
        assertEquals(PAY + "buy.php?" + query, shadowOf(web(dlg)).getLastLoadedUrl());
        // Starting the purchase page shows a second dialog, kept so the test can check that it
        // closes together with the payment dialog.
        go(dlg, PAY + "buy.php?" + query);
        Dialog spinner = ShadowDialog.getLatestDialog();
        // A purchase while another is open is refused at once: 8102 gets code 2, and the first
        // dialog and the second one stay up.
        buy(plugin, 8102, CMD);
        assertTrue(dlg.isShowing() && spinner.isShowing());
        // The success page answers 8101 with code 0, closes both dialogs and destroys the WebView.
        go(dlg, PAY + success);
        assertFalse(dlg.isShowing() || spinner.isShowing());
        assertTrue(shadowOf(web(dlg)).wasDestroyCalled());
        for (String page : new String[] {"fail.html", "cancel.html"}) {
            // Both the fail and cancel pages close the dialog and answer 8103 with code 4 and the
            // "request format error" reason.
            dlg = buy(plugin, 8103, CMD);
            go(dlg, PAY + page);
            assertFalse(dlg.isShowing());
        }
        dlg = buy(plugin, 8104, CMD);
        // The close button answers 8104 with code 2 and "usercancel".
        press(dlg, R.id.close);
        assertFalse(dlg.isShowing());
        // A command with only uid is refused with code 4 and a JSON format error; the next
        // purchase still opens a dialog other than the closed one.
        buy(plugin, 8105, "{\"uid\":\"7\"}");
        assertNotSame(dlg, buy(plugin, 8106, CMD));
        String failed = "4 {\"reason\":\"request format error\"}";
        // Replies are in arrival order, which is why the refused 8102 comes before 8101.
        assertEquals(Arrays.asList("onPluginResult 8102 2 null", "onPluginResult 8101 0 null",
                "onPluginResult 8103 " + failed, "onPluginResult 8103 " + failed,
                "onPluginResult 8104 2 usercancel",
                "onPluginResult 8105 4 {\"reason\":\"JSON format error\"}"), Engine.received());
    }

    @Test
    public void molPurchaseIsAnsweredByWhereItsPageGoes() throws Exception {
        purchases("PluginMol", "uid=7&product=gem1&plat=android&game=1&sid=3&func=mol", "success.html");
    }

    @Test
    public void paypalPurchaseIsAnsweredByWhereItsPageGoes() throws Exception {
        purchases("PluginPaypal", "uid=7&product=gem1&platform=android&game=0&sid=3", "success.php");
    }

    @Test
    public void dialogGoesBackAndClosesOnBackOrErrors() throws Exception {
        Dialog dlg = buy("PluginMol", 8111, CMD);
        ((WebViewDialog) dlg).setTitle("Shop");
        assertEquals("Shop", ((TextView) dlg.findViewById(R.id.title)).getText().toString());
        // Three history entries let the WebView go back twice: the back button and the first back
        // key each call goBack, and the dialog stays open.
        for (String page : new String[] {"a", "b", "c"}) {
            shadowOf(web(dlg)).pushEntryToHistory(PAY + page);
        }
        press(dlg, R.id.back);
        back(dlg);
        assertEquals(2, shadowOf(web(dlg)).getGoBackInvocations());
        assertTrue(dlg.isShowing());
        // With no history left, back closes the dialog and answers 8111 with "usercancel".
        back(dlg);
        assertFalse(dlg.isShowing());

        dlg = buy("PluginMol", 8112, CMD);
        go(dlg, PAY + "a");
        Dialog spinner = ShadowDialog.getLatestDialog();
        // A load error (code -2) closes the dialog and its second dialog, destroys the WebView,
        // and answers 8112 with "usercancel".
        client(dlg).onReceivedError(web(dlg), -2, "unreachable", PAY);
        Engine.runGLThread();
        assertFalse(dlg.isShowing() || spinner.isShowing());
        assertTrue(shadowOf(web(dlg)).wasDestroyCalled());

        // an SSL error closes only a page that is neither https nor under the request's domain
        dlg = buy("PluginMol", 8113, CMD);
        for (String page : new String[] {"https://127.0.0.2/a", "http://127.0.0.1:8601/b", "http://127.0.0.2/c"}) {
            assertTrue(dlg.isShowing());
            go(dlg, page);
            client(dlg).onReceivedSslError(web(dlg), new SslErrorHandler(), null);
            Engine.runGLThread();
        }
        assertFalse(dlg.isShowing() || ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("onPluginResult 8111 2 usercancel", "onPluginResult 8112 2 usercancel",
                "onPluginResult 8113 2 usercancel"), Engine.received());
    }

    @Test
    public void dialogThatIsNotClosableHidesItsBarAndIgnoresBack() throws Exception {
        // Built directly with a null third argument and false last, so no plugin is involved; the
        // title bar, R.id.relayout, is hidden.
        Dialog dlg = new WebViewDialog(game.get(), PAY, null, false);
        dlg.show();
        assertEquals(View.GONE, dlg.findViewById(R.id.relayout).getVisibility());
        back(dlg);
        assertTrue(dlg.isShowing());
        // without a delegate, a page or SSL error still closes it
        client(dlg).onReceivedError(web(dlg), -2, "unreachable", PAY);
        assertFalse(dlg.isShowing());
        dlg = new WebViewDialog(game.get(), PAY, null, false);
        dlg.show();
        // A plain http page on another host, so the SSL error that follows closes the dialog.
        go(dlg, "http://127.0.0.2/c");
        client(dlg).onReceivedSslError(web(dlg), new SslErrorHandler(), null);
        assertFalse(dlg.isShowing());
    }
}
