package com.meldelix.sdk.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldelix.core.util.Log;

/**
 * Target of the alarm that SystemNotificationChannel.scheduleAlarm sets (and of boot delivery):
 * hands the intent, with the due notification's extras, to NotificationScheduleWorker, which posts
 * it, deletes its row and schedules the next one.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive action: " + intent.getAction());
        // The work is handed off because onReceive runs on the main thread and must return
        // quickly.
        NotificationScheduleWorker.enqueue(context, intent);
    }
}
