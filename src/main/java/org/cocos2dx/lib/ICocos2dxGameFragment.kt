/*
 * Lets callers drive the game fragment's GL surface view and post work to its GL thread.
 */
package org.cocos2dx.lib

interface ICocos2dxGameFragment {
    fun requestLayoutForGlSurfaceView()
    fun setSoftKeyboardShownForGlSurfaceView(show: Boolean)

    fun requestFocusForGlSurfaceView()
    fun runOnGLThreadWithGlSurfaceView(action: Runnable)
}
