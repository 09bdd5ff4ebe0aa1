/*
 * Feeds push payloads through FCMService, ADMService's receiver and ADMMessageDefaultHandler. It
 * checks that each message becomes a non-local stored row, and is shown in the tray once its alarm
 * fires. Work is run by the WorkManager that startWithEmptyStore installs, so a payload that
 * cannot be handled shows up as a FAILED work info.
 */
package com.meldelix.notification

import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import com.meldelix.TestSupport.waitFor
import com.meldelix.notification.NotifTestSupport.alarms
import com.meldelix.notification.NotifTestSupport.fireNextAlarm
import com.meldelix.notification.NotifTestSupport.rows
import com.meldelix.notification.NotifTestSupport.startWithEmptyStore
import com.meldelix.notification.NotifTestSupport.titleAndText
import com.meldelix.notification.NotifTestSupport.tray
import com.meldelix.notification.adm.ADMMessageDefaultHandler
import com.meldelix.notification.adm.ADMService
import com.meldelix.notification.fcm.FCMService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 2: push messages from FCM and ADM, queued as remote notifications and shown. */
@RunWith(RobolectricTestRunner::class)
class PushMessageTest {

    /**
     * Builds a message whose data map holds the given key and value pairs.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build()

    private fun admReceive() = Intent("com.amazon.device.messaging.intent.RECEIVE")

    /** Remote rows are due at once: the system delivers each alarm as it is set. */
    private fun showAll(count: Int): List<String> {
        // Each poll fires at most one alarm and then counts the tray. Results are sorted because
        // the order of showing is not checked.
        assertTrue(waitFor { if (alarms().isNotEmpty()) fireNextAlarm(); tray().size == count })
        return tray().map { titleAndText(it) }.sorted()
    }

    @Test
    fun fcmMessagesInBothShapesAreQueuedAsRemoteAndShown() {
        // The game is left in the background so shown messages go to the tray.
        startWithEmptyStore().pause().stop()
        val fcm = Robolectric.setupService(FCMService::class.java)
        // The flat shape uses mer-title, mer-alert and sendkey keys.
        fcm.onMessageReceived(message("mer-title" to "Flat", "mer-alert" to "Flat body", "sendkey" to "sk1"))
        // The JSON payload shape takes its title and android.alert. subject does not appear in the
        // tray's title or text.
        fcm.onMessageReceived(message("payload" to """{"title":"Legacy","android":{"alert":"Legacy body","subject":"Sub"}}"""))
        assertTrue(waitFor { rows().size == 2 })
        assertTrue(rows().none { it.isLocal })
        // The sendkey value is stored under sendKey in the row's payload.
        assertTrue(rows().any { "\"sendKey\":\"sk1\"" in it.payload })

        assertEquals(listOf("Flat|Flat body", "Legacy|Legacy body"), showAll(2))
        // Shown rows are deleted.
        assertTrue(waitFor { rows().isEmpty() })
    }

    @Test
    fun admMessagesThroughTheReceiverAndTheLegacyHandlerAreShown() {
        val app = RuntimeEnvironment.getApplication()
        startWithEmptyStore().pause().stop()
        // The receiver is called directly, while the handler is started as a service with its own
        // intent; both paths queue a row.
        ADMService().onReceive(app, admReceive().putExtra("payload", """{"title":"ADM job","android":{"alert":"one"}}"""))
        Robolectric.buildService(
            ADMMessageDefaultHandler::class.java,
            admReceive().putExtra("payload", """{"title":"ADM legacy","android":{"alert":"two"}}""")
        ).create().startCommand(0, 1)
        assertTrue(waitFor { rows().size == 2 })

        assertEquals(listOf("ADM job|one", "ADM legacy|two"), showAll(2))
    }

    @Test
    fun emptyAndMalformedMessagesQueueNothing() {
        val app = RuntimeEnvironment.getApplication()
        startWithEmptyStore()
        val work = { WorkManager.getInstance(app).getWorkInfosByTag(RemoteMessageWorker::class.java.name).get() }
        val fcm = Robolectric.setupService(FCMService::class.java)
        // Four inputs are sent: an empty FCM message, an ADM intent without payload, a truncated
        // JSON payload, and a title with no alert.
        fcm.onMessageReceived(message())
        ADMService().onReceive(app, admReceive())
        fcm.onMessageReceived(message("payload" to "{\"title\":"))
        fcm.onMessageReceived(message("mer-title" to "Only this"))
        assertTrue(waitFor { work().all { it.state.isFinished } && rows().isNotEmpty() })
        // Exactly one queued work ends FAILED, and exactly one row is stored.
        assertEquals(1, work().count { it.state == WorkInfo.State.FAILED })
        assertEquals(1, rows().size)
    }
}
