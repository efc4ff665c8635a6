package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.velverel.Engine;
import com.velverel.zclash.NozomiActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PluginUtilsTest {
    private static final String RECORDER = "com/velverel/plugin/RecordingPlugin";
    private ActivityController<NozomiActivity> game;

    private NozomiActivity launch(String... lifeCyclePlugins) {
        for (String name : lifeCyclePlugins) {
            PluginUtils.getInstance().registerLifeCycle(name);
        }
        game = Robolectric.buildActivity(NozomiActivity.class).setup();
        return game.get();
    }

    @After
    public void endGame() {
        if (game != null && !game.get().isDestroyed()) {
            game.pause().stop().destroy();
        }
    }

    @Test
    public void loadsPluginsOnceByName() {
        launch();
        InterfacePlugin mol = PluginUtils.loadPlugin("com/velverel/plugin/PluginMol");
        assertTrue(mol instanceof PluginMol);
        assertSame(mol, PluginUtils.loadPlugin("com/velverel/plugin/PluginMol"));
        assertEquals(null, PluginUtils.loadPlugin("com/velverel/plugin/NoSuchPlugin"));
    }

    @Test
    public void answersReachTheEngineOnItsThread() {
        launch();
        int atLaunch = Engine.received().size();
        PluginUtils.onPluginResultAsync(7, 0, "{\"a\":1}");
        assertEquals(atLaunch, Engine.received().size());
        Engine.runGLThread();
        assertEquals(Arrays.asList("onPluginResult 7 0 {\"a\":1}"), Engine.received().subList(atLaunch, Engine.received().size()));
    }

    @Test
    public void routesActivityResultsByRequestCode() {
        NozomiActivity activity = launch(RECORDER);
        RecordingPlugin lifeCycle = (RecordingPlugin) PluginUtils.loadPlugin(RECORDER);
        RecordingPlugin other = new RecordingPlugin();
        int first = PluginUtils.getInstance().registerRequestCode(other, 3000);
        int second = PluginUtils.getInstance().registerRequestCode(other, 3000);
        assertEquals(3000, first);
        assertEquals(3001, second);

        shadowOf(activity).callOnActivityResult(3001, Activity.RESULT_OK, null);
        shadowOf(activity).callOnActivityResult(3001, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("result 3001 -1"), other.calls);
        // once used, the code is unknown: it went to the lifecycle plugins instead
        assertEquals("result 3001 -1", lifeCycle.calls.get(lifeCycle.calls.size() - 1));

        Intent back = new Intent(Intent.ACTION_VIEW);
        game.newIntent(back);
        assertEquals("result -10000 -10000", lifeCycle.calls.get(lifeCycle.calls.size() - 1));
        assertSame(back, lifeCycle.lastData);
    }

    @Test
    public void lifeCycleReachesLoadedPluginsAndDestroyClearsThem() {
        launch(RECORDER);
        RecordingPlugin plugin = (RecordingPlugin) PluginUtils.loadPlugin(RECORDER);
        game.pause().stop().destroy();
        assertEquals(Arrays.asList("Create", "Start", "Resume", "Pause", "Stop", "Destroy"), plugin.calls);
        assertNotSame(plugin, PluginUtils.loadPlugin(RECORDER));
        PluginUtils.getInstance().removePluginByName(RECORDER);
    }

    @Test
    public void unloadingDestroysAPluginThatIsNotALifeCycleOne() {
        launch();
        RecordingPlugin plugin = (RecordingPlugin) PluginUtils.loadPlugin(RECORDER);
        PluginUtils.unloadPlugin(plugin);
        assertEquals(Arrays.asList("Destroy"), plugin.calls);
        assertNotSame(plugin, PluginUtils.loadPlugin(RECORDER));
        PluginUtils.unloadPlugin(PluginUtils.loadPlugin(RECORDER));
    }

    @Test
    public void notifyDownStackMarksTheActivityIntent() {
        NozomiActivity activity = launch();
        PluginUtils.notifyDownStack();
        assertTrue(activity.getIntent().getBooleanExtra("plugin", false));
        assertTrue(activity.getIntent().getBooleanExtra("isDownStack", false));
    }
}
