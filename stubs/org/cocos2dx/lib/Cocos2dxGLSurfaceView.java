/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxGLSurfaceView: a GLSurfaceView with no renderer.
 * The main looper stands in for the engine's GL thread, so queued events run there.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void queueEvent(Runnable r) {
        Cocos2dxHelper.runOnGLThread(r);
    }
}
