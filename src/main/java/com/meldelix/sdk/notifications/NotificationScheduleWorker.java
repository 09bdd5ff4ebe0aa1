/*
 * Runs notification delivery as WorkManager jobs. enqueue copies a schedule Intent's action and
 * extras into a unique work chain named by TAG, with APPEND so jobs run one after another. Each
 * job either only reschedules, for a boot-completed action, or posts the notification carried in
 * its input, deletes that row from NotificationDatabase and then asks SystemNotificationChannel to
 * schedule the next one. Rich notifications first fetch a collapsed and an expanded image, from
 * the network or, when the value is not a URL, from app drawables. Field names in the work input
 * reuse the database column names.
 */
package com.meldelix.sdk.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Pair;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.meldelix.core.util.Log;
import com.meldelix.notification.WozMessagingHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NotificationScheduleWorker extends Worker {

    private static final String TAG = "NotificationScheduleWorker";

    /**
     * Input-data key for the schedule Intent's action, which doWork uses to tell a reboot apart
     * from a due notification.
     */
    private static final String ACTION_KEY = "ACTION_KEY";

    public NotificationScheduleWorker(Context context, WorkerParameters params) {
        super(context, params);
    }


    /**
     * The Intent supplies the action and, optionally, extras named after NotificationDatabase
     * columns. Missing int extras default to -1 and a missing time to 0.
     */
    public static void enqueue(Context context, Intent scheduleIntent){
        WorkManager workManagerInstance = null;
        // WorkManager.getInstance throws when WorkManager has not been initialized yet. In that
        // case a default configuration is installed and the instance is fetched again below.
        try {
            workManagerInstance = WorkManager.getInstance(context);
        } catch (Throwable e) {
            // workmanager is not yet initialized. Lets initialize.
            WorkManager.initialize(context.getApplicationContext(), new Configuration.Builder().build());
        }
        if (workManagerInstance == null) {
            workManagerInstance = WorkManager.getInstance(context);
        }
        String action = scheduleIntent.getAction();
        androidx.work.OneTimeWorkRequest request;
        // Without extras only the action is sent, and doWork then skips posting and just
        // schedules.
        if(scheduleIntent.getExtras() != null) {
            // there is a TON of data here that we want to pass onto the worker.
            Bundle extras = scheduleIntent.getExtras();
            long time = extras.getLong(NotificationDatabase.Columns.TIME_MILLIS);
            int iconId = extras.getInt(NotificationDatabase.Columns.ICON_ID, -1);
            String ticker = extras.getString(NotificationDatabase.Columns.TICKER); // can set to null
            String title = extras.getString(NotificationDatabase.Columns.TITLE);
            String content = extras.getString(NotificationDatabase.Columns.CONTENT);
            int notifId = extras.getInt(NotificationDatabase.Columns._ID, -1);
            String userData = extras.getString(NotificationDatabase.Columns.USER_DATA);
            String sendKey = extras.getString(NotificationDatabase.Columns.SEND_KEY);
            String incentive = extras.getString(NotificationDatabase.Columns.INCENTIVE_KEY);
            String richPnImage = extras.getString(NotificationDatabase.Columns.RICH_PN_IMAGE);
            String subject = extras.getString(NotificationDatabase.Columns.HEADER_TEXT);
            request = buildRequest(action, time, iconId, ticker, title, content, notifId, userData, sendKey, incentive, richPnImage, subject);
        }else{
            request = buildRequest(action);
        }

        // APPEND adds this request to the end of the existing chain under the same name, so jobs
        // run in order instead of replacing one another.
        workManagerInstance.enqueueUniqueWork(TAG, ExistingWorkPolicy.APPEND, request);
    }

    /**
     * Builds a request whose input carries only the action, with no notification fields.
     */
    public static OneTimeWorkRequest buildRequest(String action) {
        Data clientData = new Data.Builder()
                .putString(ACTION_KEY, action)
                .build();

        return new OneTimeWorkRequest.Builder(NotificationScheduleWorker.class)
                .setInputData(clientData)
                .build();
    }

    /**
     * Input keys are the column names that postandDeleteNotification reads back. Null strings are
     * allowed and read back as null.
     */
    public static OneTimeWorkRequest buildRequest(String action, long time, int iconId, String ticker, String title, String content, int notifId, String userData, String sendKey, String incentive, String richPnImage, String subject) {
        // todo: Create a util class to turn a bundle into data...

        // there is a TON of data here that we want to pass onto the worker.
        Data clientData = new Data.Builder()
                .putString(ACTION_KEY, action)
                .putLong(NotificationDatabase.Columns.TIME_MILLIS, time)
                .putInt(NotificationDatabase.Columns.ICON_ID, iconId)
                .putString(NotificationDatabase.Columns.TICKER, ticker)
                .putString(NotificationDatabase.Columns.TITLE, title)
                .putString(NotificationDatabase.Columns.CONTENT, content)
                .putInt(NotificationDatabase.Columns._ID, notifId)
                .putString(NotificationDatabase.Columns.USER_DATA, userData)
                .putString(NotificationDatabase.Columns.SEND_KEY, sendKey)
                .putString(NotificationDatabase.Columns.INCENTIVE_KEY, incentive)
                .putString(NotificationDatabase.Columns.RICH_PN_IMAGE, richPnImage)
                .putString(NotificationDatabase.Columns.HEADER_TEXT, subject)
                .build();

        return new OneTimeWorkRequest.Builder(NotificationScheduleWorker.class)
                .setInputData(clientData)
                .build();
    }

    @Override
    public Result doWork() {
        // The job reports success on every path, so WorkManager never retries it.
        String action = getInputData().getString(ACTION_KEY);
        if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
            // after a reboot, only reschedule the pending notifications.
            SystemNotificationChannel.scheduleNextNotification(getApplicationContext());
        }else{
            // post the due notification, delete it, then schedule the next one.
            postandDeleteNotification();
        }

        return Result.success();
    }

    /**
     * Only the notification carried in the job's input is posted; the database is touched just to
     * delete that row.
     */
    private void postandDeleteNotification(){
        // when schedule-worker is started, then we will check for the keys we need and start it
        if (getInputData().hasKeyWithValueOfType(NotificationDatabase.Columns._ID, Integer.class)){
            int iconId = getInputData().getInt(NotificationDatabase.Columns.ICON_ID, -1);
            String ticker = getInputData().getString(NotificationDatabase.Columns.TICKER); // can set to null
            String title = getInputData().getString(NotificationDatabase.Columns.TITLE);
            String content = getInputData().getString(NotificationDatabase.Columns.CONTENT);
            int notifId = getInputData().getInt(NotificationDatabase.Columns._ID, -1);
            String userData = getInputData().getString(NotificationDatabase.Columns.USER_DATA);
            String sendKey = getInputData().getString(NotificationDatabase.Columns.SEND_KEY);
            String incentive = getInputData().getString(NotificationDatabase.Columns.INCENTIVE_KEY);
            String richPnImage = getInputData().getString(NotificationDatabase.Columns.RICH_PN_IMAGE);
            String subject = getInputData().getString(NotificationDatabase.Columns.HEADER_TEXT);

            // A non-empty image value selects the image-downloading path. A null or empty value
            // posts a plain notification that includes the header text.
            if (richPnImage!=null && !richPnImage.isEmpty()) {
                Pair<Bitmap, Bitmap> images = downloadNotificationImage(richPnImage);
                SystemNotificationChannel.onNotifImageDownloaded(getApplicationContext(),iconId,title,content,ticker,images.first,images.second,notifId,userData,sendKey,incentive);
            } else {
                SystemNotificationChannel.notify(getApplicationContext(), iconId, title, content, ticker, notifId, userData, sendKey, incentive, subject);
            }

            // delete
            NotificationDatabase db = new NotificationDatabase(getApplicationContext());
            try {
                db.open();
                db.deleteNotification(notifId);
            } catch (SQLException e) {
                Log.e(TAG,"SQLException caught: "+e.getMessage());
            } finally {
                db.close();
            }


        }
        // do this at any time to post next one.
        SystemNotificationChannel.scheduleNextNotification(getApplicationContext());
    }

    /**
     * Always returns a pair, and either bitmap may be null. With a base value of "promo", the URL
     * "promo_collapsed.png" has no protocol, so the drawables "promo_collapsed" and
     * "promo_expanded" are looked up instead.
     */
    private Pair<Bitmap, Bitmap> downloadNotificationImage(String url) {

        Bitmap collapsed = null;
        Bitmap expanded = null;

        try {

            URL collapsedUrl = new URL(url + "_collapsed" + ".png");
            URL expandedUrl = new URL(url + "_expanded" + ".png");
            // When the ADM library is available, the "_amazon" variants of both image URLs are
            // fetched instead.
            if (WozMessagingHelper.INSTANCE.isADMLibraryAvailable()) {
                collapsedUrl = new URL(url + "_amazon_collapsed" + ".png");
                expandedUrl = new URL(url + "_amazon_expanded" + ".png");
            }

            HttpURLConnection collapsedConnection = (HttpURLConnection) collapsedUrl.openConnection();
            collapsedConnection.setDoInput(true);
            collapsedConnection.connect();
            InputStream collapsedInput = collapsedConnection.getInputStream();
            // The collapsed image is fetched first, so it is kept even if the expanded fetch fails
            // afterwards.
            collapsed = BitmapFactory.decodeStream(collapsedInput);

            HttpURLConnection connection = (HttpURLConnection) expandedUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            expanded = BitmapFactory.decodeStream(input);

        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Need to catch case where rich pn is using the local built-in assets
            try {
                Resources resources = getApplicationContext().getResources();
                String collapsedName =  url + "_collapsed";
                String expandedName = url + "_expanded";
                // In the drawable branch the "_amazon" names are chosen when Google Play services
                // is unavailable, which is not the ADM check used for URLs.
                if (!WozMessagingHelper.INSTANCE.isGooglePlayServicesAvailable()) {
                    collapsedName =  url + "_amazon_collapsed";
                    expandedName = url + "_amazon_expanded";
                }

                String packageName = getApplicationContext().getPackageName();
                int collapsedResourceId = resources.getIdentifier(collapsedName, "drawable", packageName);
                int expandedResourceId = resources.getIdentifier(expandedName, "drawable", packageName);
                collapsed = BitmapFactory.decodeResource(resources, collapsedResourceId);
                expanded = BitmapFactory.decodeResource(resources, expandedResourceId);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new Pair<Bitmap,Bitmap>(collapsed, expanded);
    }
}
