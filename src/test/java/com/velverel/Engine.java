package com.velverel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** What reached the engine stand-in: the lines its native library logged under "cocos2dlua". */
public final class Engine {
    private Engine() {
    }

    /** Lets the GL thread (the main looper) run what was queued for it. */
    public static void runGLThread() {
        // The GL thread's queue is the main looper here, so idling it runs everything queued so
        // far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets what the launch queued for the engine (e.g. the push token) through, then forgets it. */
    public static void forget() {
        runGLThread();
        // Clearing after running keeps the launch's output out of later received() and logged()
        // calls.
        ShadowLog.clear();
    }

    public static List<String> received() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cocos2dlua")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** The lines logged under tag, e.g. by an SDK stand-in. */
    public static List<String> logged(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }
}
