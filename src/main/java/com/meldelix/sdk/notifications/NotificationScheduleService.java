/*
 * Posts a scheduled notification from the extras of a start intent, deletes its stored row from
 * NotificationDatabase and schedules the next pending one; after boot it only reschedules.
 * onStartCommand picks the path by the intent action. Both paths end with
 * SystemNotificationChannel.scheduleNextNotification followed by stopSelf, so each start does its
 * work and then stops the service. The "_id" extra is both the id passed to
 * SystemNotificationChannel.notify and the database key that gets deleted.
 */
package com.meldelix.sdk.notifications;

import android.app.Service;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.os.IBinder;

import com.meldelix.core.util.Log;

public class NotificationScheduleService extends Service {

    private static final String TAG = "NotificationScheduleService";

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	// After boot there is nothing to post: the work is to schedule the next stored
    	// notification from the database.
    	if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
            new Thread(new Runnable() {
                public void run() {
                    SystemNotificationChannel.scheduleNextNotification(NotificationScheduleService.this);
                    stopSelf();
                }
            }).run();

    	} else {
    		postandDeleteNotification(intent);
    	}
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads every field of the notification from the intent extras and hands them to
     * SystemNotificationChannel.notify. It then deletes that notification's row and schedules the
     * next one.
     */
    private void postandDeleteNotification(Intent intent) {
    	final Bundle bundle = intent.getExtras();
		// Without an "_id" extra nothing is posted or deleted, but the next notification is still
		// scheduled further down.
		if (bundle.containsKey("_id")) {
			Log.d(TAG, "bundle = " + bundle);
			Log.d(TAG, "timeMillis " + bundle.getLong("time_millis"));
			Log.d(TAG, "icon " + bundle.getInt("icon_id"));
			Log.d(TAG, "ticker: " + bundle.getString("ticker"));
			Log.d(TAG, "title: " +  bundle.getString("title"));
			Log.d(TAG, "content: " + bundle.getString("content"));
			Log.d(TAG, "notifID " + bundle.getInt("_id"));
			Log.d(TAG, "userdata " + bundle.getString("user_data"));
			Log.d(TAG, "sendKey " + bundle.getString("send_key"));

			// Values missing from the bundle arrive as null for strings and 0 for ints, and are
			// passed through unchanged.
			SystemNotificationChannel.notify(NotificationScheduleService.this, bundle.getInt("icon_id"), bundle.getString("title"), bundle.getString("content"), bundle.getString("ticker"), bundle.getInt("_id"), bundle.getString("user_data"), bundle.getString("send_key"), bundle.getString("incentive"), bundle.getString("subject"));
		}
		new Thread(new Runnable() {
			public void run() {
				// Delete the notification from db
				if (bundle.containsKey("_id")) {
					NotificationDatabase db = new NotificationDatabase(NotificationScheduleService.this);

					// close sits in finally so the database is closed even when open or delete
					// throws SQLException. That exception is only logged, so rescheduling still
					// runs afterwards.
					try {
						db.open();
						db.deleteNotification(bundle.getInt("_id"));
					} catch (SQLException e) {
						Log.e(TAG, "SQLException caught: " + e.getMessage());
					} finally {
						// Closes database
						db.close();
					}
				}

				// Schedule any remaining notifications
				SystemNotificationChannel.scheduleNextNotification(NotificationScheduleService.this);
				// Runs only after the row is gone, so scheduleNextNotification cannot pick the
				// notification that was just posted.
				stopSelf();
			}
		}).run();
    }

}
