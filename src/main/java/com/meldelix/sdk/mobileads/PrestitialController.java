package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * PrestitialController provides a common interface for querying and presenting Prestitial ads.
 * The Prestitial ad download can be requested by calling method precache and the display of ad
 * can be requested by calling method showIfAvailable.
 */
public class PrestitialController extends InterstitialController implements PrestitialAd, SelectAdsListener {
   private static final String LOG_TAG = PrestitialController.class.getSimpleName();

   /**
    * Cache for 'Next Allowed Load' time, indexed by AdSlotName.
    */
   private static Map<String, Date> mNextAllowedLoad = Collections.synchronizedMap(new HashMap<String, Date>());

   /**
    * The ad delegate.
    */
   PrestitialAdDelegate mAdDelegate;

   /**
    * Constructor
    * @param context - any valid android context.
    * @param params - see PrestitialControllerParameters.
    */
   public PrestitialController(final Activity context,
                              final PrestitialControllerParameters params) {
      super(context, params);
   }

   @Override
   public void destroy() {
      super.destroy();

      // When destruction is deferred the delegate is kept, so callbacks still due can reach it.
      if (!mDestroyDeferred) {
         mAdDelegate = null;
      }
   }

   @Override
   public float getVolumeForAd() {
      // With no delegate, the ad plays at full volume.
      return (null == mAdDelegate) ? 1.0f : mAdDelegate.getVolumeForAd(getAdSlotName());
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

      // Calculate the next-allowed-cache-load moment.
      int prestitialLoadInterval = mAdResult.ad.getPrestitialLoadInterval();
      // A zero or negative interval from the ad falls back to the configured default.
      if (prestitialLoadInterval <= 0) {
         // Default
         prestitialLoadInterval = getConfiguration().getDefaultPrestitialLoadIntervalSeconds();
      }
      Date now = new Date();
      // The 1000L forces long math, so large second counts do not overflow int. For example, 300 s
      // gives now plus 300000 ms.
      Date nextLoad = new Date(now.getTime() + (prestitialLoadInterval * 1000L));
      mNextAllowedLoad.put(getAdSlotName(), nextLoad);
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

   @Override
   void notifyDelegateSkippedAd() {
      if (mAdDelegate != null) {
         mAdDelegate.onSkippedAd(getAdSlotName());
      }
   }

   void notifyDelegateSkippedLoad() {
      if (mAdDelegate != null) {
         mAdDelegate.onSkippedAdLoad(getAdSlotName());
      }
   }

   @Override
   public void precache() {
      // Check to see if we are allowed to load a new prestitial.
      Date now = new Date();
      // The throttle window is keyed by slot name, so other slots are unaffected.
      Date nextLoadTime = mNextAllowedLoad.get(getAdSlotName());

      // If there is no set 'next load' date, OR if now is after the 'next load' date, load up.
      if (nextLoadTime == null || now.after(nextLoadTime)) {
         super.precache();
      } else {
         if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Prestitial load skipped.");
         }
         // A throttled load is reported as a skip, not as a failure.
         notifyDelegateSkippedLoad();
      }
   }

   @Override
   void reset() {
      // Catch any waiting-on-ad state changes and reset them here.
      if (mLoadState == Interstitial.LoadState.LOADING_AD &&
          mDisplayState == Interstitial.DisplayState.WAITING_FOR_AD) {
         mDisplayState = Interstitial.DisplayState.IDLE;
         mAdCompleted = false;
      }

      super.reset();
   }

   @Override
   public void setDelegate(PrestitialAdDelegate prestitialAdDelegate) {
      mAdDelegate = prestitialAdDelegate;
   }

   @Override
   protected boolean shouldShowAd() {
      return true;
   }

   @Override
   public void showIfAvailable() {
      // Assume that 'shows' are coming from a precache state.
      if (Interstitial.LoadState.IDLE == mLoadState) {
         if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "An attempt to show an ad was made, but no ad was loading or loaded");
         }
         notifyDelegateSkippedAd();
      } else {
         show(true);
      }
   }

   @Override
   protected AdValidation validateAdModel(LineItem ad) {
      // Force the correct slot type.
      if (null != ad && LineItem.AdSlotType.Interstitial.equals(ad.getAdSlotType())) {
         ad.setAdSlotType(LineItem.AdSlotType.Prestitial);
      }

      return super.validateAdModel(ad);
   }
}
