/*
 * Mirrors a list of goods in a local SQLite table in goods.db, where a good is identified by its
 * code. setGoods reconciles an incoming list against the stored rows inside one transaction:
 * deleted goods are removed, unknown codes are inserted and changed ones are rewritten, with an
 * option to clear the stored goods first. getGoods and clearGoods read or empty the table. The
 * private insert, remove and update helpers open no transaction of their own and run inside the
 * caller's.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GoodsDataHome extends DataHome implements LocalStorageConstants {
    private static final String LOG_TAG = GoodsDataHome.class.getSimpleName();

    private static class GoodsDbHelper extends SQLiteOpenHelper {

        public GoodsDbHelper(Context context) {
            super(context, "goods.db", (SQLiteDatabase.CursorFactory) null, 23);
        }

        public void onCreate(SQLiteDatabase db) {
            DataHome.createTable(db, "goods", GoodsDataHome.getCreateGoodsTableStatement());

            alterTablesOnCreation(db);
        }

        public void alterTablesOnCreation(SQLiteDatabase db) {
            // Override me for any db upgrades you need on creation, static or not
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only schemas older than version 4 are dropped and recreated, which loses all stored
            // goods; later versions keep their rows.
            if (oldVersion < 4) {
                DataHome.dropTable(db, "goods");

                DataHome.createTable(db, "goods", GoodsDataHome.getCreateGoodsTableStatement());
            }
        }
    }

    public GoodsDataHome(Context context) {
        mDatabaseHelper = new GoodsDbHelper(context);
    }

    // Goods

    private static String getCreateGoodsTableStatement() {
        StringBuilder sqlCommand = new StringBuilder();

        // code has no UNIQUE constraint, so keeping one row per code depends on setGoods checking
        // the map before it inserts.
        sqlCommand.append("CREATE TABLE ")
                .append("goods")
                .append("(")
                .append("pk")
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("code")
                .append(" TEXT, ")
                .append("name")
                .append(" TEXT, ")
                .append("type")
                .append(" TEXT, ")
                .append("durable")
                .append(" INTEGER, ")
                .append("x_data")
                .append(" TEXT")
                .append(")");

        return sqlCommand.toString();
    }

    private void insertGood(Good good) {
        ContentValues contentValues = ModelConversionHelper.getContentValues(good);

        mDatabase.insert("goods", null, contentValues);
    }

    private void removeGood(Good good) {
        // Deletes every row with this code, duplicates included.
        String whereClause = "code = ?";
        String[] whereArgs = {good.getCode()};

        mDatabase.delete("goods", whereClause, whereArgs);
    }

    private void updateGood(Good good) {
        ContentValues values = ModelConversionHelper.getContentValues(good);

        String whereClause = "code = ?";
        String[] whereArgs = {good.getCode()};

        mDatabase.update("goods", values, whereClause, whereArgs);
    }

    public List<Good> getGoods() {
        List<Good> goods = new ArrayList<Good>();
        // No ordering clause, so goods come back in SQLite's row order; an empty table gives an
        // empty list.
        Cursor cursor = mDatabase.query("goods", null, null, null, null, null, null);

        try {
            while (cursor.moveToNext()) {
                Good parsedGood = ModelConversionHelper.getGood(cursor);
                goods.add(parsedGood);
            }
        } finally {
            cursor.close();
        }
        return goods;
    }

    /**
     * Returns true only when the delete ran without an exception; any failure rolls back and gives
     * false.
     */
    public Boolean clearGoods() {
        mDatabase.beginTransaction();
        boolean result = false;

        try {
            mDatabase.delete("goods", null, null);
            mDatabase.setTransactionSuccessful();
            result = true;
        } catch (Exception ex) {
            EconomyLog.e(LOG_TAG, "Could not clear the local goods database", ex);
        } finally {
            mDatabase.endTransaction();
        }
        return result;
    }

    public boolean setGoods(List<Good> goods, boolean wipe) {
        boolean success = true;
        mDatabase.beginTransaction();
        try {
            // get goods from local sql-lite and put in hash lookup by code
            Map<String,Good> remaining = new HashMap<String,Good>();
            // If two stored rows share a code, the map keeps the one read last, but removals still
            // reach both because they delete by code.
            List<Good> existingGoods = getGoods();
            for (Good existingGood : existingGoods) {
                remaining.put(existingGood.getCode(), existingGood);
            }

            // wipe if told to
            if (wipe) {
                // Each stored code is deleted; with the map then empty, every incoming good that
                // is not deleted goes through insertGood.
                for (Good good : remaining.values())
                    removeGood(good);
                remaining.clear();
            }

            // Stored goods missing from the incoming list are left untouched unless wipe was set.
            // Example: stored {a, b} and given [a changed, c, b deleted] means a is updated, c
            // inserted and b removed.
            for (Good good : goods) {
                if (good.isDeleted()) {
                    EconomyLog.w(LOG_TAG, "GOODS REMOVE DELETED " + good.getCode());
                    removeGood(good);
                    remaining.remove(good.getCode());
                } else {
                    Good match = remaining.get(good.getCode());
                    // A code not in the map is inserted, and an exact match is skipped, so
                    // re-sending an unchanged list writes nothing.
                    if (match == null) {
                        // Not stored yet, insert it into db
                        insertGood(good);
                    } else if (!good.isExactMatch(match)) {
                        // Just update good.
                        updateGood(good);
                        remaining.remove(good.getCode());
                    }
                }
            }

            // Any exception from getGoods or a write skips this call, so endTransaction rolls back
            // all changes and false is returned.
            mDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            EconomyLog.e(LOG_TAG, "Could not write goods to local database", ex);
            success = false;
        } finally {
            // commit or roll back
            mDatabase.endTransaction();
        }
        return success;
    }
}
