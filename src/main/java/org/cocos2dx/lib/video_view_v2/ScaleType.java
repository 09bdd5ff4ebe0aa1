package org.cocos2dx.lib.video_view_v2;

/**
 * How the video is fitted into its view.
 */
public enum ScaleType {
    /** The whole video is shown, centred, with its aspect ratio kept (bars where it does not fill). */
    FIT_CENTER
}
