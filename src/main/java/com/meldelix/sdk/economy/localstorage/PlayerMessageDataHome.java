/*
 * Keeps the player's messages in a local SQLite table, one row per message holding its code and
 * its JSON text. setPlayerMessages replaces the whole table in one transaction, and
 * getPlayerMessages reads the rows back in insertion order. The acknowledge and digest methods
 * each read one message's JSON by code, set one field and write the text back. Every query goes
 * through mDatabase, which is inherited from DataHome, while the constructor only sets
 * mDatabaseHelper.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the player's messages (player_messages.db), each as its JSON form keyed by its code.
 */
class PlayerMessageDataHome extends DataHome implements LocalStorageConstants {
    private static final String LOG_TAG = PlayerMessageDataHome.class.getSimpleName();
    private static final String TABLE = "player_messages";

    private static class PlayerMessageDbHelper extends SQLiteOpenHelper {
        public PlayerMessageDbHelper(Context context) {
            // Version 1 with an empty onUpgrade: raising the version would run no migration, so an
            // existing table keeps its current columns.
            super(context, "player_messages.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The AUTOINCREMENT pk gives the insertion order that getPlayerMessages sorts by; code
            // carries no unique constraint, so nothing here stops two rows sharing a code.
            DataHome.createTable(db, TABLE, "CREATE TABLE " + TABLE
                    + "(pk INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, message TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public PlayerMessageDataHome(Context context) {
        mDatabaseHelper = new PlayerMessageDbHelper(context);
    }

    public List<PlayerMessage> getPlayerMessages() {
        List<PlayerMessage> messages = new ArrayList<PlayerMessage>();
        // Ordering by pk returns the messages in the order setPlayerMessages inserted them.
        Cursor cursor = mDatabase.query(TABLE, null, null, null, null, null, "pk ASC");
        try {
            while (cursor.moveToNext()) {
                try {
                    messages.add(PlayerMessage.fromJsonString(cursor.getString(cursor.getColumnIndex("message"))));
                } catch (JSONException e) {
                    EconomyLog.e(LOG_TAG, "Could not read a stored player message", e);
                }
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    /**
     * Replaces all stored messages.
     */
    public boolean setPlayerMessages(List<PlayerMessage> messages) {
        boolean success = true;
        mDatabase.beginTransaction();
        try {
            // The delete and the inserts share one transaction: if any step throws,
            // setTransactionSuccessful is never reached and endTransaction rolls back, leaving the
            // previous messages in place. An empty list leaves the table empty.
            mDatabase.delete(TABLE, null, null);
            for (PlayerMessage message : messages) {
                ContentValues values = new ContentValues();
                values.put("code", message.getCode());
                values.put("message", message.toJsonString());
                mDatabase.insert(TABLE, null, values);
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not write player messages to local database", e);
            success = false;
        } finally {
            mDatabase.endTransaction();
        }
        return success;
    }

    /**
     * @return true when a stored message with the code was marked acknowledged
     */
    public boolean acknowledgePlayerMessage(String code) {
        // Returns false when no row has the code or its stored JSON cannot be parsed; otherwise
        // the result is whether the write touched a row.
        JSONObject json = getMessageJson(code);
        if (json == null) {
            return false;
        }
        try {
            json.put("acknowledged", true);
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not acknowledge player message " + code, e);
            return false;
        }
        return updateMessageJson(code, json);
    }

    public boolean updatePlayerMessageEconomyDigest(String code, String economyDigest) {
        JSONObject json = getMessageJson(code);
        if (json == null) {
            return false;
        }
        try {
            json.put("economyDigest", economyDigest);
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not update economy digest of player message " + code, e);
            return false;
        }
        return updateMessageJson(code, json);
    }

    private JSONObject getMessageJson(String code) {
        // The query has no ordering, so with duplicate codes moveToFirst picks whichever matching
        // row comes first.
        Cursor cursor = mDatabase.query(TABLE, null, "code = ?", new String[] { code }, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return new JSONObject(cursor.getString(cursor.getColumnIndex("message")));
            }
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not read stored player message " + code, e);
        } finally {
            cursor.close();
        }
        return null;
    }

    private boolean updateMessageJson(String code, JSONObject json) {
        ContentValues values = new ContentValues();
        values.put("message", json.toString());
        // The update hits every row with the code, so duplicates all receive this JSON; the result
        // is true when at least one row changed.
        return mDatabase.update(TABLE, values, "code = ?", new String[] { code }) > 0;
    }
}
