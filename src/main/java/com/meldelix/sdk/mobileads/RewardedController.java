/*
 * Runs a rewarded ad slot on top of InterstitialController. It picks a creative adapter for each
 * creative type, answers availability, reward and offer-image queries from the loaded result, and
 * reports whether the host app offered the ad. Loading and showing come from the base class. This
 * subclass forwards each lifecycle step to a single RewardedAdDelegate that may be null, and every
 * notify method checks for that. The dismissal callback passes mRewardCreditGranted so the
 * delegate learns whether a reward was earned.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

/**
 * RewardedController provides a common interface for querying and presenting a rewarded ad.
 * <p>
 * A periodic query of availability property will help to determine whether a rewarded
 * ad is available and ready to be displayed.
 */
public class RewardedController extends InterstitialController implements RewardedAd, SelectAdsListener {
    private static final String LOG_TAG = RewardedController.class.getSimpleName();


    /**
     * The ad delegate.
     */
    private RewardedAdDelegate mAdDelegate;


    /**
     * Basic constructor.
     */
    public RewardedController(final Activity context, final RewardedControllerParameters parameters) {
        super(context, parameters);
    }


    /**
     * Maps the line item's creative type to an adapter that reports back to this controller. Image
     * and Rich both use interstitial placement. For Rich, an ad with internal feature access gets
     * the internal MRAID adapter with no Facebook delegate. Unsupported combinations return null,
     * so callers must handle that.
     */
    @Override
    CreativeAdapter createCreativeAdapter(LineItem ad) {
        CreativeAdapter creativeAdapter;

        switch (ad.getAdCreativeType()) {

            case Image:
                creativeAdapter = new ImageCreativeAdapter(
                    ad, ImageCreativeAdapter.PlacementType.Interstitial, this, getReportService());
                break;

            case Rich:
                if (ad.hasInternalFeaturesAccess()) {
                    creativeAdapter = new MRAIDInternalCreativeAdapter(ad, MRAIDWebView.PlacementType.Interstitial, this, null, getReportService());

                } else {
                    creativeAdapter = new MRAIDCreativeAdapter(ad, MRAIDWebView.PlacementType.Interstitial, this, getReportService());
                }
                break;

            case Video:
                creativeAdapter = new VideoCreativeAdapter(ad, this, getReportService());
                break;

            case ThirdParty:
                // Third-party creatives are built by a factory class loaded by name through
                // reflection, and only for the "fuse" provider. Any other provider id, or a null
                // one, goes straight to the error log below.
                Class factoryClazz = null;
                ReflectionMethod instantiateMethod = null;
                String providerID = ad.getProviderId();

                if (providerID != null && providerID.equals("fuse")) {
                    factoryClazz = ReflectionClass.load("com.meldelix.fuseintegration.FuseCreativeAdapterFactory");

                    HashMap<String, Object> parameters = new HashMap<String, Object>();
                    parameters.put("CreativeAdapterFactoryAppID", mAppId);
                    parameters.put("CreativeAdapterFactoryAd", ad);
                    parameters.put("CreativeAdapterFactoryDelegate", this);
                    parameters.put("CreativeAdapterFactoryReportService", getReportService());
                    parameters.put("CreativeAdapterFactoryAdConfiguration", getConfiguration());
                    parameters.put("CreativeAdapterFactoryAdImpressionDetails", getLocalTargetingParameters());
                    parameters.put("CreativeAdapterFactoryAdServiceMap", this.getAdServiceMap());

                    instantiateMethod = new ReflectionMethod(factoryClazz, "instantiate", CreativeAdapterType.class, Map.class);
                    // The factory method is invoked statically with a null target. A result that
                    // is not a CreativeAdapter, null included, falls through to the log below, and
                    // null is returned.
                    Object result = instantiateMethod.invokeObject(null, CreativeAdapterType.CreativeInterstitialAdapter, parameters);

                    if (result instanceof CreativeAdapter) {
                        creativeAdapter = (CreativeAdapter)result;
                        // This break leaves the switch only on success; otherwise execution
                        // continues into the logging lines still inside the ThirdParty case.
                        break;
                    }
                }
                AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" + ad.getAdCreativeType() + ", " + ad.getProviderId() + "]");
                creativeAdapter = null;
                break;

            default:
                AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" + ad.getAdCreativeType() + ", " + ad.getProviderId() + "]");
                creativeAdapter = null;
                break;
        }

        return creativeAdapter;
    }

    @Override
    public void destroy() {
        super.destroy();
        // The delegate is cleared only when mDestroyDeferred is false after the base destroy;
        // otherwise it stays set and can still receive callbacks.
        if (!mDestroyDeferred) {
            mAdDelegate = null;
        }
    }

    /**
     * Reports why an ad that was not shown went unused. With no result, the cause is NoAd. A
     * result carrying a server unfulfilled bitmask is reported as unfulfilled with that mask. Any
     * other result counts as LoadFailed. Nothing is reported once the ad has been displayed.
     */
    @Override
    public void didNotOfferAd() {
        // Only handle this for a non-offered, non-shown ad.
        if (getDisplayState() != Interstitial.DisplayState.DISPLAYED_AD) {
            String impressionId = getImpressionId(mAdResult, getRequestId());

            if (mAdResult == null) {
                getReportService().reportUnavailable(getAdSlotName(), null, null, AdEvent.FailedAdCause.NoAd);

            } else if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {
                getReportService().reportUnfulfilled(getAdSlotName(), impressionId, getUnfulfilledMask(mAdResult));

            } else {
                getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, AdEvent.FailedAdCause.LoadFailed);
            }

        }
    }

    @Override
    public void didOfferAd() {
        // A prompt is recorded only when a result exists; otherwise the call does nothing.
        if (mAdResult != null) {
            getReportService().reportPrompted(mAdResult.ad);
        }
    }

    @Override
    public boolean isAvailable() {
        // Only AD_READY counts; idle, loading and failed states all return false.
        return (InterstitialController.Interstitial.LoadState.AD_READY == getLoadState());
    }

    @Override
    void notifyDelegateDismissedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted);
        }
    }

    @Override
    void notifyDelegateDisplayedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onDisplayedAd(getAdSlotName());
        }
    }

    void notifyDelegateExpiredAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onExpiredAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateFailedToDisplayAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onFailedToDisplayAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateFailedToLoadAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onFailedToLoadAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateLoadedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onLoadedAd(getAdSlotName());
        }
    }

    /**
     * Returns the payload of the first non-null BRANDED_ASSET content whose payload is not empty.
     * It returns null when there is no result, no line item, no such content, or when the ad is
     * not yet available.
     */
    @Override
    public String offerImageUrl() {
        String offerImageUrl = null;
        if (mAdResult != null) {
            LineItem ad = mAdResult.ad;
            if (ad != null && isAvailable()) {
                for (AdContent offerContent : ad.getAdContents()) {
                    if (offerContent != null
                            && offerContent.getContentClass() == AdContent.ContentClass.BRANDED_ASSET
                            && !TextUtils.isEmpty(offerContent.getPayload())) {
                        offerImageUrl = offerContent.getPayload();
                        break;
                    }
                }
            }
        }
        return offerImageUrl;
    }

    @Override
    public void onClickedAd(CreativeAdapter creativeAdapter) {
        if (mAdDelegate != null) {
            mAdDelegate.onClickedAd(getAdSlotName());
        }
    }

    @Override
    public void precache() {
        // A failed load is only reset here, not reloaded in the same call. Only IDLE starts
        // loadAd, and other states are left alone, so repeated polling does not start duplicate
        // loads.
        if (getLoadState() == InterstitialController.Interstitial.LoadState.FAILED) {
            reset(false);

        } else if (getLoadState() == InterstitialController.Interstitial.LoadState.IDLE) {
            loadAd();
        }
    }

    @Override
    public IncentivizedReward reward() {
        // Stays null when there is no result or no line item; otherwise it holds whatever reward
        // the line item carries.
        IncentivizedReward rewardContentObj = null;
        if (mAdResult != null) {
            LineItem ad = mAdResult.ad;
            if (ad != null) {
                rewardContentObj = ad.getIncentivizedReward();
            }
        }
        return rewardContentObj;
    }

    @Override
    public void setDelegate(final RewardedAdDelegate rewardedAdDelegate) {
        mAdDelegate = rewardedAdDelegate;
    }

    @Override
    protected boolean shouldShowAd() {
        // Rewarded ads are never held back at show time by this check.
        return true;
    }
}
