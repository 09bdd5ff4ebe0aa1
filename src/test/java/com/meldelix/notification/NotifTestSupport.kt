package com.meldelix.notification

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.meldelix.TestSupport
import com.meldelix.database.WozDatabase
import com.meldelix.database.WozNotificationEntity
import com.meldelix.ui.WozMainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager

/** What the notification tests share: a started app with an empty store, the alarms, the tray. */
object NotifTestSupport {

    /**
     * Starts the app (game not ready yet) with an empty notification store and a WorkManager of
     * its own. Two things the system does that Robolectric doesn't: the package manager names the
     * app's process after its package (unnamed, WorkManager takes the process for a secondary one
     * and runs no work), and every app start is a new process, whose WorkManager works for that
     * Application (here one process runs every test's Application, so WorkManager's singleton is
     * handed the new one, as WorkManager.initialize does at a process start).
     */
    fun startWithEmptyStore(): ActivityController<WozMainActivity> {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.processName = app.packageName
        val config = (app as Configuration.Provider).workManagerConfiguration
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
        val controller = TestSupport.startApp()
        // Tables are cleared after the app has started, so rows written at startup or by an
        // earlier test are gone. The work runs on IO because Room refuses queries on the main
        // thread.
        runBlocking(Dispatchers.IO) { WozDatabase.getInstance(app).clearAllTables() }
        return controller
    }

    /**
     * This runs on IO for the same reason: Room refuses main-thread queries.
     */
    fun rows(): List<WozNotificationEntity> =
        runBlocking(Dispatchers.IO) { WozDatabase.getInstance(RuntimeEnvironment.getApplication()).notificationDao().getAll() }

    /**
     * This lists only alarms that are still scheduled; fired or cancelled ones are gone.
     */
    fun alarms(): List<ShadowAlarmManager.ScheduledAlarm> = alarmManager().scheduledAlarms

    /** The system's delivery of the earliest alarm: taken off the list, its broadcast sent. */
    fun fireNextAlarm() = alarmManager().let { it.fireAlarm(it.peekNextScheduledAlarm()!!) }

    fun tray(): List<Notification> = shadowOf(
        RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    ).allNotifications

    /**
     * This gives "title|text", the form the tests compare.
     */
    fun titleAndText(n: Notification) =
        "${n.extras.getCharSequence(Notification.EXTRA_TITLE)}|${n.extras.getCharSequence(Notification.EXTRA_TEXT)}"

    private fun alarmManager() =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE) as AlarmManager)
}
