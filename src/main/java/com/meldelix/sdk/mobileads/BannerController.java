/*
 * Runs one banner ad slot: it asks the remote service for line items, builds and loads a creative
 * adapter for the first usable one, shows it in the ad container, and then schedules rotations on
 * the handler to repeat the cycle. Two independent state fields drive the flow: the load state
 * tracks the next ad being fetched, and the display state tracks whether a rotation attempt is
 * waiting to show something. Each of the current and queued slots holds a result and an adapter,
 * and presentAd moves the queued pair into the current one. Container visibility callbacks start
 * and stop rotation, and nearly every transition is reported to the report service.
 */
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
import java.util.UUID;

/**
 * This class manages the lifecycle of a banner ad rotation.
 */
class BannerController extends BaseAdSlotController implements BannerAd, BannerAdContainerDelegate,
        CreativeAdapterDelegate, SelectAdsListener {

    /**
     * Groups the two state enums; the load and display states change independently, and a rotation
     * only shows an ad when the display state is waiting and the load state is ready.
     */
    interface Banner {

        /**
         * loadAd sets LOADING_AD, handleAdLoad sets AD_READY and handleAdLoadFailure sets
         * FAILED_TO_LOAD_AD; presentAd and destroy return it to IDLE. The JSON value is sent with
         * each attempt report in rotate.
         */
        public enum LoadState {
            IDLE("idle"),
            LOADING_AD("loading"),
            FAILED_TO_LOAD_AD("failed"),
            AD_READY("ready");

            private final String mJsonValue;

            LoadState(String jsonValue) {
                mJsonValue = jsonValue;
            }

            public String getJsonValue() {
                return mJsonValue;
            }
        };

        /**
         * READY_TO_ROTATE means a rotation attempt is waiting and the next loaded ad is shown at
         * once; handleAdFailure moves it to ROTATION_FAILED, presentAd to DISPLAYED_AD, and hiding
         * or destroying to HIDDEN.
         */
        public enum DisplayState {
            READY_TO_ROTATE,
            ROTATION_FAILED,
            DISPLAYED_AD,
            HIDDEN;

            /**
             * Both ROTATION_FAILED and HIDDEN map to the Idle event state, so load reports cannot
             * tell them apart.
             */
            public AdEvent.DisplayState getEventState() {
                return this == READY_TO_ROTATE ? AdEvent.DisplayState.Waiting :
                        this == DISPLAYED_AD ? AdEvent.DisplayState.Displayed :
                                AdEvent.DisplayState.Idle;
            }
        }
    };

    /**
     * Causes passed to reportStoppedRotation: RotationIntervalZero from startRotation when no
     * positive interval is found, RotationCap from rotate, and Disabled from onAdContainerHidden.
     */
    enum RotationStoppedCause {
        RotationIntervalZero("ROTATION_INTERVAL_ZERO"),
        RotationCap("ROTATION_CAP"),
        Disabled("DISABLED");

        private final String mJsonValue;

        RotationStoppedCause(String jsonValue) {
            mJsonValue = jsonValue;
        }

        public String getJsonValue() {
            return mJsonValue;
        }
    };

    // log tag
    private static final String LOG_TAG = BannerController.class.getSimpleName();

    /**
     * Starts IDLE, so the first rotate or precache call triggers loadAd.
     */
    protected Banner.LoadState mLoadState = Banner.LoadState.IDLE;
    /**
     * Starts HIDDEN, so nothing is attempted until onAdContainerVisible marks the slot as waiting
     * to rotate.
     */
    protected Banner.DisplayState mDisplayState = Banner.DisplayState.HIDDEN;
    /**
     * Result whose ad is on screen; it is set only by presentAd, which promotes mQueuedAdResult,
     * and cleared by destroy.
     */
    protected AdSlotResult mAdResult;
    /**
     * Result of the latest select-ads request while its line items are being tried; its ad field
     * is overwritten with whichever line item was chosen.
     */
    protected AdSlotResult mQueuedAdResult;
    /**
     * Adapter currently shown in the container; presentAd destroys it when a queued adapter
     * replaces it.
     */
    protected CreativeAdapter mCreativeAdapter;
    /**
     * Adapter being loaded for the queued result; it is null on the reuse path, and presentAd uses
     * that to call onReusedAd instead of showAd.
     */
    protected CreativeAdapter mQueuedCreativeAdapter;

    private final AdContainer mAdContainer;

    private BannerAdDelegate mAdDelegate;

    /**
     * Pending rotation callback; when it is non-null a rotate is scheduled, and stopRotation
     * relies on it to cancel and report.
     */
    private Runnable mRotationDelayRunnable = null;
    private FacebookDelegate mFBDelegate = null;
    /**
     * True when the load was started without a rotation attempt waiting, for example from
     * precache; the flag is sent with load reports.
     */
    private boolean mIsPrecache = false;
    /**
     * Incremented once per rotation attempt in rotate; reports pass the count minus one, so the
     * first attempt reports 0.
     */
    private int mAttemptCount = 0;
    private long mAttemptStartTime;
    /**
     * Last line-item failure cause; it is used as the overall failure cause when loadNextCreative
     * runs out of candidates.
     */
    private AdEvent.FailedLoadAdCause mFailedLoadAdCause;
    private long mCreativeLoadStartTime;

    /**
     * Timestamps used to measure visible and hidden durations; a zero value means the event has
     * not happened yet, and durations then report 0.
     */
    private long mLastHiddenTime = 0;
    private long mLastVisibleTime = 0;
    private int mVisibleCount = 0;

    /**
     * Set on the first startRotation call, which is also the only place mRenderCount is reset to
     * 1.
     */
    private boolean mIsRotating = false;
    private long mRotationStartTime = 0;
    private int mRotationInterval = 0;
    /**
     * Compared against the line item's rotation cap in rotate; presentAd increments both counters,
     * and the second counter is reset each time the container is hidden.
     */
    private int mRenderCount = 0;
    private int mRenderCountSinceRotationEnabled = 0;

    // this id is used to track which select-ads requests and report-load-ad events correspond with
    // each other
    protected String mRequestId = null;

    /**
     * Set by destroy and checked before rotating, so callbacks still posted after destruction
     * schedule nothing; volatile makes the write visible to other threads.
     */
    private volatile boolean mDestroyed = false;

    /**
     * Returns seconds between rotations, or 0 when nothing is displayed. When the line item asks
     * for the third-party refresh rate and the adapter matches the reflected provider class, the
     * adapter's millisecond value is used; a value of 0 or less falls back to the line item's
     * interval and then to the configuration default. Example: 30000 ms becomes 30 s.
     */
    private int getBannerRotationInterval() {
        int rotationInterval = 0;
        if (mAdResult != null && mAdResult.ad != null) {
            Class<?> mopubCreativeAdapterClass = ReflectionClass
                    .load("com.meldelix.sdk.mobileads.mopubintegration.MoPubBannerCreativeAdapter");
            if (mAdResult.ad.getUseThirdPartyRefreshRate() && mCreativeAdapter != null &&
                    mopubCreativeAdapterClass != null &&
                    mCreativeAdapter.getClass().isAssignableFrom(mopubCreativeAdapterClass)) {
                Integer mopubAutoRefreshRate = (Integer) (new ReflectionMethod(
                        mopubCreativeAdapterClass,
                        "getRotationInterval")).invokeObject(mCreativeAdapter);
                // Integer division truncates, so 1500 ms gives 1 s and anything under 1000 ms
                // gives 0, which then falls back to the line item value.
                rotationInterval = (int) (mopubAutoRefreshRate / 1000L);
            }
            if (rotationInterval <= 0) {
                rotationInterval = mAdResult.ad.getRotationInterval();
                if (rotationInterval <= 0) {
                    rotationInterval = getConfiguration().getDefaultBannerRotationInterval();
                }
            }
        }
        return rotationInterval;
    }

    /**
     * Starts a select-ads request for this single slot. The fresh request id lets
     * onSelectAdsComplete drop responses to earlier requests, and the load is reported before the
     * request is sent.
     */
    private void loadAd() {
        AdLog.m(LOG_TAG, "loading " + getAdSlotName() + " ", getActivityContext());
        mLoadState = Banner.LoadState.LOADING_AD;
        mRequestId = UUID.randomUUID().toString();
        mLoadStartTime = System.currentTimeMillis();
        // A load that no waiting rotation triggered counts as a precache.
        mIsPrecache = mDisplayState != Banner.DisplayState.READY_TO_ROTATE;
        getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(), mRequestId,
                mIsPrecache);
        getRemoteService().selectAds(Collections.singletonList(getAdSlotName()), mRequestId,
                getLocalTargetingParameters(), getConfiguration().getMaxBannerLineItems(), this);
    }

    /**
     * Requires mQueuedAdResult.ad and mQueuedCreativeAdapter to be set, because
     * startCreativeLoadTimeout reads both. The timeout is started before the adapter's loadAd
     * runs, so an immediate failure callback can cancel it.
     */
    private void loadAdCreative() {
        mCreativesAttempted += 1;
        startCreativeLoadTimeout();
        mCreativeLoadStartTime = System.currentTimeMillis();
        mQueuedCreativeAdapter.loadAd(getActivityContext());
    }

    /**
     * Loads the creative for the next line item available.
     */
    private void loadNextCreative() {
        boolean nextCreativeLoaded = false;
        if (mQueuedAdResult == null) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult,
                    "mQueuedAdResult was null");
        } else if (mQueuedAdResult.ads == null || mQueuedAdResult.ads.size() == 0) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.InvalidSelectAdsResult,
                    mQueuedAdResult.errorMessage);
        } else {
            // Walks the line items in server order and skips those already attempted, so each call
            // after a timeout or load failure resumes with the next untried item. A candidate must
            // pass model validation, adapter creation and adapter validation; the first that
            // passes becomes the queued adapter and the result's ad.
            for (LineItem lineItem : mQueuedAdResult.ads) {
                if (!lineItem.hasAttemptedLoad()) {
                    lineItem.onAttemptedLoad();
                    getReportService().reportLoadLineItem(lineItem,
                            System.currentTimeMillis() - mLoadStartTime, mCreativesAttempted);
                    ++mCreativesAttempted;
                    AdValidation adValidation = validateAdModel(lineItem);
                    if (!adValidation.isValid()) {
                        // Each rejected candidate records this cause, so the final failure reports
                        // a line-item failure rather than the Unfulfilled default set in
                        // onSelectAdsComplete.
                        mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                        getReportService().reportFailedLoadLineItem(lineItem,
                                System.currentTimeMillis() - mLoadStartTime,
                                AdEvent.FailedLoadLineItemCause.InvalidLineItem,
                                adValidation.errorMessage);
                    } else {
                        CreativeAdapter creativeAdapter = createCreativeAdapter(lineItem);
                        if (creativeAdapter == null) {
                            mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                            getReportService().reportFailedLoadLineItem(lineItem,
                                    System.currentTimeMillis() - mLoadStartTime,
                                    AdEvent.FailedLoadLineItemCause.ContentUnsupported,
                                    "could not create adapter");
                        } else {
                            adValidation = creativeAdapter.validateAd();
                            if (!adValidation.isValid()) {
                                if (creativeAdapter != null) {
                                    creativeAdapter.destroyAd();
                                }
                                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                                getReportService().reportFailedLoadLineItem(lineItem,
                                        System.currentTimeMillis() - mLoadStartTime,
                                        AdEvent.FailedLoadLineItemCause.InvalidContent,
                                        adValidation.errorMessage);
                            } else {
                                // Any adapter left from a previous candidate is destroyed before
                                // the new one takes its place.
                                if (mQueuedCreativeAdapter != null) {
                                    mQueuedCreativeAdapter.destroyAd();
                                    mQueuedCreativeAdapter = null;
                                }
                                mQueuedCreativeAdapter = creativeAdapter;
                                // The chosen line item is stored on the result, because the
                                // timeout, handleAdLoad and presentAd all read mQueuedAdResult.ad.
                                mQueuedAdResult.ad = lineItem;
                                nextCreativeLoaded = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (nextCreativeLoaded) {
                loadAdCreative();
            } else {
                // Reached when every line item has already been attempted or rejected; with no
                // rejection in this pass, the cause is the one left from the last failure.
                handleAdLoadFailure(mFailedLoadAdCause, "No more creatives to fallback to");
            }
        }
    }

    /**
     * Called when the creative has timed out.
     */
    private void onCreativeLoadTimeout(CreativeAdapter adapter) {
        // The timeout runnable captures the adapter it was started for; if that adapter has since
        // been replaced or has loaded, the identity check makes the timeout do nothing.
        if (adapter == mQueuedCreativeAdapter) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Creative load timed out.");
            }
            getReportService().reportFailedLoadLineItem(mQueuedAdResult.ad,
                    System.currentTimeMillis() - mLoadStartTime,
                    AdEvent.FailedLoadLineItemCause.LoadContentTimeout,
                    "onCreativeLoadTimeout");
            loadNextCreative();
        }
    }

    private void presentAd() {
        // Does nothing unless a rotation attempt is waiting; otherwise a loaded ad stays AD_READY
        // until the next rotate calls this again.
        if (mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            boolean hasQueuedAdapter = mQueuedCreativeAdapter != null;
            // If the creative on screen refuses rotation, the attempt fails and rotation is
            // rescheduled, while the queued ad stays loaded for the next attempt.
            if (mCreativeAdapter != null && !mCreativeAdapter.isSafeToRotate()) {
                handleAdFailure(AdEvent.FailedAdCause.DisplayFailed,
                        "creativeAdapter is not isSafeToRotate",
                        false);
            } else {
                mDisplayState = Banner.DisplayState.DISPLAYED_AD;
                mLoadState = Banner.LoadState.IDLE;
                mAdResult = mQueuedAdResult;
                mQueuedAdResult = null;
                // Reports time since the attempt began and since the creative finished loading,
                // with the attempt count minus one as the retry index.
                getReportService().reportDisplayedAd(mAdResult.ad,
                        System.currentTimeMillis() - mAttemptStartTime,
                        System.currentTimeMillis() - mLoadCompleteTime, mAttemptCount - 1);
                mRenderCount++;
                mRenderCountSinceRotationEnabled++;
                // With a new adapter, it is shown in the container before the old one is destroyed
                // and replaced. On the reuse path from onSelectAdsComplete, the existing adapter
                // is only told which line item it now represents.
                if (hasQueuedAdapter) {
                    mQueuedCreativeAdapter.showAd(mAdContainer);
                    if (mCreativeAdapter != null) {
                        mCreativeAdapter.destroyAd();
                    }
                    mCreativeAdapter = mQueuedCreativeAdapter;
                    mQueuedCreativeAdapter = null;
                } else {
                    mCreativeAdapter.onReusedAd(mAdResult.ad);
                }
                // A reused third-party creative skips the impression here; onLoadedAd reports it
                // when that adapter reports a fresh load.
                if (hasQueuedAdapter ||
                        mAdResult.ad.getAdCreativeType() != LineItem.AdCreativeType.ThirdParty) {
                    getReportService().reportImpression(mAdResult.ad);
                    if (mAdDelegate != null) {
                        mAdDelegate.onDisplayedAd(getAdSlotName());
                    }
                }
                AdLog.m(LOG_TAG, "displaying " + getAdSlotName() + " ", getActivityContext());
                // Schedules the next rotation using the interval of the ad just shown.
                startRotation();
            }
        }
    }

    /**
     * Runs from the scheduled rotation callback and from onAdContainerVisible. A rotation cap of 0
     * means unlimited; with a cap of 3, the rotation after the third render stops instead of
     * loading. Otherwise a visible slot starts a new attempt, then presents a ready ad, starts a
     * load if idle or failed, or waits while loading, because handleAdLoad will call presentAd.
     */
    private void rotate() {
        if (!mDestroyed) {
            if (mAdResult != null && mAdResult.ad.getRotationCap() != 0 &&
                    mRenderCount >= mAdResult.ad.getRotationCap()) {
                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG,
                            "Not rotating anymore, reached rotation cap of " + mRenderCount);
                }
                // Measures the time since the container last became visible, or 0 if it never has.
                long rotationDuration = mLastVisibleTime != 0 ?
                        (System.currentTimeMillis() - mLastVisibleTime) : 0;
                getReportService().reportStoppedRotation(getAdSlotName(), mRequestId,
                        mAdResult, RotationStoppedCause.RotationCap.getJsonValue(),
                        mRenderCountSinceRotationEnabled, rotationDuration);
                // Stop rotation if rotation cap is reached.
                stopRotation();
            } else {
                if (mDisplayState != Banner.DisplayState.HIDDEN) {
                    ++mAttemptCount;
                    mAttemptStartTime = System.currentTimeMillis();
                    mDisplayState = Banner.DisplayState.READY_TO_ROTATE;
                    // Reports how long the current load has been running, or 0 when idle.
                    long timeInLoadState = mLoadState != Banner.LoadState.IDLE ?
                            System.currentTimeMillis() - mLoadStartTime : 0;
                    getReportService().reportAttemptAd(getAdSlotName(), getAdSlotType(),
                            mLoadState.getJsonValue(), timeInLoadState, mAttemptCount - 1, null);
                }
                if (mLoadState != Banner.LoadState.LOADING_AD) {
                    if (mLoadState == Banner.LoadState.AD_READY) {
                        presentAd();
                    } else {
                        loadAd();
                    }
                }
            }
        }
    }

    /**
     * Does nothing after destroy. There are three outcomes: with an ad on screen and a positive
     * interval, it schedules rotate after that many seconds; after a failed load, it retries after
     * the configuration default; otherwise it reports that rotation stopped because the interval
     * was zero, and schedules nothing.
     */
    private void startRotation() {
        // Do not allow start rotation if destroyed
        if (!mDestroyed) {
            if (!mIsRotating) {
                mIsRotating = true;
                mRenderCount = 1;
            }
            mRotationInterval = getBannerRotationInterval();
            if (mAdResult != null && mAdResult.ad != null && mRotationInterval > 0) {
                // Cancels any pending callback first, so at most one rotation is scheduled at a
                // time.
                stopRotation();
                mRotationStartTime = System.currentTimeMillis();
                mRotationDelayRunnable = new Runnable() {
                    @Override
                    public void run() {
                        rotate();
                    }
                };
                // Seconds are converted to milliseconds; an interval of 30 posts after 30000 ms.
                getHandler().postDelayed(mRotationDelayRunnable, mRotationInterval * 1000L);
            } else if (mLoadState == Banner.LoadState.FAILED_TO_LOAD_AD) {
                stopRotation();
                mRotationDelayRunnable = new Runnable() {
                    @Override
                    public void run() {
                        rotate();
                    }
                };
                // The retry delay ignores the line item and uses the configuration default
                // interval.
                getHandler().postDelayed(mRotationDelayRunnable,
                        getConfiguration().getDefaultBannerRotationInterval() * 1000L);
            } else {
                long rotationDuration = mLastVisibleTime != 0 ?
                        (System.currentTimeMillis() - mLastVisibleTime) : 0;
                getReportService().reportStoppedRotation(getAdSlotName(), mRequestId,
                        mAdResult, RotationStoppedCause.RotationIntervalZero.getJsonValue(),
                        mRenderCountSinceRotationEnabled, rotationDuration);
            }
        }
    }

    /**
     * Returns whether a rotation was pending, which onAdContainerHidden uses to decide whether to
     * report a stopped rotation.
     */
    private boolean stopRotation() {
        boolean rotationStopped = false;
        if (mRotationDelayRunnable != null) {
            getHandler().removeCallbacks(mRotationDelayRunnable);
            mRotationDelayRunnable = null;
            rotationStopped = true;
        }
        return rotationStopped;
    }

    /**
     * Cancels the timeout on the creative's loading.
     */
    void cancelCreativeLoadTimeout() {
        if (mCreativeLoadTimeoutRunnable != null) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Cancelling Creative load time out.");
            }
            // Removing the runnable and clearing the field keeps a later startCreativeLoadTimeout
            // from colliding with this one.
            getHandler().removeCallbacks(mCreativeLoadTimeoutRunnable);
            mCreativeLoadTimeoutRunnable = null;
        }
    }

    /**
     * Returns null when no adapter fits, which loadNextCreative reports as unsupported content.
     * Rich creatives get the internal variant, which also receives mFBDelegate, when the line item
     * has internal features access.
     */
    CreativeAdapter createCreativeAdapter(LineItem lineItem) {
        CreativeAdapter creativeAdapter = null;
        switch (lineItem.getAdCreativeType()) {
            case Image:
                creativeAdapter = new ImageCreativeAdapter(lineItem,
                        ImageCreativeAdapter.PlacementType.Banner, this, getReportService());
                break;
            case Rich:
                creativeAdapter = lineItem.hasInternalFeaturesAccess() ?
                        new MRAIDInternalCreativeAdapter(
                                lineItem, MRAIDWebView.PlacementType.Inline, this, mFBDelegate,
                                getReportService()) :
                        new MRAIDCreativeAdapter(lineItem, MRAIDWebView.PlacementType.Inline, this,
                                getReportService());
                break;
            case ThirdParty:
                final String providerId = lineItem.getProviderId();
                // Only the provider id compared here gets an adapter; the factory class is loaded
                // by name, and its arguments are passed in a map keyed by the strings below.
                if (providerId != null && providerId.equals("mopub")) {
                    Class<?> moPubCreativeAdapterFactoryClass = ReflectionClass
                            .load("com.meldelix.sdk.mobileads.mopubintegration.MoPubCreativeAdapterFactory");
                    Map<String, Object> arguments = new HashMap<String, Object>();
                    arguments.put("CreativeAdapterFactoryAppID", mAppId);
                    arguments.put("CreativeAdapterFactoryAd", lineItem);
                    arguments.put("CreativeAdapterFactoryDelegate", this);
                    arguments.put("CreativeAdapterFactoryReportService", getReportService());
                    arguments
                            .put("CreativeAdapterFactoryAdConfiguration", getConfiguration());
                    arguments.put("CreativeAdapterFactoryAdImpressionDetails",
                            getLocalTargetingParameters());
                    ReflectionMethod instantiateMethod =
                            new ReflectionMethod(moPubCreativeAdapterFactoryClass,
                                    "instantiate",
                                    CreativeAdapterType.class,
                                    Map.class);
                    Object instance = instantiateMethod.invokeObject(null,
                            CreativeAdapterType.CreativeBannerAdapter, arguments);
                    // If the factory returns something other than a CreativeAdapter, or the
                    // provider id does not match, the case falls through to default, which logs
                    // the type and provider and leaves the adapter null.
                    if (instance instanceof CreativeAdapter) {
                        creativeAdapter = (CreativeAdapter) instance;
                        break;
                    }
                }
            default:
                AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" +
                        lineItem.getAdCreativeType() + ", " +
                        lineItem.getProviderId() + "]");
                break;
        }
        return creativeAdapter;
    }

    @Override
    public void destroy() {
        // A loaded ad that was never shown is reported as discarded before the state that
        // describes it is cleared.
        if (mLoadState == Banner.LoadState.AD_READY && mQueuedAdResult != null) {
            getReportService().reportDiscardedAd(mQueuedAdResult.ad,
                    System.currentTimeMillis() - mLoadCompleteTime,
                    AdEvent.DiscardCause.Destroyed);
        }
        // The flag is set first, so rotation callbacks already in flight exit; then both timers
        // are cancelled and both adapters are destroyed and dropped.
        mDestroyed = true;
        mLoadState = Banner.LoadState.IDLE;
        mDisplayState = Banner.DisplayState.HIDDEN;
        cancelCreativeLoadTimeout();
        stopRotation();
        if (mQueuedCreativeAdapter != null) {
            mQueuedCreativeAdapter.destroyAd();
            mQueuedCreativeAdapter = null;
        }
        if (mCreativeAdapter != null) {
            mCreativeAdapter.destroyAd();
            mCreativeAdapter = null;
        }
        mAdResult = null;
        mFBDelegate = null;
        mQueuedAdResult = null;
        // Clearing the request id makes onSelectAdsComplete ignore any response that arrives after
        // destruction.
        mRequestId = null;
        mLoadCompleteTime = 0;
    }

    @Override
    public void disableWebViewInteraction() {
        //no-op
    }

    @Override
    public void doExplicitClick() {
        // Calls doExplicitClick() on current creative
        if (mCreativeAdapter != null) {
            mCreativeAdapter.doExplicitClick();
        }
    }

    /**
     * implementation of BannerAdContainerDelegate.getVolumeForAd().
     */
    @Override
    public float getVolumeForAd() {
        // Uses full volume, 1.0, when no delegate is set.
        return (mAdDelegate != null) ?
                mAdDelegate.getVolumeForExpandedBannerAd(getAdSlotName()) : 1.0f;
    }

    /**
     * Handles failures before a creative is displayed.
     *
     * @param cause          Event cause
     * @param errorMessage   error message reported in the failed ad event.
     * @param skipRotationRestart if true, rotation is not restarted.
     */
    void handleAdFailure(AdEvent.FailedAdCause cause, String errorMessage, boolean skipRotationRestart) {
        // Acts only while an attempt is waiting, and moves the state to ROTATION_FAILED, so each
        // attempt reports at most one failure. Unfulfilled causes report unfulfilled and notify
        // the delegate; other causes report unavailable without notifying it. Callers pass
        // skipRotationRestart as true when hiding, because rotation is stopped there.
        if (mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            mDisplayState = Banner.DisplayState.ROTATION_FAILED;
            getReportService().reportFailedAd(getAdSlotName(), mQueuedAdResult, getAdSlotType(),
                    System.currentTimeMillis() - mAttemptStartTime, mAttemptCount - 1, cause,
                    errorMessage, 0L);
            if (!skipRotationRestart) {
                startRotation();
            }
            String impressionId = getImpressionId(mQueuedAdResult, mRequestId);
            if (cause == AdEvent.FailedAdCause.Unfulfilled) {
                getReportService().reportUnfulfilled(getAdSlotName(), impressionId,
                        getUnfulfilledMask(mQueuedAdResult));
                if (mAdDelegate != null) {
                    mAdDelegate.onFailedAd(getAdSlotName());
                }
            } else {
                getReportService().reportUnavailable(getAdSlotName(), impressionId, mQueuedAdResult,
                        cause);
            }
        }
    }

    /**
     * Called when line item load was successfully completed.
     *
     * @param creativeReused true if the adapter was reused from a previous load.
     */
    void handleAdLoad(boolean creativeReused) {
        // Ignored unless a load is in progress, so a duplicate callback cannot report twice. It
        // ends with presentAd, which shows the ad only if an attempt is waiting.
        if (mLoadState == Banner.LoadState.LOADING_AD) {
            mLoadState = Banner.LoadState.AD_READY;
            getReportService().reportLoadedAd(mQueuedAdResult.ad, mIsPrecache, creativeReused,
                    System.currentTimeMillis() - mLoadStartTime,
                    System.currentTimeMillis() - mCreativeLoadStartTime,
                    mCreativesAttempted, mDisplayState.getEventState(),
                    AdEvent.RestartState.Never);
            if (mAdDelegate != null) {
                mAdDelegate.onLoadedAd(getAdSlotName());
            }
            presentAd();
        }
    }

    /**
     * Handles failures before a creative is displayed.
     *
     * @param cause        Event cause
     * @param errorMessage message string for the error
     */
    void handleAdLoadFailure(AdEvent.FailedLoadAdCause cause, String errorMessage) {
        // The load failure is reported only if a load was running. The attempt failure below is
        // checked separately, so it also fires when handleAdFailure is reached with no load
        // running.
        if (mLoadState == Banner.LoadState.LOADING_AD) {
            mLoadState = Banner.LoadState.FAILED_TO_LOAD_AD;
            getReportService()
                    .reportFailedLoadAd(getAdSlotName(),
                            mQueuedAdResult,
                            getAdSlotType(),
                            mIsPrecache,
                            System.currentTimeMillis() - mLoadStartTime,
                            cause,
                            errorMessage,
                            mCreativesAttempted,
                            mDisplayState.getEventState(),
                            AdEvent.RestartState.Never);
        }
        if (mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            // Maps load causes to attempt causes: Unfulfilled and AdAbandoned keep their meaning,
            // and every other cause becomes LoadFailed.
            AdEvent.FailedAdCause failedAdCause = AdEvent.FailedAdCause.LoadFailed;
            if (cause == AdEvent.FailedLoadAdCause.Unfulfilled) {
                failedAdCause = AdEvent.FailedAdCause.Unfulfilled;
            } else if (cause == AdEvent.FailedLoadAdCause.AdAbandoned) {
                failedAdCause = AdEvent.FailedAdCause.AdAbandoned;
            }
            handleAdFailure(failedAdCause, errorMessage, false);
        }
    }

    @Override
    public void handleSerialW2EProceed() {
        // no-op
    }

    @Override
    public boolean isCloseAllowed() {
        return true;
    }

    @Override
    public void onAdCollapsed() {
        // Reschedules rotation with a freshly computed interval.
        startRotation();
    }

    @Override
    public void onAdContainerHidden(AdContainer adContainer) {
        // Order matters: the adapter is told first, a waiting attempt is failed as abandoned
        // without restarting rotation, and then the pending rotation is cancelled and its visible
        // duration reported.
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onAdHidden();
        }
        mLastHiddenTime = System.currentTimeMillis();
        if (mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            handleAdFailure(AdEvent.FailedAdCause.AdAbandoned,
                    "adContainer hidden while loading the next ad", true);
        }
        boolean rotationStopped = stopRotation();
        // Visible duration runs from the last visible time to this hide, or 0 if the container was
        // never visible.
        long rotationDuration = mLastVisibleTime != 0 ? (mLastHiddenTime - mLastVisibleTime) : 0;

        if (rotationStopped) {
            getReportService().reportStoppedRotation(getAdSlotName(), mRequestId, mAdResult,
                    RotationStoppedCause.Disabled.getJsonValue(),
                    mRenderCountSinceRotationEnabled, rotationDuration);
        }

        // Reports disabled rotation only on the first hide, because the state is set to HIDDEN
        // just below and later hides skip this.
        if (mDisplayState != Banner.DisplayState.HIDDEN) {
            getReportService().reportDisableRotation(getAdSlotName(), mRequestId, mAdResult,
                    mRenderCountSinceRotationEnabled, rotationDuration);
        }

        mRenderCountSinceRotationEnabled = 0;
        mDisplayState = Banner.DisplayState.HIDDEN;
    }

    @Override
    public void onAdContainerVisible(AdContainer adContainer) {
        // Do not rotate if controller is destroyed
        if (!mDestroyed) {
            // The visible time is recorded before rotate runs, and the pending rotation is
            // cancelled so the immediate rotate below is the only attempt started.
            mLastVisibleTime = System.currentTimeMillis();

            stopRotation();
            if (mCreativeAdapter != null) {
                mCreativeAdapter.onAdVisible();
            }
            mDisplayState = Banner.DisplayState.READY_TO_ROTATE;
            rotate();

            // Reports the hidden gap, or 0 on a first appearance; the pre-increment makes the
            // first visible report count 1.
            long hiddenDuration = mLastHiddenTime != 0 ? (mLastVisibleTime - mLastHiddenTime) : 0;
            getReportService().reportEnableRotation(getAdSlotName(), ++mVisibleCount,
                    hiddenDuration);
        }
    }

    @Override
    public void onAdResized() {
        // Cancels the pending rotation without reporting it; rotation resumes the next time
        // startRotation runs, for example from onAdCollapsed or presentAd.
        stopRotation();
    }

    @Override
    public void onClickedAd(CreativeAdapter creativeAdapter) {
        if (mAdDelegate != null) {
            mAdDelegate.onClickedAd(getAdSlotName());
        }
    }

    @Override
    public void onCreativeAdapterRequestClose(CreativeAdapter creativeAdapter) {
        //no-op
    }

    @Override
    public void onDirectAdClosed(CreativeAdapter creativeAdapter) {
        // no-op
    }

    @Override
    public void onDisplayedDirectAd(CreativeAdapter creativeAdapter) {
        // no-op
    }

    @Override
    public void onFailedToDisplayDirectAd(CreativeAdapter creativeAdapter) {
        // no-op
    }

    @Override
    public void onFailedToLoadAd(CreativeAdapter creativeAdapter, String message) {
        // Uses adapter identity to pick the case. A failure from the displayed third-party adapter
        // reports unfulfilled with a fixed cause code and notifies the delegate. A failure from
        // the queued adapter cancels its timeout, reports the line-item failure and tries the next
        // line item. Failures from any other adapter are ignored.
        if (mCreativeAdapter == creativeAdapter &&
                mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty &&
                mDisplayState != Banner.DisplayState.HIDDEN) {
            AdEvent.UnfulfilledBitmask bitmask = new AdEvent.UnfulfilledBitmask();
            bitmask.addCauseCode(29);
            getReportService().reportUnfulfilled(getAdSlotName(),
                    getImpressionId(mAdResult, mRequestId), bitmask.getBitmask());
            if (mAdDelegate != null) {
                mAdDelegate.onFailedAd(getAdSlotName());
            }
        } else if (mQueuedCreativeAdapter == creativeAdapter) {
            cancelCreativeLoadTimeout();
            if (mQueuedAdResult != null && mQueuedAdResult.ad != null &&
                    mQueuedAdResult.ad.getAdCreativeType() ==
                            LineItem.AdCreativeType.ThirdParty) {
                // Records that the provider failed; onSelectAdsComplete resets the flag for the
                // next request.
                mProviderFailed = true;
                getReportService().reportFailedLoadLineItem(mQueuedAdResult.ad,
                        System.currentTimeMillis() - mLoadStartTime,
                        AdEvent.FailedLoadLineItemCause.ProviderFailed,
                        message);
            } else {
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(getAdSlotName(), mRequestId,
                        null, System.currentTimeMillis() - mLoadStartTime,
                        AdEvent.FailedLoadLineItemCause.LoadContentFailed, message);
            }
            loadNextCreative();
        }
    }

    @Override
    public void onIncentivizedAdCredit() {
        // no-op
    }

    @Override
    public void onLoadedAd(CreativeAdapter creativeAdapter) {
        // When the displayed third-party adapter loads again, that counts as an impression. Its
        // refresh rate may have changed, so the interval is recomputed, and the pending rotation
        // is reposted with the time already elapsed taken into account.
        if (mCreativeAdapter == creativeAdapter &&
                mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty &&
                mDisplayState != Banner.DisplayState.HIDDEN) {
            getReportService().reportImpression(mAdResult.ad);
            if (mAdDelegate != null) {
                mAdDelegate.onDisplayedAd(getAdSlotName());
            }
            int newRotationInterval = getBannerRotationInterval();
            if (mIsRotating && newRotationInterval != mRotationInterval) {
                mRotationInterval = newRotationInterval;
                // Example: the interval changes from 30 to 20 s; after 25 s elapsed, rotate is
                // posted at once, and after 12 s it is posted with an 8000 ms delay.
                long timeElapsed = (System.currentTimeMillis() - mRotationStartTime);

                getHandler().removeCallbacks(mRotationDelayRunnable);
                // check if the elapsed duration is greater than the new interval. if yes, force
                // post. if not post carefully.
                if (timeElapsed >= (newRotationInterval * 1000L)) {
                    getHandler().post(mRotationDelayRunnable);
                }
                else {
                    getHandler().postDelayed(mRotationDelayRunnable,
                                             ((mRotationInterval * 1000L) - timeElapsed));
                }
            }
        } else if (mQueuedCreativeAdapter == creativeAdapter) {
            cancelCreativeLoadTimeout();
            // The load completion time feeds the display delay in presentAd and the discard report
            // in destroy.
            mLoadCompleteTime = System.currentTimeMillis();
            handleAdLoad(false);
        }
    }

    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> adSlotResults) {
        // check requestId is current or not
        if (mRequestId != null && mRequestId.equals(requestId)) {
            // Resets per-request counters and flags before the new result is examined.
            mQueuedAdResult = null;
            mCreativesAttempted = 0;
            mProviderFailed = false;
            mClientTargetingFailed = false;
            if (adSlotResults.size() > 0) {
                // Only one slot is requested in loadAd, so only the first result is used.
                mQueuedAdResult = adSlotResults.get(0);
            }
            if (mQueuedAdResult == null) {
                handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult,
                        "No select ads result.");
            } else if (!TextUtils.isEmpty(mQueuedAdResult.serverUnfulfilledBitmask)) {
                handleAdLoadFailure(AdEvent.FailedLoadAdCause.Unfulfilled,
                        mQueuedAdResult.errorMessage);
            } else {
                // Default cause, kept when loadNextCreative finds no candidate to reject.
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.Unfulfilled;
                // If the server picked the same line item that is on screen and its adapter allows
                // reuse, loading is skipped. The queued adapter is discarded so that presentAd
                // takes the reuse path.
                if (mQueuedAdResult.ad != null &&
                        mAdResult != null && mAdResult.ad != null &&
                        mCreativeAdapter != null &&
                        mQueuedAdResult.ad.equals(mAdResult.ad) &&
                        mCreativeAdapter.isSafeToReuse()) {
                    // Show the same thing again.
                    if (mQueuedCreativeAdapter != null) {
                        mQueuedCreativeAdapter.destroyAd();
                        mQueuedCreativeAdapter = null;
                    }
                    handleAdLoad(true);
                } else {
                    loadNextCreative();
                }
            }
        }
    }

    @Override
    public void onViewHidden() {
        // no-op
    }

    @Override
    public void onViewShown() {
        // no-op
    }

    @Override
    public void pauseCloseDelayTimer() {
        // no-op
    }

    @Override
    public void precache() {
        // Starts a load only when none is running and no ready ad is held. Without a waiting
        // attempt it counts as a precache, and the ad stays AD_READY until the next rotate.
        if (mLoadState != Banner.LoadState.LOADING_AD && mLoadState != Banner.LoadState.AD_READY) {
            loadAd();
        }
    }

    @Override
    public void restartCloseDelay() {
        // no-op
    }

    @Override
    public void resumeCloseDelayTimer() {
        // no-op
    }

    @Override
    public void setCloseAllowed() {
    }

    @Override
    public void setDelegate(BannerAdDelegate adDelegate) {
        mAdDelegate = adDelegate;
    }

    @Override
    public void setFacebookDelegate(FacebookDelegate fbDelegate) {
        mFBDelegate = fbDelegate;
    }

    /**
     * Starts the creative loading timeout.
     */
    void startCreativeLoadTimeout() {
        // The timeout is in seconds; a negative line-item value defers to the configuration.
        int timeout = mQueuedAdResult.ad.getProviderTimeout();
        if (timeout < 0) {
            timeout = getConfiguration().getProviderTimeout();
        }
        // Start the timeout only if the ad is not the result's last ad (lastAd != ad)
        if (timeout > 0 && mQueuedAdResult.ad != mQueuedAdResult.lastAd) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Starting Creative load time out.");
            }
            // Captures the adapter being loaded so onCreativeLoadTimeout can tell whether it is
            // still the queued one.
            final CreativeAdapter creativeAdapter = mQueuedCreativeAdapter;
            mCreativeLoadTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    onCreativeLoadTimeout(creativeAdapter);
                }
            };
            getHandler().postDelayed(mCreativeLoadTimeoutRunnable, timeout * 1000L);
        } else if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Not Starting Creative load time out");
        }
    }

    // creative load timeout runnable
    private Runnable mCreativeLoadTimeoutRunnable = null;

    /**
     * The container comes from the parameters and is fixed for the controller's life; everything
     * else is set up by the base class.
     */
    public BannerController(Activity parentActivity, BannerControllerParameters parameters) {
        super(parentActivity, parameters);
        mAdContainer = parameters.mAdContainer;
        AdLog.m(LOG_TAG, "constructor called " + getAdSlotName() + " ", getActivityContext());
    }
}
