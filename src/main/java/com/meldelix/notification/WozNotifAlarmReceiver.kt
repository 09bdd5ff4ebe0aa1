/*
 * Takes an alarm broadcast and enqueues a one-time DisplayNotificationWorker job with the
 * notification ID and the intent's action, so the display work runs under WorkManager and not
 * inside onReceive.
 */
package com.meldelix.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

class WozNotifAlarmReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra gives -1, which is still passed on to the worker.
        val notifId = intent.getIntExtra(KEY_NOTIF_ID, -1)
        Log.d(TAG, "onReceive notification alarm request with notif id: $notifId")
        OneTimeWorkRequestBuilder<DisplayNotificationWorker>()
                .setInputData(
                        workDataOf(
                                KEY_NOTIF_ID to notifId,
                                KEY_ACTION to intent.action
                        )
                )
                .build().let { request ->
                    WorkManager.getInstance(context).enqueue(request)
                }
    }

    companion object {
        private const val TAG = "WozNotifAlarmReceiver"
        const val KEY_ACTION = "key_action"
        const val KEY_NOTIF_ID = "key_notifId"
    }
}
