/*
 * Wraps an SQLite table holding one row per queued notification, keyed by the caller's
 * notification id. A NotificationDatabase instance must be opened before any query, insert, update
 * or delete, and closed afterwards; each open builds a fresh helper and writable connection. The
 * Columns constants give both the column names and their positions in the projections used by the
 * query methods, so callers read cursors by index. Raising the schema version drops and recreates
 * the table, discarding everything queued.
 */
package com.meldelix.sdk.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.core.util.Log;

public class NotificationDatabase {
    private static final String TAG = "NotificationDatabase";

    /**
     * Each index is valid only for cursors whose projection lists the columns in this exact order,
     * as all three query methods here do.
     */
    public static final class Columns {
        public static final String _ID = "_id";
        public static final int _ID_IDX = 0;        
        public static final String TITLE = "title";
        public static final int TITLE_IDX = 1;
        public static final String CONTENT = "content";
        public static final int CONTENT_IDX = 2;
        public static final String TICKER = "ticker";
        public static final int TICKER_IDX = 3;
        public static final String TIME_MILLIS = "time_millis";        
        public static final int TIME_MILLIS_IDX = 4;
        public static final String ICON_ID = "icon_id";
        public static final int ICON_ID_IDX = 5;                
        public static final String USER_DATA = "user_data";
        public static final int USER_DATA_IDX = 6;
        public static final String SEND_KEY = "send_key";
        public static final int SEND_KEY_IDX = 7;
        public static final String INCENTIVE_KEY = "incentive";
        public static final int INCENTIVE_KEY_IDX = 8;
        public static final String RICH_PN_IMAGE = "rich_pn_key";
        public static final int RICH_PN_IMAGE_IDX = 9;
        public static final String HEADER_TEXT = "subject";
        public static final int HEADER_TEXT_IDX = 10;
    }

    private final Context mContext;

    /**
     * Because _id is INTEGER PRIMARY KEY, the caller's notification id becomes the row id, which
     * allows at most one row per id.
     */
    public static final String CREATE_DATABASE = 
        "CREATE TABLE notifications(_id INTEGER PRIMARY KEY,"+
        "title TEXT, content TEXT, ticker TEXT, time_millis LONG, icon_id INTEGER, user_data INTEGER, send_key TEXT, incentive TEXT"
        + ", rich_pn_key TEXT, subject TEXT);";

    private static final String NOTIFICATIONS = "notifications";
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "notifications.db";
        /**
         * Any increase here triggers onUpgrade on the next open, and that drops all pending
         * notifications.
         */
        private static final int DATABASE_VERSION = 8;

        public DatabaseHelper(Context context) {
            super(context,DATABASE_NAME,null,DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(NotificationDatabase.CREATE_DATABASE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            Log.v(TAG,"Upgrading notifications database from version " + oldVersion + " to "
                  + newVersion + ", which will destroy all old data");
            // The table is dropped and then rebuilt from CREATE_DATABASE, so no rows survive an
            // upgrade.
            db.execSQL("DROP TABLE IF EXISTS "+NOTIFICATIONS);
            onCreate(db);
        }
    }    

    /**
     * Both fields are null until open is called, and neither is usable after close.
     */
    private SQLiteOpenHelper mOpenHelper;
    private SQLiteDatabase mDb;

    public NotificationDatabase(Context context) {
        this.mContext = context;
    }

    /**
     * getWritableDatabase creates the file via onCreate, or rebuilds it via onUpgrade, when
     * needed, so the first open after install or a version bump also sets up the schema.
     */
    public NotificationDatabase open() throws SQLException {
        mOpenHelper = new DatabaseHelper(mContext);
        mDb = mOpenHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the helper and the connection it opened. The same instance must be opened again
     * before further use.
     */
    public void close() {
        mOpenHelper.close();
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails, for example when a row with
     * this _id already exists. NotificationCenter checks for an existing row first to avoid that.
     */
    public long insertNotification(int id, String title, String content, String ticker, long timeMillis, int iconId, String userData, String deepLink, String incentiveType, String richPn, String header) {
        ContentValues initialValues = createContentValues(id, title, content, ticker, timeMillis, iconId, userData, deepLink, incentiveType, richPn, header);
        return mDb.insert(NOTIFICATIONS,null,initialValues);
    }

    public int updateNotification(int id, String title, String content, String ticker, long timeMillis, int iconId, String userData, String deepLink, String incentiveType, String richPn, String header) {
        ContentValues args = createContentValues(id, title, content, ticker, timeMillis, iconId, userData, deepLink, incentiveType, richPn, header);
        // Matches on the primary key, so at most one row changes and the return value is 0 or 1.
        int numUpdated = mDb.update(NOTIFICATIONS, args, Columns._ID+"="+id, null);
        return numUpdated;
    }

    /**
     * Returns true only if a row with this id was actually removed.
     */
    public boolean deleteNotification(long rowId) {
        return mDb.delete(NOTIFICATIONS,Columns._ID+"="+rowId,null) > 0;
    }

    public boolean deleteAllNotifications() {
        return mDb.delete(NOTIFICATIONS,null,null) > 0;
    }

    /**
     * The cursor is moved to its first row so a caller can read fields directly. getCount is 0
     * when no row has this id.
     */
    public Cursor getNotification(int id) {
        Cursor cursor = mDb.query(NOTIFICATIONS,
                                  new String[] {Columns._ID, Columns.TITLE, Columns.CONTENT, Columns.TICKER, Columns.TIME_MILLIS, Columns.ICON_ID,
                                      Columns.USER_DATA, Columns.SEND_KEY, Columns.INCENTIVE_KEY, Columns.RICH_PN_IMAGE, Columns.HEADER_TEXT},
                                  Columns._ID+"="+id, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Sorted ascending by time_millis, so the positioned first row is the notification with the
     * smallest stored delay.
     */
    public Cursor getNextNotification() {
        Cursor cursor = mDb.query(NOTIFICATIONS,
                                  new String[] {Columns._ID, Columns.TITLE, Columns.CONTENT, Columns.TICKER, Columns.TIME_MILLIS, Columns.ICON_ID,
                                      Columns.USER_DATA, Columns.SEND_KEY, Columns.INCENTIVE_KEY, Columns.RICH_PN_IMAGE, Columns.HEADER_TEXT},
                                  null, null, null, null, Columns.TIME_MILLIS);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;        
    }

    /**
     * Ordered by _id and left before the first row, so callers iterate with moveToNext.
     */
    public Cursor getAllNotifications() {
        return mDb.query(NOTIFICATIONS,
                         new String[] {Columns._ID, Columns.TITLE, Columns.CONTENT, Columns.TICKER, Columns.TIME_MILLIS, Columns.ICON_ID, Columns.USER_DATA, 
                             Columns.SEND_KEY, Columns.INCENTIVE_KEY, Columns.RICH_PN_IMAGE, Columns.HEADER_TEXT},
                         null, null, null, null, Columns._ID);
    }

    /**
     * Includes _id so that both insert and update write the caller's id as the primary key.
     */
    public ContentValues createContentValues(int id, String title, String content, String ticker, long timeMillis, int iconId, String userData, String deepLink, String incentiveType, String richPn, String header) {
        ContentValues values = new ContentValues();
        values.put(Columns._ID, id);
        values.put(Columns.TITLE, title);
        values.put(Columns.CONTENT, content);
        values.put(Columns.TICKER, ticker);
        values.put(Columns.TIME_MILLIS, timeMillis);
        values.put(Columns.ICON_ID, iconId);
        values.put(Columns.USER_DATA, userData);
        values.put(Columns.SEND_KEY, deepLink);
        values.put(Columns.INCENTIVE_KEY, incentiveType);
        values.put(Columns.RICH_PN_IMAGE, richPn);
        values.put(Columns.HEADER_TEXT, header);
        return values;
    }

}
