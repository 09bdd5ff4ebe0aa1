package org.cocos2dx.lib.video_view_v2;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;

/**
 * Wraps a media3 ExoPlayer for a video view: plays one media item on the surface of a
 * {@link SurfaceWrapper} and reports its events to a {@link ListenerMux}. The media is prepared
 * lazily, by {@link #start()} (or {@link #forcePrepare()}), not when it is set. After
 * {@link #release()} a new ExoPlayer is made when the media is set, prepared or started again. Use
 * it on the thread that made it (the UI thread).
 */
public class ExoVideoPlayer implements Callback {
    private final Context context;
    private final SurfaceWrapper surfaceWrapper;
    private ExoPlayer player;
    private boolean released = false;
    @Nullable
    private ListenerMux listener;
    @Nullable
    private MediaItem mediaItem;
    /** Whether the player became ready since it was last prepared. */
    private boolean readySincePrepare = false;

    private final Player.Listener ownListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_READY) {
                readySincePrepare = true;
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            // The content is shown only once a frame is drawn, so a hidden picture stays hidden
            // until new content arrives.
            surfaceWrapper.showContent();
        }
    };

    public ExoVideoPlayer(@NonNull Context context, @NonNull SurfaceWrapper surfaceWrapper) {
        // The application context keeps the player from holding an activity; the given context is
        // used when there is none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.surfaceWrapper = surfaceWrapper;
        this.player = createPlayer();
        surfaceWrapper.setCallback(this);
    }

    private ExoPlayer createPlayer() {
        ExoPlayer exoPlayer = new ExoPlayer.Builder(this.context).build();
        exoPlayer.addListener(this.ownListener);
        // A player rebuilt after release takes back the listener that was set on the old one.
        if (this.listener != null) {
            exoPlayer.addListener(this.listener);
        }
        return exoPlayer;
    }

    /** Makes a new player in place of a released one, with the same surface, media and settings. */
    private void ensurePlayer() {
        if (!this.released) {
            return;
        }
        ExoPlayer old = this.player;
        this.player = createPlayer();
        // Settings are copied from the released player so that a reset keeps repeat mode, volume
        // and speed.
        this.player.setRepeatMode(old.getRepeatMode());
        this.player.setVolume(old.getVolume());
        this.player.setPlaybackParameters(old.getPlaybackParameters());
        this.released = false;
        if (this.surfaceWrapper.getSurface() != null) {
            this.player.setVideoSurface(this.surfaceWrapper.getSurface());
        }
        if (this.mediaItem != null) {
            this.player.setMediaItem(this.mediaItem);
        }
        if (this.listener != null) {
            // The new player is unprepared, so the listener sees IDLE until the next prepare.
            this.listener.updatePlaybackState(PlaybackState.IDLE);
        }
    }

    private void prepare() {
        // This is reset first so that a failure during this prepare counts as never ready, which
        // forcePrepare checks.
        this.readySincePrepare = false;
        this.player.prepare();
    }

    public void setListener(@Nullable ListenerMux listener) {
        // The old listener is taken off first so that setting the same listener again does not
        // deliver events twice.
        if (this.listener != null) {
            this.player.removeListener(this.listener);
        }
        this.listener = listener;
        if (listener != null) {
            this.player.addListener(listener);
        }
    }

    /**
     * Sets the media to play, unprepared. A path starting with "/" is a file, a string with a
     * scheme ("https://...", "file://...") a URI, anything else a path in the app's assets. Null
     * clears the media.
     */
    public void setMediaUri(@Nullable String uri) {
        this.mediaItem = uri == null ? null : MediaItem.fromUri(toUri(uri));
        if (this.listener != null) {
            this.listener.onMediaChanged();
        }
        if (this.released) {
            return; // ensurePlayer() sets it on the next player
        }
        this.player.stop();
        if (this.mediaItem == null) {
            this.player.clearMediaItems();
        } else {
            this.player.setMediaItem(this.mediaItem);
        }
        if (this.listener != null) {
            this.listener.updatePlaybackState(PlaybackState.IDLE);
        }
    }

    private static Uri toUri(String path) {
        if (path.startsWith("/")) {
            return Uri.fromFile(new File(path));
        }
        Uri uri = Uri.parse(path);
        return uri.getScheme() != null ? uri : Uri.parse("asset:///" + path);
    }

    /**
     * Prepares the current media again, e.g. after an error, without starting it. Media that
     * failed before it got ready since it was last prepared is left idle instead, so that a bad
     * source does not loop on errors; {@link #start()} tries it again.
     */
    public void forcePrepare() {
        // After a release the media is always prepared again, since the new player has not tried
        // it yet.
        if (this.mediaItem == null || (!this.released && !this.readySincePrepare)) {
            return;
        }
        ensurePlayer();
        prepare();
    }

    /** Plays the media, preparing it first if needed; from the start if it had ended. */
    public void start() {
        if (this.mediaItem == null) {
            return;
        }
        ensurePlayer();
        // IDLE covers new media, a stop and an error, and each needs a prepare; ENDED needs only a
        // rewind.
        if (this.player.getPlaybackState() == Player.STATE_IDLE) {
            prepare();
        } else if (this.player.getPlaybackState() == Player.STATE_ENDED) {
            this.player.seekTo(0);
        }
        this.player.setPlayWhenReady(true);
    }

    public void pause() {
        this.player.setPlayWhenReady(false);
    }

    /**
     * Stops playback and rewinds, leaving the player idle; the next start prepares it again.
     * clearSurface hides the last frame until a new one is drawn.
     */
    public void stop(boolean clearSurface) {
        // A released player has nothing to stop, but clearSurface still hides the picture.
        if (!this.released) {
            this.player.setPlayWhenReady(false);
            this.player.stop();
            // Rewinding here makes the next start, after its prepare, play from the beginning.
            this.player.seekTo(0);
            if (this.listener != null) {
                this.listener.updatePlaybackState(PlaybackState.STOPPED);
            }
        }
        if (clearSurface) {
            this.surfaceWrapper.hideContent();
        }
    }

    /** Plays the media again from the start; false if there is no media. */
    public boolean restart() {
        if (this.mediaItem == null) {
            return false;
        }
        ensurePlayer();
        // Seeking before start makes a playing or ended video begin again at 0 instead of carrying
        // on.
        this.player.seekTo(0);
        start();
        return true;
    }

    /** Replaces the ExoPlayer by a fresh one, with the same surface, media and settings, idle. */
    public void resetVideoPlayer() {
        // release comes first so that ensurePlayer sees a released player and builds a new one.
        release();
        ensurePlayer();
    }

    public void release() {
        if (this.released) {
            return;
        }
        this.player.release();
        this.released = true;
        if (this.listener != null) {
            this.listener.updatePlaybackState(PlaybackState.RELEASED);
        }
    }

    /** True while the media is actually playing (not while it buffers or is paused). */
    public boolean playing() {
        return !this.released && this.player.isPlaying();
    }

    public boolean isPlayWhenReady() {
        return this.player.getPlayWhenReady();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.player.setPlayWhenReady(playWhenReady);
    }

    public void seekTo(long positionMs) {
        this.player.seekTo(positionMs);
    }

    public long getCurrentPosition() {
        return this.player.getCurrentPosition();
    }

    /** The duration in milliseconds, or 0 while unknown. */
    public long getDuration() {
        long duration = this.player.getDuration();
        // The duration is unset until the media is known, and 0 keeps C.TIME_UNSET from reaching
        // callers.
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    public int getBufferedPercent() {
        return this.player.getBufferedPercentage();
    }

    @NonNull
    public Timeline getTimeline() {
        return this.player.getCurrentTimeline();
    }

    public float getVolume() {
        return this.player.getVolume();
    }

    /** From 0 (silent) to 1. */
    public void setVolume(float volume) {
        this.player.setVolume(volume);
    }

    /** One of Player.REPEAT_MODE_OFF, REPEAT_MODE_ONE, REPEAT_MODE_ALL. */
    public void setRepeatMode(int repeatMode) {
        this.player.setRepeatMode(repeatMode);
    }

    public void setPlaybackSpeed(float speed) {
        this.player.setPlaybackParameters(this.player.getPlaybackParameters().withSpeed(speed));
    }

    public void setPlaybackPitch(float pitch) {
        PlaybackParameters current = this.player.getPlaybackParameters();
        this.player.setPlaybackParameters(new PlaybackParameters(current.speed, pitch));
    }

    @Override
    public void onSurfaceAvailable(@NonNull SurfaceWrapper wrapper) {
        // A released player gets the surface from ensurePlayer when it is rebuilt.
        if (!this.released) {
            this.player.setVideoSurface(wrapper.getSurface());
        }
    }

    @Override
    public void onSurfaceSizeChanged(@NonNull SurfaceWrapper wrapper, int width, int height) {
        // The wrapper refits the picture; the player needs nothing.
    }

    @Override
    public void onSurfaceDestroyed(@NonNull SurfaceWrapper wrapper) {
        if (!this.released) {
            // The player lets go of the surface before it is destroyed, so it no longer renders to
            // it.
            this.player.clearVideoSurface(wrapper.getSurface());
        }
    }
}
