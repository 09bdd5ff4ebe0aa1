/*
 * Shows an MRAID ad in its own activity, either fullscreen or as a translucent variant with a
 * dimmed, inset backdrop. launchActivity checks its input, parks the caller's delegate in a static
 * map under an integer id, and passes the content and reporting settings as intent extras.
 * onCreate reads them back, takes the delegate out of the map, builds a layout holding a spinner
 * and a hidden close button, and starts the web view loading under a load timeout and a close
 * delay. The inner MRAID delegate routes web view callbacks into the activity's methods, which
 * update shared flags and send report events. When the activity finishes, the delegate is told at
 * most once whether the ad was dismissed or failed.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.adengine.ReportCall;
import com.meldelix.sdk.mobileads.adengine.ReportResult;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdEventFactory;
import com.meldelix.sdk.mobileads.mraid.util.MRAIDBaseDelegate;
import com.meldelix.sdk.mobileads.mraid.util.URLRedirect;
import com.meldelix.sdk.mobileads.resource.ZAPImage;
import com.meldelix.sdk.mobileads.service.ApiToken;
import com.meldelix.sdk.mobileads.video.ZAPVideoView;
import com.meldelix.sdk.mobileads.video.ZAPVideoViewDelegate;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class MRAIDActivity extends Activity {

	/**
	 * Intent extra keys written by launchActivity and read back by onCreate, so both sides must
	 * use these same constants.
	 */
	interface MRAIDActivityBundle
	{
		String URL = "com.meldelix.sdk.mobileads.mraid.URL";
		String HTML = "com.meldelix.sdk.mobileads.mraid.HTML";
		String BaseUrl = "com.meldelix.sdk.mobileads.mraid.BaseUrl";
		String LoadTimeoutSeconds = "com.meldelix.sdk.mobileads.mraid.LoadTimeoutSeconds";
		String CloseDelaySeconds = "com.meldelix.sdk.mobileads.mraid.CloseDelaySeconds";
		String CloseOnClickThru = "com.meldelix.sdk.mobileads.mraid.CloseOnClickThru";
		String Fullscreen = "com.meldelix.sdk.mobileads.mraid.Fullscreen";
		String SupportsInternal = "com.meldelix.sdk.mobileads.mraid.SupportsInternal";
		String ReportEventParameters = "com.meldelix.sdk.mobileads.mraid.ReportEventParameters";
		String ReportClientId = "com.meldelix.sdk.mobileads.mraid.ReportClientId";
		String ReportContextParameters = "com.meldelix.sdk.mobileads.mraid.ReportContextParameters";
		String ReportToken = "com.meldelix.sdk.mobileads.mraid.ReportToken";
		String ReportImpressionEvents = "com.meldelix.sdk.mobileads.mraid.ReportImpressionEvents";
		String DelegateId = "com.meldelix.sdk.mobileads.mraid.DelegateId";
	}

	/**
	 * In seconds; onCreate uses it when the extra is absent or the value is zero or negative.
	 */
	private static final int DEFAULT_LOAD_TIMEOUT = 12;
	/**
	 * With zero, the close-delay runnable is posted with a 0 ms delay, so the close button appears
	 * on the next pass of the main loop.
	 */
	private static final int DEFAULT_CLOSE_DELAY = 0;
	private static final int DEFAULT_ALPHA = 102; // 40%
	/**
	 * Applied through setMargins, so the inset is in pixels; fullscreen ads get no margin.
	 */
	private static final int DEFAULT_MARGIN = 20;

	/**
	 * Host callbacks: onDisplayed after a successful load, onWillOpenExternalURL when a redirect
	 * opens, credit on each credit call, and one of onDismissed or onFailedToDisplay from
	 * notifyDelegateAdFinished.
	 */
	public interface MRAIDActivityDelegate
	{
		void onDisplayed();
		void onWillOpenExternalURL();
		void onDismissed();
		void onFailedToDisplay();
		void credit(String payload, String signature);
	}

	/**
	 * Reporting settings. The object form is built by callers, and the string form rebuilds it
	 * inside onCreate from the serialized intent extras.
	 */
	public static class MRAIDReportParameters
	{
		private final ApiToken token;
		private final JSONObject contextParameters;
		private final JSONObject eventParameters;
		private final int clientId;

		public MRAIDReportParameters(ApiToken token,
				JSONObject contextParameters,
				JSONObject eventParameters,
				int clientId)
		{
			this.token = token;
			this.contextParameters = contextParameters;
			this.eventParameters = eventParameters;
			this.clientId = clientId;
		}

		/**
		 * Each JSON string that is null or fails to parse leaves its field null, and parse
		 * failures are only logged, so reporting still runs without those parameters.
		 */
		public MRAIDReportParameters(String token,
				String contextParameters,
				String eventParameters,
				int clientId)
		{
			this.token = ApiToken.createTokenFromJSON(token);

			JSONObject ctxJSON = null;
			if (contextParameters != null)
			{
				try
				{
					ctxJSON = new JSONObject(contextParameters);
				}
				catch (JSONException e)
				{
					Log.e(LOG_TAG, "Unexpected error parsing contextParameters JSON: " + contextParameters);
				}
			}
			this.contextParameters = ctxJSON;

			JSONObject evtJSON = null;
			if (eventParameters != null)
			{
				try
				{
					evtJSON = new JSONObject(eventParameters);
				}
				catch (JSONException e)
				{
					Log.e(LOG_TAG, "Unexpected error parsing eventParameters JSON: " + eventParameters);
				}
			}
			this.eventParameters = evtJSON;

			this.clientId = clientId;
		}
	}

	/**
	 * Bridges web view callbacks to the activity; expand, resize, the request dialog and openMRAID
	 * are unsupported here and either return false or do nothing.
	 */
	private class MRAIDActivityMRAIDDelegate extends MRAIDBaseDelegate
	{
		public MRAIDActivityMRAIDDelegate()
		{
		}

		@Override
		public boolean expand(MRAIDWebView webView)
		{
			Log.e("MRAID","Expand");
			return false;
		}

		@Override
		public void close(MRAIDWebView webView)
		{
			MRAIDActivity.this.close();
		}

		@Override
		public void onLoaded(MRAIDWebView webView)
		{
			MRAIDActivity.this.loadComplete(true);
		}

		@Override
		public void openURL(MRAIDWebView webView, String urlString)
		{
			MRAIDActivity.this.openURL(urlString);
		}

		/**
		 * The video becomes the single custom view; the callback is stored only when showView
		 * accepts it, so a refused video returns false and leaves any stored callback in place.
		 */
		@Override
		public boolean playVideo(MRAIDWebView webView, String urlString, MRAIDDelegate.PlayVideoCallback callback)
		{
			final ZAPVideoView videoView = new ZAPVideoView(MRAIDActivity.this, new MRAIDActivityZAPVideoViewDelegate(), Uri.parse(urlString));
			boolean success = MRAIDActivity.this.showView(videoView);
			if (success){
				MRAIDActivity.this.mVideoCallback = callback;
			}
			return success;
		}

		@Override
		public boolean showFacebookRequestDialog(Map<String, String> params, MRAIDDelegate.FacebookRequestDialogCallback callback)
		{
			return false;
		}

		@Override
		public MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView webView)
		{
			return new MRAIDSupportedFeatures(MRAIDActivity.this, false);
		}

		@Override
		public boolean resize(MRAIDWebView webView, JSONObject params, MRAIDBridge bridge)
		{
			return false;
		}

		@Override
		public void onFailedToLoad(MRAIDWebView webView) {
			MRAIDActivity.this.loadComplete(false);
		}

		@Override
		public boolean showView(MRAIDWebView webView, View view) {
			return MRAIDActivity.this.showView(view);
		}

		@Override
		public void hideView(MRAIDWebView webView, View view) {
			MRAIDActivity.this.hideView(view, true, null);
		}

		@Override
		public void useCustomClose(MRAIDWebView webView, boolean useCustomClose) {
			MRAIDActivity.this.useCustomClose(useCustomClose);
		}

		@Override
		public void credit(MRAIDWebView webView, String payload, String signature) {
			MRAIDActivity.this.credit(payload, signature);
		}

		@Override
		public void openMRAID(MRAIDWebView webView, String urlString) {
		}

		@Override
		public void report(MRAIDWebView webView, String event, JSONObject params) {
			MRAIDActivity.this.report(event, params);
		}

		@Override
		public void collapse(MRAIDWebView webView) {
			Log.e("MRAID","Collapse");
		}
	}

	/**
	 * A failed or finished video is removed through hideView, which passes the outcome to the
	 * stored playVideo callback.
	 */
	private class MRAIDActivityZAPVideoViewDelegate implements ZAPVideoViewDelegate
	{
		@Override
		public void onVideoDidLoad(ZAPVideoView zapVideoView) {}

		@Override
		public void onVideoFailedToLoad(ZAPVideoView zapVideoView) {
			MRAIDActivity.this.hideView(zapVideoView, false, "Video failed to load");
		}

		@Override
		public void onVideoDidComplete(ZAPVideoView zapVideoView) {
			MRAIDActivity.this.hideView(zapVideoView, true, null);
		}

		@Override
		public void onRedirectRequested(ZAPVideoView zapVideoView) {}

		@Override
		public void videoReportStop(long elapsed, long remaining) {}

		@Override
		public void videoReportQuartile(int quartile) {}
	}

	// Map of integer identifiers to pending MRAIDActivity delegates.
	private static final SparseArray<MRAIDActivityDelegate> sDelegates = 
			new SparseArray<MRAIDActivityDelegate>();

	/**
	 * Ids start at 0 and only grow, so every real id is non-negative and never collides with the
	 * -1 default that onCreate reads as "no delegate".
	 */
	private static final AtomicInteger sNextDelegateId = new AtomicInteger();
	/**
	 * SparseArray is not thread-safe, so writes here and the claim in onCreate both lock on
	 * sDelegates. An entry stays in the map until an onCreate claims it.
	 */
	protected static int addDelegate (MRAIDActivityDelegate delegate)
	{
		int delegateId = sNextDelegateId.getAndIncrement();
		synchronized(sDelegates)
		{
			sDelegates.put(delegateId, delegate);
		}
		return delegateId;
	}

	public static boolean launchActivity(Activity activity,
			String url,
			String html,
			String baseUrl,
			int loadTimeoutSeconds,
			int closeDelaySeconds,
			boolean closeOnClickThru,
			boolean supportsInternal,
			boolean fullscreen,
			MRAIDReportParameters reportParameters,
			boolean reportImpressionEvents,
			MRAIDActivityDelegate delegate)
	{
		// Any one of these checks failing returns false before a delegate is registered or an
		// activity is started.
		if (TextUtils.isEmpty(url) && TextUtils.isEmpty(html)) {
			return false;
		} else if (delegate == null) {
			return false;
		} else if (reportParameters == null) {
			return false;
		}

		// Registered only after validation, so rejected calls leave no entry behind in the map.
		int delegateId = addDelegate(delegate);

		// The token and JSON parameters travel as strings in the intent; onCreate rebuilds them
		// with the string constructor.
		JSONObject tokenJSON = (reportParameters.token != null) ? reportParameters.token.getToken() : null;
		String contextParameters = (reportParameters.contextParameters != null) ? reportParameters.contextParameters.toString() : null;
		String eventParameters = (reportParameters.eventParameters != null) ? reportParameters.eventParameters.toString() : null;
		String token = (tokenJSON != null) ? tokenJSON.toString() : null;

		// Non-fullscreen ads use the translucent variant of the activity.
		Intent intent = new Intent(activity, fullscreen ? MRAIDActivity.class : MRAIDActivityTranslucent.class);
		intent.putExtra(MRAIDActivityBundle.URL, url);
		intent.putExtra(MRAIDActivityBundle.HTML, html);
		intent.putExtra(MRAIDActivityBundle.BaseUrl, baseUrl);
		intent.putExtra(MRAIDActivityBundle.LoadTimeoutSeconds, loadTimeoutSeconds);
		intent.putExtra(MRAIDActivityBundle.CloseDelaySeconds, closeDelaySeconds);
		intent.putExtra(MRAIDActivityBundle.CloseOnClickThru, closeOnClickThru);
		intent.putExtra(MRAIDActivityBundle.Fullscreen, fullscreen);
		intent.putExtra(MRAIDActivityBundle.SupportsInternal, supportsInternal);
		intent.putExtra(MRAIDActivityBundle.ReportEventParameters, eventParameters);
		intent.putExtra(MRAIDActivityBundle.ReportClientId, reportParameters.clientId);
		intent.putExtra(MRAIDActivityBundle.ReportContextParameters, contextParameters);
		intent.putExtra(MRAIDActivityBundle.ReportToken, token);
		intent.putExtra(MRAIDActivityBundle.ReportImpressionEvents, reportImpressionEvents);
		intent.putExtra(MRAIDActivityBundle.DelegateId, delegateId);
		// A true result only means the intent was sent; display success or failure reaches the
		// delegate later.
		activity.startActivity(intent);

		return true;
	}

	private static final String LOG_TAG = MRAIDActivity.class.getSimpleName();
	private RelativeLayout mContainerLayout;
	private FrameLayout mPaddingLayout;
	private MRAIDWebView mWebView;
	private View mCloseButton;
	/**
	 * Stays null until onCreate claims it from the map; a null delegate makes onCreate fail the
	 * load.
	 */
	private MRAIDActivityDelegate mDelegate = null;
	private boolean mCloseOnClickThru = false;
	private boolean mUseCustomClose = false;
	/**
	 * Set by onCloseDelayComplete; until then the back key is ignored and useCustomClose does not
	 * touch the close button.
	 */
	private boolean mCloseDelayComplete = false;
	private View mProgressBar;
	/**
	 * Set after the first loadComplete call of any kind, so later calls such as the timeout
	 * runnable after a successful load do nothing.
	 */
	private boolean mLoadComplete = false;
	/**
	 * Decides whether notifyDelegateAdFinished reports a failure or a dismissal.
	 */
	private boolean mFailed = false;
	private boolean mNotifiedDelegateAdFinished = false;
	private boolean mReportImpressionEvents = false;
	private MRAIDReportParameters mReportParameters = null;

	private boolean mReportedClick = false;
	private boolean mReportedCredit = false;
	/**
	 * Reset in onCreate; measures load latency and, on failure, time until the ad finished.
	 */
	private long mStartTime = System.currentTimeMillis();
	/**
	 * Replaced on a successful load; the dismissed event measures display duration from here.
	 */
	private long mDisplayTime = System.currentTimeMillis();
	/**
	 * At most one view overlays the web view at a time; showView refuses a second.
	 */
	private View mCustomView;
	private MRAIDDelegate.PlayVideoCallback mVideoCallback;

	/**
	 * Transparency and hardware acceleration are enabled only from API level 11 upward.
	 */
	private boolean supportHardwareAcclerationAndTransparency() {
		int sdkVersion = Build.VERSION.SDK_INT;
		if(sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
			return true;
		}
		return false;
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mStartTime = System.currentTimeMillis();

		// Let the volume keys control the music stream used by video ads.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Bundle extras = this.getIntent().getExtras();
		if (null == extras) {
			// Without extras no layout is built; loadComplete(false) marks the ad failed and
			// finishes the activity.
			loadComplete(false);
		} else {
			String baseUrl = extras.getString(MRAIDActivityBundle.BaseUrl);
			String url = extras.getString(MRAIDActivityBundle.URL);
			String html = extras.getString(MRAIDActivityBundle.HTML);
			int loadTimeoutSeconds = extras.getInt(MRAIDActivityBundle.LoadTimeoutSeconds, DEFAULT_LOAD_TIMEOUT);
			int closeDelaySeconds = extras.getInt(MRAIDActivityBundle.CloseDelaySeconds, DEFAULT_CLOSE_DELAY);
			boolean supportsInternal = extras.getBoolean(MRAIDActivityBundle.SupportsInternal, false);
			boolean fullscreen = extras.getBoolean(MRAIDActivityBundle.Fullscreen, false);
			String eventParameters  = extras.getString(MRAIDActivityBundle.ReportEventParameters);
			int clientId = extras.getInt(MRAIDActivityBundle.ReportClientId);
			String contextParameters  = extras.getString(MRAIDActivityBundle.ReportContextParameters);
			String token = extras.getString(MRAIDActivityBundle.ReportToken);
			boolean reportImpressionEvents = extras.getBoolean(MRAIDActivityBundle.ReportImpressionEvents, false);
			mReportParameters = new MRAIDReportParameters(token, contextParameters, eventParameters, clientId);
			mReportImpressionEvents = reportImpressionEvents;

			// The claimed entry is deleted, so each id works once; a recreated activity reading
			// the same intent finds no delegate and fails.
			int delegateId = extras.getInt(MRAIDActivityBundle.DelegateId, -1);
			mCloseOnClickThru = extras.getBoolean(MRAIDActivityBundle.CloseOnClickThru, false);
			if (delegateId >= 0)
			{
				synchronized(sDelegates)
				{
					mDelegate = sDelegates.get(delegateId);
					sDelegates.delete(delegateId);
				}
			}


			if (TextUtils.isEmpty(url) && TextUtils.isEmpty(html)) {
				loadComplete(false);
			} else if (mDelegate == null)
			{
				loadComplete(false);
			} else {

				if (this.supportHardwareAcclerationAndTransparency()) {
					this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
							WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
				}

				// Fullscreen ads get a solid black backdrop, others a 40% black one, with the
				// container inset by the margin.
				mPaddingLayout = new FrameLayout(this);
				if (fullscreen) {
					mPaddingLayout.setBackgroundColor(Color.BLACK);
				} else {
					mPaddingLayout.setBackgroundColor(Color.argb(DEFAULT_ALPHA, 0, 0, 0));
				}

				mContainerLayout = new RelativeLayout(this);
				mContainerLayout.setBackgroundColor(Color.TRANSPARENT);

				FrameLayout.LayoutParams paddedContainerParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
				if (!fullscreen) {
					paddedContainerParams.setMargins(DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN);
				}

				mPaddingLayout.addView(mContainerLayout, paddedContainerParams);
				// The spinner is added before the close button, so the button stacks above it; the
				// web view is only added once loading succeeds.
				mProgressBar = createProgressBar(mContainerLayout);
				mCloseButton = createCloseButton(mContainerLayout);
				this.setContentView(mPaddingLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

				// Touches outside this window's bounds pass to windows behind it instead of being
				// consumed.
				this.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

				// For example, a timeout of 0 becomes 12 seconds, so the runnable below is posted
				// with a 12000 ms delay.
				if (loadTimeoutSeconds <= 0) {
					loadTimeoutSeconds = DEFAULT_LOAD_TIMEOUT;
				}

				if (closeDelaySeconds < 0) {
					closeDelaySeconds = DEFAULT_CLOSE_DELAY;
				}

				mWebView = new MRAIDWebView(this, new MRAIDActivityMRAIDDelegate());
				mWebView.setPlacementType(MRAIDWebView.PlacementType.Interstitial);
				mWebView.setMRAIDInternalEnabled(supportsInternal);
				// The web view loads while detached from the layout; loadComplete(true) attaches
				// it.
				mWebView.loadMRAIDContent(new MRAIDContent(url, baseUrl, html, this));
				if (!fullscreen) {
					mWebView.enableTransparentBackground();
				}

				// Fires loadComplete(false) when the timeout elapses; if loading already finished,
				// mLoadComplete makes this a no-op.
				mPaddingLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadComplete(false);
					}
				}, loadTimeoutSeconds * 1000);

				// After closeDelaySeconds*1000 ms, for example 5 s becomes 5000 ms, the close
				// button and back key become active.
				mPaddingLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						onCloseDelayComplete();
					}
				}, closeDelaySeconds * 1000);

			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clears the layout and destroys the web view so it no longer holds this activity.
		if (null != mContainerLayout) {
			mContainerLayout.removeAllViews();
		}

		if (mWebView != null) {
			mWebView.removeAllViews();
			mWebView.destroy();
		}

		// A playing video is stopped so its playback ends with the activity.
		if (mCustomView instanceof ZAPVideoView){
			((ZAPVideoView) mCustomView).stop();
			mCustomView = null;
		}

		// Only a real finish notifies the delegate, not a destroy caused by configuration change.
		if (this.isFinishing()) {
			notifyDelegateAdFinished();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		super.onPause();

		// Pauses the web view and any video while the activity is hidden.
		mWebView.onPause();

		if (mCustomView instanceof ZAPVideoView){
			((ZAPVideoView) mCustomView).pause();
		}

	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();

		mWebView.onResume();

		// A video shown before loading finished stays hidden, so it only restarts after load
		// completion.
		if (mLoadComplete && mCustomView instanceof ZAPVideoView){
			((ZAPVideoView) mCustomView).start();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// onStop and onDestroy both notify when finishing; the flag in notifyDelegateAdFinished
		// keeps it to one report.
		if (this.isFinishing()) {
			notifyDelegateAdFinished();
		}
	}

	@Override
	public void onBackPressed() {
		// Before the close delay elapses, the back key does nothing at all.
		if (mCloseDelayComplete){
			this.close();
		}
	}

	/**
	 * The choice is stored first so onCloseDelayComplete can apply it later if the delay has not
	 * yet passed.
	 */
	void useCustomClose(boolean useCustomClose) {
		mUseCustomClose = useCustomClose;
		if (mCloseDelayComplete) {
			if (useCustomClose) {
				mCloseButton.setVisibility(View.GONE);
			} else {
				mCloseButton.setVisibility(View.VISIBLE);
				mCloseButton.bringToFront();
			}
		}
	}

	/**
	 * Shows the close button unless the ad asked for its own close control.
	 */
	void onCloseDelayComplete() {
		mCloseDelayComplete = true;
		if (!mUseCustomClose) {
			mCloseButton.setVisibility(View.VISIBLE);
			mCloseButton.bringToFront();
		}
	}

	/**
	 * Only the first call acts, and only when not finishing; the flag is still set afterwards so
	 * later calls are ignored.
	 */
	void loadComplete(boolean success) {
		if (!mLoadComplete && !this.isFinishing()) {
			if (success) {
				mDisplayTime = System.currentTimeMillis();
				if (mReportImpressionEvents){
					report(AdEventFactory.impression(getEventParameters()));
				}
				// Load latency, e.g. start at 1000 ms and load at 3500 ms gives 2500 ms.
				report(AdEventFactory.displayedAd(getEventParameters(), mDisplayTime - mStartTime, 0));

				// Swaps the spinner for the web view, then raises the close button above it.
				mContainerLayout.removeView(mProgressBar);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				mContainerLayout.addView(mWebView, params);
				mCloseButton.bringToFront();

				// A custom view added during loading was hidden by showView and is revealed now.
				if (mCustomView != null) {
					mCustomView.setVisibility(View.VISIBLE);
				}

				mDelegate.onDisplayed();

			} else {
				// Failure is recorded before closing so the finish path reports onFailedToDisplay.
				mFailed = true;
				close();
			}
		}

		mLoadComplete = true;
	}

	/**
	 * Guarded by a flag so repeated lifecycle calls notify and report only once.
	 */
	void notifyDelegateAdFinished() {
		if (!mNotifiedDelegateAdFinished) {
			if (mDelegate != null) {
				if (mFailed) {
					mDelegate.onFailedToDisplay();
				} else {
					mDelegate.onDismissed();
				}
			}

			AdEvent event;
			if (!mFailed) {
				// E.g. displayed at 3500 ms and dismissed at 33500 ms gives 30000 ms.
				long displayDuration = System.currentTimeMillis() - mDisplayTime;
				event = AdEventFactory.dismissedAd(getEventParameters(), displayDuration);
			} else {
				long elapsed = System.currentTimeMillis() - mStartTime;
				event = AdEventFactory.failedAd(getEventParameters(), elapsed, 0, AdEvent.FailedAdCause.DisplayFailed,
						"MRAIDActivity failed to dispaly ad");
			}
			report(event);
		}

		mNotifiedDelegateAdFinished = true;
	}

	/**
	 * The delegate receives every credit, but the client-complete event is reported only on the
	 * first.
	 */
	void credit(String payload, String signature) {
		mDelegate.credit(payload, signature);
		if (!mReportedCredit) {
			mReportedCredit = true;
			report(AdEventFactory.activityClientComplete(getEventParameters()));
		}
	}

	/**
	 * Merges the stored base event parameters with the per-call ones into one event; without
	 * report parameters nothing is sent.
	 */
	void report(String event, JSONObject eventParameters) {
		if (mReportParameters != null){
			JSONObjectBuilder jsonBuilder = new JSONObjectBuilder();
			jsonBuilder.copyFrom(mReportParameters.eventParameters);
			jsonBuilder.copyFrom(eventParameters);

			report(new AdEvent(event, jsonBuilder.getJSONObject()));
		}
	}

	/**
	 * Runs asynchronously; a failed report is only logged and never affects the ad.
	 */
	void report(AdEvent event) {
		if (mReportParameters != null){

			ReportCall reportCall = new ReportCall(this, event, mReportParameters.clientId);
			reportCall.setToken(mReportParameters.token);
			reportCall.copyContextParameters(mReportParameters.contextParameters);

			reportCall.execute(new CompletionBlock<ReportResult>() {
				@Override
				public void onComplete(ReportResult result) {
					if (!result.isSuccess()){
						Log.e(LOG_TAG, "Error (" + result.getErrorMessage() + ") sending events: " + result.getEvents());
					}
				}

			});

		}
	}

	/**
	 * The click event is reported once, and only when the redirect opens. Close-on-click-thru
	 * applies whether or not it opened.
	 */
	void openURL(String urlString) {

		if (!this.isFinishing()) {
			URLRedirect redirect = new URLRedirect(urlString);

			if (redirect.open(this)) {
				mDelegate.onWillOpenExternalURL();

				if (!mReportedClick) {
					mReportedClick = true;
					report(AdEventFactory.click(getEventParameters(), urlString));
				}
			}

			if (mCloseOnClickThru) {
				close();
			}
		}
	}


	/**
	 * Refused while finishing or while another custom view exists. The view is hidden until load
	 * completes, and the web view is hidden while it shows.
	 */
	boolean showView(View view) {

		boolean success = true;
		if (this.isFinishing() || mCustomView != null) { // Disallow concurrent custom views.
			success = false;
		} else {
			mCustomView = view;
			if (!mLoadComplete) {
				view.setVisibility(View.GONE);
			}

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			mContainerLayout.addView(mCustomView, params);
			mCloseButton.bringToFront();
			mWebView.setVisibility(View.GONE);
		}
		return success;
	}

	/**
	 * Calls for a view that is no longer current are ignored. Otherwise the web view returns, and
	 * any pending video callback fires once and is cleared.
	 */
	void hideView(View view, boolean success, String errorMessage) {
		if (this.isFinishing() || (view != mCustomView) ){ // Only the current custom view can be hidden.
			return;
		}
		mCustomView = null;
		mContainerLayout.removeView(view);
		mWebView.setVisibility(View.VISIBLE);

		if (null != mVideoCallback){
			mVideoCallback.onComplete(success, errorMessage);
			mVideoCallback = null;
		}

	}

	/**
	 * Normally onStop or onDestroy notifies the delegate during finishing; when there is no
	 * window, the delegate is notified here directly.
	 */
	void close() {
		if (!this.isFinishing()){
			this.finish();
		}

		if (this.getWindow() == null){
			notifyDelegateAdFinished();
		}

	}

	/**
	 * Null when no report parameters exist or their event JSON was missing or unparseable.
	 */
	JSONObject getEventParameters() {
		return (mReportParameters != null) ? mReportParameters.eventParameters : null;
	}
	
	private View createProgressBar(RelativeLayout parent) {
		ProgressBar progressBar = new ProgressBar(this);
		progressBar.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		parent.addView(progressBar, layoutParams);

		return progressBar;
	}

	/**
	 * Starts hidden in the top-right corner until the close delay elapses; a tap closes the ad.
	 */
	private View createCloseButton(RelativeLayout parent) {
		ImageButton button = new ImageButton(this);
		button.setBackgroundDrawable(createCloseButtonDrawable());
		button.setVisibility(View.GONE);
		button.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View view) {
				close();
			}
		});

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		parent.addView(button, layoutParams);

		return button;
	}

	/**
	 * StateListDrawable uses the first state that matches, so the wildcard off state must stay
	 * last, behind pressed and focused.
	 */
	private Drawable createCloseButtonDrawable() {
		BitmapDrawable on = ZAPImage.getCloseButtonOnDrawable(this);
		BitmapDrawable off = ZAPImage.getCloseButtonOffDrawable(this);

		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, on);
		drawable.addState(new int[]{android.R.attr.state_focused}, off);
		drawable.addState(StateSet.WILD_CARD, off);

		return drawable;
	}
}
