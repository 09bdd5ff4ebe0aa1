/*
 * Queues local notifications described as key/value maps, stores each one as a row in
 * NotificationDatabase keyed by its notification id, and reads the queue back in the same map
 * form. Every path that stores a notification then calls
 * SystemNotificationChannel.scheduleNextNotification, so scheduling always sees the row just
 * written. Delays arrive in seconds, are stored in milliseconds, and are divided back to seconds
 * when read. The deprecated entry points take positional arguments instead of a map and end in the
 * same store-then-schedule sequence.
 */
package com.meldelix.sdk.notifications;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.ResourceIdUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationCenter {

    private static final String TAG = "NotificationCenter";

    /**
     * The only channel value postNotification acts on; any other value in the channels array just
     * logs a warning.
     */
    public static final int SYSTEM_NOTIFICATION_CHANNEL = 1;    // Show in notification bar

    // Keys in posted notification Map
    public static final String TITLE_TEXT = "titleText";
    public static final String CONTENT_TEXT = "contentText";
    public static final String HEADER_TEXT = "subject";
    public static final String TICKER_TEXT = "tickerText";
    public static final String TIME_IN_SECONDS = "timeInSecs";
    public static final String SEND_KEY = "sendKey";
    public static final String USER_DATA = "userData";
    public static final String NOTIF_ID = "notifId";

    public static final String INCENTIVE_KEY = "incentive";

    public static final String RICH_PN_IMAGE = "richPNImage";

    /* Two ways to specify an icon resource object
     * (1) icon id:
     *          ICON_ID is a String key pointing to an Integer (returned by Resource.getIdentifier())
     * (2) class name and resource name:
     *          ICON_CLASS_NAME is a String key pointing to a String containing the class name. e.g., "com.mydomain.mygame.R$drawable"
     *          ICON_NAME is a String key pointing to a String containing the icon resource name. e.g., "mgtg_icon"
     */
    public static final String ICON_ID = "icon";
    public static final String ICON_CLASS_NAME = "iconClassName";
    public static final String ICON_NAME = "iconName";


    /**
     * Channels are walked from last to first, and each entry equal to SYSTEM_NOTIFICATION_CHANNEL
     * stores and schedules the notification once, with the delay converted from seconds to
     * milliseconds (60 becomes 60000), an empty incentive type and no user data.
     */
    @Deprecated
    public static void postNotification(Context context, int iconId, String titleText, String contentText, String tickerText, long timeInSecs, int[] channels, int notifId, String deepLink, String richPn, String headerText) {
        for (int i=channels.length-1; i>=0; i--) {
            int channel = channels[i];
            switch (channel) {
                case SYSTEM_NOTIFICATION_CHANNEL: {
                    postSystemNotification(context,iconId,titleText,contentText,tickerText,timeInSecs * 1000L,notifId,deepLink, "", richPn, headerText);
                    break;
                }
                default: {
                    Log.w(TAG, "Channel specified not supported yet!");
                }
            }
        }
    }

    /**
     * The delay is already in milliseconds here, and user data is always stored as null.
     */
    @Deprecated
    public static void postSystemNotification(Context context, int iconId, String title, String content, String tickerText, long delayMillis, int idx, String deepLink, String incentiveType, String richPn, String header) {
        storeInDatabase(context, iconId, title, content, tickerText, delayMillis, idx, null, deepLink, incentiveType, richPn, header);        
        SystemNotificationChannel.scheduleNextNotification(context);
    }

    /**
     * Text values must be Strings or absent, because they are cast directly. Numeric values (icon,
     * time, id) may be of any type whose toString parses as a number, so "30" and 30 both work,
     * while a non-numeric value throws NumberFormatException.
     */
    public static void queueNotification(Context context, Map<String,Object> params) {

        int iconId = 0;
        // An explicit icon id takes precedence. The class/name pair is used only when both keys
        // are present, and if neither form is given the icon id stays 0.
        if (params.containsKey(ICON_ID)) {
            // if icon id is specified, use with high priority
            iconId = Integer.valueOf(params.get(ICON_ID).toString());
        } else if (params.containsKey(ICON_CLASS_NAME) && params.containsKey(ICON_NAME)) {
            String className = (String) params.get(ICON_CLASS_NAME);
            String iconName = (String) params.get(ICON_NAME);
            try {
                // Any failure to resolve the named resource is logged and the icon falls back to 0
                // rather than aborting the queueing.
                iconId = ResourceIdUtil.getResourceId(className, iconName);
            } catch (Exception e) {
                Log.d(TAG, "no resource in the classname " + className + "with resource name" + iconName + " found", e);
                iconId = 0;
            }
        }
        String title = (String) params.get(TITLE_TEXT);
        String content = (String) params.get(CONTENT_TEXT);
        String ticker = (String) params.get(TICKER_TEXT);
        long delayMillis = 0;
        // A delay of "45" seconds becomes 45000 ms. Without the key the delay is 0.
        if (params.containsKey(TIME_IN_SECONDS)) {
            delayMillis = Long.valueOf(params.get(TIME_IN_SECONDS).toString()) * 1000L;
        }
        int idx = 0;
        // Without NOTIF_ID every notification gets id 0, so successive id-less calls overwrite the
        // same stored row instead of adding new ones.
        if (params.containsKey(NOTIF_ID)) {
            idx = Integer.valueOf(params.get(NOTIF_ID).toString());        
        }
        String userData = (String) params.get(USER_DATA);
        String deepLink = (String) params.get(SEND_KEY);
        String incentiveType = (String) params.get(INCENTIVE_KEY);
        String richPn = (String) params.get(RICH_PN_IMAGE);
        String header = (String) params.get(HEADER_TEXT);
        storeInDatabase(context,iconId,title,content,ticker,delayMillis,idx,userData,deepLink, incentiveType, richPn, header);
        // Runs after storage so the newly written row is included when the next notification is
        // picked.
        SystemNotificationChannel.scheduleNextNotification(context);
    }

    public static void cancelAllScheduled(Context context) {
        SystemNotificationChannel.cancelAllScheduled(context);
    }

    /**
     * Performs an upsert keyed by idx: an existing row with that id is overwritten in full,
     * otherwise a new row is inserted. The database is opened and closed within this one call.
     */
    private static void storeInDatabase(Context context, int iconId, String title, String content, String tickerText, long delayMillis, int idx, String userData, String deepLink, String incentiveType, String richPn, String header)
    {
        NotificationDatabase db = new NotificationDatabase(context);
        try {
            db.open();
            // Prevent duplicates
            Cursor cursor = db.getNotification(idx);
            // getNotification returns a cursor with count 0 when no row has this id, so only a
            // count of at least one takes the update path.
            if (cursor != null && (cursor.getCount() >= 1)) {
                db.updateNotification(idx, title, content, tickerText, delayMillis, iconId, userData, deepLink, incentiveType, richPn, header);
            } else {
                //log the notif
                Log.d(TAG, " inserting into database values: " + iconId + "," + title + "," + content + "," + tickerText + "," + delayMillis + "," + idx + "," + deepLink + "," + richPn );
                db.insertNotification(idx, title, content, tickerText, delayMillis, iconId, userData, deepLink, incentiveType, richPn, header);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLException e) {
            // SQL failures are logged and swallowed, so the caller still goes on to schedule even
            // though nothing was stored.
            Log.e(TAG,"SQLException caught: "+e.getMessage());
        } finally {
            // Releases the database helper whether or not the write succeeded.
            db.close();
        }
    }

    /**
     * Returns one map per stored row, using the same keys queueNotification accepts. The list is
     * empty when the table is empty or the query fails.
     */
    public static List<Map<String,Object>> getQueuedNotifications(Context context)
    {
        List<Map<String,Object>> notifs = new ArrayList<Map<String,Object>>();
        NotificationDatabase db = new NotificationDatabase(context);
        try {
            db.open();

            Cursor cursor = db.getAllNotifications();
            // getAllNotifications does not pre-position its cursor, so the first moveToNext lands
            // on the first row.
            while (cursor.moveToNext()) {
                Map<String,Object> notif = new HashMap<String,Object>();
                // The numeric indexes match the projection order defined by the *_IDX constants in
                // NotificationDatabase.Columns.
                notif.put(TITLE_TEXT,cursor.getString(1));
                notif.put(CONTENT_TEXT,cursor.getString(2));
                notif.put(TICKER_TEXT,cursor.getString(3));
                // Integer division back to seconds drops any remainder, so 90500 ms reads back as
                // 90.
                notif.put(TIME_IN_SECONDS,cursor.getLong(4)/1000L);
                notif.put(NOTIF_ID,cursor.getInt(0));
                notif.put(USER_DATA,cursor.getString(6));
                notif.put(SEND_KEY,cursor.getString(7));
                notif.put(INCENTIVE_KEY, cursor.getString(8));
                notif.put(RICH_PN_IMAGE, cursor.getString(9));
                notif.put(HEADER_TEXT, cursor.getString(10));
                // The icon is returned as the already resolved id, never as the class/name pair it
                // may have been given as.
                notif.put(ICON_ID,cursor.getInt(5));
                notifs.add(notif);
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLException e) {
            Log.e(TAG,"SQLException caught: "+e.getMessage());
        } finally {
            db.close();
        }        
        return notifs;        
    }
}
