/*
 * Follows one rewarded placement through the AppLovin ads bridge. The steps are: CCPA opt-out
 * holding back SDK start, opt-in starting it, a load with no fill, a filled load, a show for an
 * unknown and then a known placement, then reward and hide. AppLovinStandIn is reset at the start
 * and at the end because its fill setting and callbacks outlive the test. Finally, the ad events
 * that reached native are compared as one ordered list.
 */
package com.meldelix.manager

import android.os.Looper
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinStandIn
import com.meldelix.TestSupport.nativeCalls
import com.meldelix.TestSupport.startApp
import com.meldelix.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLovinAdsManagerTest {

    @Test
    fun rewardedAdEventsReachTheNativeSideForThePlacementTheGameAskedFor() {
        AppLovinStandIn.reset()
        val controller = startApp()
        val sdk = AppLovinSdk.getInstance(RuntimeEnvironment.getApplication())

        // Opted out of CCPA: the SDK is not started until the user opts in.
        AppLovinAdsManager.initialize(false, true, true, true)
        // A load is requested before the SDK starts; the idle below runs queued main-thread work
        // so isInitialized reflects it.
        AppLovinAdsManager.loadAd("rewarded_main")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(sdk.isInitialized)
        // Opting in is what starts the SDK; afterwards both user consent and verbose logging are
        // expected to be on.
        AppLovinAdsManager.setCCPAOptIn(true)
        assertTrue(waitFor { "nativeOnInitialized(true)" in nativeCalls() })
        assertTrue(AppLovinPrivacySettings.hasUserConsent(RuntimeEnvironment.getApplication()))
        assertTrue(sdk.settings.isVerboseLoggingEnabled)

        AppLovinAdsManager.loadAd("rewarded_main") // no fill
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(AppLovinAdsManager.isAdReady("rewarded_main"))
        AppLovinStandIn.setFill(true)
        AppLovinAdsManager.loadAd("rewarded_main")
        assertTrue(waitFor { AppLovinAdsManager.isAdReady("rewarded_main") })
        // An unknown placement must produce no native event, which the exact list at the end
        // confirms.
        AppLovinAdsManager.showAd("no_such_placement")
        AppLovinAdsManager.showAd("rewarded_main")
        assertTrue(waitFor { "nativeOnAdShown(rewarded_main)" in nativeCalls() })
        assertTrue(AppLovinStandIn.fireReward("rewarded_main"))
        assertTrue(AppLovinStandIn.fireHidden("rewarded_main"))
        assertTrue(waitFor { "nativeOnAdClosed(rewarded_main)" in nativeCalls() })

        assertEquals(listOf("nativeOnAdReady(rewarded_main)", "nativeOnAdShown(rewarded_main)",
            "nativeOnAdRewarded(rewarded_main)", "nativeOnAdClosed(rewarded_main)"),
            nativeCalls().filter { it.startsWith("nativeOnAd") })
        // A shown ad is used up, so the placement is not ready again after it closes.
        assertFalse(AppLovinAdsManager.isAdReady("rewarded_main"))
        controller.pause().stop().destroy()
        AppLovinStandIn.reset()
    }
}
