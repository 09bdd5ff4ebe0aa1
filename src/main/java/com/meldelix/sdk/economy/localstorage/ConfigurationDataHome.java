/*
 * Keeps the configured currency list in a local SQLite table in config.db, with each row carrying
 * its list position as an ordinal so the list can be read back in order. The nested helper creates
 * the table for a new file and drops and recreates it when upgrading from a schema older than 4.
 * getCurrencies reads rows sorted by ordinal. setCurrencies writes a new list inside one
 * transaction, either rewriting every row or updating only the positions whose contents differ.
 * Both go through the mDatabase handle inherited from DataHome.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

class ConfigurationDataHome extends DataHome implements LocalStorageConstants {
    private static final String LOG_TAG = ConfigurationDataHome.class.getSimpleName();

    /**
     * Opens config.db at schema version 23; SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade when the stored version is lower.
     */
    private static class ConfigurationDbHelper extends SQLiteOpenHelper {
        public ConfigurationDbHelper(Context context) {
            super(context, "config.db", (SQLiteDatabase.CursorFactory) null,
                    23);
        }

        public void onCreate(SQLiteDatabase db) {
            DataHome.createTable(db, "config_currencies", ConfigurationDataHome.getCreateCurrenciesTableStatement());

            // Runs after the table has been created; the body shown here does nothing.
            alterTablesOnCreation(db);
        }

        public void alterTablesOnCreation(SQLiteDatabase db) {
            // Override me for any db upgrades you need on creation, static or not
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Only files older than version 4 are rebuilt, and the drop discards every stored
            // currency; versions 4 through 22 are left as they are.
            if (oldVersion < 4) {
                DataHome.dropTable(db, "config_currencies");

                DataHome.createTable(db, "config_currencies", ConfigurationDataHome.getCreateCurrenciesTableStatement());
            }
        }

    }

    public ConfigurationDataHome(Context context) {
        mDatabaseHelper = new ConfigurationDbHelper(context);
    }

    // Configuration Currencies

    private static String getCreateCurrenciesTableStatement() {
        StringBuilder sqlCommand = new StringBuilder();

        // ordinal holds the currency's index in the list given to setCurrencies; getCurrencies
        // sorts by it and updateCurrency matches on it.
        sqlCommand.append("CREATE TABLE ")
                .append("config_currencies")
                .append("(")
                .append("pk")
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("ordinal")
                .append(" INTEGER, ")
                .append("identifier")
                .append(" TEXT, ")
                .append("singular_name")
                .append(" TEXT, ")
                .append("plural_name")
                .append(" TEXT")
                .append(")");

        return sqlCommand.toString();
    }

    private void insertCurrency(Currency currency, int ordinal) {
        ContentValues contentValues = ModelConversionHelper.getContentValues(currency, ordinal);
        mDatabase.insert("config_currencies", null, contentValues);
    }

    private void updateCurrency(Currency currency, int ordinal) {
        ContentValues values = ModelConversionHelper.getContentValues(currency, ordinal);
        // Matches by ordinal rather than pk, so it relies on rows having been written with
        // ordinals 0..n-1, as setCurrencies does; if no row has that ordinal, nothing changes and
        // no exception is raised.
        mDatabase.update("config_currencies", values, "ordinal = ?", new String[]{""+ordinal});
    }

    public List<Currency> getCurrencies() {
        List<Currency> currencies = new ArrayList<Currency>(10);
        // Sorting by ordinal returns the order the list was stored in; an empty table yields an
        // empty list.
        Cursor cursor = mDatabase.query("config_currencies", null, null, null, null, null,
                "ordinal ASC");

        try {
            while (cursor.moveToNext()) {
                Currency currency = ModelConversionHelper.getCurrency(cursor);
                currencies.add(currency);
            }
        } finally {
            cursor.close();
        }
        return currencies;
    }

    public boolean setCurrencies(List<Currency> currencies) {
        boolean success = true;

        mDatabase.beginTransaction();
        try {

            // Read after beginTransaction, so the count comparison and the writes below work on
            // the same table state.
            List<Currency> existingCurrencies = getCurrencies();

            // count changed: wipe the table and insert everything again
            if (existingCurrencies.size() != currencies.size()) {
                // Example: 3 stored and 4 given means all 3 rows are deleted and 4 are inserted
                // with ordinals 0 to 3. An empty list against stored rows just clears the table.
                mDatabase.delete("config_currencies", null, null);
                for (int i = 0; i < currencies.size(); i++) {
                    Currency currency = currencies.get(i);
                    insertCurrency(currency, i);
                }
            }
            // otherwise only update currencies which needs updating
            else {
                for (int i = 0; i < currencies.size(); i++) {
                    // Counts are equal, so index i exists in both lists, and position i of the
                    // stored list is the i-th row by ordinal. Example: stored [A, B, C] and given
                    // [A, X, C] updates only ordinal 1.
                    Currency oldCurrency = existingCurrencies.get(i);
                    Currency newCurrency = currencies.get(i);
                    if (!oldCurrency.isExactMatch(newCurrency)) {
                        updateCurrency(newCurrency, i);
                    }
                }
            }

            // Reached only when no exception was thrown; otherwise endTransaction rolls back every
            // delete, insert and update, and false is returned.
            mDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            EconomyLog.e(LOG_TAG, "Could not write currencies to local database", ex);
            success = false;
        } finally {
            mDatabase.endTransaction();
        }

        return success;
    }
}
