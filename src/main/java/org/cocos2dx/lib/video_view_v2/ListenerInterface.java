/*
 * Groups the listener interfaces for video playback events: preparation and completion, ExoPlayer
 * errors and video size, playback state changes, seek completion, timeline changes, buffering
 * percentage and metadata. The outer class has no members of its own and only serves to namespace
 * these interfaces.
 */
package org.cocos2dx.lib.video_view_v2;

import androidx.media3.common.Metadata;
import androidx.media3.common.Timeline;

public class ListenerInterface {

    public interface OnPrepareListener {
        void onPrepared();
        void onCompletion();
    }

    public interface ExoPlayerListener {
        void onMediaPlaybackEnded();
        void onExoPlayerError(Throwable throwable);
        /**
         * Besides the pixel size, this passes the rotation not yet applied to the frames and the
         * width-to-height ratio of one pixel.
         */
        void onVideoSizeChanged(int videoWidth, int videoHeight, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface PlaybackStateListener {
        void onPlaybackStateChange(PlaybackState state);
    }

    public interface OnSeekCompletionListener {
        void onSeekComplete();
    }

    public interface OnTimelineChangedListener{
        void onTimelineChanged(Timeline timeline);
    }
    public interface OnBufferUpdateListener{
        void onBufferingUpdate(int percent);
    }
    public interface MetadataListener {
        void onMetadata(Metadata metadata);
    }
}
