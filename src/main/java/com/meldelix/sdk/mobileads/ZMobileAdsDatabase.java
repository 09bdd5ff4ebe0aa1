/*
 * Holds the events in one table, where each row stores the event name, its parameters as JSON
 * text, an attempt count and a pending flag of 0 or 1. New rows start non-pending. Marking rows
 * pending, reading only non-pending rows, deleting only pending rows and clearing the flag let a
 * caller claim events, remove them once sent, and release them otherwise. mDatabase is set only
 * between open() and close(), so every query method needs open() first. The update and delete
 * methods match rows by the event's id and skip events that have none.
 */
package com.meldelix.sdk.mobileads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SQLite store of report events. Each use runs open(), the work, setTransactionSuccessful()
 * when it went well, then close(): the work is one transaction, rolled back unless marked
 * successful.
 */
class ZMobileAdsDatabase extends SQLiteOpenHelper {
    private static final String LOG_TAG = ZMobileAdsDatabase.class.getSimpleName();

    private static final String DATABASE_NAME = "zmobileads.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_EVENTS = "events";
    /**
     * AUTOINCREMENT keeps SQLite from reusing a deleted row's id, so a stale id cannot match a
     * newer row.
     */
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_PARAMS = "params";
    private static final String COLUMN_ATTEMPTS = "attempts";
    private static final String COLUMN_PENDING = "pending";

    /**
     * Null outside open() and close().
     */
    private SQLiteDatabase mDatabase;

    ZMobileAdsDatabase(Context context) {
        // The application context is used, so the helper does not hold on to an activity.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_EVENTS + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_NAME + " TEXT NOT NULL, "
                + COLUMN_PARAMS + " TEXT NOT NULL, "
                + COLUMN_ATTEMPTS + " INTEGER NOT NULL DEFAULT 0, "
                + COLUMN_PENDING + " INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Opens the database and begins a transaction.
     */
    void open() {
        // On first use this runs onCreate and makes the table.
        mDatabase = getWritableDatabase();
        // Nothing done before close() is committed unless setTransactionSuccessful is called in
        // between.
        mDatabase.beginTransaction();
    }

    void setTransactionSuccessful() {
        mDatabase.setTransactionSuccessful();
    }

    /**
     * Ends the transaction begun by open() and closes the database.
     */
    @Override
    public synchronized void close() {
        if (mDatabase != null) {
            // Commits if the transaction was marked successful, and rolls back otherwise.
            mDatabase.endTransaction();
            mDatabase = null;
        }
        super.close();
    }

    /**
     * Returns the new row id, or -1 when the insert failed.
     */
    long insertEvent(AdEvent event) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, event.getName());
        // Stored as JSON text and parsed back by getAllNonPendingEvents.
        values.put(COLUMN_PARAMS, event.getParameters().toString());
        values.put(COLUMN_ATTEMPTS, event.getAttemptCount());
        // New rows are non-pending, so the next getAllNonPendingEvents returns them.
        values.put(COLUMN_PENDING, 0);
        return mDatabase.insert(TABLE_EVENTS, null, values);
    }

    /**
     * Deletes the given events where they are pending; returns how many rows went.
     */
    int deletePendingEvents(List<AdEvent> events) {
        int deleted = 0;
        for (AdEvent event : events) {
            if (event.getId() != null) {
                // The pending condition keeps a row whose flag was reset in the meantime. The id
                // is the primary key, so each call removes at most one row: three events, one
                // without an id and two pending rows, return 2.
                deleted += mDatabase.delete(TABLE_EVENTS, COLUMN_ID + " = ? AND " + COLUMN_PENDING + " = 1",
                        new String[]{String.valueOf(event.getId())});
            }
        }
        return deleted;
    }

    List<AdEvent> getAllNonPendingEvents() {
        List<AdEvent> events = new ArrayList<AdEvent>();
        // Rows come oldest first by id; the column order here fixes the cursor indexes 0 to 3 used
        // below.
        Cursor cursor = mDatabase.query(TABLE_EVENTS,
                new String[]{COLUMN_ID, COLUMN_NAME, COLUMN_PARAMS, COLUMN_ATTEMPTS},
                COLUMN_PENDING + " = ?", new String[]{"0"}, null, null, COLUMN_ID);
        try {
            while (cursor.moveToNext()) {
                JSONObject params;
                try {
                    params = new JSONObject(cursor.getString(2));
                } catch (JSONException e) {
                    AdLog.e(LOG_TAG, "Stored event has unreadable parameters", e);
                    // An unreadable row is still returned, with empty parameters, rather than
                    // ending the read.
                    params = new JSONObject();
                }
                events.add(new AdEvent(cursor.getLong(0), cursor.getString(1), params, cursor.getInt(3)));
            }
        } finally {
            // In finally, so the cursor is closed even if building an event throws.
            cursor.close();
        }
        return events;
    }

    /**
     * Sets the pending flag of the given events; a null list sets it on every event.
     */
    void updatePendingOnEvents(List<AdEvent> events, boolean pending) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PENDING, pending ? 1 : 0);
        // A null list resets or sets the flag on every row in a single update.
        if (events == null) {
            mDatabase.update(TABLE_EVENTS, values, null, null);
        } else {
            for (AdEvent event : events) {
                if (event.getId() != null) {
                    mDatabase.update(TABLE_EVENTS, values, COLUMN_ID + " = ?",
                            new String[]{String.valueOf(event.getId())});
                }
            }
        }
    }

    /**
     * Stores the attempt counts of the given events; returns how many rows were updated.
     */
    long updateEventAttemptCount(List<AdEvent> events) {
        long updated = 0;
        for (AdEvent event : events) {
            if (event.getId() != null) {
                ContentValues values = new ContentValues();
                // Writes the count the event object already holds; this method does not increment
                // it.
                values.put(COLUMN_ATTEMPTS, event.getAttemptCount());
                updated += mDatabase.update(TABLE_EVENTS, values, COLUMN_ID + " = ?",
                        new String[]{String.valueOf(event.getId())});
            }
        }
        return updated;
    }
}
