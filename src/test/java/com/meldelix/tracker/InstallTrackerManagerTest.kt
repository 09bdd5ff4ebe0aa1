/*
 * Checks install tracking on three channels: form posts to a local MockWebServer, events seen by
 * Firebase Analytics through a measurement listener, and the app-activation count that
 * FacebookStandIn keeps. The first test fires each InstallTrackerManager event once and compares
 * what every channel received, in order. The second test reads Firebase's verbose log to see which
 * consent each combination of FirebaseAttributionManager.start flags sets. The third test installs
 * a known signing certificate and checks isValidSignature against the Base64 SHA digest of it.
 */
package com.meldelix.tracker

import android.Manifest
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.facebook.FacebookStandIn
import com.google.android.gms.measurement.api.AppMeasurementSdk
import com.meldelix.TestSupport.startApp
import com.meldelix.TestSupport.waitFor
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.QueueDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InstallTrackerManagerTest {

    @Test
    fun eventsReachTheTrackingServerAndFirebaseWithTheComputedNamesAndValues() {
        val app = RuntimeEnvironment.getApplication()
        // Firebase Analytics measures only with these permissions; it checks them again after a second.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // Idling the main looper for two seconds lets that second permission check pass before any
        // event is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val events = CopyOnWriteArrayList<Pair<String, Bundle>>()
        // The list is copy-on-write because the listener adds to it while the test thread reads it
        // in waitFor.
        val listener = AppMeasurementSdk.OnEventListener { _, name, params, _ -> events.add(name to params) }
        AppMeasurementSdk.getInstance(app).registerOnMeasurementEventListener(listener)
        // Taken before startApp, so the check at the end sees exactly one activation during this
        // test.
        val activations = FacebookStandIn.getAppActivationCount()
        val controller = startApp()

        MockWebServer().use { server ->
            (server.dispatcher as QueueDispatcher).setFailFast(MockResponse(200))
            server.start(8089) // the manifest's com.meldelix.sdk.installtracker.SERVER_URL
            InstallTrackerManager.start(true, false, false)
            InstallTrackerManager.appLaunch(false) // not a first launch: not reported
            InstallTrackerManager.appLaunch(true)
            InstallTrackerManager.appOpen()
            InstallTrackerManager.ftueComplete("1", "fb-42")
            InstallTrackerManager.mapNetwork("18", "z-7")
            InstallTrackerManager.paymentReceived("tx-1", "receipt", "sig", 4.99f, "USD")
            InstallTrackerManager.appClose()
            InstallTrackerManager.appUpdated()
            InstallTrackerManager.appLeveled(5)
            InstallTrackerManager.registrationComplete("facebook")
            InstallTrackerManager.spinCountReached(100)
            InstallTrackerManager.timedBonusFirstClaimed()
            InstallTrackerManager.vipPointReached(10)
            InstallTrackerManager.fireNewSessionEvent("dev-1", "Pixel", "Android", "14", "1.2.3")

            // Only six of the fourteen calls post: appLaunch(true), appOpen, ftueComplete,
            // mapNetwork, paymentReceived and appClose. Each takeRequest waits up to ten seconds,
            // and each body is decoded as a form.
            val posted = (1..6).map { form(server.takeRequest(10, TimeUnit.SECONDS)!!.body!!.utf8()) }
            assertEquals(listOf("app_launch", "app_open", "ftue_complete", "network_map", "payment_received", "app_close"),
                posted.map { it["event"] })
            assertTrue(posted.all { it["app_id"] == "5003043" })
            // snuid carries the second argument of ftueComplete here and of mapNetwork below.
            assertEquals("fb-42", posted[2]["snuid"])
            assertEquals("z-7", posted[3]["snuid"])
            // The float 4.99f must be posted as the text "4.99", not in a longer float form.
            assertEquals("4.99", posted[4]["amount"])
            // A half-second wait that returns null shows there is no seventh post, so the other
            // eight calls never reach the server.
            assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
        }

        // appsflyer_device_tracking comes from fireNewSessionEvent, the last call. The list is
        // then checked in full below.
        assertTrue(waitFor { events.any { it.first == "appsflyer_device_tracking" } })
        AppMeasurementSdk.getInstance(app).unregisterOnMeasurementEventListener(listener)
        val ours = events.filterNot { it.first.startsWith("_") } // not Firebase's own events
        // toMap keeps the last bundle for each name. That is enough here because the expected list
        // has no repeated names.
        val byName = ours.toMap()
        // Firebase receives the events in call order, but appLaunch, mapNetwork and appClose send
        // nothing to it. Numeric arguments become part of the name: appLeveled(5) gives
        // af_level_achieved_5, spinCountReached(100) gives af_spin_count_100 and
        // vipPointReached(10) gives af_vip_point_10k.
        assertEquals(listOf("af_app_open", "af_tutorial_completion", "af_purchase", "af_app_updated",
            "af_level_achieved_5", "af_complete_registration", "af_spin_count_100", "af_bonus_collection",
            "af_vip_point_10k", "appsflyer_device_tracking"), ours.map { it.first })
        assertTrue(byName.values.all { it.getString("game_id") == "5003043" && it.getString("environment") == "production" })
        assertEquals("FTUE", byName["af_tutorial_completion"]!!.getString("tutorial_id"))
        byName["af_purchase"]!!.let {
            assertEquals("USD", it.getString("currency"))
            assertEquals("4.99", it.getString("revenue"))
            assertEquals("tx-1", it.getString("transaction_id"))
        }
        assertEquals("facebook", byName["af_complete_registration"]!!.getString("registration_method"))
        assertEquals("Pixel", byName["appsflyer_device_tracking"]!!.getString("device_type"))
        assertEquals(activations + 1, FacebookStandIn.getAppActivationCount())
        // The native side leaves AppsFlyer off, so it has no id to give.
        assertEquals("", InstallTrackerManager.getAppsFlyerId())
        controller.pause().stop().destroy()
    }

    @Test
    fun consentIsGrantedOnlyWithCmpToAUserNeitherUnderGdprNorOptedOut() {
        // FA logs consent changes only at verbose level, and this makes those lines reach
        // ShadowLog.
        ShadowLog.setLoggable("FA", Log.VERBOSE)
        // With the first and third flags set, both storage and DMA consent must be denied.
        FirebaseAttributionManager.start(true, false, true)
        assertTrue(waitFor { faLog("Setting storage consent").any { it.endsWith("ad_storage=denied,analytics_storage=denied") } })
        assertTrue(waitFor { faLog("Setting DMA consent").any { it.endsWith("ad_user_data=denied") } })
        // Counting the storage lines so far lets the final check look only at lines logged after
        // this point.
        val before = faLog("Setting storage consent").size

        FirebaseAttributionManager.start(false, false, false) // no CMP: consent left as it is
        // Only with the first flag set and the other two clear is consent granted.
        FirebaseAttributionManager.start(true, false, false)
        assertTrue(waitFor { faLog("Setting DMA consent").any { it.endsWith("ad_user_data=granted") } })
        // Exactly one new storage line appears, the granted one, so the call with the first flag
        // clear logged nothing.
        assertEquals(listOf("Setting storage consent(FE): source=API,ad_storage=granted,analytics_storage=granted"),
            faLog("Setting storage consent").drop(before))
    }

    @Test
    fun signatureIsValidOnlyForTheDigestOfTheAppsSigningCertificate() {
        val app = RuntimeEnvironment.getApplication()
        val cert = byteArrayOf(1, 2, 3, 4)
        // The four-byte certificate becomes the only signature in the app's package info.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(cert))
        // "SHA" names SHA-1 in the Java security API. Base64.DEFAULT ends its output with a
        // newline, which trim removes, so the digest can match a single-line value.
        val digest = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(cert), Base64.DEFAULT).trim()

        assertTrue(InstallTrackerManager.isValidSignature(digest))
        // The lowercased digest is refused, so the comparison is case-sensitive.
        assertFalse(InstallTrackerManager.isValidSignature(digest.lowercase()))
    }

    /**
     * Returns FA log messages that start with the prefix, in the order they were logged.
     */
    private fun faLog(prefix: String) = ShadowLog.getLogsForTag("FA").map { it.msg }.filter { it.startsWith(prefix) }

    /**
     * Splits the body on "&" and then at the first "=", and URL-decodes both key and value. A pair
     * with no "=" would fail the destructuring.
     */
    private fun form(body: String) = body.split("&").associate {
        val (k, v) = it.split("=", limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }
}
