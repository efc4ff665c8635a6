/*
 * Forwards the activity's lifecycle callbacks, activity results and new intents to the PluginUtils
 * singleton, and its permission results to StaticUtil, so plugins follow the game's activity
 * without hooking it themselves. On the way up (create, start, resume) the Cocos2dxActivity base
 * runs first and the plugins after it. On the way down (pause, stop, destroy) the plugins hear
 * first, before the base class tears anything down. The back key is left to the subclass, and the
 * two native methods carry values into the engine.
 */
package com.velverel.lib;

import android.content.Intent;
import android.os.Bundle;

import com.velverel.plugin.InterfacePlugin.ActivityLifeCycle;
import com.velverel.plugin.PluginUtils;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity on the engine's Cocos2dxActivity: hands PluginUtils the activity's life, its
 * results and new intents, and passes values on to the engine.
 */
public abstract class VelverelActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the plugins get the GL surface view from the base class
        // together with this activity and the saved state.
        PluginUtils.getInstance().onCreate(this, getGLSurfaceView(), savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Start, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Resume, null);
    }

    @Override
    protected void onPause() {
        PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Pause, null);
        super.onPause();
    }

    @Override
    protected void onStop() {
        PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Stop, null);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Destroy, null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PluginUtils.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PluginUtils.getInstance().setNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to StaticUtil rather than to the plugins.
        StaticUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back never finishes the activity here; only the
        // subclass's dialog decides.
        showExitDialog();
    }

    protected abstract void showExitDialog();

    /** Hands an event to the engine. */
    public static native void sendEvent(int type, int subType, String value);

    /** Hands a named device value to the engine. */
    public native void setDeviceInfo(String key, String value);
}
