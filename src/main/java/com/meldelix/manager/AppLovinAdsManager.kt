/*
 * Manages rewarded ads through the AppLovin MAX SDK as one process-wide object, keyed by placement
 * (ad unit) id. initialize stores the test, debug, consent and CCPA flags, then starts SDK setup
 * through the main activity. setCCPAOptIn can start that setup later, since initializeSDK only
 * runs while CCPA opt-in holds. loadAd, isAdReady and showAd do nothing useful until the init
 * callback sets isInitialized. The object is itself the listener for every ad it loads: it clears
 * the placement's stored ad on display, hide or failure, and forwards ready, shown, closed and
 * rewarded events to WozNativeHelper.
 */
package com.meldelix.manager

import android.content.Context
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdExpirationListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.meldelix.helper.WozContextHelper
import com.meldelix.helper.WozNativeHelper
import com.meldelix.ui.WozMainActivity

object AppLovinAdsManager : MaxRewardedAdListener, MaxAdExpirationListener {

    private const val TAG = "AppLovinAdsManager"

    private var isDebugMode = false
    private var isTestMode = false
    private var isInitialized = false
    private var isInitializing = false
    private var hasUserConsent = false
    /**
     * This is the inverse of the opt-out flag passed to initialize; while it is false,
     * initializeSDK starts nothing.
     */
    private var isCCPAOptIn = false

    /**
     * Maps each placement id to its last requested ad. A null value marks a placement whose ad was
     * shown, closed or failed, so isAdReady reports false until loadAd runs again.
     */
    private val placementStatus = mutableMapOf<String, MaxRewardedAd?>()
    private val placementRewardReady = mutableSetOf<String>()

    @JvmStatic
    fun destroy() {
        // Detaches this object's listeners before dropping the ads, so no further callbacks write
        // into the cleared map.
        for ((_, v) in placementStatus) {
            v?.setListener(null)
            v?.setExpirationListener(null)
        }

        placementStatus.clear()
    }

    @JvmStatic
    fun getVersion(): String {
        return AppLovinSdk.VERSION
    }

    @JvmStatic
    fun initialize(isTestMode: Boolean, isDebugMode: Boolean, hasUserConsent: Boolean, isCCPAOptOut: Boolean) {
        this.isTestMode = isTestMode
        this.isDebugMode = isDebugMode
        this.hasUserConsent = hasUserConsent
        this.isCCPAOptIn = !isCCPAOptOut

        val activity: WozMainActivity? = WozContextHelper.getMainActivity()
        activity?.let { initializeSDK(it) }
    }

    private fun initializeSDK(context: Context) {
        // isInitializing stops a second setup from starting while the first callback is still
        // pending, for example when initialize is followed quickly by setCCPAOptIn(true).
        if (!isInitialized &&
            isCCPAOptIn &&
            !isInitializing) {
            isInitializing = true
            var initConfigBuilder = AppLovinSdkInitializationConfiguration.builder("YOUR_APPLOVIN_SDK_KEY", context)
                .setMediationProvider("max")

            AppLovinSdk.getInstance(context).settings.setVerboseLogging(isDebugMode)

            AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, context);
            AppLovinSdk.getInstance(context).initialize(initConfigBuilder.build(), { config ->
                isInitialized = true
                isInitializing = false
                WozNativeHelper.safeNativeOnInitialized(true)
                Log.d(TAG, "onAppLovinMediationInit Success.")
            });
        }
    }

    @JvmStatic
    fun isAdReady(placementId: String): Boolean {
        val ad = placementStatus[placementId]
        return isInitialized && ad != null && ad.isReady
    }

    @JvmStatic
    fun isInitialized(): Boolean {
        return isInitialized
    }

    @JvmStatic
    fun loadAd(placementId: String) {
        // Calls made before SDK setup completes are ignored; the caller must load again after the
        // native init callback.
        if(!isInitialized) return

        val activity = WozContextHelper.getMainActivity()
        activity?.let {
            val ad = MaxRewardedAd.getInstance(placementId, activity as Context)
            ad.setListener(this)
            ad.setExpirationListener(this)

            // Any exception from loadAd is discarded and the ad is still stored, so isAdReady then
            // reflects that ad's own readiness.
            runCatching { ad.loadAd() }.fold(onSuccess = {}, onFailure = {})

            placementStatus[placementId] = ad
        }
    }

    @JvmStatic
    fun setCCPAOptIn(isCCPA: Boolean) {
        isCCPAOptIn = isCCPA

        val activity: WozMainActivity? = WozContextHelper.getMainActivity()
        activity?.let { initializeSDK(it) }
    }

    @JvmStatic
    fun showAd(placementId: String) {
        // isAdReady also requires initialization, so this does nothing if the placement was never
        // loaded or has been cleared.
        if(isAdReady(placementId)) {
            val activity = WozContextHelper.getMainActivity()

            activity?.let {
                placementStatus[placementId]?.showAd(it)
            }
        }
    }

    // region Listener implementation

    override fun onAdClicked(ad: MaxAd) {
        Log.d(TAG, "onAppLovinAdsClicked: " + ad.adUnitId)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        Log.d(TAG, "onAppLovinAdsFailedToShow: " + ad.adUnitId + ": " + error.message)
        placementStatus[ad.adUnitId] = null
    }

    override fun onAdDisplayed(ad: MaxAd) {
        Log.d(TAG, "onAppLovinAdsShown: " + ad.adUnitId)
        // Clearing on display means a second showAd for the same placement needs a fresh loadAd
        // first.
        placementStatus[ad.adUnitId] = null

        val placementId = ad.adUnitId
        WozNativeHelper.safeNativeOnAdShown(placementId)
    }

    override fun onAdHidden(ad: MaxAd) {
        Log.d(TAG, "onAppLovinAdsClosed: " + ad.adUnitId)
        placementStatus[ad.adUnitId] = null

        val placementId = ad.adUnitId
        WozNativeHelper.safeNativeOnAdClosed(placementId)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        Log.e(TAG, "onAppLovinAdsFailedToLoad: $adUnitId: ${error.message}")
        placementStatus[adUnitId] = null
    }

    override fun onAdLoaded(ad: MaxAd) {
        Log.d(TAG, "onAppLovinAdsLoaded: " + ad.adUnitId)

        val placementId = ad.adUnitId
        // This only notifies native code; placementStatus already holds this ad from loadAd.
        WozNativeHelper.safeNativeOnAdReady(placementId)
    }

    override fun onExpiredAdReloaded(oldAd: MaxAd, newAd: MaxAd) {
        Log.d(TAG, "onAppLovinAdsExpired: " + newAd.adUnitId)
    }

    override fun onUserRewarded(ad: MaxAd, maxReward: MaxReward) {
        Log.d(TAG, "onAppLovinAdsRewarded: " + ad.networkPlacement)

        // Keyed by adUnitId, the placement the game asked for, like placementStatus.
        placementRewardReady.add(ad.adUnitId)
        WozNativeHelper.safeNativeOnAdRewarded(ad.adUnitId)
    }

    // endregion
}
