/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxVideoView (not the engine's code): only the event
 * listener interface that the project's video view reports to.
 */
package org.cocos2dx.lib;

public class Cocos2dxVideoView {
    public interface OnVideoEventListener {
        void onVideoEvent(int tag, int event);
    }
}
