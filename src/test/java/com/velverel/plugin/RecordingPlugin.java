/*
 * Test plugin that keeps a trace of the activity results and life-cycle events PluginUtils
 * forwards to it, so tests can check their order. Every other InterfacePlugin call does nothing or
 * returns a fixed value.
 */
package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** A plugin for the tests that writes down what PluginUtils hands it. */
public class RecordingPlugin implements InterfacePlugin {
    /**
     * Entries in arrival order: "result <request> <code>" for each result, and the life-cycle name
     * for each event, with " without activity" appended when PluginUtils has no main activity at
     * that moment.
     */
    public final List<String> calls = new ArrayList<>();
    public Intent lastData;

    @Override
    public int getPluginFunc() {
        return 0;
    }

    @Override
    public String getPluginInfo() {
        return "recording";
    }

    @Override
    public void changeConfigs(JSONObject params) {
    }

    @Override
    public void setDebugMode(boolean isDebug) {
    }

    @Override
    public void sendCommand(int requestCode, int func, JSONObject params) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        calls.add("result " + requestCode + " " + resultCode);
        lastData = data;
    }

    @Override
    public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {
        calls.add(lifeCycle.name() + (PluginUtils.getInstance().getMainActivity() != null ? "" : " without activity"));
    }
}
