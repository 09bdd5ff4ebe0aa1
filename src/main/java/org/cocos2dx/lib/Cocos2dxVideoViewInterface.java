package org.cocos2dx.lib;

/**
 * What the engine's video helper calls on a video view: identity and event listener, layout,
 * media source, playback control and volume. Implemented by {@link Cocos2dxVideoViewV2}.
 */
public interface Cocos2dxVideoViewInterface {
    int getViewTag();

    void setViewTag(int tag);

    /** Receives the view's events: 0 playing, 1 paused, 2 stopped, 3 completed, 4 error. */
    void setOnCompletionListener(Cocos2dxVideoView.OnVideoEventListener listener);

    void setVideoRect(int left, int top, int width, int height);

    void setFullScreenEnabled(boolean enabled, int fullScreenWidth, int fullScreenHeight);

    boolean isFullScreenEnabled();

    void setKeepRatio(boolean keepAspectRatio);

    void setVisibility(int visibility);

    void setZOrderOnTopCustom();

    void setUserInputEnabled(boolean enabled);

    void setVideoFilePath(String path);

    void setVideoUrl(String url);

    void start();

    void pause(boolean keepAudioFocus);

    void resume();

    void stop();

    boolean restart();

    void seekTo(long timeMilli);

    boolean playing();

    long getCurrentPosition();

    long getDuration();

    void setLooping(boolean loop);

    void setVolume(float volume);

    void setMuted(boolean muted);

    /** Stops and frees the player; the view also does this when it leaves the window. */
    void release();
}
