/*
 * Main game activity: it loads the native cocos2dlua library when the class loads, registers
 * several plugin classes for life-cycle events, and shows an exit confirmation dialog.
 */
package com.velverel.zclash;

import android.os.Bundle;

import com.velverel.lib.CSAlertView;
import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;

public class NozomiActivity extends VelverelActivity {
    
    static {
        System.loadLibrary("cocos2dlua");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// Registration comes before super.onCreate, so these names are already registered when the
		// base onCreate runs.
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginFacebook");
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginGoogleAccount");
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginAppsflyer");
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginTalkingData");
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginFirebase");
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void showExitDialog() {
        // OK ends the game; cancel (1) only closes the dialog.
        new CSAlertView(this,  getString(R.string.exit_title),
                               getString(R.string.exit_content),
                               CSAlertView.ACTION_EXIT,
                               getString(R.string.exit_ok), 1,
                               getString(R.string.exit_cancel));        
    }
}
