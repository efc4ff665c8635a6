package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * What every plugin that the engine loads by name through PluginUtils implements.
 */
public interface InterfacePlugin
{
    /**
     * VelverelActivity sends Start through Destroy here; Create reaches plugins through
     * PluginUtils.onCreate instead.
     */
    enum ActivityLifeCycle
    {
        Create, Start, Resume, Pause, Stop, Destroy
    }

    /**
     * Result codes handed back to the engine with PluginUtils.onPluginResultAsync.
     */
    final class ResultType
    {
        public static final int eResultSuccess = 0;
        /**
         * Handed to the engine as they stand, so changing a value changes what the engine reads.
         */
        public static final int eResultFail = 4;
    }

    int getPluginFunc();

    String getPluginInfo();

    void changeConfigs(JSONObject params);

    void setDebugMode(boolean isDebug);

    void sendCommand(int requestCode, int func, JSONObject params);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam);
}
