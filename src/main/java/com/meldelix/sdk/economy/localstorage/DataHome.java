package com.meldelix.sdk.economy.localstorage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.util.EconomyLog;

/**
 * Base of the economy's SQLite stores: each subclass sets mDatabaseHelper in its constructor;
 * mDatabase is set while the database is open.
 */
abstract class DataHome {
    private static final String LOG_TAG = DataHome.class.getSimpleName();

    protected SQLiteOpenHelper mDatabaseHelper;
    protected SQLiteDatabase mDatabase;

    static void createTable(SQLiteDatabase db, String tableName, String createStatement) {
        EconomyLog.d(LOG_TAG, "Creating table " + tableName);
        db.execSQL(createStatement);
    }

    static void dropTable(SQLiteDatabase db, String tableName) {
        EconomyLog.d(LOG_TAG, "Dropping table " + tableName);
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    /**
     * Opens the database for reading and writing, creating or upgrading it as needed.
     */
    public synchronized void openDatabase() {
        // Reopens after closeDatabase, or when the handle was closed some other way; otherwise the
        // open handle is reused.
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
    }

    public synchronized void closeDatabase() {
        if (mDatabase != null) {
            // Closing the helper closes the handle it gave out. Clearing mDatabase makes isOpen
            // false and lets openDatabase reopen.
            mDatabaseHelper.close();
            mDatabase = null;
        }
    }

    public synchronized boolean isOpen() {
        return mDatabase != null && mDatabase.isOpen();
    }
}
