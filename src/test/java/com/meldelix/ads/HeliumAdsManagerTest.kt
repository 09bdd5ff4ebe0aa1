/*
 * Drives a rewarded ad through HeliumAdsManager in a started app, checking both the manager's
 * answers and the calls logged for the native side. HeliumStandIn decides whether a load fills and
 * when a shown ad finishes.
 */
package com.meldelix.ads

import com.chartboost.heliumsdk.HeliumStandIn
import com.meldelix.TestSupport.nativeCalls
import com.meldelix.TestSupport.startApp
import com.meldelix.TestSupport.waitFor
import com.meldelix.game.ConfigManager
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The native side's Chartboost rewarded ads: start, load, show, reward and close reach native. */
@RunWith(RobolectricTestRunner::class)
class HeliumAdsManagerTest {

    /**
     * Fill goes back off after each test, so the next test starts with loads that return nothing.
     */
    @After
    fun noFill() = HeliumStandIn.setFill(false)

    @Test
    fun rewardedAdRunsThroughToNative() {
        val activity = startApp().get()
        ConfigManager.initialize(activity.applicationContext) // as the older host's start-up did
        HeliumAdsManager.initialize(activity)
        HeliumAdsManager.initialize(false, false)
        assertTrue(waitFor { HeliumAdsManager.isInitialized() })
        assertTrue("nativeOnInitialized(true)" in nativeCalls())

        // "unfilled" is loaded while fill is still off, so a later check can confirm that a load
        // without fill leaves its placement not ready.
        HeliumAdsManager.loadAd("unfilled")
        HeliumStandIn.setFill(true)
        HeliumAdsManager.loadAd("lobby")
        assertTrue(waitFor { HeliumAdsManager.isAdReady("lobby") })
        assertFalse(HeliumAdsManager.isAdReady("unfilled"))
        assertTrue("nativeOnAdReady(lobby)" in nativeCalls())

        HeliumAdsManager.showAd("lobby")
        assertTrue(waitFor { "nativeOnAdShown(lobby)" in nativeCalls() })
        // The shown ad ends with true passed. The test then expects a close report carrying true,
        // a reward report, and the placement no longer ready.
        assertTrue(HeliumStandIn.finishShowingAd(true))
        assertTrue(waitFor { "nativeOnAdClosed(lobby, true)" in nativeCalls() })
        assertTrue("nativeOnAdRewarded(lobby)" in nativeCalls())
        assertFalse(HeliumAdsManager.isAdReady("lobby"))
    }
}
