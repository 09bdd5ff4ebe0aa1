package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Controller class for interstitial ads.
 */
class InterstitialController extends BaseInterstitialController implements InterstitialAd, SelectAdsListener {
    private final static String LOG_TAG = InterstitialController.class.getSimpleName();

    /** Delegate to notify of full-screen ad events on selectable interstitial slots. */
    private InterstitialAdDelegate mAdDelegate;

    /** Timer to delay the transition from a "close allowed" state of FALSE to TRUE. */
    private Runnable mCloseDelayRunnable = null;

    /** Whether the ad is currently allowed to be closed. */
    private boolean mCloseAllowed = false;

    /** Close delay in seconds. */
    private int mCloseDelaySec = 0;

    /** Remaining time on the close delay timer in milliseconds. */
    private long mRemainingCloseDelay = 0;

    /** Time in milliseconds when the close delay timer was started. This value is not valid when the timer is paused. */
    private long mCloseDelayStartTime = 0;

    /** Timer that fires if a full-screen ad is not displayed in the allotted time. */
    private Runnable mDisplayTimeoutRunnable = null;

    /** Timer that fires if a full-screen ad is not downloaded in the allotted time.*/
    private Runnable mCreativeLoadTimeoutRunnable = null;

    private FacebookDelegate mFBDelegate = null;

    /** Random number generator for ad frequency. */
    private final Random mRandom = new Random();

    /** When true, the SDK should pretend to show an ad, however instead of showing an ad the SDK just falls through and tells the delegate that the ad was skipped (by calling {@link InterstitialAdDelegate#onSkippedAd(String)}). */
    private boolean mPretendToShowAd = !shouldShowAd();

    /**
     * Constructor.
     */
    public InterstitialController(Activity activity,
                                  InterstitialControllerParameters params) {

        super(activity, params);
    }

    /**
     * Checks whether the ad may currently be closed.
     * 
     * @return True if the ad is allowed to be closed.
     */
    @Override
    public boolean isCloseAllowed() {
        return mCloseAllowed;
    }

    /**
     * Implementation of {@link SelectAdsListener#onSelectAdsComplete(String, List)}. Stores the ad result object if the
     * request ID matches the request ID for this controller, then begins the ad load process.
     */
    @Override
    public void onSelectAdsComplete(final String requestId, final List<AdSlotResult> results) {
        // Discard ad response if there is a request ID mismatch
        if ((mRequestId == null) || (mRequestId.equals(requestId) == false)) {
            return;
        }

        // The previous result is cleared first so that an empty result list is reported as
        // NoSelectAdsResult rather than reusing an old ad.
        mAdResult = null;
        if (results.size() > 0) {
            // Store ad result object
            mAdResult = results.get(0);
        }

        // Start to load the ad creative
        if (mAdResult == null) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "mAdResult was null"); //$NON-NLS-1$
        } else if (TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask) == false) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.Unfulfilled, mAdResult.errorMessage);
        } else {
            // This is the default cause reported if every line item is skipped without a more
            // specific failure.
            mFailedLoadAdCause = AdEvent.FailedLoadAdCause.Unfulfilled;
            loadNextCreative();
        }
    }

    /**
     * Implementation of {@link CreativeAdapterDelegate#onFailedToLoadAd(CreativeAdapter, String)}. Reports the failure
     * and falls over to the next line item, if any.
     */
    @Override
    public void onFailedToLoadAd(final CreativeAdapter client,
                                 final String text) {

        // Ignore callbacks from a creative adapter that is no longer the current one.
        if (mCreativeAdapter != client) {
            return;
        }

        cancelCreativeLoadTimeout();

        // Creative failed to load, if this was a third-party creative we handle this quietly to allow for fallover (If last creative,
        // handle failure in loadNextCreative).
        if ((mAdResult != null) && (mAdResult.ad != null)
                && (mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty)) {
            mProviderFailed = true;
            this.getReportService().reportFailedLoadLineItem(mAdResult.ad, System.currentTimeMillis() - mLoadStartTime, AdEvent.FailedLoadLineItemCause.ProviderFailed, text);
        } else {
            // Take fail path to attempt to load fall back line item or report failure
            mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
            this.getReportService().reportFailedLoadLineItem(getAdSlotName(), mRequestId, null,
                                                             System.currentTimeMillis() - mLoadStartTime,
                                                             AdEvent.FailedLoadLineItemCause.LoadContentFailed, text);
        }

        // Try next line item
        loadNextCreative();
    }

    /**
     * Notify the delegate that the ad was clicked.
     */
    @Override
    public void onClickedAd(final CreativeAdapter client) {
        if (mAdDelegate != null) {
            mAdDelegate.onClickedAd(getAdSlotName());
        }

        super.onClickedAd(client);
    }

    /**
     * Not in use for interstitial ads.
     */
    @Override
    public void onAdCollapsed() {
    }

    /**
     * Not in use for interstitial ads.
     */
    @Override
    public void onAdResized() {
    }

    @Override
    public void onPauseActivity() {
        // Pause ad creative
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onCallerActivityPause();
        }
    }

    @Override
    public void onResumeActivity() {
        // Resume ad creative
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onCallerActivityResume();
        }
    }

    @Override
    public void pauseCloseDelayTimer() {
        long elapsedDelay = System.currentTimeMillis() - mCloseDelayStartTime;
        // Remaining time is the full delay minus the time already run since startCloseDelay, e.g.
        // a 5 s delay paused after 2000 ms leaves 3000 ms. The start time is only set when a
        // positive delay was posted, so this may be computed from a stale or zero start time.
        mRemainingCloseDelay = mCloseDelaySec * 1000L - elapsedDelay;
        cancelCloseDelay();
    }

    @Override
    public void restartCloseDelay() {
        cancelCloseDelay();
        startCloseDelay();
    }

    @Override
    public void resumeCloseDelayTimer() {
        // Zero or negative remaining time posts nothing, so a timer paused after its full delay
        // (or never started) does not re-arm here. The remaining time is then cleared so a second
        // resume cannot post the same delay again.
        if (mRemainingCloseDelay > 0) {
            mCloseDelayRunnable = new Runnable() {
                @Override
                public void run() {
                    setCloseAllowed();
                }
            };
            getHandler().postDelayed(mCloseDelayRunnable, mRemainingCloseDelay);
            mCloseDelayStartTime = System.currentTimeMillis() - (mCloseDelaySec * 1000L - mRemainingCloseDelay);
        }

        mRemainingCloseDelay = 0;
    }

    @Override
    public void setCloseAllowed() {
        mCloseAllowed = true;

        if (mCreativeAdapter != null) {
            mCreativeAdapter.onCloseAllowedChanged();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // When destruction is deferred the delegates stay attached so the pending ad can still
        // report back to them.
        if (!mDestroyDeferred) {
            mAdDelegate = null;
            mFBDelegate = null;
        }
    }

    @Override
    public String getRequestId() {
        return mRequestId;
    }

    @Override
    public float getVolumeForAd() {
        return mAdDelegate == null ? 1.0F : mAdDelegate.getVolumeForAd(getAdSlotName());
    }

    @Override
    public boolean isLoaded() {
        return getLoadState() == Interstitial.LoadState.AD_READY;
    }

    /**
     * Requests ads for this slot if the controller is idle.
     */
    @Override
    protected void loadAd() {
        // Only an idle controller issues a new request, so repeated calls while loading or ready
        // do not start duplicate selectAds requests.
        if (getLoadState() == Interstitial.LoadState.IDLE) {
            super.loadAd();
            getRemoteService().selectAds(Collections.singletonList(getAdSlotName()), mRequestId,
                                         getLocalTargetingParameters(),
                                         getConfiguration().getMaxInterstitialLineItems(), this);
        }
    }

    /**
     * Sets the current InterstitialAd delegate.
     */
    @Override
    public void setDelegate(final InterstitialAdDelegate adDelegate) {
        mAdDelegate = adDelegate;
    }

    @Override
    public void setFacebookDelegate(FacebookDelegate fbDelegate)
    {
        mFBDelegate = fbDelegate;
    }

    /**
     * Load an ad or skip pre-caching if the controller is idle, or restart load if it previously failed.
     */
    @Override
    public void precache() {
        // A failed load is reset and retried. An expired ready ad is reported as discarded and
        // reset with a new creative load. Any other non-idle state leaves the current load alone.
        if (getLoadState() == Interstitial.LoadState.FAILED) {
            reset(false);
        } else if (isPrecacheExpired()) {
            getReportService().reportDiscardedAd(mAdResult.ad, System.currentTimeMillis() - mLoadCompleteTime, AdEvent.DiscardCause.PrecacheExpired);
            // The load state is forced to IDLE before reset so that the fall-through below treats
            // the slot as fresh.
            mLoadState = Interstitial.LoadState.IDLE;
            reset(true);
        } else if (getLoadState() != Interstitial.LoadState.IDLE) {
            return;
        }

        // The ad slot could have been selected to pretend it is showing, so before trying to load the ad
        // just return that the ad loaded successfully and the SDK user (i.e. game) will treat like the ad
        // actually loaded successfully.
        if (mPretendToShowAd) {
            notifyDelegateLoadedAd();
        } else {
            loadAd();
        }
    }

    /**
     * Resets all state variables and timer managed by this class.
     */
    @Override
    protected void reset(boolean startCreativeLoad) {
        super.reset(startCreativeLoad);

        // Every time this ad slot is reset, randomly determine whether requests to show this ad slot should be actually
        // displaying an ad or just pretending to show the ad.
        mPretendToShowAd = !shouldShowAd();

        mCloseAllowed = false;
    }

    /**
     * Checks if the ad frequency passes and should pretend to show an ad. The ad frequency is used to randomly pick if
     * a precentage of the ad requests for an ad slot should actually load and display an ad or just pretend to show an
     * ad. This is used to limit the frequency of ads shown in the game.
     * 
     * @return True if passed the ad frequency filter, False if should pretend to show an ad.
     */
    protected boolean shouldShowAd() {
        // Invalid ad frequency, don't pass the frequency filter
        int adFrequency = getConfiguration().getDefaultInterstitialAdFrequency();
        // A frequency of 0 or below always pretends, and 100 or above always shows. Between them,
        // nextInt(100)+1 gives 1..100, so a frequency of 30 shows on values 1..30, about 30% of
        // the time.
        if (adFrequency <= 0) {
            return false;
        } else if (adFrequency < 100) {
            // Pass the filter when a uniformly distributed random integer from 1-100 is less than or equal to the
            // ad frequency percentage.
            int testValue = mRandom.nextInt(100) + 1;
            return (testValue <= adFrequency);
        }

        return true;
    }

    @Override
    public void show() {
        show(false);
    }

    @Override
    public void show(boolean simulateError) {
        if (getDisplayState() == Interstitial.DisplayState.IDLE) {
            // If we're "pretending" to show an ad, then just bypass actually showing the ad and instead report to the
            // delegate that the ad was skipped. This is used to limit the frequency of ads shown in the game.
            if (mPretendToShowAd) {
                getReportService().reportSkippedAd(getAdSlotName(), getAdSlotType());
                notifyDelegateSkippedAd();

                // Set whether next time this ad slot is shown, if the ad should actually be displayed or pretended to be displayed.
                mPretendToShowAd = !shouldShowAd();
            } else {
                // An expired precache is thrown away before showing, so a stale creative is never
                // displayed and reset(true) starts a new load.
                if (isPrecacheExpired()) {
                    getReportService().reportDiscardedAd(mAdResult.ad, System.currentTimeMillis() - mLoadCompleteTime, AdEvent.DiscardCause.PrecacheExpired);
                    mLoadState = Interstitial.LoadState.IDLE;
                    reset(true);
                }

                // A client-targeted line item may replace the current ad at show time. Its load is
                // then in flight, so an error is not simulated on top of it.
                if (tryLoadingClientTargetedCreative()) {
                    simulateError = false; // when attempting a new load with client targeting, don't throw error
                }

                super.show(simulateError);
            }
        }
    }

    /**
     * Cancels the display timeout. {@see #startDisplayTimeout()}
     */
    @Override
    void cancelDisplayTimeout() {
        if (mDisplayTimeoutRunnable != null) {
            getHandler().removeCallbacks(mDisplayTimeoutRunnable);
            mDisplayTimeoutRunnable = null;
        }
    }

    /**
     * Creates the creative adapter.
     * 
     * @param lineItem The line item to create the adapter from.
     * @return The created creative adapter, or null if it could not be created.
     */
    CreativeAdapter createCreativeAdapter(final LineItem lineItem) {
        CreativeAdapter creativeClient = null;

        // Create creative client based on creative type
        switch (lineItem.getAdCreativeType()) {
            case Image: {
                creativeClient = new ImageCreativeAdapter(lineItem, ImageCreativeAdapter.PlacementType.Interstitial, this, getReportService());
                break;
            }
            case Video: {
                creativeClient = new VideoCreativeAdapter(lineItem, this, getReportService());
                break;
            }
            case Rich: {
                if (lineItem.hasInternalFeaturesAccess()) {
                    creativeClient = new MRAIDInternalCreativeAdapter(lineItem, MRAIDWebView.PlacementType.Interstitial,
                                                                      this, mFBDelegate, getReportService());
                } else {
                    creativeClient = new MRAIDCreativeAdapter(lineItem, MRAIDWebView.PlacementType.Interstitial, this,
                                                              getReportService());
                }
                break;
            }
            case ThirdParty: {
                String providerId = lineItem.getProviderId();
                if ((providerId != null) &&
                    (providerId.equals("mopub"))) {
                    // Attempt to instantiate creative adapter using reflection
                    Class<?> clazz = ReflectionClass.load("com.meldelix.sdk.mobileads.mopubintegration.MoPubCreativeAdapterFactory"); //$NON-NLS-1$
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("CreativeAdapterFactoryAppID", mAppId);
                    data.put("CreativeAdapterFactoryAd", lineItem);
                    data.put("CreativeAdapterFactoryDelegate", this);
                    data.put("CreativeAdapterFactoryReportService", getReportService());
                    data.put("CreativeAdapterFactoryAdConfiguration", getConfiguration());
                    data.put("CreativeAdapterFactoryAdImpressionDetails", getLocalTargetingParameters());
                    Object rv = new ReflectionMethod(clazz, "instantiate", CreativeAdapterType.class, Map.class).invokeObject(null, CreativeAdapterType.CreativeInterstitialAdapter, data); //$NON-NLS-1$
                    // Anything other than a CreativeAdapter, including a failed reflective call,
                    // falls through to the default branch and logs that no adapter is available.
                    if (rv instanceof CreativeAdapter) {
                        creativeClient = (CreativeAdapter) rv;
                        break;
                    }
                }
                // Otherwise fall through and log that no adapter is available
            }
            // Reached both for unknown creative types and by fall-through from ThirdParty when no
            // adapter was built.
            default: {
                AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" + lineItem.getAdCreativeType() + ", " + lineItem.getProviderId()+"]");
                break;
            }
        }

        return creativeClient;
    }

    /**
     * Cancels the timeout for delaying the transition from a "close allowed" state of FALSE to TRUE.
     * 
     * @see #startCloseDelay()
     */
    @Override
    void cancelCloseDelay() {
        if (mCloseDelayRunnable != null) {
            getHandler().removeCallbacks(mCloseDelayRunnable);
            mCloseDelayRunnable = null;
        }
    }

    /**
     * Stops the creative load timeout. This method to be used when a creative has loaded or if load has failed.
     */
    @Override
    void cancelCreativeLoadTimeout() {
        if (mCreativeLoadTimeoutRunnable != null) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Cancelling Creative load time out.");
            }
            getHandler().removeCallbacks(mCreativeLoadTimeoutRunnable);
            mCreativeLoadTimeoutRunnable = null;
        }
    }

    /**
     * Notify the delegate that the ad failed to load.
     */
    @Override
    void notifyDelegateFailedToLoadAd() {
        if (mAdDelegate != null)
            mAdDelegate.onFailedToLoadAd(getAdSlotName());
    }

    /**
     * Notify the delegate that the creative loaded successfully and that the ad can be displayed.
     */
    @Override
    void notifyDelegateLoadedAd() {
        if (mAdDelegate != null)
            mAdDelegate.onLoadedAd(getAdSlotName());
    }

    /**
     * Notify the delegate that the ad was skipped.
     */
    @Override
    void notifyDelegateSkippedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onSkippedAd(getAdSlotName());
        }
    }

    /**
     * Notify the delegate that the ad was displayed.
     */
    @Override
    void notifyDelegateDisplayedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onDisplayedAd(getAdSlotName());
        }
    }

    /**
     * Notify the delegate that the ad failed to display.
     */
    @Override
    void notifyDelegateFailedToDisplayAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onFailedToDisplayAd(getAdSlotName());
        }
    }

    /**
     * Notify the delegate that the ad was dismissed.
     */
    @Override
    void notifyDelegateDismissedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted);
        }
    }

    /**
     * Check if precache has expired.
     * @return flag indicating if precache should is expired.
     */
    private boolean isPrecacheExpired() {
        if ((mAdResult == null) || (mAdResult.ad == null)) {
            return false;
        }
        final int precacheTTL = mAdResult.ad.getPrecacheTTL();
        int precacheTTLtoUse = precacheTTL;
        // A line-item TTL of zero or below defers to the configured TTL. With a TTL of 300 s, a
        // ready ad expires once more than 300 whole seconds have passed since load completion.
        if (precacheTTL <= 0) {
            precacheTTLtoUse = getConfiguration().getPrecacheTTL();
        }
        return ((mLoadState == Interstitial.LoadState.AD_READY)
                && (((System.currentTimeMillis() - mLoadCompleteTime) / 1000L) > precacheTTLtoUse));
    }

    /**
     * Attempt to load the next creative. If no other creatives are available,
     * notify that fallover failed.
     */
    private void loadNextCreative () {

        // Ensure ad result is valid
        if (mAdResult == null) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "mAdResult was null"); //$NON-NLS-1$
        } else if ((mAdResult.ads == null) || (mAdResult.ads.size() == 0)) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.InvalidSelectAdsResult, mAdResult.errorMessage);
        } else {

            // Attempt to load next creative
            boolean selected = false;

            // Select next creative or fallback
            for (LineItem lineItem : mAdResult.ads) {

                // Client targeted line items are not auto-loaded while no ad is being displayed
                if ((getDisplayState() == Interstitial.DisplayState.IDLE) && lineItem.hasClientTargeting()) {
                    continue;
                }

                // Do not retry a line item that has already been attempted
                if (lineItem.hasAttemptedLoad()) {
                    continue;
                }

                // Record that the line item has been attempted
                lineItem.onAttemptedLoad();

                // Validate the client targeting
                if (!isClientTargetingValid(lineItem)) {
                    mClientTargetingFailed = true;
                    continue;
                }

                // Report loading of new creative
                this.getReportService().reportLoadLineItem(lineItem, System.currentTimeMillis() - mLoadStartTime, mCreativesAttempted);
                // The attempt index is reported before it is incremented, so the first creative is
                // reported as attempt 0.
                mCreativesAttempted++;

                // Validate the ad model
                AdValidation validation = validateAdModel(lineItem);
                if (!validation.isValid()) {
                    mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                    this.getReportService().reportFailedLoadLineItem(lineItem, System.currentTimeMillis() - mLoadStartTime,
                                                                     AdEvent.FailedLoadLineItemCause.InvalidLineItem, validation.errorMessage);
                } else {
                    CreativeAdapter adapter = createCreativeAdapter(lineItem);
                    if (adapter == null) {
                        // Ad creative adapter could not be instantiated
                        mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                        this.getReportService().reportFailedLoadLineItem(lineItem, System.currentTimeMillis() - mLoadStartTime,
                                                                         AdEvent.FailedLoadLineItemCause.ContentUnsupported, "could not create adapter");
                    } else {
                        // Validate ad creative
                        AdValidation creativeValidation = adapter.validateAd();
                        if (!creativeValidation.isValid()) {
                            // adapter is already known non-null here, so this check always passes.
                            if (adapter != null) {
                                adapter.destroyAd();
                            }

                            mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                            this.getReportService().reportFailedLoadLineItem(lineItem, System.currentTimeMillis() - mLoadStartTime,
                                                                             AdEvent.FailedLoadLineItemCause.InvalidContent, creativeValidation.errorMessage);
                        } else {
                            // Setup close delay
                            mCloseDelaySec = lineItem.getInterstitialCloseDelay();
                            // A negative per-item close delay means unset and falls back to the
                            // configured default. Zero is kept and allows closing immediately.
                            if (mCloseDelaySec < 0) {
                                mCloseDelaySec = this.getConfiguration().getDefaultInterstitialCloseDelaySeconds();
                            }

                            // Destroy existing ad creative
                            if (mCreativeAdapter != null) {
                                mCreativeAdapter.destroyAd();
                                mCreativeAdapter = null;
                            }

                            // Assign ad creative and model and stop iterating through model
                            mCreativeAdapter = adapter;
                            // mAdResult.ad always names the line item whose adapter is current,
                            // which the timeout and failure reports rely on.
                            mAdResult.ad = lineItem;
                            selected = true;
                            break;
                        }
                    }
                }
            }

            // Verify that we found a line item to be selected
            if (selected) {
                // Load ad creative
                loadAdCreative();
            } else {
                // No other line items or creative to try
                handleAdLoadFailure(mFailedLoadAdCause, "No more creatives to fallback to");
            }
        }
    }

    private void onCreativeLoadTimeout() {
        // The timeout is acted on only while a creative is still loading, so a timer that fires
        // after success or failure does nothing.
        if (this.getLoadState() == Interstitial.LoadState.LOADING_AD) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Creative load timed out.");
            }

            // Report failure, then attempt to load next creative
            getReportService().reportFailedLoadLineItem(mAdResult.ad,
                                                        System.currentTimeMillis() - mLoadStartTime,
                                                        AdEvent.FailedLoadLineItemCause.LoadContentTimeout,
                                                        "onCreativeLoadTimeout");
            loadNextCreative();
        }
    }

    /**
     * Notify delegate of timeout. Reset the controller to allow for additional ad load
     * attempts.
     */
    private void onDisplayTimeout() {
        // The abandoned line item is reported only if a creative load was actually underway. The
        // overall failure is reported in every case.
        if ((mLoadState == Interstitial.LoadState.LOADING_AD) && (mCreativeAdapter != null) && (mAdResult != null)) {
            // Report to server abandoned current ad load attempt
            getReportService().reportFailedLoadLineItem(mAdResult.ad,
                                                        System.currentTimeMillis() - mLoadStartTime,
                                                        AdEvent.FailedLoadLineItemCause.AdAbandoned,
                                                        "displayTimeout");
        }

        // Notify delegate that ad timed out and prepare to load new ad
        this.handleAdLoadFailure(AdEvent.FailedLoadAdCause.AdAbandoned, "onDisplayTimeout");
    }

    /**
     * Attempt to load a creative specially client targeted to this user.
     *
     * @return Flag indicating if the method accepted and is loading a creative.
     */
    private boolean tryLoadingClientTargetedCreative() {
        // Verify there is an ad result object with line items
        if (mAdResult == null) {
            return false;
        } else if (mAdResult.ads == null || mAdResult.ads.size() == 0) {
            return false;
        }

        // Iterate over line items and look for client targeted item returned by the server
        for (LineItem item : mAdResult.ads) {
            // Don't try to load a client targeted ad if there is a regular ad currently being loaded
            if ((this.getLoadState() == Interstitial.LoadState.LOADING_AD) && (item == mAdResult.ad)) {
                break;
            }

            // Check if line item has client targeting and has not already been attempted
            if (item.hasClientTargeting() && (item.hasAttemptedLoad() == false)) {
                // Mark that load attempted on this item
                item.onAttemptedLoad();

                // Validate the client targeting
                if (isClientTargetingValid(item) == false) {
                    mClientTargetingFailed = true;
                    continue;
                }

                // Report loading of new creative
                this.getReportService().reportLoadLineItem(item, System.currentTimeMillis() - mLoadStartTime, mCreativesAttempted);
                mCreativesAttempted++;

                // Validate the ad model
                AdValidation validation = validateAdModel(item);
                if (!validation.isValid()) {
                    this.getReportService().reportFailedLoadLineItem(item, System.currentTimeMillis() - mLoadStartTime,
                                                                     AdEvent.FailedLoadLineItemCause.InvalidLineItem, validation.errorMessage);
                    continue;
                }

                // Attempt to instantiate the ad creative to verify it is supported in this app
                CreativeAdapter adapter = createCreativeAdapter(item);
                if (adapter == null) {
                    this.getReportService().reportFailedLoadLineItem(item, System.currentTimeMillis() - mLoadStartTime,
                                                                     AdEvent.FailedLoadLineItemCause.ContentUnsupported, "could not create adapter");
                    continue;
                }

                // Validate ad creative
                AdValidation creativeValidation = adapter.validateAd();
                if (!creativeValidation.isValid()) {
                    if (adapter != null) {
                        adapter.destroyAd();
                    }

                    this.getReportService().reportFailedLoadLineItem(item, System.currentTimeMillis() - mLoadStartTime,
                                                                     AdEvent.FailedLoadLineItemCause.InvalidContent, creativeValidation.errorMessage);
                    continue;
                }

                // Client targeted creative can be successfully loaded.
                // If there was a regular ad in the middle of loading, report that the ad is being abandoned
                if ((this.getLoadState() == Interstitial.LoadState.LOADING_AD) &&
                    (item != mAdResult.ad)) {
                    this.getReportService().reportFailedLoadLineItem(mAdResult.ad, System.currentTimeMillis() - mLoadStartTime,
                                                                     AdEvent.FailedLoadLineItemCause.AdAbandoned, "abandoned for client targeting");
                }

                // Restart the ad load process and use this client targeted ad.
                long previousLoadTime = 0;
                // The replaced ad is cleared of its attempted mark so that it can be retried
                // later.
                mAdResult.ad.resetAttemptedLoad();

                // Report restart
                if (this.getLoadState() != Interstitial.LoadState.IDLE) {
                    previousLoadTime = System.currentTimeMillis() - mLoadStartTime;
                }
                mLoadStartTime = System.currentTimeMillis();
                this.getReportService().reportRestartLoadAd(item, getAdSlotName(),
                                                            getAdSlotType(),
                                                            mLoadState.getJsonValue(),
                                                            previousLoadTime);
                // This records whether the restart interrupted a load or replaced a ready ad.
                mRestartState = (mLoadState == Interstitial.LoadState.LOADING_AD) ? AdEvent.RestartState.Loading : AdEvent.RestartState.Complete;

                // Setup close delay
                mCloseDelaySec = item.getInterstitialCloseDelay();
                if (mCloseDelaySec < 0) {
                    mCloseDelaySec = this.getConfiguration().getDefaultInterstitialCloseDelaySeconds();
                }

                // Destroy any existing ad creative
                if (mCreativeAdapter != null) {
                    mCreativeAdapter.destroyAd();
                    mCreativeAdapter = null;
                }

                // Update ad result / creative and load the creative
                mCreativeAdapter = adapter;
                mAdResult.ad = item;
                mLoadState = Interstitial.LoadState.LOADING_AD;
                loadAdCreative();

                // Client targeting request hit successfully
                return true;
            }
        }

        // Client targeted ad not found
        return false;
    }

    /**
     * Starts the timer that allows the ad to be closed once the close delay has passed.
     */
    @Override
    protected void startCloseDelay() {
        mCloseDelayRunnable = new Runnable() {
            @Override
            public void run() {
                setCloseAllowed();
            }
        };

        // Ensure the delay is greater than 0 before posting a delayed runnable to the handler
        if (mCloseDelaySec > 0) {
            getHandler().postDelayed(mCloseDelayRunnable, (mCloseDelaySec * 1000L));
            mCloseDelayStartTime = System.currentTimeMillis();
        } else {
            setCloseAllowed();
        }
    }

    /**
     * Starts the creative load timeout. This method is to be used when an ad creative is about to be loaded.
     */
    @Override
    void startCreativeLoadTimeout() {
        int timeout = mAdResult.ad.getProviderTimeout();
        if (timeout < 0) {
            timeout = getConfiguration().getProviderTimeout();
        }
        // A timeout of zero disables it. No timeout is set for the last ad, so the final fallback
        // is never cut short by this timer.
        if ((timeout > 0)&&
            (mAdResult.ad != mAdResult.lastAd)) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Starting Creative load time out.");
            }
            mCreativeLoadTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    onCreativeLoadTimeout();
                }
            };
            getHandler().postDelayed(mCreativeLoadTimeoutRunnable, timeout*1000L);
        } else {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Not Starting Creative load time out");
            }
        }
    }
    /**
     * Start display timeout.
     */
    @Override
    void startDisplayTimeout() {
        mDisplayTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onDisplayTimeout();
            }
        };

        // This timeout is always armed when display starts. When it fires, onDisplayTimeout fails
        // the load even if no load is in progress.
        getHandler().postDelayed(mDisplayTimeoutRunnable, getConfiguration().getDefaultInterstitialTimeoutSeconds() * 1000L);
    }
}
