/*
 * Connects the native game layer to Chartboost Mediation (Helium SDK) fullscreen ads through a
 * single static instance. The Activity-taking initialize must run first to create that instance.
 * The boolean initialize then starts the SDK, and until its callback reports success, loads do
 * nothing and readiness checks and shows return early. Loaded ads are kept per placement in a
 * static map: a load success stores the ad, while a failed load, a show, a close or an expiry
 * resets the entry to null. Reward callbacks mark a placement so that its later close can report
 * whether to reward, and every result goes out through static native methods.
 */
package com.meldelix.ads;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.ad.ChartboostMediationAdLoadRequest;
import com.chartboost.heliumsdk.ad.ChartboostMediationAdShowResult;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAd;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAdListener;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAdLoadResult;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAdShowListener;
import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;
import com.chartboost.heliumsdk.domain.Keywords;
import com.meldelix.core.util.Log;
import com.meldelix.game.ConfigManager;

import java.util.HashMap;
import java.util.HashSet;

public class HeliumAdsManager implements ChartboostMediationFullscreenAdListener {
    private static final String TAG = "HeliumAdsManager";

    private static HeliumAdsManager INSTANCE = null;
    /**
     * Maps each placement to its loaded ad. A key with a null value means a load is pending or the
     * ad was used or lost, and isAdReady treats that the same as a missing key.
     */
    private static final HashMap<String ,ChartboostMediationFullscreenAd> placementStatus = new HashMap<>();
    /**
     * Placements that got onAdRewarded and whose close has not yet arrived; onAdClosed consumes
     * each entry.
     */
    private static final HashSet<String> placementRewardReady = new HashSet<>();
    private Activity mContext;
    private boolean isInitialized = false;
    /**
     * Both consent values default to true. They are only written while the SDK is not initialized,
     * and didInitialize applies them.
     */
    private static boolean isCCPAConsent = true;
    private static boolean hasUserConsent = true;

    private HeliumAdsManager(Activity activity) {
        mContext = activity;
    }

    /**
     * The first call creates the instance. Later calls return the existing instance and replace
     * its Activity with their argument.
     */
    synchronized public static HeliumAdsManager initialize(Activity mContext) {
        if (INSTANCE == null) {
            INSTANCE = new HeliumAdsManager(mContext);
        } else if (mContext != null) {
            INSTANCE.mContext = mContext;
        }
        return INSTANCE;
    }

    public static void initialize(final boolean testMode, boolean debugMode) {
        // Without a prior initialize(Activity) call there is no instance or Activity to start the
        // SDK with, so this returns and the SDK never starts.
        if (INSTANCE == null) return;

        HeliumSdk.start(INSTANCE.mContext.getApplicationContext(),
                ConfigManager.appConfig.HeliumAdAppID,
                ConfigManager.appConfig.HeliumAdAppSignature,
                null,
                new HeliumSdk.HeliumSdkListener() {
                    @Override
                    public void didInitialize(@Nullable Error initError) {
                        // On failure isInitialized stays false, so loadAd keeps returning early
                        // and isAdReady keeps answering false.
                        if (initError != null) {
                            nativeOnInitialized(false);
                            Log.e(TAG, "onHeliumAdsFailedToInit. Reason: " + initError.getMessage());
                        } else {
                            // Consent values buffered by the setters before initialization are
                            // pushed to the SDK here, and GDPR is always marked as applicable.
                            INSTANCE.isInitialized = true;
                            HeliumSdk.setTestMode(testMode);
                            HeliumSdk.setDebugMode(debugMode);
                            HeliumSdk.setSubjectToGDPR(true);
                            HeliumSdk.setUserHasGivenConsent(hasUserConsent);
                            HeliumSdk.setCCPAConsent(isCCPAConsent);

                            nativeOnInitialized(true);
                            Log.d(TAG, "onHeliumAdsInit Success.");
                        }
                    }
                }
        );

    }

    public static boolean isInitialized() {
        return INSTANCE != null && INSTANCE.isInitialized;
    }

    public static boolean isAdReady(String placementId) {
        if (!isInitialized()) {
            return false;
        }
        // For example, once loadAd("x") starts, the map holds "x" -> null, so this returns false
        // until the load callback stores the ad.
        if (placementStatus.containsKey(placementId)) {
            return placementStatus.get(placementId) != null;
        }
        return false;
    }

    public static void showAd(String placementId) {
        if (isAdReady(placementId)) {
            // Registering this manager as the listener routes the ad's reward, close, click,
            // impression and expiry callbacks to the overrides below.
            placementStatus.get(placementId).setListener(INSTANCE);
            placementStatus.get(placementId).showFullscreenAdFromJava(INSTANCE.mContext, new ChartboostMediationFullscreenAdShowListener() {
                @Override
                public void onAdShown(@NonNull ChartboostMediationAdShowResult chartboostMediationAdShowResult) {
                    ChartboostMediationAdException error = chartboostMediationAdShowResult.getError();
                    // The entry is cleared on both branches, so loadAd must run again before the
                    // placement can be shown again; only a successful show notifies native code.
                    if (error != null) {
                        Log.e(TAG, "onHeliumAdsShowFailure: " + placementId + ": " + error.getMessage());
                        placementStatus.put(placementId, null);
                    } else {
                        Log.d(TAG, "onHeliumAdsShown: " + placementId);
                        nativeOnAdShown(placementId);
                        placementStatus.put(placementId, null);
                    }
                }
            });
        }
    }

    public static String getVersion() {
        return HeliumSdk.getVersion();
    }

    /**
     * Before initialization the value is only buffered. After initialization it goes straight to
     * the SDK and the buffered field keeps its old value.
     */
    public static void setCCPAOptIn(boolean ccpaOption) {
        if (!isInitialized()) {
            isCCPAConsent = ccpaOption;
            return;
        }

        HeliumSdk.setCCPAConsent(ccpaOption);
    }

    /**
     * Buffers or forwards in the same way as setCCPAOptIn.
     */
    public static void setUserConsentOptIn(boolean userConsentOption) {
        if (!isInitialized()) {
            hasUserConsent = userConsentOption;
            return;
        }

        HeliumSdk.setUserHasGivenConsent(userConsentOption);
    }

    public static void loadAd(String placementId) {
        if (!isInitialized()) {
            return;
        }

        // Clearing first makes isAdReady false while the request is pending, and it drops any ad
        // that was already loaded for this placement.
        placementStatus.put(placementId, null);

        ChartboostMediationAdLoadRequest loadRequest = new ChartboostMediationAdLoadRequest(placementId, new Keywords());

        // INSTANCE is passed as the fullscreen listener, and the lambda receives the load result.
        HeliumSdk.loadFullscreenAdFromJava(INSTANCE.mContext, loadRequest, INSTANCE, (@NonNull ChartboostMediationFullscreenAdLoadResult chartboostMediationAdLoadResult) -> {
            ChartboostMediationAdException error = chartboostMediationAdLoadResult.getError();
            if (error != null) {
                Log.e(TAG, "onHeliumAdsFailedToLoad: " + placementId + ": " + error.getMessage());
                placementStatus.put(placementId, null);
            } else {
                Log.d(TAG, "onHeliumAdsLoaded: " + placementId);
                nativeOnAdReady(placementId);
                placementStatus.put(placementId, chartboostMediationAdLoadResult.getAd());
            }
        });
    }

    @Override
    public void onAdClicked(@NonNull ChartboostMediationFullscreenAd chartboostMediationFullscreenAd) {
        Log.d(TAG, "onHeliumAdsShowClick: " + chartboostMediationFullscreenAd.getRequest().getPlacementName());
    }

    @Override
    public void onAdClosed(@NonNull ChartboostMediationFullscreenAd chartboostMediationFullscreenAd, @Nullable ChartboostMediationAdException e) {
        // The request's placement name is the same string loadAd used as the map key, so these
        // callbacks update the right entry.
        String callbackPlacementId = chartboostMediationFullscreenAd.getRequest().getPlacementName();
        boolean canReward = false;

        // Example: a rewarded view of "x" fires onAdRewarded, which adds "x", so this close
        // reports true and removes it. A close of "x" with no reward callback before it reports
        // false.
        if (placementRewardReady.contains(callbackPlacementId)) {
            canReward = true;
            placementRewardReady.remove(callbackPlacementId);
        }

        Log.d(TAG, "onHeliumAdsClosed: placementId -> " + callbackPlacementId + ", should reward -> " + canReward);
        nativeOnAdClosed(callbackPlacementId, canReward);
        // Closing also drops the stored ad, so a new loadAd is needed.
        placementStatus.put(callbackPlacementId, null);
    }

    @Override
    public void onAdRewarded(@NonNull ChartboostMediationFullscreenAd chartboostMediationFullscreenAd) {
        String callbackPlacementId = chartboostMediationFullscreenAd.getRequest().getPlacementName();
        Log.d(TAG, "onHeliumAdsRewarded: " + callbackPlacementId);
        // Recorded so that the following onAdClosed can pass didReward as true.
        placementRewardReady.add(callbackPlacementId);
        nativeOnAdRewarded(callbackPlacementId);
    }

    @Override
    public void onAdImpressionRecorded(@NonNull ChartboostMediationFullscreenAd chartboostMediationFullscreenAd) {
        Log.d(TAG, "onHeliumAdsImpressionRecorded: " + chartboostMediationFullscreenAd.getRequest().getPlacementName());
    }

    @Override
    public void onAdExpired(@NonNull ChartboostMediationFullscreenAd chartboostMediationFullscreenAd) {
        String callbackPlacementId = chartboostMediationFullscreenAd.getRequest().getPlacementName();
        Log.d(TAG, "onHeliumAdsExpired: " + callbackPlacementId);
        // An expired ad is removed, so isAdReady is false for this placement until it is reloaded.
        nativeOnAdExpired(callbackPlacementId);
        placementStatus.put(callbackPlacementId, null);
    }

    /**
     * Each native method hands one event and its placement ID, or the init outcome, back to the
     * native layer.
     */
    static private native void nativeOnInitialized(boolean isSuccess);
    static private native void nativeOnAdReady(String placementId);
    static private native void nativeOnAdShown(String placementId);
    static private native void nativeOnAdClosed(String placementId, boolean didReward);
    static private native void nativeOnAdExpired(String placementId);
    static private native void nativeOnAdRewarded(String placementId);
}
