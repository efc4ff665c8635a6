/*
 * Exercises the purchase plugins PluginWallet and PluginCafe, and the PayUtil helper, end to end
 * in Robolectric. launch binds a StandInStore service to a billing intent, and plugin sets the
 * public key, server URLs, client id and product list. LocalServer instances answer and record the
 * form posts the plugins make. A purchase flows from sendCommand func 0 to the buy screen, then
 * pay signs it and feeds the result back through onActivityResult, and the plugin then posts to
 * the verify server and consumes the item. Answers reach the engine on the GL thread, so await
 * pumps it. The status codes seen here are 0 success, 1 no store or no configuration, 2 busy and 4
 * failure.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.android.vending.billing.StandInStore;
import com.velverel.Engine;
import com.velverel.LocalServer;
import com.velverel.zclash.NozomiActivity;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Each string holds the bind action and the store package, which launch splits on the space.
     */
    private static final String PLAY = "com.android.vending.billing.InAppBillingService.BIND com.android.vending";
    private static final String CAFE = "ir.cafebazaar.pardakht.InAppBillingService.BIND com.farsitel.bazaar";
    /**
     * The keys are in sorted order because form collects fields into a TreeMap. The order's amount
     * and type are not among the posted fields.
     */
    private static final String ORDER_FORM = "{clientId=7, ext=x, func=google, lan=en, plat=android, product=%s, sid=1, uid=42}";
    /**
     * The plugins receive only the public key of KEYS, so a purchase signed with OTHER_KEYS does
     * not verify.
     */
    private static final KeyPair KEYS = keys(), OTHER_KEYS = keys();
    private ActivityController<NozomiActivity> game;
    private final List<LocalServer> servers = new ArrayList<>();

    private static KeyPair keys() {
        // Any exception becomes an AssertionError, because the static field initializers above
        // cannot throw checked exceptions.
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void endGame() {
        game.pause().stop().destroy();
        // Every server made by server() is closed here, and since @After runs even when a test
        // fails, no port is left open.
        servers.forEach(LocalServer::close);
    }

    /** Launches the game with store (action and package) installed and selling gold and silver. */
    private StandInStore launch(String store) {
        game = Robolectric.buildActivity(NozomiActivity.class).setup();
        // Called after setup, so that the answer lists compared below start from this point.
        Engine.forget();
        // The service is created even when store is null, so tests can still call complete on it;
        // only the binding below is skipped.
        StandInStore stand = Robolectric.setupService(StandInStore.class);
        stand.sell("gold", "$1");
        stand.sell("silver", "$2");
        if (store != null) {
            String[] bind = store.split(" ");
            Intent intent = new Intent(bind[0]).setPackage(bind[1]);
            ComponentName name = new ComponentName(bind[1], "Store");
            PackageManager packages = game.get().getPackageManager();
            // This registers a service under the store package that matches the bind action, then
            // makes bindService for that exact intent return the StandInStore binder. Without it
            // the plugin sees no store, as walletWithoutAStoreAnswersNotSupported shows.
            shadowOf(packages).addServiceIfNotPresent(name);
            shadowOf(packages).addIntentFilterForService(name, new IntentFilter(bind[0]));
            shadowOf(game.get().getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, name, stand.onBind(intent));
        }
        return stand;
    }

    private static InterfacePlugin plugin(String name, String generateUrl, String verifyUrl) throws Exception {
        InterfacePlugin plugin = PluginUtils.loadPlugin("com/velverel/plugin/" + name);
        // The secret is the encoded public key in Base64, where flag 0 is Base64.DEFAULT. The
        // store does not sell copper, and only gold has a display name, and both facts shape the
        // price answers.
        plugin.changeConfigs(new JSONObject().put("secret", Base64.encodeToString(KEYS.getPublic().getEncoded(), 0))
                .put("verifyUrl", verifyUrl).put("generateUrl", generateUrl).put("clientId", 7)
                .put("products", new org.json.JSONArray(Arrays.asList("gold", "silver", "copper")))
                .put("productNames", new org.json.JSONArray(Arrays.asList("Gold"))));
        return plugin;
    }

    private static JSONObject order(String product) throws Exception {
        return new JSONObject().put("product", product).put("amount", 100).put("type", 1).put("plat", "android")
                .put("sid", "1").put("uid", "42").put("lan", "en").put("ext", "x");
    }

    private LocalServer server(int status, String reply) throws Exception {
        // Each server gives every request the same status and body. It is kept in servers so that
        // endGame closes it.
        servers.add(new LocalServer((exchange, body) -> LocalServer.reply(exchange, status, reply)));
        return servers.get(servers.size() - 1);
    }

    /** Runs the GL (main) thread until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The loop gives up after 1000 rounds of about 10 ms each, roughly ten seconds, by failing
        // the assert instead of hanging. The sleep gives work on other threads time between GL
        // pumps.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 1000);
            Engine.runGLThread();
            Thread.sleep(10);
        }
    }

    private static BooleanSupplier answered(String line) {
        return () -> Engine.received().contains(line);
    }

    /** Waits for the buy screen, completes it signed with keys (cancels it if null), returns its result. */
    private Intent pay(StandInStore store, KeyPair keys) throws Exception {
        // The one-slot array lets the lambda keep the intent it polled. getNextStartedActivity
        // removes the intent it returns, so it has to be captured on the call that finds it.
        Intent[] screen = new Intent[1];
        await(() -> (screen[0] = shadowOf(game.get().getApplication()).getNextStartedActivity()) != null);
        Intent data = keys == null ? null : store.complete(screen[0], keys.getPrivate());
        // The request code is taken from the last intent-sender launch, so the result matches the
        // one the plugin started. Null keys give RESULT_CANCELED with no data.
        shadowOf(game.get()).callOnActivityResult(shadowOf(game.get()).getLastIntentSenderRequest().requestCode,
                keys == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        return data;
    }

    private static String form(LocalServer server, int request) throws Exception {
        Map<String, String> form = new TreeMap<>();
        String body = server.requests.get(request);
        // The form is whatever follows the body's last space. Splitting with limit 2 keeps any '='
        // inside a value, such as Base64 padding, and each value is URL-decoded, so 'a=1&s=x%3D'
        // gives {a=1, s=x=}.
        for (String pair : body.substring(body.lastIndexOf(' ') + 1).split("&")) {
            String[] field = pair.split("=", 2);
            form.put(field[0], URLDecoder.decode(field[1], "UTF-8"));
        }
        return form.toString();
    }

    private static String signed(Intent paid) {
        // This is written in the same shape that form prints these two fields, so the verify posts
        // can be compared as whole strings.
        return "response=" + paid.getStringExtra("INAPP_PURCHASE_DATA") + ", signature="
                + paid.getStringExtra("INAPP_DATA_SIGNATURE");
    }

    @Test
    public void walletAnswersPricesAndBuysVerifiesAndConsumes() throws Exception {
        StandInStore store = launch(PLAY);
        LocalServer verify = server(200, "success");
        InterfacePlugin wallet = plugin("PluginWallet", null, verify.url("/verify"));
        wallet.sendCommand(60, 3, null);
        // copper maps to an empty price because the store does not sell it.
        await(answered("onPluginResult 60 0 {\"gold\":\"$1\",\"silver\":\"$2\",\"copper\":\"\"}"));

        wallet.sendCommand(61, 0, order("gold"));
        Intent paid = pay(store, KEYS);
        // Success requires both the answer and gold no longer being owned, which shows it was
        // consumed after the server said success.
        await(() -> Engine.received().contains("onPluginResult 61 0 null") && !store.owns("gold"));
        assertEquals("{func=google, package=com.velverel.zclash, " + signed(paid) + "}", form(verify, 0));
    }

    @Test
    public void walletFailsRejectedCancelledAndForgedPurchasesAndRefusesASecondCommand() throws Exception {
        StandInStore store = launch(PLAY);
        LocalServer verify = server(200, "refused");
        InterfacePlugin wallet = plugin("PluginWallet", null, verify.url("/"));
        wallet.sendCommand(62, 0, order("gold"));
        // A price request while a buy is pending is answered 2 straight away, which is why 63
        // comes first in the final list.
        wallet.sendCommand(63, 3, null);
        pay(store, KEYS);
        // rejected by the server, yet consumed
        await(() -> Engine.received().contains("onPluginResult 62 4 null") && !store.owns("gold"));

        wallet.sendCommand(64, 0, order("gold"));
        // A cancelled buy screen is answered 4.
        pay(store, null);
        await(answered("onPluginResult 64 4 null"));

        wallet.sendCommand(65, 0, order("gold"));
        // The signature does not match the configured key, so the order is answered 4 without a
        // post, which leaves one verify request in all.
        pay(store, OTHER_KEYS);
        await(answered("onPluginResult 65 4 null"));
        assertEquals(Arrays.asList("onPluginResult 63 2 null", "onPluginResult 62 4 null", "onPluginResult 64 4 null",
                "onPluginResult 65 4 null"), Engine.received());
        assertEquals(1, verify.requests.size());
    }

    @Test
    public void walletWithoutAStoreAnswersNotSupported() throws Exception {
        launch(null);
        InterfacePlugin wallet = plugin("PluginWallet", null, "http://127.0.0.1/");
        Engine.runGLThread();
        wallet.sendCommand(66, 0, order("gold"));
        Engine.runGLThread();
        // With no service bound, the order is answered 1.
        assertEquals(Arrays.asList("onPluginResult 66 1 null"), Engine.received());
    }

    @Test
    public void walletVerifiesAndConsumesAPurchaseLeftFromBeforeWithoutAnswering() throws Exception {
        StandInStore store = launch(PLAY);
        // Completing a purchase before the plugin loads leaves gold owned, so loading the plugin
        // has to find it, verify it and consume it. No answer is sent, because no command asked
        // for one.
        Intent paid = store.complete(new Intent().putExtra("productId", "gold"), KEYS.getPrivate());
        LocalServer verify = server(200, "success");
        plugin("PluginWallet", null, verify.url("/"));
        await(() -> !store.owns("gold"));
        assertEquals("{func=google, package=com.velverel.zclash, " + signed(paid) + "}", form(verify, 0));
        assertEquals(Collections.emptyList(), Engine.received());
    }

    @Test
    public void walletAnswersAnOrderWithoutUidAndAnOrderSentWhileALeftoverIsVerified() throws Exception {
        StandInStore store = launch(PLAY);
        store.complete(new Intent().putExtra("productId", "gold"), KEYS.getPrivate());
        InterfacePlugin wallet = plugin("PluginWallet", null, server(200, "success").url("/"));
        // org.json's put with a null value removes the key, so this order has no uid. It is
        // answered 4 with a reason and does not block the next order.
        wallet.sendCommand(301, 0, order("silver").put("uid", null));
        // This order is sent while the leftover gold is still being verified, and it still
        // completes with 0.
        wallet.sendCommand(302, 0, order("silver"));
        pay(store, KEYS);
        await(answered("onPluginResult 302 0 null"));
        assertEquals(Arrays.asList("onPluginResult 301 4 {\"reason\":\"JSON format error\"}",
                "onPluginResult 302 0 null"), Engine.received());
    }

    /** PluginCafe configured and done loading the store's inventory. */
    private static InterfacePlugin cafe(String generateUrl, String verifyUrl) throws Exception {
        InterfacePlugin cafe = plugin("PluginCafe", generateUrl, verifyUrl);
        // The helper reads the private productInv by name, so renaming that field breaks it. A
        // non-null value means the inventory has loaded.
        java.lang.reflect.Field inventory = PluginCafe.class.getDeclaredField("productInv");
        inventory.setAccessible(true);
        await(() -> {
            try {
                return inventory.get(cafe) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return cafe;
    }

    @Test
    public void cafeAnswersPricesAndBuysWithTheGenerateServersInvoice() throws Exception {
        StandInStore store = launch(CAFE);
        LocalServer generate = server(200, "{\"invoice\":\"INV1\",\"product\":\"gold\"}");
        LocalServer verify = server(200, "success");
        InterfacePlugin cafe = cafe(generate.url("/"), verify.url("/"));
        cafe.sendCommand(70, 3, null);
        // A name from productNames (Gold for gold) and an id without a name (silver) both get the
        // NEW_ENGINE_ prefix. copper, which is not sold, keeps its bare id and an empty price.
        await(answered("onPluginResult 70 0 {\"NEW_ENGINE_Gold\":\"$1\",\"NEW_ENGINE_silver\":\"$2\",\"copper\":\"\"}"));

        cafe.sendCommand(71, 0, order("silver"));
        Intent paid = pay(store, KEYS);
        await(() -> Engine.received().contains("onPluginResult 71 0 null") && !store.owns("gold"));
        // The generate post carries the order fields plus clientId and func. The verify post then
        // carries the invoice taken from the generate reply.
        assertEquals(String.format(ORDER_FORM, "silver"), form(generate, 0));
        assertEquals("{clientId=7, func=google, invoice=INV1, " + signed(paid) + "}", form(verify, 0));
    }

    @Test
    public void cafeAnswersBeforeConfigurationWhileBuyingAndWhenTheGenerateServerFails() throws Exception {
        launch(CAFE);
        // Sent before changeConfigs, so the price request is answered 1.
        PluginUtils.loadPlugin("com/velverel/plugin/PluginCafe").sendCommand(72, 3, null);
        // The generate server fails with 500, so the order ends in 4 with "http error" and the
        // verify URL is never used.
        InterfacePlugin cafe = cafe(server(500, "down").url("/"), "http://127.0.0.1/");
        cafe.sendCommand(73, 0, order("gold"));
        // This order is answered 2 while 73 still waits on the generate server, so its answer
        // comes before 73's.
        cafe.sendCommand(74, 0, order("gold"));
        await(answered("onPluginResult 73 4 {\"reason\":\"http error\"}"));
        assertEquals(Arrays.asList("onPluginResult 72 1 null", "onPluginResult 74 2 null",
                "onPluginResult 73 4 {\"reason\":\"http error\"}"), Engine.received());
    }

    @Test
    public void cafeVerifiesAndConsumesAPurchaseLeftFromBeforeWithoutAnswering() throws Exception {
        StandInStore store = launch(CAFE);
        Intent paid = store.complete(new Intent().putExtra("productId", "gold")
                .putExtra("developerPayload", "{\"roleId\":\"42\",\"sid\":\"1\"}"), KEYS.getPrivate());
        LocalServer verify = server(200, "success");
        cafe(null, verify.url("/"));
        await(() -> !store.owns("gold"));
        // The payload's roleId and sid appear as uid and sid in the verify post. The replace
        // places sid between response and signature, matching the TreeMap key order.
        assertEquals("{clientId=7, func=google, " + signed(paid).replace(", sig", ", sid=1, sig") + ", uid=42}", form(verify, 0));
        assertEquals(Collections.emptyList(), Engine.received());
    }

    @Test
    public void payUtilPostsTheOrderAndReturnsTheServersJson() throws Exception {
        launch(null);
        LocalServer generate = server(200, "{\"invoice\":\"INV2\"}");
        // The server's JSON reply is returned parsed. An empty order gives null, and a 500 reply
        // gives an isFail object with a reason.
        assertEquals("INV2", PayUtil.getDataFromServer(order("gold"), 1, generate.url("/"), "7", "google").getString("invoice"));
        assertEquals(String.format(ORDER_FORM, "gold"), form(generate, 0));
        assertNull(PayUtil.getDataFromServer(new JSONObject(), 1, generate.url("/"), "7", "google"));
        assertEquals("{\"isFail\":true,\"reason\":\"Http Request error\"}",
                PayUtil.getDataFromServer(order("gold"), 1, server(500, "down").url("/"), "7", "google").toString());
    }
}
