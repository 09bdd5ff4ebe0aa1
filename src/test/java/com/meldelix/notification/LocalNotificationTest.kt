/*
 * Follows local notifications from the JSON the native side queues, through the stored rows and
 * AlarmManager, to the tray and the tap back into WozMainActivity. Only the earliest stored row
 * holds an alarm. Firing it shows the notification or hands it to the game, deletes its row, and
 * arms the next row. NotifTestSupport supplies the rows, alarms and tray that the asserts read.
 */
package com.meldelix.notification

import android.app.AlarmManager
import android.content.Intent
import com.meldelix.TestSupport.nativeCalls
import com.meldelix.TestSupport.waitFor
import com.meldelix.notification.NotifTestSupport.alarms
import com.meldelix.notification.NotifTestSupport.fireNextAlarm
import com.meldelix.notification.NotifTestSupport.rows
import com.meldelix.notification.NotifTestSupport.startWithEmptyStore
import com.meldelix.notification.NotifTestSupport.titleAndText
import com.meldelix.notification.NotifTestSupport.tray
import com.meldelix.ui.WozMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 1: local notifications, from the native side's calls to the tap on the tray. */
@RunWith(RobolectricTestRunner::class)
class LocalNotificationTest {

    /**
     * Kept in seconds, so alarm times in the asserts are multiplied by 1000 to get milliseconds.
     */
    private val now = System.currentTimeMillis() / 1000

    /**
     * Every value is a JSON string, including notifId and timeInSecs. extra is spliced in raw
     * after contentText, so it must start with a comma.
     */
    private fun notif(id: Int, inSecs: Long, title: String, extra: String = "") =
        """{"notifId":"$id","timeInSecs":"${now + inSecs}","titleText":"$title","contentText":"$title text"$extra}"""

    @Test
    fun queuedNotificationsAreStoredAlarmedShownAndTappedThrough() {
        val controller = startWithEmptyStore()
        val app = RuntimeEnvironment.getApplication()
        WozLocalNotifManager.queueMultipleNotifications(
            "[" + notif(11, 600, "Later") + "," +
                notif(12, 60, "Sooner", ""","incentive":"inc12","redirect":"shop"""") + "]"
        )
        assertTrue(waitFor { alarms().isNotEmpty() })
        assertEquals(listOf(11, 12), rows().map { it.id }.sorted())
        // Only one alarm is set, for the sooner row at 60 s, even though the later row was queued
        // first.
        assertEquals((now + 60) * 1000, alarms().single().triggerAtTime)
        WozLocalNotifManager.getQueuedNotifications()
        assertTrue(waitFor { nativeCalls().any { it.startsWith("onNotifsFetched([") && "Later" in it && "Sooner" in it } })

        // The activity is paused and stopped so the due notification goes to the tray, unlike the
        // in-game test below.
        controller.pause().stop()
        fireNextAlarm()
        // Showing row 12 arms row 11, at 600 s.
        assertTrue("the next row is alarmed once the first is shown", waitFor { alarms().any { it.triggerAtTime == (now + 600) * 1000 } })
        val shown = tray().single()
        assertEquals("Sooner|Sooner text", titleAndText(shown))
        assertEquals("5003043", shown.channelId)
        assertEquals(listOf(11), rows().map { it.id })

        // The tap starts an activity rather than reaching the app directly. It is delivered as a
        // new intent to the existing controller.
        shown.contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals("${app.packageName}.NOTIFICATION", tap.action)
        assertEquals(WozMainActivity::class.java.name, app.packageManager.resolveActivity(tap, 0)!!.activityInfo.name)
        controller.newIntent(tap).restart().resume()
        assertTrue(waitFor { nativeCalls().any { it.startsWith("nativeMessageClick(notif") } })
        // The notification id 12 is passed among the arguments.
        assertTrue(nativeCalls().any { it.startsWith("nativeNotificationOpened(") && ", 12, " in it })
        assertTrue(nativeCalls().containsAll(listOf("nativeIncentivizedLink(inc12)", "nativeRedirectRequest(shop)")))

        WozLocalNotifManager.cancelNotifications()
        assertTrue(waitFor { alarms().isEmpty() })
        assertEquals(emptyList<Any>(), rows())
    }

    @Test
    fun aNotificationDueWhileTheGameIsShownGoesToTheGameNotTheTray() {
        startWithEmptyStore()
        // With the game marked ready and shown, a due notification is sent to the native side
        // instead of the tray.
        WozMainActivity.onGameReady()
        WozLocalNotifManager.queueNotification("[" + notif(21, 30, "InGame", ""","sendKey":"sk21"""") + "]")
        assertTrue(waitFor { alarms().isNotEmpty() })
        fireNextAlarm()
        assertTrue(waitFor { nativeCalls().any { it.startsWith("nativeNotificationOpened(") && ", sk21, " in it } })
        assertTrue(waitFor { rows().isEmpty() })
        assertEquals(emptyList<Any>(), tray())
    }

    @Test
    fun bootCompletedRearmsTheAlarmWithoutShowing() {
        startWithEmptyStore()
        val app = RuntimeEnvironment.getApplication()
        WozLocalNotifManager.queueNotification("[" + notif(31, 900, "Boot") + "]")
        assertTrue(waitFor { alarms().isNotEmpty() })
        // A reboot drops the alarms; the stored rows stay
        app.getSystemService(AlarmManager::class.java).cancel(alarms().single().operation)

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(waitFor { alarms().isNotEmpty() })
        // The rearmed alarm keeps the stored time: 900 s after now, in milliseconds.
        assertEquals((now + 900) * 1000, alarms().single().triggerAtTime)
        assertEquals(listOf(31), rows().map { it.id })
        assertEquals(emptyList<Any>(), tray())
    }

    @Test
    fun malformedBlankAndIdlessQueuesAreRejected() {
        startWithEmptyStore()
        // Truncated JSON, a blank string, and an id of 0 are each rejected. The valid entry 42 in
        // the same batch is still kept.
        WozLocalNotifManager.queueNotification("[{\"notifId\":\"41\",")
        WozLocalNotifManager.queueNotification(" ")
        WozLocalNotifManager.queueMultipleNotifications("[" + notif(0, 60, "NoId") + "," + notif(42, 60, "Kept") + "]")
        assertTrue(waitFor { alarms().isNotEmpty() })
        assertEquals(listOf(42), rows().map { it.id })
        // The rejected inputs are reported to the native side as counters.
        assertTrue(nativeCalls().any { it.startsWith("nativeCounterStats(android_notif, 1, notifications_parameters_queue") })
        assertTrue(nativeCalls().any { it.startsWith("nativeCounterStats(android_notif, 1, notifId_0_issue") })
    }
}
