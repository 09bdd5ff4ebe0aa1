/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxRenderer (not the engine's code): the engine draws
 * in native code, so this renderer only reports the surface's creation to its callback.
 */
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer implements GLSurfaceView.Renderer {
    public interface SurfaceViewCallback {
        void onSurfaceCreated(GL10 gl);
    }

    private final SurfaceViewCallback callback;

    public Cocos2dxRenderer(SurfaceViewCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (this.callback != null) {
            this.callback.onSurfaceCreated(gl);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
