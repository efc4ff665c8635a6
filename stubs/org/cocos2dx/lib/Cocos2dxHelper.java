/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper: the main looper stands in for the GL thread.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;

public class Cocos2dxHelper {
    private static final Handler sGLThread = new Handler(Looper.getMainLooper());

    public static void runOnGLThread(Runnable r) {
        sGLThread.post(r);
    }

    public static void runOnGLInnerThread(Runnable r, boolean unused) {
        sGLThread.post(r);
    }
}
