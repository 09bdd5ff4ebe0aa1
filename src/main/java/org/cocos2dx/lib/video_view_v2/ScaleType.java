package org.cocos2dx.lib.video_view_v2;

/**
 * How the video is fitted into its view.
 */
public enum ScaleType {
    /** The whole video is shown, centred, with its aspect ratio kept (bars where it does not fill). */
    FIT_CENTER,
    /** The view is filled with the aspect ratio kept; the video is cropped where it overflows. */
    CENTER_CROP,
    /** The video is stretched to fill the view. */
    FIT_XY
}
