/*
 * Runs GooglePlayBilling the way the native side does, backed by BillingStandIn and a validated
 * Wi-Fi network set up before each test. Each test uses its own callback pointer, so its calls
 * stand apart in the shared native call log. Non-string arguments appear there as class names,
 * which is why RESULT holds a class name. created starts the game if needed and constructs the
 * object. connected also calls startConnection and waits for setup to finish.
 */
package com.meldelix.payments

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.Purchase
import com.meldelix.TestSupport.nativeCalls
import com.meldelix.TestSupport.startApp
import com.meldelix.TestSupport.waitFor
import com.meldelix.ui.WozMainActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Play purchases as the native side drives them: it constructs GooglePlayBilling with its callback
 * pointer (the key left empty, so the manifest's key is looked up; the publisher's key is not held
 * here, so none is found) and calls its public methods; the results reach the stand-in native
 * library's log.
 */
@RunWith(RobolectricTestRunner::class)
class GooglePlayBillingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)

    private var game: ActivityController<WozMainActivity>? = null

    /** A validated Wi-Fi network, as the system reports one: startConnection needs it. */
    @Before
    fun networkUp() {
        // BillingStandIn is reset both before and after each test, so products, purchases and
        // availability start empty.
        BillingStandIn.reset()
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Attaches the capabilities to the network the shadow already reports as active.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Only callbacks registered before this point are told about the network.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
    }

    @After
    fun networkDown() {
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
        // The safe calls leave this a no-op when no game was started.
        game?.pause()?.stop()?.destroy()
        BillingStandIn.reset()
    }

    @Test
    fun connectsQueriesProductsAndReconnectsAfterClose() {
        val billing = connected(4101)
        billing.querySubscriptionsSupported()
        BillingStandIn.addProduct("gems_100", ProductType.INAPP)
        BillingStandIn.addProduct("vip_month", ProductType.SUBS)
        // gone was never added as a product, so the log shows only 2 details.
        billing.querySkuDetailsAsync(mapOf("gems_100" to "inapp", "vip_month" to "subs", "gone" to "inapp"))

        awaitNative("nativeOnSubscriptionsSupportedResult(4101, $RESULT)")
        awaitNative("nativeOnSkuDetailsResponse(4101, $RESULT, java.util.Collections\$UnmodifiableRandomAccessList)")
        assertTrue(billingLog().contains("onSkuDetailsResponse: 2"))

        billing.close()
        // Runs the work posted to the main looper by close before reconnecting.
        shadowOf(Looper.getMainLooper()).idle()
        billing.startConnection()
        assertTrue(waitFor { nativeCalls().count { it == "nativeOnBillingSetupFinished(4101, $RESULT)" } == 2 })
        // After close, startConnection builds a new client, and setup finishes a second time for
        // the same pointer.
        assertTrue(billingLog().contains("startConnection: connection is closed, re-created billing client"))
    }

    /** The publisher's key is not held here, so Play's purchases cannot pass the signature check. */
    @Test
    fun aPurchaseIsRefusedWithoutThePublishersKeyThenRestoredAndConsumed() {
        val billing = connected(4102)
        BillingStandIn.addProduct("gems_100", ProductType.INAPP)
        BillingStandIn.setPurchase(Purchase("""{"orderId":"GPA.1","productId":"gems_100","purchaseToken":"tok-4102"}""", "c2lnbmF0dXJl"))

        billing.launchBillingFlow("gems_100", "inapp", game!!.get())
        // The purchase fails validation, so it is neither acknowledged nor reported as passed.
        awaitNative("nativeOnPurchasesUpdatedFailedValidation(4102, $RESULT, java.util.ArrayList)")
        assertTrue(billingLog().any { it.startsWith("Invalid purchase found") })
        assertFalse(nativeCalls().any { it.startsWith("nativeOnPurchasesUpdatedPassedValidation(4102") })
        // Gives any posted background work time to run before checking that no call was made.
        settle()
        assertFalse(nativeCalls().any { it.startsWith("nativeOnAcknowledgePurchaseResponse(4102") })
        assertFalse(BillingStandIn.wasAcknowledged("tok-4102"))

        billing.queryPurchasesAsync()
        // A query still returns the unvalidated purchase, which can then be consumed by its token.
        awaitNative("nativeOnQueryPurchasesResult(4102, com.meldelix.payments.GooglePlayBilling\$PurchasesResult)")
        assertTrue(billingLog().contains("onQueryPurchasesResponse: 1"))

        billing.consumeAsync("tok-4102")
        awaitNative("nativeOnConsumeResponse(4102, $RESULT, tok-4102)")
        assertTrue(BillingStandIn.wasConsumed("tok-4102"))
    }

    @Test
    fun anUnpaidFlowEndsCancelledAndAnUnknownSkuIsInvalid() {
        val billing = connected(4103)
        BillingStandIn.addProduct("gems_100", ProductType.INAPP)

        // No purchase is set, so the flow ends USER_CANCELED. It is logged as a failure, yet the
        // passed-validation update still arrives.
        billing.launchBillingFlow("gems_100", "inapp", game!!.get())
        awaitNative("nativeOnLogBillingFailureResult(4103, $RESULT)")
        awaitNative("nativeOnPurchasesUpdatedPassedValidation(4103, $RESULT, java.util.ArrayList)")
        assertTrue(billingLog().contains("handleFailedBillingResponse status: USER_CANCELED->No purchase was made"))
        assertFalse(nativeCalls().any { it.startsWith("nativeOnAcknowledgePurchaseResponse(4103") })

        billing.launchBillingFlow("gems_999", "inapp", game!!.get())
        // A product that was never added is reported by name as invalid.
        awaitNative("nativeOnInvalidSku(4103, gems_999)")
    }

    @Test
    fun unavailableBillingIsReportedAndNotRetried() {
        BillingStandIn.setAvailable(false)
        val billing = created(4105)
        billing.startConnection()
        // An unavailable service is reported through the failure callback.
        awaitNative("nativeOnLogBillingFailureResult(4105, $RESULT)")
        assertTrue(billingLog().any { it.startsWith("handleFailedBillingResponse status: BILLING_UNAVAILABLE") })

        BillingStandIn.setAvailable(true)
        billing.startConnection()
        // Once setup has failed as unavailable, a later startConnection gives no setup-finished
        // call, even after availability returns.
        settle()
        assertFalse(nativeCalls().any { it.startsWith("nativeOnBillingSetupFinished(4105") })
    }

    @Test
    fun theConnectionCheckRunsWhileTheProcessIsStarted() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java) // as the system starts it
        val controller = startApp().also { game = it }
        // Never connected, so only the periodic check can connect it.
        val billing = created(4106) // held, as the native side holds it; not connected
        toBackground(controller)
        controller.restart().resume() // onStart: the check's first run is due in 2 s
        toBackground(controller)
        // The 2 s check was due after the restart, but the process stopped first. Idling 2500 ms
        // brings no connection.
        idleFor(2500)
        settle()
        assertFalse(nativeCalls().any { it.startsWith("nativeOnBillingSetupFinished(4106") })

        controller.restart().resume()
        // Staying started for the full 2 s lets the check connect.
        idleFor(2000)
        awaitNative("nativeOnBillingSetupFinished(4106, $RESULT)")
        toBackground(controller) // the process is left stopped, as it started
        controller.destroy()
        game = null
        billing.close()
    }

    /** ProcessLifecycleOwner reports the stop 700 ms after the last activity pauses. */
    private fun toBackground(controller: ActivityController<WozMainActivity>) {
        controller.pause().stop()
        // Idles 700 ms so ProcessLifecycleOwner reports the stop.
        idleFor(700)
    }

    /** The game runs, with its native library and background threads, before it sets up billing. */
    private fun created(callbackPtr: Long): GooglePlayBilling {
        if (game == null) game = startApp()
        // The empty key makes the manifest's key be looked up.
        val billing = GooglePlayBilling(callbackPtr, app, "")
        // Runs whatever the constructor posted to the main looper before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle()
        return billing
    }

    private fun connected(callbackPtr: Long): GooglePlayBilling {
        val billing = created(callbackPtr)
        billing.startConnection()
        awaitNative("nativeOnBillingSetupFinished($callbackPtr, $RESULT)")
        return billing
    }

    /**
     * Uses the expected call as the failure message, so a miss names what was awaited.
     */
    private fun awaitNative(call: String) = assertTrue(call, waitFor { nativeCalls().contains(call) })

    private fun billingLog() = ShadowLog.getLogsForTag("GooglePlayBilling").map { it.msg }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Lets a background connection job that may have been posted run through. */
    private fun settle() {
        // Waits on the real clock so background threads can post, then drains what they posted to
        // the main looper.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private companion object {
        const val RESULT = "com.android.billingclient.api.BillingResult"
    }
}
