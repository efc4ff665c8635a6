/*
 * Drives the two analytics plugins through PluginUtils.loadPlugin and sendCommand on a freshly
 * set-up NozomiActivity, then compares the lines each SDK logged under its name in Engine.logged.
 * Every test launches the activity before it runs and tears it down after, so the launch-time
 * lines come first. There are three such lines for "AppsFlyer" and two for "TalkingData", and tail
 * skips them. The callKey or event field of each JSON payload picks the action, and the expected
 * lists fix both the order and the exact text of the lines.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;

import com.velverel.Engine;
import com.velverel.zclash.NozomiActivity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** PluginAppsflyer and PluginTalkingData, seen through their SDK stand-ins' logs. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsPluginsTest {
    private static final String AF = "com/velverel/plugin/PluginAppsflyer";
    private static final String TD = "com/velverel/plugin/PluginTalkingData";
    private ActivityController<NozomiActivity> game;

    @Before
    public void launch() {
        game = Robolectric.buildActivity(NozomiActivity.class).setup();
    }

    @After
    public void endGame() {
        game.pause().stop().destroy();
    }

    /**
     * The request id 7700 is never checked here, because only the logged lines matter. A malformed
     * JSON literal throws in the JSONObject constructor before the plugin is reached.
     */
    private static void send(String plugin, int func, String json) throws Exception {
        PluginUtils.loadPlugin(plugin).sendCommand(7700, func, new JSONObject(json));
    }

    /** What the SDK stand-in logged after the launch's first lines. */
    private static List<String> tail(String sdk, int launchLines) {
        List<String> lines = Engine.logged(sdk);
        // The result is a subList view, so launchLines must not exceed the log size. For example,
        // five logged lines with launchLines 3 give the last two.
        return lines.subList(launchLines, lines.size());
    }

    @Test
    public void appsflyerTracksFromLaunchAndSetsUserAndEvents() throws Exception {
        send(AF, 3, "{callKey:0,uid:'u7'}");
        send(AF, 3, "{callKey:5,eventId:'win',params:{stage:3}}");
        // The first three lines come from the launch alone. callKey 0 then sets the customer user
        // id, and callKey 5 forwards eventId with its params.
        assertEquals(Arrays.asList("enableUninstallTracking 000000000000", "init AF-DEV-KEY",
                "startTracking AF-DEV-KEY com.velverel.zclash", "setCustomerUserId u7", "trackEvent win {stage=3}"),
                Engine.logged("AppsFlyer"));
    }

    @Test
    public void appsflyerEvents() throws Exception {
        send(AF, 3, "{event:'PrePurchase',params:{price:1.99,itemId:'gem1',currency:'USD'}}");
        send(AF, 3, "{event:'shop_open',params:{tab:'gold',n:2}}");
        // None of these listed events adds a line, and neither does the function 4 command below,
        // so only two lines follow the launch's three.
        for (String listed : new String[] {"PreRegister", "PrePaymentInfo", "PreTutorial", "PreAchievement", "PreUserLevel"}) {
            send(AF, 3, "{event:'" + listed + "',params:{a:1}}");
        }
        send(AF, 4, "{callKey:0,uid:'u8'}");
        // PrePurchase becomes af_purchase, with itemId, currency and price renamed to
        // af_content_id, af_currency and af_revenue. Params print in key order, so tab:'gold',n:2
        // shows as {n=2, tab=gold}.
        assertEquals(Arrays.asList("trackEvent af_purchase {af_content_id=gem1, af_currency=USD, af_revenue=1.99}",
                "trackEvent shop_open {n=2, tab=gold}"), tail("AppsFlyer", 3));
    }

    @Test
    public void talkingDataStartsOnceFollowsPauseAndSetsTheAccount() throws Exception {
        // An extra Create sent by hand must not start the SDK again, so the expected log holds a
        // single init line.
        PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Create, null);
        // This pause and resume adds onPause and onResume after the launch's own onResume.
        game.pause().resume();
        send(TD, 3, "{callKey:0,uid:'u7',sid:'s1',aType:'facebook',level:3}");
        // The second callKey 0 only adds setLevel u7 4. The account, server and type set by the
        // first call are not logged again, and the new level is still logged against u7 rather
        // than u9. aType 'facebook' was logged as TYPE1.
        send(TD, 3, "{callKey:0,uid:'u9',sid:'s2',aType:'gamecenter',level:4}");
        assertEquals(Arrays.asList("init TD-APP-ID TD-CHANNEL", "onResume", "onPause", "onResume",
                "setAccount u7", "setGameServer u7 s1", "setAccountType u7 TYPE1", "setLevel u7 3", "setLevel u7 4"),
                Engine.logged("TalkingData"));
    }

    @Test
    public void talkingDataTracksGameEvents() throws Exception {
        // callKey 1 to 4 select the virtual-currency reward, item purchase, item use and mission
        // calls. Whole numbers come back as floats where the SDK line shows them, so 50 logs as
        // 50.0 and itemPrice 30 as 30.0.
        send(TD, 3, "{callKey:1,number:50,reason:'daily'}");
        send(TD, 3, "{callKey:2,item:'sword',itemNumber:2,itemPrice:30}");
        send(TD, 3, "{callKey:3,item:'sword',itemNumber:1}");
        send(TD, 3, "{callKey:4,taskType:'Begin',missionId:'m1'}");
        send(TD, 3, "{callKey:4,taskType:'Completed',missionId:'m1'}");
        send(TD, 3, "{callKey:4,taskType:'Failed',missionId:'m2',cause:'timeout'}");
        // A Failed task without a cause logs nothing, which is why m3 is missing from the expected
        // lines.
        send(TD, 3, "{callKey:4,taskType:'Failed',missionId:'m3'}");
        send(TD, 3, "{callKey:5,eventId:'open',params:{tab:'shop'}}");
        assertEquals(Arrays.asList("TDGAVirtualCurrency.onReward 50.0 daily", "TDGAItem.onPurchase sword 2 30.0",
                "TDGAItem.onUse sword 1", "TDGAMission.onBegin m1", "TDGAMission.onCompleted m1",
                "TDGAMission.onFailed m2 timeout", "onEvent open {tab=shop}"),
                tail("TalkingData", 2));
    }
}
