/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxVideoHelper (not the engine's code): makes and drives
 * the game's video views for the native side. Each view is known by an int tag; every call runs on
 * the UI thread through the layout's post, in the order made. The views' events go to
 * sendVideoEventToNative, which only logs them (the engine calls native code there).
 */
package org.cocos2dx.lib;

import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

public class Cocos2dxVideoHelper {
    private static final String TAG = "Cocos2dxVideoHelper";

    /** setVideoUrl type: a local file path (or a path in the assets). */
    public static final int TYPE_FILE = 0;
    /** setVideoUrl type: a URL. */
    public static final int TYPE_URL = 1;

    private static ResizeLayout sLayout;
    /** Only used on the UI thread. */
    private static final SparseArray<Cocos2dxVideoViewV2> sVideoViews = new SparseArray<>();
    private static int sNextTag = 0;

    private static final Cocos2dxVideoView.OnVideoEventListener sVideoEventListener =
            (tag, event) -> sendVideoEventToNative(tag, event);

    public Cocos2dxVideoHelper(ResizeLayout layout) {
        sLayout = layout;
    }

    /** The engine hands the event to native code here. */
    static void sendVideoEventToNative(int tag, int event) {
        Log.d(TAG, "video " + tag + " event " + event);
    }

    private interface ViewAction {
        void run(Cocos2dxVideoViewV2 view);
    }

    /** Runs the action on the UI thread on the view with that tag, if it exists by then. */
    private static void onView(final int tag, final ViewAction action) {
        ResizeLayout layout = sLayout;
        if (layout == null) {
            Log.w(TAG, "no layout for video " + tag);
            return;
        }
        layout.post(() -> {
            Cocos2dxVideoViewV2 view = sVideoViews.get(tag);
            if (view == null) {
                Log.w(TAG, "no video view " + tag);
                return;
            }
            action.run(view);
        });
    }

    /** Returns the new view's tag; the view itself is made on the UI thread. */
    public static synchronized int createVideoWidget() {
        final int tag = sNextTag++;
        final ResizeLayout layout = sLayout;
        if (layout == null) {
            Log.w(TAG, "no layout for video " + tag);
            return tag;
        }
        layout.post(() -> {
            Cocos2dxVideoViewV2 view = new Cocos2dxVideoViewV2(layout.getContext(), tag);
            view.setOnCompletionListener(sVideoEventListener);
            sVideoViews.put(tag, view);
            layout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        });
        return tag;
    }

    public static void removeVideoWidget(final int tag) {
        onView(tag, view -> {
            sVideoViews.remove(tag);
            view.setOnCompletionListener(null);
            boolean attached = view.isAttachedToWindow();
            sLayout.removeView(view);
            if (!attached) {
                // Only a view that leaves the window releases its player by itself.
                view.release();
            }
        });
    }

    /** type: TYPE_FILE for a local file path, TYPE_URL for a URL. */
    public static void setVideoUrl(int tag, final int type, final String url) {
        onView(tag, view -> {
            if (type == TYPE_URL) {
                view.setVideoUrl(url);
            } else {
                view.setVideoFilePath(url);
            }
        });
    }

    public static void setVideoRect(int tag, final int left, final int top, final int width, final int height) {
        onView(tag, view -> view.setVideoRect(left, top, width, height));
    }

    public static void startVideo(int tag) {
        onView(tag, Cocos2dxVideoViewV2::start);
    }

    public static void pauseVideo(int tag) {
        onView(tag, view -> view.pause(false));
    }

    public static void stopVideo(int tag) {
        onView(tag, Cocos2dxVideoViewV2::stop);
    }

    public static void seekVideoTo(int tag, final int msec) {
        onView(tag, view -> view.seekTo(msec));
    }

    public static void setVideoLooping(int tag, final boolean looping) {
        onView(tag, view -> view.setLooping(looping));
    }

    public static void setVideoVolume(int tag, final float volume) {
        onView(tag, view -> view.setVolume(volume));
    }
}
