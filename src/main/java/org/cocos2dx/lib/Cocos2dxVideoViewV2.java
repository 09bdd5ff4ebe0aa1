/*
 * Hosts a video surface inside a relative layout and drives an ExoVideoPlayer through it, sizing
 * itself from a caller-set rect and the video's native size. The player reports back through a
 * ListenerMux, which this view registers itself on in setup for state, error and prepare
 * callbacks. Each start, restart, pause, stop, completion and error is forwarded to the video
 * event listener as an integer code together with the view tag. Layout flows from setVideoRect or
 * full-screen mode into fixSize, which writes the visible rect that onMeasure reports. Starting is
 * gated by the inner audio focus helper, which also pauses and restarts playback as focus is lost
 * and regained.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.media3.common.Player;
import androidx.media3.common.Timeline;

import java.util.Locale;

import org.cocos2dx.lib.video_view_v2.AspectRatioLayout;
import org.cocos2dx.lib.video_view_v2.ExoVideoPlayer;
import org.cocos2dx.lib.video_view_v2.ListenerInterface;
import org.cocos2dx.lib.video_view_v2.ListenerMux;
import org.cocos2dx.lib.video_view_v2.MatrixManager;
import org.cocos2dx.lib.video_view_v2.PlaybackState;
import org.cocos2dx.lib.video_view_v2.ScaleType;
import org.cocos2dx.lib.video_view_v2.SurfaceWrapper;

public class Cocos2dxVideoViewV2 extends RelativeLayout implements Cocos2dxVideoViewInterface, ListenerInterface.PlaybackStateListener, ListenerInterface.ExoPlayerListener, ListenerInterface.OnPrepareListener {
    private static final String TAG = "Cocos2dxVideoViewV2";
    private static final String AssetResourceRoot = "assets/";

    private int viewWidth = 0;
    private boolean keepAspectRatio = false;

    private AspectRatioLayout aspectRatioLayout;
    private boolean isUserInputEnabled = true;
    private AudioFocusHelper audioFocusHelper;
    private AudioManager audioManager;
    private int bufferPercent = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private boolean isFullScreenEnabled = false;
    private int fullScreenWidth = 0;
    private int fullScreenHeight = 0;
    private View maskView;
    private boolean releaseOnDetachFromWindow = true;
    private boolean isAssetRoute = false;
    /**
     * Position in milliseconds saved when the view is hidden mid-playback; setVisibility seeks
     * back to it, and so does onPrepared whenever it is non-zero.
     */
    private long seekWhenPrepared = 0L;
    /**
     * True only between hiding a playing view and the next visibility change, which consumes it.
     */
    private boolean shouldResume = false;
    private boolean isMuted = false;
    private float volume = 0.0f;
    private long positionOffset = 0L;
    /**
     * Fans player callbacks out to this view and to any extra listeners set through the setter
     * methods below; getPlaybackState reads its current state.
     */
    private ListenerMux listener;
    private Cocos2dxVideoView.OnVideoEventListener videoEventListener;
    private ListenerInterface.PlaybackStateListener playbackStateListener;
    private ExoVideoPlayer videoPlayer;
    private String videoFilePath;
    private String videoUrl;
    private SurfaceWrapper surfaceWrapper;
    private TextureView surfaceView;
    private boolean handleAudioFocus = true;
    private int viewTag = 0;
    private int viewLeft = 0;
    private int viewTop = 0;
    private int viewHeight = 0;
    private int visibleLeft = 0;
    private int visibleTop = 0;
    private int visibleWidth = 0;
    /**
     * Visible rect computed by fixSize; it becomes the layout params and, once a video size is
     * known, the measured size.
     */
    private int visibleHeight = 0;

    public int getViewTag() {
        return this.viewTag;
    }

    public Cocos2dxVideoViewV2(Context context) {
        super(context);
        setup(context, 0xFFFFFFFF);
    }

    public Cocos2dxVideoViewV2(Context context, int viewTag) {
        super(context);
        setup(context, viewTag);
    }

    public Cocos2dxVideoViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, 0xFFFFFFFF);
    }

    public Cocos2dxVideoViewV2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, 0xFFFFFFFF);
    }

    public Cocos2dxVideoViewV2(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.setup(context, 0xFFFFFFFF);
    }

    /**
     * The view tag travels with each event code so one listener can serve several views; with no
     * listener set, events are dropped.
     */
    private void onVideoEventUpdated(int type) {
        if (this.videoEventListener != null) {
            this.videoEventListener.onVideoEvent(this.viewTag, type);
        }
    }

    /**
     * Full-screen mode lays out at the origin with the full-screen size; otherwise the rect last
     * stored by setVideoRect is used.
     */
    public void fixSize() {
        if (this.isFullScreenEnabled) {
            this.fixSize(0, 0, this.fullScreenWidth, this.fullScreenHeight);
        } else {
            this.fixSize(this.viewLeft, this.viewTop, this.viewWidth, this.viewHeight);
        }
    }

    /**
     * Sets the view's layout rect at (left, top), sized width x height. With a known video size and
     * keepAspectRatio set, the video is letterboxed and centred in that rect. A zero width or
     * height keeps the last visible size, or falls back to the native video size if none is set
     * yet. With no video size yet, the rect is used as given.
     */
    public void fixSize(int left, int top, int width, int height) {
        if (this.videoWidth != 0 && this.videoHeight != 0) {
            if (width != 0 && height != 0) {
                if (this.keepAspectRatio) {
                    // Compare aspect ratios by cross-multiplying to fit the video inside the rect
                    int videoByHeight = this.videoWidth * height;
                    int viewByHeight = width * this.videoHeight;
                    // Example: a 1920x1080 video in an 800x600 rect gives 1152000 > 864000, so the
                    // video is wider; width stays 800, height is 864000 / 1920 = 450, and
                    // visibleTop is top + (600 - 450) / 2 = top + 75.
                    if (videoByHeight > viewByHeight) {
                        this.visibleWidth = width;
                        this.visibleHeight = viewByHeight / this.videoWidth;
                    } else {
                        this.visibleWidth = videoByHeight / this.videoHeight;
                        this.visibleHeight = height;
                    }
                    this.visibleLeft = left + (width - this.visibleWidth) / 2;
                    this.visibleTop = top + (height - this.visibleHeight) / 2;
                } else {
                    this.visibleLeft = left;
                    this.visibleTop = top;
                    this.visibleWidth = width;
                    this.visibleHeight = height;
                }
            } else if (this.visibleWidth != 0 && this.visibleHeight != 0) {
                {
                    this.visibleLeft = left;
                    this.visibleTop = top;
                }
            } else {
                this.visibleLeft = left;
                this.visibleTop = top;
                this.visibleWidth = this.videoWidth;
                this.visibleHeight = this.videoHeight;
            }
        } else {
            this.visibleLeft = left;
            this.visibleTop = top;
            this.visibleWidth = width;
            this.visibleHeight = height;
        }
        // The mask is visible only in full-screen mode before a non-zero video size has arrived;
        // every other case hides it.
        if (this.isFullScreenEnabled && (this.videoWidth <= 0 || this.videoHeight <= 0)) {
            this.maskView.setVisibility(View.VISIBLE);
        } else {
            this.maskView.setVisibility(View.GONE);
        }
        final FrameLayout.LayoutParams childLp = new FrameLayout.LayoutParams(-2, -2);
        childLp.width = this.visibleWidth;
        childLp.height = this.visibleHeight;
        // Margins place the view at the computed visible origin inside its parent.
        childLp.leftMargin = this.visibleLeft;
        childLp.topMargin = this.visibleTop;
        childLp.gravity = 51;
        this.setLayoutParams(childLp);
    }

    public int getBufferedPercent() {
        return this.videoPlayer.getBufferedPercent();
    }

    public long getCurrentPosition() {
        return this.positionOffset + this.videoPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return this.videoPlayer.getDuration();
    }

    public PlaybackState getPlaybackState() {
        return this.listener.playbackState;
    }

    public Timeline getTimeLine() {
        return this.videoPlayer.getTimeline();
    }

    public float getVolume() {
        return this.videoPlayer.getVolume();
    }

    public boolean isFullScreenEnabled() {
        return this.isFullScreenEnabled;
    }

    public boolean isPlayWhenReady() {
        return this.videoPlayer.isPlayWhenReady();
    }

    public void onCompletion() {
        onVideoEventUpdated(3);
    }

    /**
     * Release is skipped in edit mode because setup creates no player there.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!this.isInEditMode() && this.releaseOnDetachFromWindow) {
            this.release();
        }
    }


    /**
     * Stops and abandons focus first, then re-prepares the player so a later start can retry, and
     * only then reports the error code.
     */
    public void onExoPlayerError(Throwable e) {
        stop();
        videoPlayer.forcePrepare();
        onVideoEventUpdated(4);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Once a video size is known, the size from fixSize wins over whatever the parent
        // measured; before that, the raw rect from setVideoRect is used.
        if (this.videoWidth != 0 && this.videoHeight != 0) {
            this.setMeasuredDimension(this.visibleWidth, this.visibleHeight);
            Log.i(TAG, this.visibleWidth + ":" + this.visibleHeight);
        } else {
            this.setMeasuredDimension(this.viewWidth, this.viewHeight);
            Log.i(TAG, this.viewWidth + ":" + this.viewHeight);
        }
    }

    public void onMediaPlaybackEnded() {
        this.setKeepScreenOn(false);
        this.onPlaybackEnded();
    }

    protected void onPlaybackEnded() {
        this.stopPlayback(false);
    }

    public void onPlaybackStateChange(PlaybackState playbackState) {
        if (this.playbackStateListener != null) {
            this.playbackStateListener.onPlaybackStateChange(playbackState);
        }
    }

    public void onPrepared() {
        // A zero value means no pending seek; the field is not cleared here, so a later prepare
        // seeks to the same saved position again.
        if (this.seekWhenPrepared != 0) {
            this.seekTo(seekWhenPrepared);
        }
        start();
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Only the masked action value 1 toggles playback, and the event is consumed; other touch
        // actions go to the default handling.
        if (this.isUserInputEnabled && (0xFF & motionEvent.getAction()) == 1) {
            // Counts as paused only when the player is neither playing nor set to play when ready,
            // so a buffering player is paused rather than started again.
            if (!this.playing() && !this.isPlayWhenReady()) {
                videoPlayer.setPlayWhenReady(true);
                start();
            } else {
                videoPlayer.setPlayWhenReady(false);
                pause(false);
            }
            return true;
        }
        return super.onTouchEvent(motionEvent);
    }

    public void onVideoSizeChanged(int videoWidth, int videoHeight, int rotDegrees, float ratio) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;

        // A zero dimension is recorded but triggers no relayout, so onMeasure falls back to the
        // stored view rect.
        if (videoWidth != 0 && videoHeight != 0) {
            this.surfaceWrapper.setVideoRotation(rotDegrees, false);
            this.surfaceWrapper.setVideoSize(videoWidth, videoHeight, ratio);
            this.aspectRatioLayout.setAspectRatio(videoWidth, videoHeight, ratio);
            this.fixSize();
        }
    }

    public void pause(boolean keepAudioFocus) {
        // Transient focus loss passes true so focus stays held and a later regain can resume; a
        // user pause releases focus.
        if (!keepAudioFocus) {
            this.audioFocusHelper.abandonFocus();
        }
        this.videoPlayer.pause();
        this.setKeepScreenOn(false);
        onVideoEventUpdated(1);
    }

    public boolean playing() {
        return this.videoPlayer.playing();
    }

    /**
     * Stopping first abandons focus, clears keep-screen-on and sends the stop event before the
     * player is freed.
     */
    public void release() {
        this.stop();
        this.videoPlayer.release();
    }

    public void reset() {
        this.stop();
        this.videoFilePath = null;
        this.videoUrl = null;
        this.isAssetRoute = false;
        // Clears the player's media too, so a later start has no source until a new path or URL is
        // set.
        this.videoPlayer.setMediaUri(null);
    }

    public void resetVideoPlayer() {
        this.videoPlayer.resetVideoPlayer();
    }

    public boolean restart() {
        // The start event is sent only when the player reports that it restarted.
        if (this.videoPlayer.restart()) {
            onVideoEventUpdated(0);
            return true;
        }
        return false;
    }

    public void resume() {
        this.start();
    }

    public void seekTo(long timeMilli) {
        this.videoPlayer.seekTo(timeMilli);
    }

    public void setExoPlayerListener(final ListenerInterface.ExoPlayerListener exoPlayerListener) {
        this.listener.setExoPlayerListener(exoPlayerListener);
    }

    public void setFullScreenEnabled(boolean enable, int fullScreenWidth, int fullScreenHeight) {
        // Setting the same mode again does nothing, so no relayout happens; a zero width or height
        // keeps the previous full-screen size.
        if (this.isFullScreenEnabled != enable) {
            this.isFullScreenEnabled = enable;
            if (fullScreenWidth != 0 && fullScreenHeight != 0) {
                this.fullScreenWidth = fullScreenWidth;
                this.fullScreenHeight = fullScreenHeight;
            }
            this.fixSize();
        }
    }

    public void setHandleAudioFocus(boolean handleAudioFocus) {
        // Abandons focus while the old flag is still set, so switching handling off releases any
        // focus held so far.
        this.audioFocusHelper.abandonFocus();
        this.handleAudioFocus = handleAudioFocus;
    }

    public void setKeepRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
        this.fixSize();
    }

    public void setLooping(boolean loop) {
        // Looping repeats the single current item; the setRepeatMode overload below accepts any
        // Player repeat mode.
        videoPlayer.setRepeatMode(loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    }

    public void setMeasureBasedOnAspectRatioEnabled(boolean enable) {
        this.aspectRatioLayout.setIsAspectRatioSpecified(enable);
    }

    public void setMetadataListener(final ListenerInterface.MetadataListener metadataListener) {
        this.listener.setMetadataListener(metadataListener);
    }

    public void setMuted(boolean isMuted) {
        if (this.isMuted != isMuted) {
            this.isMuted = isMuted;
            // Muting sets volume to 0 and unmuting to 1; an earlier setVolume level is not
            // restored. Repeating the same muted state skips the player call.
            videoPlayer.setVolume(isMuted ? 0 : 1);
        }
    }

    public void setOnBufferUpdateListener(final ListenerInterface.OnBufferUpdateListener onBufferUpdateListener) {
        this.listener.setOnBufferUpdateListener(onBufferUpdateListener);
    }

    public void setOnCompletionListener(Cocos2dxVideoView.OnVideoEventListener listener) {
        this.videoEventListener = listener;
    }

    public void setOnPreparedListener(final ListenerInterface.OnPrepareListener preparedListener) {
        this.listener.setOnPreparedListener(preparedListener);
    }

    public void setOnSeekCompletionListener(final ListenerInterface.OnSeekCompletionListener seekCompletionListener) {
        this.listener.setOnSeekCompletionListener(seekCompletionListener);
    }

    public void setOnTimelineChangedListener(final ListenerInterface.OnTimelineChangedListener timelineChangedListener) {
        this.listener.setOnTimelineChangedListener(timelineChangedListener);
    }

    public void setPlaybackPitch(float pitch) {
        this.videoPlayer.setPlaybackPitch(pitch);
    }

    public void setPlaybackSpeed(float speed) {
        this.videoPlayer.setPlaybackSpeed(speed);
    }

    public void setPlaybackStateListener(final ListenerInterface.PlaybackStateListener playbackStateListener) {
        this.listener.setPlaybackStateListener(playbackStateListener);
    }

    public void setRepeatMode(final int repeatMode) {
        this.videoPlayer.setRepeatMode(repeatMode);
    }

    public void setScaleType(final ScaleType scaleType) {
        this.surfaceWrapper.setScaleType(scaleType);
    }

    public void setUserInputEnabled(boolean enable) {
        this.isUserInputEnabled = enable;
    }

    public void setVideoFilePath(String videoFilePath) {
        // The path must be non-null; a leading "assets/" prefix is stripped so the rest is
        // asset-relative.
        if (videoFilePath.startsWith(AssetResourceRoot)) {
            videoFilePath = videoFilePath.substring(AssetResourceRoot.length());
        }
        // A path starting with "/" is treated as a file-system path; any other path is flagged as
        // an asset route and stored.
        if (videoFilePath.startsWith("/")) {
            isAssetRoute = false;
        } else {
            this.videoFilePath = videoFilePath;
            isAssetRoute = true;

        }
        // The player receives the path after prefix stripping, whichever route was chosen.
        videoPlayer.setMediaUri(videoFilePath);
    }

    public void setVideoRect(int left, int top, int width, int height) {
        this.viewLeft = left;
        this.viewTop = top;
        this.viewWidth = width;
        this.viewHeight = height;
        // Stores the rect for later fixSize calls, such as after a video size change or when
        // leaving full-screen mode.
        this.fixSize(viewLeft, viewTop, viewWidth, viewHeight);

        Log.i(TAG, this.viewLeft + ":" + this.viewTop + ":" + this.viewWidth + ":" + this.viewHeight);
    }

    public void setVideoRotation(int degrees) {
        this.surfaceWrapper.setVideoRotation(degrees, true);
    }

    public void setVideoUrl(final String videoUrl) {
        this.videoUrl = videoUrl;
        isAssetRoute = false;
        videoPlayer.setMediaUri(videoUrl);
    }

    public void setViewTag(int tag) {
        this.viewTag = tag;
    }

    /**
     * On INVISIBLE, if playback was running or pending, the position is saved and the player is
     * paused directly without giving up audio focus. The next visibility change resumes from that
     * saved position once, and shouldResume is then cleared.
     */
    public void setVisibility(int visibility) {
        if (visibility == View.INVISIBLE) {
            boolean shouldResume;
            // Playback counts as running if the player is playing or set to play when ready, so a
            // view hidden while buffering also resumes.
            if (videoPlayer.playing() || videoPlayer.isPlayWhenReady()) {
                shouldResume = true;
            } else {
                shouldResume = false;
            }
            this.shouldResume = shouldResume;
            if (this.shouldResume) {
                this.seekWhenPrepared = this.getCurrentPosition();
                // Pausing the player directly sends no pause event and keeps audio focus and
                // keep-screen-on unchanged.
                this.videoPlayer.pause();
            }
        } else if (this.shouldResume) {
            this.shouldResume = false;
            seekTo(this.seekWhenPrepared);
            start();
        }
        super.setVisibility(visibility);
    }

    public void setVolume(float volume) {
        this.videoPlayer.setVolume(volume);
    }

    public void setZOrderOnTopCustom() {
    }

    protected void setup(final Context context, int viewTag) {
        // In edit mode nothing is built, so the fields stay null and only edit-mode-guarded paths
        // are safe.
        if (this.isInEditMode()) {
            return;
        }
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        View.inflate(context, R.layout.exomedia_video_view_layout, this);
        final ViewStub surfaceLayoutStub = (ViewStub) this.findViewById(R.id.video_view_surface_stub);
        // The stub is given the surface layout and inflated before the surface view is looked up,
        // since that view exists only after inflation.
        surfaceLayoutStub.setLayoutResource(R.layout.exomedia_surface_view);
        surfaceLayoutStub.inflate();
        findViewById(R.id.newBadge).setVisibility("live".toLowerCase(Locale.US).contains("live") ? GONE : VISIBLE);
        this.viewTag = viewTag;
        // The mux is created and given this view as listener before the player receives it, so the
        // first callbacks already reach this view.
        this.listener = new ListenerMux();
        this.listener.setPlaybackStateListener(this);
        this.listener.setExoPlayerListener(this);
        this.listener.setOnPreparedListener(this);
        this.surfaceView = (TextureView) this.findViewById(R.id.exomedia_surface_view);
        this.aspectRatioLayout = (AspectRatioLayout) this.findViewById(R.id.exomedia_video_ratio_layout);
        this.maskView = this.findViewById(R.id.maskView);
        // The player renders through this wrapper, so the wrapper must exist before the player is
        // built.
        final SurfaceWrapper surfaceWrapper = new SurfaceWrapper(this.surfaceView, new MatrixManager());
        this.surfaceWrapper = surfaceWrapper;
        (this.videoPlayer = new ExoVideoPlayer(context, surfaceWrapper)).setListener(this.listener);
        // The application context is used for the audio service, so the manager does not hold this
        // view's context.
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService("audio");
        this.audioFocusHelper = new AudioFocusHelper();
        // Set only after the surface wrapper and aspect ratio layout exist, since both calls
        // delegate to them.
        this.setScaleType(ScaleType.FIT_CENTER);
        this.setMeasureBasedOnAspectRatioEnabled(true);
        this.videoWidth = 0;
        this.videoHeight = 0;
    }

    public void start() {
        // When focus is refused, start returns without playing or sending an event; the helper
        // then marks a start as requested, and a later focus gain calls start again.
        if (!this.audioFocusHelper.requestFocus()) {
            return;
        }
        this.videoPlayer.start();
        this.setKeepScreenOn(true);
        onVideoEventUpdated(0);
    }

    public void stop() {
        this.stopPlayback(true);
    }

    public void stopPlayback(boolean clearSurface) {
        // stop() passes true here, while the end of playback passes false; both abandon focus and
        // send the stop event.
        this.audioFocusHelper.abandonFocus();
        this.videoPlayer.stop(clearSurface);
        this.setKeepScreenOn(false);
        onVideoEventUpdated(2);
    }

    /**
     * Frees the player without stopping first, so no stop event is sent.
     */
    public void suspend() {
        this.audioFocusHelper.abandonFocus();
        this.videoPlayer.release();
        this.setKeepScreenOn(false);
    }


    /**
     * Tracks audio focus for the enclosing view and turns focus changes into pause and start calls
     * on it; all methods do nothing when focus handling is disabled.
     */
    protected class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private AudioFocusRequest lastFocusRequest;
        /**
         * Last focus state seen, starting at AUDIOFOCUS_NONE; repeated identical callbacks are
         * ignored against it.
         */
        private int currentFocus;
        private boolean pausedForLoss;
        /**
         * pausedForLoss and startRequested decide whether a focus gain should start playback.
         */
        private boolean startRequested;

        public AudioFocusHelper() {
            this.lastFocusRequest = null;
            this.currentFocus = AudioManager.AUDIOFOCUS_NONE;
            this.startRequested = false;
            this.pausedForLoss = false;
        }

        /**
         * Returns true with no work when handling is disabled, and false when there is no audio
         * manager.
         */
        boolean abandonFocus() {
            if (!Cocos2dxVideoViewV2.this.handleAudioFocus) {
                return true;
            }
            if (Cocos2dxVideoViewV2.this.audioManager == null) {
                return false;
            }
            this.startRequested = false;
            this.currentFocus = AudioManager.AUDIOFOCUS_NONE;

            int result;
            // On API 26 and later, with no stored request, nothing is abandoned and the result
            // counts as granted; the stored request is dropped only after a successful abandon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                if (this.lastFocusRequest != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED == (result = Cocos2dxVideoViewV2.this.audioManager.abandonAudioFocusRequest(this.lastFocusRequest))) {
                    this.lastFocusRequest = null;
                }
            } else {
                result = Cocos2dxVideoViewV2.this.audioManager.abandonAudioFocus(this);
            }
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
        }

        public void onAudioFocusChange(final int focus) {
            if (!Cocos2dxVideoViewV2.this.handleAudioFocus || this.currentFocus == focus) {
                return;
            }
            this.currentFocus = focus;
            // Any focus value other than the gains and the loss kinds below is only recorded.
            if (focus != AudioManager.AUDIOFOCUS_GAIN && focus != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
                if (focus == AudioManager.AUDIOFOCUS_LOSS) {
                    this.pausedForLoss = true;
                    // Permanent loss pauses and releases focus, which also resets currentFocus and
                    // startRequested through abandonFocus.
                    Cocos2dxVideoViewV2.this.pause(false);
                } else if ((focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) && (Cocos2dxVideoViewV2.this.playing() || Cocos2dxVideoViewV2.this.isPlayWhenReady())) {
                    this.pausedForLoss = true;
                    Cocos2dxVideoViewV2.this.pause(true);
                }
            } else if (this.startRequested || this.pausedForLoss) {
                // start calls requestFocus, which returns true at once because currentFocus is
                // already a gain value for AUDIOFOCUS_GAIN, then both flags are cleared.
                Cocos2dxVideoViewV2.this.start();
                this.startRequested = false;
                this.pausedForLoss = false;
            }
        }

        /**
         * Skips the system call when focus is already held. Usage 1 with content type 2 describes
         * media playback of music. The pre-O call uses the music stream with a gain request. The
         * API 26+ request also registers this helper as its focus listener, so focus changes reach
         * onAudioFocusChange on all versions.
         */
        boolean requestFocus() {
            if (!Cocos2dxVideoViewV2.this.handleAudioFocus || this.currentFocus == AudioManager.AUDIOFOCUS_GAIN) {
                return true;
            }
            if (Cocos2dxVideoViewV2.this.audioManager == null) {
                return false;
            }
            int result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final AudioAttributes attributes = new AudioAttributes.Builder().setUsage(1).setContentType(2).build();
                this.lastFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attributes).setOnAudioFocusChangeListener(this).build();
                result = Cocos2dxVideoViewV2.this.audioManager.requestAudioFocus(this.lastFocusRequest);
            } else {
                result = Cocos2dxVideoViewV2.this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
                this.currentFocus = AudioManager.AUDIOFOCUS_GAIN;
                return true;
            }
            // Marks the refused start so a later focus gain delivered to onAudioFocusChange starts
            // playback.
            this.startRequested = true;
            return false;
        }
    }
}
