package com.meldelix.sdk.mobileads.video;

/**
 * Notified of the events of a {@link ZAPVideoView}'s video.
 */
public interface ZAPVideoViewDelegate {
    /**
     * Each callback receives the view whose video the event concerns.
     */
    void onVideoDidLoad(ZAPVideoView zapVideoView);

    void onVideoFailedToLoad(ZAPVideoView zapVideoView);

    void onVideoDidComplete(ZAPVideoView zapVideoView);

    void onRedirectRequested(ZAPVideoView zapVideoView);

    /**
     * Both times are in milliseconds: the time played and the time left.
     */
    void videoReportStop(long elapsed, long remaining);

    void videoReportQuartile(int quartile);
}
