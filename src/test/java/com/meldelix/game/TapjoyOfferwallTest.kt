/*
 * Drives the Tapjoy offerwall bridge through a failed connect and then a successful one, then
 * loads, shows and dismisses one placement, polling the recorded native calls at each step.
 * TapjoyStandIn is set up step by step and reset after each test, so its settings do not carry
 * into other tests.
 */
package com.meldelix.game

import com.meldelix.TestSupport.nativeCalls
import com.meldelix.TestSupport.startApp
import com.meldelix.TestSupport.waitFor
import com.tapjoy.TapjoyStandIn
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The native side's Tapjoy offerwall: connect, load, show and dismiss a placement. */
@RunWith(RobolectricTestRunner::class)
class TapjoyOfferwallTest {

    @After
    fun reset() = TapjoyStandIn.reset()

    @Test
    fun offerwallPlacementIsShownAndDismissed() {
        startApp()
        TapjoyOfferwall.InitTapjoy(false)
        TapjoyOfferwall.ConnectToTapjoy("player-1")
        // Nothing has made the connect succeed yet, so it only logs a failure under the
        // TapjoyOfferwall tag, and native is not told.
        assertTrue(waitFor { ShadowLog.getLogsForTag("TapjoyOfferwall").any { it.msg == "Tapjoy connect call failed" } })
        assertFalse("nativeOnTapjoyConnect()" in nativeCalls())

        // Connect success and content for "offerwall" are both set before the second connect, so
        // the later content request can find content.
        TapjoyStandIn.setConnectSucceeds(true)
        TapjoyStandIn.setContentAvailable("offerwall", true)
        TapjoyOfferwall.ConnectToTapjoy("player-1")
        assertTrue(waitFor { "nativeOnTapjoyConnect()" in nativeCalls() })

        TapjoyOfferwall.RequestContent("offerwall")
        // The content request completes asynchronously, so availability is polled rather than
        // checked once.
        assertTrue(waitFor { TapjoyOfferwall.IsContentAvailable("offerwall") })
        TapjoyOfferwall.ShowPlacement("offerwall")
        assertTrue(waitFor { "nativeOnTapjoyPlacementShown(offerwall)" in nativeCalls() })
        TapjoyOfferwall.DismissContent("offerwall")
        assertTrue(waitFor { "nativeOnTapjoyPlacementDismissed(offerwall)" in nativeCalls() })
    }
}
