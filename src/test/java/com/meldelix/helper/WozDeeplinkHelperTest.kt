/*
 * Checks how notification taps, links and the install referrer reach the native side while the
 * game runs in the background. Each test starts the activity and waits for WozGameFragment's first
 * "All background operations resumed" log. It then redelivers intents with bringBack, which
 * replays pause, stop, onNewIntent, restart, start and resume, and waits for one more such log
 * before reading the recorded native calls. The resume count works as a clock: tests compare it
 * with the number of lifecycles they drove, so an extra or missing resume shows up as a timeout.
 */
package com.meldelix.helper

import android.content.Intent
import android.net.Uri
import com.meldelix.TestSupport
import com.meldelix.TestSupport.nativeCalls
import com.meldelix.TestSupport.waitFor
import com.meldelix.notification.NotifTestSupport
import com.meldelix.notification.WozLocalNotifManager
import com.meldelix.ui.WozMainActivity
import com.meldelix.utils.PrefUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** Links into the game, as Android delivers them to the game in the background (onNewIntent, then resume). */
@RunWith(RobolectricTestRunner::class)
class WozDeeplinkHelperTest {

    /**
     * Kept so tearDown can close the activity; it stays null if a test fails before starting the
     * app.
     */
    private var app: ActivityController<WozMainActivity>? = null

    @After
    fun tearDown() {
        // The ?. chain lets a test that never set app tear down without throwing.
        app?.pause()?.stop()?.destroy()
    }

    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    /**
     * Counts the resume logs instead of testing for one, because every return to the foreground
     * adds another.
     */
    private fun resumes() =
        ShadowLog.getLogsForTag("WozGameFragment").count { it.msg == "All background operations resumed" }

    private fun start() {
        app = TestSupport.startApp()
        assertTrue(waitFor { resumes() == 1 })
    }

    /** The game, in the background, is brought back by the intent; waits until its resume work is done. */
    private fun bringBack(intent: Intent) {
        // The target is taken before the lifecycle runs. For example, after start() the count is
        // 1, so done is 2.
        val done = resumes() + 1
        app!!.pause().stop().newIntent(intent).restart().start().resume()
        assertTrue(waitFor { resumes() == done })
    }

    @Test
    fun notificationsLinksAndTheInstallReferrerReachTheNativeSide() {
        // Stored before start so the first launch can read it. Its URL-encoded incentive decodes
        // to gems50.
        PrefUtils.setReferrer("referrer=utm_source%3Dads%26incentive%3Dgems50", true)
        start()
        bringBack(Intent("com.meldelix.wizardofoz.NOTIFICATION").putExtra("sendKey", "daily-7").putExtra("genus", "bonus"))
        assertTrue(nativeCalls().contains("nativeNotificationOpened(false, daily-7, bonus)"))
        // This same notification intent is also expected to produce a message-click call with
        // these fields.
        assertTrue(nativeCalls().contains("nativeMessageClick(notif, ok, received, normal, 0)"))
        bringBack(link("meldelixwoz://open?incentive=undefined"))
        bringBack(link("meldelixwoz://open?incentive=gold"))
        bringBack(link("meldelixwoz://open?redirect=shop"))
        assertTrue(nativeCalls().contains("nativeRedirectRequest(shop)"))

        // The referrer's incentive is handed on once, and an "undefined" incentive not at all.
        val incentives = nativeCalls().filter { it.startsWith("nativeIncentivizedLink") }
        assertEquals(listOf("nativeIncentivizedLink(gems50)", "nativeIncentivizedLink(gold)"), incentives)
    }

    @Test
    fun aTappedLocalNotificationReachesTheNativeSideAsLocal() {
        app = NotifTestSupport.startWithEmptyStore()
        assertTrue(waitFor { resumes() == 1 })
        // Schedules one notification 60 seconds ahead, in epoch seconds, so an alarm exists for
        // fireNextAlarm.
        WozLocalNotifManager.queueNotification("""[{"notifId":"42","timeInSecs":"${System.currentTimeMillis() / 1000 + 60}","titleText":"T"}]""")
        assertTrue(waitFor { NotifTestSupport.alarms().isNotEmpty() })
        NotifTestSupport.fireNextAlarm()
        assertTrue(waitFor { NotifTestSupport.tray().isNotEmpty() })
        // Sending the content intent starts the activity; that started intent is then replayed
        // through bringBack, as Android would redeliver it.
        NotifTestSupport.tray().single().contentIntent.send()
        bringBack(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // true marks a local notification. The genus argument is not fixed by this payload, so
        // only the prefix is matched.
        assertTrue(nativeCalls().any { it.startsWith("nativeNotificationOpened(true, 42, ") })
    }

    @Test
    fun aLinkWithAnIncentiveAndARedirectDeliversBothOnce() {
        start()
        bringBack(link("meldelixwoz://open?incentive=gold&redirect=shop"))
        // An extra pause and resume with no new intent checks that the link is not delivered
        // twice. The count reaches 3: start, bringBack and this resume.
        app!!.pause().resume()
        assertTrue(waitFor { resumes() == 3 })

        val calls = nativeCalls().filter { it.startsWith("nativeIncentivizedLink") || it.startsWith("nativeRedirectRequest") }
        // The incentive is expected before the redirect, and each exactly once.
        assertEquals(listOf("nativeIncentivizedLink(gold)", "nativeRedirectRequest(shop)"), calls)
    }

    @Test
    fun onlyAStoreOpenPathRequestsTheStoreOnceEvenWithAnIncentive() {
        start()
        // A path other than store-open must not request the store, even with an offer.
        bringBack(link("meldelixwoz://game/news?offer=1"))
        bringBack(link("meldelixwoz://game/store-open?offer=7"))
        // The whole query string is passed on, incentive included, and the incentive is still
        // reported on its own.
        bringBack(link("meldelixwoz://game/store-open?offer=9&incentive=gold"))
        app!!.pause().resume()
        // 5 resumes: start, three bringBacks and a final resume, which must not repeat a store
        // request.
        assertTrue(waitFor { resumes() == 5 })

        val store = nativeCalls().filter { it.startsWith("nativeRequestStore") }
        assertEquals(
            listOf("nativeRequestStore(game, /store-open, offer=7)", "nativeRequestStore(game, /store-open, offer=9&incentive=gold)"),
            store
        )
        assertTrue(nativeCalls().contains("nativeIncentivizedLink(gold)"))
    }
}
