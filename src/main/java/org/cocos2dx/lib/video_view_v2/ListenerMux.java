package org.cocos2dx.lib.video_view_v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;

/**
 * Listens to the media3 player and passes its events on to the listeners of
 * {@link ListenerInterface}, one of each kind. It also keeps {@link #playbackState} up to date,
 * from the player's events and from the {@link ExoVideoPlayer} operations that the player does not
 * report (stop, release, media change).
 */
public class ListenerMux implements Player.Listener {
    /**
     * Writing this field directly skips the state listener; only updatePlaybackState notifies it.
     */
    public PlaybackState playbackState = PlaybackState.IDLE;

    @Nullable private ListenerInterface.OnPrepareListener preparedListener;
    @Nullable private ListenerInterface.ExoPlayerListener exoPlayerListener;
    @Nullable private ListenerInterface.PlaybackStateListener playbackStateListener;
    @Nullable private ListenerInterface.OnSeekCompletionListener seekCompletionListener;
    @Nullable private ListenerInterface.OnTimelineChangedListener timelineChangedListener;
    @Nullable private ListenerInterface.OnBufferUpdateListener bufferUpdateListener;
    @Nullable private ListenerInterface.MetadataListener metadataListener;

    /** Whether onPrepared was sent for the current media; it is sent once per media. */
    private boolean notifiedPrepared = false;
    /**
     * Set by a seek discontinuity and cleared on the next READY or media change; while set,
     * buffering is reported as SEEKING.
     */
    private boolean seeking = false;

    public void setOnPreparedListener(@Nullable ListenerInterface.OnPrepareListener listener) {
        this.preparedListener = listener;
    }

    public void setExoPlayerListener(@Nullable ListenerInterface.ExoPlayerListener listener) {
        this.exoPlayerListener = listener;
    }

    public void setPlaybackStateListener(@Nullable ListenerInterface.PlaybackStateListener listener) {
        this.playbackStateListener = listener;
    }

    public void setOnSeekCompletionListener(@Nullable ListenerInterface.OnSeekCompletionListener listener) {
        this.seekCompletionListener = listener;
    }

    public void setOnTimelineChangedListener(@Nullable ListenerInterface.OnTimelineChangedListener listener) {
        this.timelineChangedListener = listener;
    }

    public void setOnBufferUpdateListener(@Nullable ListenerInterface.OnBufferUpdateListener listener) {
        this.bufferUpdateListener = listener;
    }

    public void setMetadataListener(@Nullable ListenerInterface.MetadataListener listener) {
        this.metadataListener = listener;
    }

    /** Called by the player wrapper when it sets new media (or none). */
    void onMediaChanged() {
        // Reset so the next media gets its own onPrepared, and a seek pending on the old media
        // reports no completion on the new one.
        this.notifiedPrepared = false;
        this.seeking = false;
    }

    /** Sets the state and tells the state listener, if it changed. */
    void updatePlaybackState(@NonNull PlaybackState state) {
        // Repeated player events in the same state reach the listener only once.
        if (this.playbackState == state) {
            return;
        }
        this.playbackState = state;
        if (this.playbackStateListener != null) {
            this.playbackStateListener.onPlaybackStateChange(state);
        }
    }

    @Override
    public void onEvents(@NonNull Player player, @NonNull Player.Events events) {
        // The percentage is re-sent on every loading, state or position event, even when it has
        // not changed.
        if (events.containsAny(Player.EVENT_IS_LOADING_CHANGED, Player.EVENT_PLAYBACK_STATE_CHANGED,
                Player.EVENT_POSITION_DISCONTINUITY) && this.bufferUpdateListener != null) {
            this.bufferUpdateListener.onBufferingUpdate(player.getBufferedPercentage());
        }
        // Only these events can change the derived state. Play-when-ready matters because READY
        // maps to PLAYING or PAUSED, and a discontinuity may set the seeking flag.
        if (!events.containsAny(Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_PLAY_WHEN_READY_CHANGED,
                Player.EVENT_POSITION_DISCONTINUITY)) {
            return;
        }
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                // Seeking wins. Before the first READY of the media, buffering counts as the
                // initial PREPARING.
                updatePlaybackState(this.seeking ? PlaybackState.SEEKING
                        : this.notifiedPrepared ? PlaybackState.BUFFERING : PlaybackState.PREPARING);
                break;
            case Player.STATE_READY:
                // This also runs on every play or pause toggle while ready, so everything in
                // onReady beyond the state update must stay one-shot.
                onReady(player.getPlayWhenReady());
                break;
            case Player.STATE_ENDED:
                // Only the change into ENDED counts, not later events while ended.
                if (events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)) {
                    onEnded();
                }
                break;
            case Player.STATE_IDLE:
            default:
                // Idle follows a stop, a release, an error or a media change, which set the state.
                break;
        }
    }

    private void onReady(boolean playWhenReady) {
        // The state is set before either listener runs, so they already see PLAYING or PAUSED.
        updatePlaybackState(playWhenReady ? PlaybackState.PLAYING : PlaybackState.PAUSED);
        if (this.seeking) {
            this.seeking = false;
            if (this.seekCompletionListener != null) {
                this.seekCompletionListener.onSeekComplete();
            }
        }
        // Sent on the first READY after each media change, after the seek completion if that READY
        // also ended a seek.
        if (!this.notifiedPrepared) {
            this.notifiedPrepared = true;
            if (this.preparedListener != null) {
                this.preparedListener.onPrepared();
            }
        }
    }

    /** The ended listener runs first, so the completion is the last thing reported. */
    private void onEnded() {
        // COMPLETED is set before either listener is called.
        updatePlaybackState(PlaybackState.COMPLETED);
        if (this.exoPlayerListener != null) {
            this.exoPlayerListener.onMediaPlaybackEnded();
        }
        if (this.preparedListener != null) {
            this.preparedListener.onCompletion();
        }
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition,
            @NonNull Player.PositionInfo newPosition, int reason) {
        // Media3 delivers this before onEvents for the same batch, so the flag is already set when
        // onEvents maps buffering. Other reasons, such as auto transitions, do not count as a
        // seek.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            this.seeking = true;
        }
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        // ERROR is set before the listener gets the exception. The IDLE the player reports
        // afterwards leaves it in place.
        updatePlaybackState(PlaybackState.ERROR);
        if (this.exoPlayerListener != null) {
            this.exoPlayerListener.onExoPlayerError(error);
        }
    }

    @Override
    public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
        if (this.exoPlayerListener != null) {
            this.exoPlayerListener.onVideoSizeChanged(videoSize.width, videoSize.height,
                    videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
        }
    }

    @Override
    public void onTimelineChanged(@NonNull Timeline timeline, int reason) {
        if (this.timelineChangedListener != null) {
            this.timelineChangedListener.onTimelineChanged(timeline);
        }
    }

    @Override
    public void onMetadata(@NonNull Metadata metadata) {
        if (this.metadataListener != null) {
            this.metadataListener.onMetadata(metadata);
        }
    }
}
