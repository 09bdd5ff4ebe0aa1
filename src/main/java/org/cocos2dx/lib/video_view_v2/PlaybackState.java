package org.cocos2dx.lib.video_view_v2;

/**
 * What the video player is doing, as tracked by {@link ListenerMux#playbackState}.
 */
public enum PlaybackState {
    /** No media is being prepared or played. */
    IDLE,
    /** The media is being prepared for the first time. */
    PREPARING,
    /** Prepared media is waiting for data. */
    BUFFERING,
    /** A seek is in progress. */
    SEEKING,
    /**
     * Ready and set to play.
     */
    PLAYING,
    /**
     * Ready but not set to play.
     */
    PAUSED,
    /** Playback reached the end of the media. */
    COMPLETED,
    STOPPED,
    RELEASED,
    ERROR
}
