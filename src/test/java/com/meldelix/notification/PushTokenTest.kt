/*
 * Follows the push token from the FCM and ADM callbacks into WozPushNotifManager.deviceToken,
 * Helpshift, and the nativePushToken calls. It also covers an ADM registration error, and
 * initialize ending in the provider's error log when no token is available. tokenCalls keeps only
 * the token-related native calls, so other calls cannot disturb the list comparisons.
 */
package com.meldelix.notification

import android.Manifest
import android.content.Intent
import com.amazon.device.messaging.ADMStandIn
import com.google.firebase.provider.FirebaseInitProvider
import com.helpshift.HelpshiftStandIn
import com.meldelix.TestSupport.nativeCalls
import com.meldelix.TestSupport.startApp
import com.meldelix.TestSupport.waitFor
import com.meldelix.notification.adm.ADMMessageDefaultHandler
import com.meldelix.notification.adm.ADMService
import com.meldelix.notification.fcm.FCMService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Job 3: the push token, from the provider to storage, Helpshift and the native side. */
@RunWith(RobolectricTestRunner::class)
class PushTokenTest {

    private fun tokenCalls() = nativeCalls().filter { it.startsWith("nativePushToken") }

    @Test
    fun aNewTokenIsStoredAndHandedToHelpshiftAndTheGame() {
        startApp()
        // Resets Helpshift's state after startApp, so getPushToken only shows what this test hands
        // over.
        HelpshiftStandIn.reset()
        Robolectric.setupService(FCMService::class.java).onNewToken("fcm-token-1")
        assertEquals("fcm-token-1", WozPushNotifManager.deviceToken)
        assertEquals("fcm-token-1", HelpshiftStandIn.getPushToken())
        assertEquals(listOf("nativePushTokenReceived(fcm-token-1)"), tokenCalls())

        // A stored token is handed on again without asking the provider
        WozPushNotifManager.registerForPushNotification()
        // Registering again repeats the call with the stored token, giving two identical calls in
        // total.
        assertEquals(2, tokenCalls().count { it == "nativePushTokenReceived(fcm-token-1)" })
    }

    @Test
    fun admRegistrationAndItsErrorReachTheGame() {
        val app = RuntimeEnvironment.getApplication()
        startApp()
        ADMService().onReceive(
            app, Intent("com.amazon.device.messaging.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE")
        )
        // The error extra reaches the native side as a failure carrying that error string.
        assertEquals(listOf("nativePushTokenFailure(SERVICE_NOT_AVAILABLE)"), tokenCalls())
        Robolectric.buildService(
            ADMMessageDefaultHandler::class.java,
            Intent("com.amazon.device.messaging.intent.REGISTRATION").putExtra("registration_id", "adm-token-1")
        ).create().startCommand(0, 1)
        // The handler works asynchronously, so the test waits before checking the stored token.
        assertTrue(waitFor { "nativePushTokenReceived(adm-token-1)" in tokenCalls() })
        assertEquals("adm-token-1", WozPushNotifManager.deviceToken)
    }

    @Test
    fun withoutATokenInitializeEndsInTheProvidersErrorPath() {
        val app = RuntimeEnvironment.getApplication()
        startApp()
        ADMStandIn.reset()
        // Registered under the package's authority, as the system would do at start.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
        WozPushNotifManager.initialize()
        assertFalse(WozPushNotifManager.hasRegisteredForRemoteNotifications())
        // Without the permission, nothing is logged under this tag and no registration is
        // reported.
        assertTrue(ShadowLog.getLogsForTag("WozPushNotifManager").isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Granting the permission is enough to make this report true.
        assertTrue(WozPushNotifManager.hasRegisteredForRemoteNotifications())
        WozPushNotifManager.initialize()
        // The expected error message depends on which provider WozMessagingHelper picked.
        val failure = if (WozMessagingHelper.provider == WozMessagingHelper.Provider.FCM) "Failed to get Firebase Instance Token"
            else "ADM is not supported - no registration possible"
        assertTrue(waitFor { ShadowLog.getLogsForTag("WozMessagingHelper").any { it.msg == failure } })
        Robolectric.setupService(FCMService::class.java).onNewToken("")
        // An empty token is stored as an empty string, but no native call is made for it.
        assertEquals("", WozPushNotifManager.deviceToken)
        assertEquals(emptyList<String>(), tokenCalls())
    }
}
