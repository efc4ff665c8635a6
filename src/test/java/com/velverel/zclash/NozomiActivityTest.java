/*
 * Launches NozomiActivity under Robolectric to check what starting it sets up and that Back asks
 * before leaving. The setup checked is PluginUtils' main activity, the Cocos2d-x GL surface and
 * the registered life-cycle plugins. The plugin list is read from PluginUtils' private
 * lifeCyclePlugins field by reflection. The activity is built inside each test, so teardown acts
 * only when a test got that far.
 */
package com.velverel.zclash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.RecordingPlugin;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NozomiActivityTest {
    private ActivityController<NozomiActivity> game;

    @After
    public void endGame() {
        // Skips a test that failed before building the activity, and an activity that is already
        // destroyed, so destroy is not called twice.
        if (game != null && !game.get().isDestroyed()) {
            game.pause().stop().destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> lifeCyclePlugins() throws Exception {
        // The field is private, hence the reflection; the cast assumes it holds plugin path
        // strings.
        Field field = PluginUtils.class.getDeclaredField("lifeCyclePlugins");
        field.setAccessible(true);
        return (List<String>) field.get(PluginUtils.getInstance());
    }

    @Test
    public void launchStartsTheEngineSurfaceAndTheLifeCyclePlugins() throws Exception {
        // Registered before launch so the plugin receives the launch's Create, Start and Resume
        // events, each with the main activity already set, which is why no entry ends in " without
        // activity".
        PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/RecordingPlugin");
        game = Robolectric.buildActivity(NozomiActivity.class).setup();
        NozomiActivity activity = game.get();

        assertSame(activity, PluginUtils.getInstance().getMainActivity());
        assertTrue(activity.getGLSurfaceView() instanceof Cocos2dxGLSurfaceView);
        // Returns the instance the launch already notified, since its calls list holds the launch
        // events.
        RecordingPlugin plugin = (RecordingPlugin) PluginUtils.loadPlugin("com/velverel/plugin/RecordingPlugin");
        assertEquals(Arrays.asList("Create", "Start", "Resume"), plugin.calls);
        // the plugins that the launch registers load, so they stay on the list
        assertEquals(Arrays.asList("com/velverel/plugin/RecordingPlugin", "com/velverel/plugin/PluginFacebook",
                "com/velverel/plugin/PluginGoogleAccount", "com/velverel/plugin/PluginAppsflyer",
                "com/velverel/plugin/PluginTalkingData", "com/velverel/plugin/PluginFirebase"), lifeCyclePlugins());
    }

    @Test
    public void backAsksBeforeLeavingTheGame() {
        game = Robolectric.buildActivity(NozomiActivity.class).setup();
        NozomiActivity activity = game.get();

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", shadowOf(dialog).getTitle().toString());
        assertEquals("Do you want to leave the game?", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // The looper is idled so the dismissal the click posts runs before the checks; Cancel must
        // leave the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // A second Back shows a new dialog, so the latest one is fetched again; OK makes the
        // activity finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
