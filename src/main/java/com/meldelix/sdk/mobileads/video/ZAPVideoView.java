/*
 * Plays a single video in a layout and reports its life cycle to a delegate. The inner
 * VideoPlayerView owns the MediaPlayer and holds off playback until four things are true: a start
 * was requested, the surface exists, the player is prepared and the surface size matches the video
 * size. The surface, prepare, size and seek callbacks each try again through shouldStart or start.
 * The outer view receives load, failure and completion events and, after load, polls the position
 * every 100 ms on the main looper. It reports quartiles 0 to 4 once each through mQuartile, and
 * stop sends a final elapsed/remaining report if quartile 4 was not yet sent.
 */
package com.meldelix.sdk.mobileads.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import java.io.IOException;

/**
 * ZAPVideoView allows you to host a video in a SurfaceView.
 *
 * This class also includes delegate hooks to notify about events
 * which occur during the movie's life cycle.
 *
 */
@SuppressLint("ViewConstructor")
public class ZAPVideoView extends RelativeLayout {
	private static final String LOG_TAG = ZAPVideoView.class.getSimpleName();

	/**
	 * {@link VideoPlayerView} is a SurfaceView hosted within a ZAPVideoView.
	 *
	 * Playback is started with a delay: only once the surface exists, the
	 * media player is prepared and the video size matches the surface size.
	 *
	 */
	public class VideoPlayerView extends SurfaceView implements MediaController.MediaPlayerControl {
		/** The log tag of this view */
		private final String VIEW_LOG_TAG = VideoPlayerView.class.getSimpleName();
		/** The URL of the video that should be played */
		private final Uri mUrl;
		/** The reference to the object that is playing the media */
		private MediaPlayer mMediaPlayer;
		/**
		 * Set by shouldStart and pause to mean playback is wanted; cleared when the player
		 * actually starts or is released.
		 */
		private boolean mShouldStart = false;
		private boolean mSurfaceCreated = false;
		private boolean mIsPaused = false;
		private boolean mHasCompleted = false;
		/**
		 * Starts true and is cleared on the first prepare, so onVideoLoad fires only once even
		 * when the player is rebuilt after the surface is destroyed.
		 */
		private boolean mHasLoaded = true;
		private boolean mWasPrepared;
		private int mVideoWidth = 0;
		private int mVideoHeight = 0;
		private int mSurfaceWidth = 0;
		private int mSurfaceHeight = 0;
		/**
		 * Position in ms, saved by pause and release; start seeks back to it when it is above 0,
		 * and seekTo resets it to 0.
		 */
		private int mPausedPosition;
		private int mDuration;
		private int mCurrentBufferPercentage;

		public VideoPlayerView(Context context, Uri url) {
			super(context);
			mUrl = url;
			mIsPaused = false;
			mWasPrepared = false;
			mPausedPosition = 0;
			mDuration = 0;
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus();
			getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			final VideoPlayerView view = this;
			// The surface callbacks tie the player to the surface: creation attaches the display
			// and tries to start, a size change records the surface size and tries again, and
			// destruction releases the player and builds a new one without a display.
			getHolder().addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width,
						int height) {
					Log.v(VIEW_LOG_TAG, "Surface Changed");
					if (mMediaPlayer == null || mHasCompleted) {
						return;
					}
					mSurfaceWidth = width;
					mSurfaceHeight = height;
					shouldStart();
				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					Log.v(VIEW_LOG_TAG, "Surface Created");
					Surface surface = holder.getSurface();
					if (surface == null) {
						return;
					}
					boolean sdkBelow14 = (Build.VERSION.SDK_INT < 14);
					// Below API 14 the validity check is skipped and the surface is treated as
					// created.
					if (surface.isValid() || sdkBelow14) {
						mSurfaceCreated = true;
						view.initializeMediaPlayer(view.getContext(), holder);
						shouldStart();
					}
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					Log.v(VIEW_LOG_TAG, "Surface Destroyed");
					mSurfaceCreated = false;
					if (view != null) {
						view.release();
						// Rebuilding with a null holder prepares a fresh player ahead of time
						// where canPrepareEarly allows, ready for the next surface.
						view.initializeMediaPlayer(view.getContext(), null);
					}
				}
			});
			// Where canPrepareEarly is true, preparation begins here before any surface exists;
			// otherwise the player is first made in surfaceCreated.
			initializeMediaPlayer(context, null);
		}

		/**
		 * Returns false on API 8, 11, 12 and 13, so on those levels initializeMediaPlayer does
		 * nothing until it is given a surface holder.
		 */
		private boolean canPrepareEarly() {
			return (Build.VERSION.SDK_INT != 11)
					&& (Build.VERSION.SDK_INT != 12)
					&& (Build.VERSION.SDK_INT != 13)
					&& (Build.VERSION.SDK_INT != 8);
		}

		private void initializeMediaPlayer(Context context, SurfaceHolder surfaceHolder) {
			if (canPrepareEarly() || surfaceHolder != null) {
				// An existing player is reused and only gets the new display; its listeners and
				// the prepare call are not set up again.
				if (mMediaPlayer != null) {
					if (surfaceHolder != null) {
						mMediaPlayer.setScreenOnWhilePlaying(true);
						mMediaPlayer.setDisplay(surfaceHolder);
					}
					return;
				} else {
					Log.d(VIEW_LOG_TAG, "Initializing Media Player");
					mMediaPlayer = new MediaPlayer();
				}

				mMediaPlayer.setLooping(false);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				try {
					mMediaPlayer.setDataSource(context, mUrl);
				} catch (IOException e) {
					Log.e(VIEW_LOG_TAG, "Unable to set video URI: " + e.getMessage());
					release();
					onVideoLoadFailed();
					return;
				}

				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (mHasCompleted) {
							return;
						}
						Log.d(VIEW_LOG_TAG, "onCompletion()");
						onVideoCompleted();
						// The early return above uses this flag so repeated completion callbacks
						// notify the delegate only once.
						mHasCompleted = true;
					}
				});

				mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						Log.d(VIEW_LOG_TAG, "Encountered an error with the video (what:" + what + ", extra:" + extra + ")");
						onVideoLoadFailed();
						// Returning true marks the error as handled, so the player does not also
						// call the completion listener.
						release();
						return true;
					}
				});

				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						Log.v(VIEW_LOG_TAG, "Media Player Prepared");
						mWasPrepared = true;
						mVideoWidth = mMediaPlayer.getVideoWidth();
						mVideoHeight = mMediaPlayer.getVideoHeight();
						mDuration = mMediaPlayer.getDuration();
						if (mVideoWidth > 0 && mVideoHeight > 0) {
							// Fixing the surface buffer to the video size lets surfaceChanged
							// report matching dimensions, which start requires before it plays.
							getHolder().setFixedSize(mVideoWidth, mVideoHeight);
						}
						shouldStart();
						// A player rebuilt after completion is moved to the duration, in line with
						// getCurrentPosition, which reports the duration once complete.
						if (mHasCompleted) {
							Log.d(VIEW_LOG_TAG, "seeking to " + mDuration + " because we were complete");
							seekTo(mDuration);
						}
						if (mHasLoaded) {
							mHasLoaded = false;
							onVideoLoad();
						}
					}
				});

				mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
					@Override
					public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
						mVideoWidth = mp.getVideoWidth();
						mVideoHeight = mp.getVideoHeight();
						if (mVideoWidth > 0 && mVideoHeight > 0) {
							if (mVideoWidth != mSurfaceWidth || mVideoHeight != mSurfaceHeight) {
								getHolder().setFixedSize(mVideoWidth, mVideoHeight);
							}
						}
					}
				});

				mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						if (isInitialized()) {
							mCurrentBufferPercentage = percent;
						}
					}
				});

				mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						// Every finished seek starts playback, so the seek that start makes for a
						// saved position also resumes the player.
						mMediaPlayer.start();
						mShouldStart = false;
					}
				});

				if (surfaceHolder != null) {
					mMediaPlayer.setDisplay(surfaceHolder);
					mMediaPlayer.setScreenOnWhilePlaying(true);
				}

				try {
					mMediaPlayer.prepareAsync();
				} catch (IllegalStateException e) {
					// prepareAsync throws this exception when the player is in the wrong state;
					// the player is then released.
					release();
				}
			}
		}

		private boolean isInitialized() {
			return (mMediaPlayer != null && mWasPrepared);
		}

		private void release() {
			// The position is saved before reset so a later start can seek back to it.
			if (isPlaying()) {
				mPausedPosition = mMediaPlayer.getCurrentPosition();
			}
			if (isInitialized()) {
				mMediaPlayer.reset();
			}
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
				mShouldStart = false;
				mWasPrepared = false;
			}
		}

		/**
		 * UNSPECIFIED keeps the video size, AT_MOST caps it at the spec size and EXACTLY takes the
		 * spec size; for example, a desired size of 1280 with AT_MOST 1000 gives 1000.
		 */
		private int resolveAdjustedSize(int desiredSize, int measureSpec) {
			int result = desiredSize;
			int specMode = MeasureSpec.getMode(measureSpec);
			int specSize = MeasureSpec.getSize(measureSpec);
			switch (specMode) {
			case MeasureSpec.UNSPECIFIED:
				// Use desired size
				result = desiredSize;
				break;
			case MeasureSpec.AT_MOST:
				// Use the minimum of the desired size and spec size
				result = Math.min(desiredSize, specSize);
				break;
			case MeasureSpec.EXACTLY:
				// use exactly the given size
				result = specSize;
				break;
			}
			return result;
		}

		private void shouldStart() {
			if (mMediaPlayer != null) {
				mShouldStart = true;
				// While paused, only the wish to start is recorded; the next start call clears the
				// pause and plays.
				if (!mIsPaused) {
					start();
				}
			}
		}

		@Override
		public boolean canPause() {
			return true;
		}

		@Override
		public boolean canSeekBackward() {
			return false;
		}

		@Override
		public boolean canSeekForward() {
			return false;
		}

		@Override
		public int getAudioSessionId() {
			return (mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0);
		}

		@Override
		public int getBufferPercentage() {
			return (mMediaPlayer != null ? mCurrentBufferPercentage : 0);
		}

		@Override
		public int getCurrentPosition() {
			// Once complete, the duration is returned, so the progress loop and stop treat the
			// video as fully played.
			if (mHasCompleted) {
				return mDuration;
			}
			return (isInitialized() ? mMediaPlayer.getCurrentPosition() : mPausedPosition);
		}

		@Override
		public int getDuration() {
			return mDuration;
		}

		public boolean isPaused() {
			return mIsPaused;
		}

		@Override
		public boolean isPlaying() {
			return (isInitialized() ? mMediaPlayer.isPlaying() : false);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = resolveAdjustedSize(mVideoWidth, widthMeasureSpec);
			int height = resolveAdjustedSize(mVideoHeight, heightMeasureSpec);
			if (mVideoWidth > 0 && mVideoHeight > 0) {
				// Cross-multiplying compares aspect ratios without division. A 1280x720 video in a
				// 1000x1000 box gives 1280000 > 720000, so the height becomes 1000*720/1280 = 562.
				if (mVideoWidth * height > mVideoHeight * width) {
					// Keep 'width' size
					height = width * mVideoHeight / mVideoWidth;
				} else if (mVideoWidth * height < mVideoHeight * width) {
					// Keep 'height' size
					width = height * mVideoWidth / mVideoHeight;
				}
			}
			setMeasuredDimension(width, height);
		}

		@Override
		public void pause() {
			if (isPlaying()) {
				mPausedPosition = mMediaPlayer.getCurrentPosition();
				mMediaPlayer.pause();
				mShouldStart = true;
				mIsPaused = true;
			}
		}

		@Override
		public void seekTo(int location) {
			if (isInitialized()) {
				mMediaPlayer.seekTo(location);
				mPausedPosition = 0;
			}
		}

		@Override
		public void start() {
			// The pause is cleared first, so an explicit start always lifts a pause even when a
			// check below puts off playback.
			mIsPaused = false;
			if (!mShouldStart) {
				return;
			}
			if (mMediaPlayer == null) {
				return;
			}
			if (mMediaPlayer.isPlaying()) {
				return;
			}
			if (!mSurfaceCreated) {
				return;
			}
			if (!isShown()) {
				return;
			}
			if (!mWasPrepared) {
				return;
			}
			// Playback waits until the surface reports the video's size; the width comparison is
			// skipped while the video size is still unknown.
			if (mVideoWidth == 0 || mVideoHeight == 0) {
				// Video size unknown: skip the width check.
			} else if (mVideoWidth != mSurfaceWidth) {
				return;
			}
			if (mVideoHeight != mSurfaceHeight) {
				return;
			}

			if (mPausedPosition > 0) {
				Log.d(VIEW_LOG_TAG, "seeking to " + mPausedPosition + " because we were paused");
				seekTo(mPausedPosition);
			}
			// The flag is cleared only after a real start, so any later callback that calls
			// shouldStart can try again until this point is reached.
			mMediaPlayer.start();
			mShouldStart = false;
		}

		public void stopPlayback() {
			if (isInitialized()) {
				mMediaPlayer.stop();
			}
			release();
		}
	}

	protected final ZAPVideoViewDelegate mDelegate;
	private Handler mHandler;
	protected final VideoPlayerView mVideoView;

	private int mQuartile;

	public ZAPVideoView(Context context, ZAPVideoViewDelegate delegate, Uri url) {
		super(context);
		mDelegate = delegate;
		// Progress polling is posted to the main looper, whatever thread builds the view.
		mHandler = new Handler(context.getMainLooper());
		mVideoView = new VideoPlayerView(context, url);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(mVideoView, params);
	}

	protected void onVideoCompleted() {
		if (mDelegate != null) {
			mDelegate.onVideoDidComplete(this);
		}
		// Completion sends every quartile not yet reported, up to 4, so quartiles that polling
		// missed are still delivered.
		while (mQuartile <= 4) {
			Log.d(LOG_TAG, "Report quartile " + mQuartile);
			mDelegate.videoReportQuartile(mQuartile);
			mQuartile++;
		}
	}

	protected void onVideoLoad() {
		if (mDelegate != null) {
			mDelegate.onVideoDidLoad(this);
		}
		final Runnable checkUpdateRunnable = new Runnable() {
			@Override
			public void run() {
				final int currentPosition = mVideoView.getCurrentPosition();
				onVideoProgress(this, currentPosition);
			}
		};
		// The first progress check runs 100 ms after load; onVideoProgress then reposts the same
		// runnable to keep polling.
		mHandler.postDelayed(checkUpdateRunnable, 100);
	}

	protected void onVideoLoadFailed() {
		// Removing all callbacks stops progress polling after a failure.
		mHandler.removeCallbacksAndMessages(null);
		if (mDelegate != null) {
			mDelegate.onVideoFailedToLoad(this);
		}
	}

	protected void onVideoProgress(Runnable updateRunnable, int currentPosition) {
		if (mVideoView.getDuration() > 0) {
			// With a 20000 ms duration each quarter is 5000 ms, so position 12000 gives milestone
			// 2, and every quartile up to 2 not yet sent is reported.
			int milestone = (currentPosition / (mVideoView.getDuration() / 4));
			while (mQuartile <= milestone) {
				Log.d(LOG_TAG, "Report quartile " + mQuartile);
				mDelegate.videoReportQuartile(mQuartile);
				mQuartile++;
			}
		}
		// If movie is not complete, loop again in 100ms.
		if (!mVideoView.mHasCompleted) {
			// Polling stops once mHasCompleted is set, and completion sends the remaining
			// quartiles itself.
			mHandler.removeCallbacksAndMessages(this);
			mHandler.postDelayed(updateRunnable, 100);
		}
	}

	public void pause() {
		mVideoView.pause();
	}

	public void start() {
		mVideoView.start();
	}

	public void stop() {
		// Polling is cancelled first so that no quartile is reported after the stop report.
		mHandler.removeCallbacksAndMessages(null);
		if (mQuartile <= 4) {
			// Last sent quartile was not 100%. Give the delegate a last update.
			int elapsed = mVideoView.getCurrentPosition() / 1000;
			// Positions in ms are reported in whole seconds: position 12500 of a 30000 ms duration
			// gives 12 elapsed and 18 remaining.
			int total = mVideoView.getDuration() / 1000;
			Log.d(LOG_TAG, "Report stop " + elapsed + "/" + total);
			mDelegate.videoReportStop(elapsed, total - elapsed);
		}
		mVideoView.stopPlayback();
		// When the video is not paused, the saved position is cleared so a later start begins from
		// the beginning; a paused stop keeps it for resuming.
		if (!mVideoView.isPaused()) {
			mVideoView.mPausedPosition = 0;
		}
	}
}
