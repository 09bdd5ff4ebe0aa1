/*
 * Persists tracking events in a local queue table in event.db until they are deleted. Each write
 * (add, update, delete, wipe) runs in its own transaction while holding mEventDatabaseLock. The
 * readers take the lock only to start their query and then parse the rows outside it. getEvents
 * returns at most 100 parsed events, getAllEventsInQueue returns every row that parses, and the
 * delete methods remove rows matching identifier, type and classification.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.TrackingEvent;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

class EventTrackingDataHome extends DataHome implements LocalStorageConstants {
    private static final String LOG_TAG = EventTrackingDataHome.class.getSimpleName();

    private static class EventTrackingDbHelper extends SQLiteOpenHelper {

        public EventTrackingDbHelper(Context context) {
            super(context, "event.db", (SQLiteDatabase.CursorFactory) null,
                    23);
        }

        private static String getCreateEventQueueTableStatement() {
            StringBuilder sqlCommand = new StringBuilder();

            sqlCommand.append("CREATE TABLE ")
                    .append("event_queue")
                    .append("(")
                    .append("pk")
                    .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                    .append("event_identifier")
                    .append(" TEXT, ")
                    .append("event_type")
                    .append(" TEXT, ")
                    .append("event_classification")
                    .append(" TEXT, ")
                    .append("x_data")
                    .append(" TEXT")
                    .append(")");

            return sqlCommand.toString();
        }

        public void onCreate(SQLiteDatabase db) {
            DataHome.createTable(db, "event_queue", getCreateEventQueueTableStatement());

            alterTablesOnCreation(db);
        }

        public void alterTablesOnCreation(SQLiteDatabase db) {
            // Override me for any db upgrades you need on creation, static or not
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Files older than 23 get the queue table created here, while onCreate covers new
            // files; no other version does anything.
            if (oldVersion < 23) {
                DataHome.createTable(db, "event_queue", getCreateEventQueueTableStatement());
            }
        }
    }

    /**
     * Guards every write and the start of every query on this instance; it belongs to the
     * instance, so two EventTrackingDataHome objects do not exclude each other.
     */
    private final Object mEventDatabaseLock = new Object();

    public EventTrackingDataHome(Context context) {
        mDatabaseHelper = new EventTrackingDbHelper(context);
    }

    public int sizeOfEventsQueue() {
        // Counts by loading and parsing every row, so it costs a full table read, and rows whose
        // JSON fails to parse are not counted.
        List<TrackingEvent> events = getAllEventsInQueue();
        return events.size();
    }

    public boolean addEventToQueue(TrackingEvent trackingEvent) {
        boolean result = false;
        synchronized (mEventDatabaseLock) {
            mDatabase.beginTransaction();
            try {
                ContentValues contentValues = ModelConversionHelper.getContentValues(trackingEvent);
                // insert returns the new row id, or -1 when the row could not be written.
                long key = mDatabase.insert("event_queue", null, contentValues);


                // The transaction is marked successful before the key is checked, so it commits
                // even when insert returned -1, and the method then reports false.
                mDatabase.setTransactionSuccessful();

                if (key > 0) {
                    result = true;
                }

            } catch (Exception ex) {
                EconomyLog.e(LOG_TAG, "Could not insert event into queue");
            } finally {
                mDatabase.endTransaction();
            }
            return result;
        }
    }

    public boolean updateEventInQueue(TrackingEvent trackingEvent) {
        boolean result = true;
        synchronized (mEventDatabaseLock) {
            mDatabase.beginTransaction();
            try {
                ContentValues contentValues = ModelConversionHelper.getContentValues(trackingEvent);

                String whereClause = "event_identifier = ?";
                String[] whereArgs = {trackingEvent.getIdentifier()};
                // Matches on event_identifier alone, so every row sharing that identifier gets the
                // new values; zero matched rows gives false.
                long rowsAffected = mDatabase.update("event_queue", contentValues, whereClause, whereArgs);

                mDatabase.setTransactionSuccessful();

                if (rowsAffected <= 0) {
                    result = false;
                }
            } catch (Exception ex) {
                EconomyLog.e(LOG_TAG, "Could not insert event into queue");
                result = false;
            } finally {
                mDatabase.endTransaction();
            }
            return result;
        }
    }

    public List<TrackingEvent> getEvents() {
        List<TrackingEvent> events = new ArrayList<TrackingEvent>();
        int iterator = 0;
        Cursor cursor;
        synchronized (mEventDatabaseLock) {
            // Only issuing the query happens under the lock; the rows are read after the lock is
            // released.
            cursor = mDatabase.query("event_queue", null, null, null, null, null, null);
        }

        // at most 100 events per call
        try {
            // No ORDER BY is given, so the batch follows SQLite's row order. Rows that fail JSON
            // parsing are logged and skipped without counting toward the 100: for example, 105
            // rows with 3 bad ones still yield 100 events.
            while (cursor.moveToNext() && iterator < 100) {
                try {
                    TrackingEvent event = ModelConversionHelper.getTrackingEvent(cursor);
                    events.add(event);
                    iterator++;
                } catch (JSONException e) {
                    EconomyLog.e(LOG_TAG, "Error parsing JSON for event tracking", e);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return events;
    }


    public List<TrackingEvent> getAllEventsInQueue() {
        List<TrackingEvent> events = new ArrayList<TrackingEvent>();
        Cursor cursor;
        synchronized (mEventDatabaseLock) {
            cursor = mDatabase.query("event_queue", null, null, null, null, null, null);
        }
        try {
            // Same parsing as getEvents but with no cap, so a large queue is held in memory at
            // once.
            while (cursor.moveToNext()) {
                try {
                    TrackingEvent event = ModelConversionHelper.getTrackingEvent(cursor);
                    events.add(event);
                } catch (JSONException e) {
                    EconomyLog.e(LOG_TAG, "Error parsing JSON for event tracking", e);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return events;
    }

    public boolean deleteEventsInQueue(List<TrackingEvent> events) {
        boolean result = true;
        boolean hadEvents = false;
        // stops deleting after the first failure; an empty list counts as failure
        for (TrackingEvent event : events) {
            // Each delete runs in its own transaction. So with [a, b, c] where b matches no row, a
            // stays deleted, c is never attempted, and false is returned.
            result = result && deleteEventInQueue(event);
            hadEvents = true;
        }

        return result && hadEvents;
    }

    public boolean deleteEventInQueue(TrackingEvent event) {
        return deleteEventInQueue(event.getIdentifier(), event.getEventNameString(), event.getClassificationString());
    }

    public boolean deleteEventInQueue(String identifier, String eventName, String classification) {

        boolean result = false;
        synchronized (mEventDatabaseLock) {
            mDatabase.beginTransaction();

            try {
                // All three columns must match; more than one row may be removed, and true means
                // at least one was.
                String whereClause = "event_classification = ? AND " +
                        "event_type = ? AND " +
                        "event_identifier = ?";

                String [] whereArgs = {classification, eventName, identifier};
                int rowsAffected = mDatabase.delete("event_queue", whereClause, whereArgs);

                mDatabase.setTransactionSuccessful();

                if (rowsAffected > 0){
                    result = true;
                }
            } catch (Exception ex) {
                EconomyLog.e(LOG_TAG, "Could not delete event from local db", ex);
                result = false;
            } finally {
                mDatabase.endTransaction();
            }
            return result;
        }
    }

    /**
     * Empties the queue in one transaction; a failure is only logged, and because nothing is
     * returned the caller cannot tell whether rows remain.
     */
    public void wipe(){
        synchronized (mEventDatabaseLock) {
            mDatabase.beginTransaction();
            try {
                // Delete all records
                mDatabase.delete("event_queue", null, null);
                mDatabase.setTransactionSuccessful();
            } catch (Exception ex) {
                // Log the error, and continue
                EconomyLog.e(LOG_TAG, "Could not wipe transaction records db", ex);
            } finally {
                mDatabase.endTransaction();
            }
        }
    }
}
