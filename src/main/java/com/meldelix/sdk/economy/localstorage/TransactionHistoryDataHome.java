/*
 * Keeps the economy SDK's local transaction history in SQLite: transaction records, the purchase
 * and adjustment rows linked to them by transaction guid, a queue of pending item purchases keyed
 * by item id, and a table of seen virtual transaction identifiers. Each write except the
 * finished-record cleanup runs inside one SQLite transaction while holding the instance lock, so a
 * multi-table insert or delete commits whole or rolls back. Reads hold the lock only while issuing
 * the query and iterate the cursor outside it. The nested helper builds or migrates the schema and
 * raises a static flag when an upgrade needs receipts refreshed. Many methods log failures and
 * return false or null, but the record readers, the checkpoint query and the cleanup let
 * exceptions propagate.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

class TransactionHistoryDataHome extends DataHome implements LocalStorageConstants {

    private static final String LOG_TAG = TransactionHistoryDataHome.class.getSimpleName();

    /**
     * Static, so one value is shared by every instance in the process; only the helper's upgrade
     * path sets it, and no method here clears it.
     */
    private static boolean mNeedsReceiptUpdate = false;

    /**
     * Per-instance monitor serialising this object's use of mDatabase; Java monitors are
     * reentrant, so the private insert helpers can lock again while a public method already holds
     * it.
     */
    private final Object mTransactionHistoryDatabaseLock = new Object();

    /**
     * Each ALTER is wrapped on its own because SQLite throws when a column already exists, so this
     * step can run again on a schema that has either column without aborting creation or upgrade.
     */
    private static void execAlterPurchaseQueueTableStatement34(SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE purchase_queue ADD COLUMN tracking_id TEXT");
        } catch (SQLiteException sqlEx) {
            // ignored
        }

        try {
            database.execSQL("ALTER TABLE purchases ADD COLUMN tracking_identifier TEXT");
        } catch (SQLiteException sqlEx) {
            // ignored
        }
    }

    /**
     * Creates a whole new table rather than altering an existing one; it is reached from both
     * fresh creation and upgrade.
     */
    private static void execAlterDistinctVirtualTransactionsTableStatement32(SQLiteDatabase database) {
        createTable(database, "distinct_virtual_transactions", getCreateDistinctVirtualTransactionsTableStatement());
    }

    /**
     * Unlike the guarded step above, these statements are not wrapped, so an SQLiteException here
     * propagates out of onCreate or onUpgrade.
     */
    private static void execAlterTransactionRecordsTableStatement31(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE purchase_queue ADD COLUMN additional_properties TEXT");
        database.execSQL("ALTER TABLE purchases ADD COLUMN x_data TEXT");
    }

    private static void execAlterTransactionRecordsTableStatement30(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE transaction_records ADD COLUMN is_real INTEGER DEFAULT 0");
    }

    private static void execAlterTransactionRecordsTableStatement24(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE transaction_records ADD COLUMN integer_checkpoint INTEGER");
        database.execSQL("ALTER TABLE transaction_records ADD COLUMN track INTEGER");
    }

    private static void execAlterPurchasesTableStatement23(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE transaction_records ADD COLUMN receiver_zid_string TEXT");
    }

    private static void execAlterTransactionRecordsTableStatement17(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE transaction_records ADD COLUMN economy_digest VARCHAR(64)");
    }

    private static void execAlterPurchasesTableStatement17(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE transaction_records ADD COLUMN receiver_snid INTEGER");
        database.execSQL("ALTER TABLE transaction_records ADD COLUMN transfer INTEGER");
    }

    private static String getAlterPurchasesTableStatement16() {
        return "ALTER TABLE purchases ADD COLUMN variant_code TEXT";
    }

    /**
     * amount is NUMERIC, so SQLite stores values with numeric affinity; rows link to a transaction
     * only through transaction_guid, with no foreign key.
     */
    private static String getCreateAdjustmentRecordsTableStatement() {
        return "CREATE TABLE adjustment_records(pk INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "transaction_guid TEXT, type TEXT, identifier TEXT, amount NUMERIC)";
    }

    private static String getCreateDistinctVirtualTransactionsTableStatement() {
        return "CREATE TABLE distinct_virtual_transactions(pk"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, transaction_identifier TEXT)";
    }

    /**
     * Only the base columns; additional_properties and tracking_id are added later by the alter
     * steps, which both onCreate and onUpgrade apply.
     */
    private static String getCreatePurchaseQueueTableStatement() {
        return "CREATE TABLE purchase_queue(pk INTEGER PRIMARY KEY AUTOINCREMENT, id"
                + " TEXT, sku TEXT, variant_code)";
    }

    /**
     * Base purchase schema; variant_code, x_data and tracking_identifier are appended by later
     * alter steps.
     */
    private static String getCreatePurchasesTableStatement() {
        return "CREATE TABLE purchases(pk INTEGER PRIMARY KEY AUTOINCREMENT, transaction_guid"
                + " TEXT, item_identifier TEXT, item_name TEXT, item_descripiton TEXT, "
                + "quantity INTEGER, timestamp TEXT, item_user_meta_data TEXT, is_restore"
                + " INTEGER, item_sku TEXT, item_real_price TEXT, item_localized_real_price"
                + " TEXT, receipt_data TEXT, receipt_signature TEXT, developer_payload TEXT, "
                + "notification_id TEXT, purchase_state TEXT, receipt_user TEXT, virtual_price"
                + " TEXT)";
    }

    /**
     * checkpoint is TEXT, which is why the checkpoint updates below cast it before comparing;
     * integer_checkpoint, track, is_real and the other extra columns come from later alters.
     */
    private static String getCreateTransactionRecordsTableStatement() {
        return "CREATE TABLE transaction_records(pk INTEGER PRIMARY KEY AUTOINCREMENT, guid"
                + " TEXT, date TEXT, status TEXT, reason TEXT, checkpoint TEXT)";
    }

    public static boolean needsReceiptUpdate() {
        return mNeedsReceiptUpdate;
    }

    private static void setNeedsReceiptUpdate(boolean needsReceiptUpdate) {
        mNeedsReceiptUpdate = needsReceiptUpdate;
    }

    /**
     * Only builds the helper; mDatabase, inherited from DataHome, must already be open before any
     * other method here is called, since each one dereferences it.
     */
    public TransactionHistoryDataHome(Context context) {
        mDatabaseHelper = new TransactionHistoryDbHelper(context);
    }

    /**
     * Shared reader behind the getAll variants; a null selection returns every row, and each
     * record is completed with at most one purchase and all of its adjustments.
     */
    private List<TransactionRecord> getTransactionRecords(String selection, String[] selectionArgs) {
        List<TransactionRecord> transactionRecords = new ArrayList<TransactionRecord>();
        Cursor cursor = null;
        Cursor purchaseCursor = null;
        Cursor adjustmentRecordCursor = null;
        synchronized (mTransactionHistoryDatabaseLock) {
            cursor = mDatabase.query("transaction_records", null, selection, selectionArgs, null, null, null);
        }
        try {
            // Example: a record with guid g, one purchases row and two adjustment_records rows for
            // g yields one TransactionRecord carrying that purchase and both adjustments.
            while (cursor.moveToNext()) {
                TransactionRecord transactionRecord = ModelConversionHelper.getTransactionRecord(cursor);
                // The per-record cursors are reused across iterations, so the previous one is
                // closed before being replaced; the finally block closes whichever is left.
                if (purchaseCursor != null) {
                    purchaseCursor.close();
                }
                synchronized (mTransactionHistoryDatabaseLock) {
                    purchaseCursor = mDatabase.query("purchases", null, "transaction_guid = ?",
                            new String[] { transactionRecord.getTransactionIdentifier() }, null, null, null);
                }
                // Only the first matching purchase row is attached, even if several share the
                // guid.
                if (purchaseCursor.moveToFirst()) {
                    transactionRecord.setPurchase(ModelConversionHelper.getPurchase(purchaseCursor));
                }
                if (adjustmentRecordCursor != null) {
                    adjustmentRecordCursor.close();
                }
                synchronized (mTransactionHistoryDatabaseLock) {
                    adjustmentRecordCursor = mDatabase.query("adjustment_records", null,
                            "transaction_guid = ?", new String[] { transactionRecord.getTransactionIdentifier() }, null,
                            null, null);
                }
                while (adjustmentRecordCursor.moveToNext()) {
                    transactionRecord.addAdjustment(ModelConversionHelper.getAdjustmentRecord(adjustmentRecordCursor));
                }
                transactionRecords.add(transactionRecord);
            }
        } finally {
            if (purchaseCursor != null) {
                purchaseCursor.close();
            }
            if (adjustmentRecordCursor != null) {
                adjustmentRecordCursor.close();
            }
            // The main cursor comes from outside the try, so a failed query throws before this
            // cleanup and nothing is leaked.
            cursor.close();
        }
        return transactionRecords;
    }

    /**
     * Opens no transaction of its own; callers wrap it so it joins their commit or rollback.
     */
    private void insertAdjustmentRecord(AccountAdjustmentRecord record, String transactionGuid) {
        ContentValues cv = ModelConversionHelper.getContentValues(record, transactionGuid);
        synchronized (mTransactionHistoryDatabaseLock) {
            mDatabase.insert("adjustment_records", null, cv);
        }
    }

    /**
     * Like insertAdjustmentRecord, it relies on the caller's transaction.
     */
    private void insertPurchase(Purchase purchase) {
        ContentValues cv = ModelConversionHelper.getContentValues(purchase);
        synchronized (mTransactionHistoryDatabaseLock) {
            mDatabase.insert("purchases", null, cv);
        }
    }

    /**
     * Returns true when no exception reached the catch; SQLiteDatabase.insert reports a rejected
     * row by returning -1, which is not checked here.
     */
    public boolean addAdjustmentToTransaction(AccountAdjustmentRecord record, String transactionGuid) {
        synchronized (mTransactionHistoryDatabaseLock) {
            mDatabase.beginTransaction();
            boolean success = false;
            try {
                insertAdjustmentRecord(record, transactionGuid);
                mDatabase.setTransactionSuccessful();
                success = true;
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not insert adjustment record into local db", e);
            } finally {
                mDatabase.endTransaction();
            }

            return success;
        }
    }

    /**
     * Records the variant, extra properties and tracking id for an item purchase so the getters
     * below can look them up by item id later; the entry stays until
     * deleteItemPurchaseFromQueueTable removes it.
     */
    public boolean addItemPurchaseToQueueTable(String sku, String variantCode, String itemId,
            JSONObject additionalProperties, String eventTrackingIdentifier) {
        synchronized (mTransactionHistoryDatabaseLock) {
            mDatabase.beginTransaction();
            boolean success = false;
            try {
                ContentValues cv = new ContentValues();
                cv.put("id", itemId);
                cv.put("sku", sku);
                cv.put("variant_code", variantCode);
                // A null JSONObject stores SQL NULL, which getAdditionalPropertiesFromQueueTable
                // turns back into a null result.
                cv.put("additional_properties", additionalProperties != null ? additionalProperties.toString() : null);
                cv.put("tracking_id", eventTrackingIdentifier);
                mDatabase.insert("purchase_queue", null, cv);
                mDatabase.setTransactionSuccessful();
                success = true;
            } catch (Exception e) {
                EconomyLog
                        .e(LOG_TAG,
                                "Could not insert purchased item into queue. Real purchase will possibly be ambiguous as variant code "
                                        + "won't be retrieved", e);
            } finally {
                mDatabase.endTransaction();
            }

            return success;
        }
    }

    /**
     * Writes the record, its optional purchase and every adjustment in one transaction: if any
     * insert throws, setTransactionSuccessful is skipped and endTransaction rolls all of them
     * back.
     */
    public boolean addTransactionRecord(TransactionRecord record) {
        synchronized (mTransactionHistoryDatabaseLock) {
            mDatabase.beginTransaction();
            boolean success = false;
            try {
                ContentValues cv = ModelConversionHelper.getContentValues(record);
                mDatabase.insert("transaction_records", null, cv);

                Purchase purchase = record.getPurchase();
                if (purchase != null) {
                    insertPurchase(purchase);
                }
                List<AccountAdjustmentRecord> adjustmentRecords = record.getAdjustmentRecords();
                for (AccountAdjustmentRecord adjustmentRecord : adjustmentRecords) {
                    // Adjustments are linked by the record's own transaction identifier, matching
                    // what getTransactionRecords queries on.
                    insertAdjustmentRecord(adjustmentRecord, record.getTransactionIdentifier());
                }
                mDatabase.setTransactionSuccessful();
                success = true;
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not insert transaction record into local db", e);
            } finally {
                mDatabase.endTransaction();
            }

            return success;
        }
    }

    /**
     * Returns true only when at least one queue row matched; zero matches still commits but
     * reports false.
     */
    public boolean deleteItemPurchaseFromQueueTable(String itemId) {
        synchronized (mTransactionHistoryDatabaseLock) {
            mDatabase.beginTransaction();
            boolean success = false;
            try {
                // delete from purchase queue table
                String whereStatement = "id = ?";
                String[] whereArgs = new String[] { itemId };
                int rowsDeleted = mDatabase.delete("purchase_queue", whereStatement, whereArgs);
                // Marked successful before checking the count, so an empty delete is a committed
                // no-op rather than a rollback.
                mDatabase.setTransactionSuccessful();
                if (rowsDeleted > 0) {
                    success = true;
                }
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not delete item purchase info from local db", e);
            } finally {
                mDatabase.endTransaction();
            }

            return success;
        }
    }

    /**
     * Removes the record and its linked purchase and adjustment rows together; the result reflects
     * only the transaction_records count, so orphaned children with no parent record are deleted
     * but the method returns false.
     */
    public boolean deleteTransactionRecord(String transactionGuid) {
        synchronized (mTransactionHistoryDatabaseLock) {
            mDatabase.beginTransaction();
            boolean success = false;
            try {
                // delete from transaction records table
                String transactionRecordsWhereStatement = "guid = ?";
                String[] whereArgs = new String[] { transactionGuid };
                int rowsDeleted = mDatabase.delete("transaction_records", transactionRecordsWhereStatement,
                        whereArgs);

                // delete corresponding purchase record
                String purchaseWhereStatement = "transaction_guid = ?";
                mDatabase.delete("purchases", purchaseWhereStatement, whereArgs);

                // delete corresponding adjustment records
                String adjustmentWhereStatement = "transaction_guid = ?";
                mDatabase.delete("adjustment_records", adjustmentWhereStatement, whereArgs);

                mDatabase.setTransactionSuccessful();
                if (rowsDeleted > 0) {
                    success = true;
                }
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not delete transaction record from local db", e);
            } finally {
                mDatabase.endTransaction();
            }

            return success;
        }
    }

    /**
     * Reads the first queue row for the item; the while with unconditional breaks behaves as a
     * single if.
     */
    public JSONObject getAdditionalPropertiesFromQueueTable(String itemId) {
        Cursor cursor = null;
        JSONObject additionalProperties = null;
        try {
            String[] selectionArgs = new String[] { itemId };
            synchronized (mTransactionHistoryDatabaseLock) {
                cursor = mDatabase.query("purchase_queue", null, "id = ?", selectionArgs, null, null, null);
            }
            while (cursor.moveToFirst()) {
                String propertiesString = cursor.getString(cursor.getColumnIndex("additional_properties"));
                if (propertiesString == null) {
                    break;
                }
                // A malformed stored string makes the JSONObject constructor throw, which is
                // logged and yields null.
                additionalProperties = new JSONObject(propertiesString);
                break;
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not get purchased item's additional properties from local db", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return additionalProperties;
    }

    public List<TransactionRecord> getAllRealTransactionRecords() {
        // is_real is set to 1 only by removeAllFinishedVirtualTransactions and defaults to 0 from
        // the column definition, so records count as virtual until that cleanup marks them.
        return getTransactionRecords("is_real = 1", null);
    }

    public List<TransactionRecord> getAllTransactionRecords() {
        return getTransactionRecords(null, null);
    }

    public List<TransactionRecord> getAllTransactionRecords(TransactionRecord.Status status) {
        // Matches on the enum's name(), which is the form every status write in this class stores.
        return getTransactionRecords("status = ?", new String[] { status.name() });
    }

    public List<TransactionRecord> getAllVirtualTransactionRecords() {
        return getTransactionRecords("is_real = 0", null);
    }

    /**
     * Returns null when there is no queue row, when its tracking_id is NULL, or when the query
     * fails.
     */
    public String getEventTrackingIdentifierFromQueueTable(String itemId) {
        Cursor cursor = null;
        try {
            String[] selectionArgs = new String[] { itemId };
            synchronized (mTransactionHistoryDatabaseLock) {
                cursor = mDatabase.query("purchase_queue", null, "id = ?", selectionArgs, null, null, null);
            }
            while (cursor.moveToFirst()) {
                String eventTrackingIdentifier = cursor.getString(cursor.getColumnIndex("tracking_id"));
                if (eventTrackingIdentifier == null) {
                    break;
                }
                return eventTrackingIdentifier;
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not get purchased item's tracking Id from local db", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns 0 when transaction_records is empty, because the query then yields no row and the
     * initial value stands.
     */
    public int getHighestIncurredCheckpoint() {
        // get the highest integer checkpoint in local database
        int checkpoint = 0;
        // The selected column is a scalar subquery over the whole table, so every result row
        // carries the same maximum; it covers rows of any status, and the ordering has no effect
        // on the value read.
        String columnName = String.format("(SELECT max(%s) FROM %s) AS %s", "integer_checkpoint",
                "transaction_records", "max");
        String[] column = new String[] { columnName };
        Cursor cursor = null;
        try {
            synchronized (mTransactionHistoryDatabaseLock) {
                cursor = mDatabase.query("transaction_records", column, null, null, null, null, "integer_checkpoint");
            }
            // No catch here, so query failures propagate to the caller; the cursor is still closed
            // by the finally.
            while (cursor != null && cursor.moveToFirst()) {
                checkpoint = cursor.getInt(cursor.getColumnIndex("max"));
                break;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return checkpoint;
    }

    /**
     * Same lookup pattern as the other queue getters; null means no row, a NULL variant_code, or a
     * logged failure.
     */
    public String getItemVariantCodeFromQueueTable(String itemId) {
        Cursor cursor = null;
        try {
            String[] selectionArgs = new String[] { itemId };
            synchronized (mTransactionHistoryDatabaseLock) {
                cursor = mDatabase.query("purchase_queue", null, "id = ?", selectionArgs, null, null, null);
            }
            while (cursor.moveToFirst()) {
                String variationCode = cursor.getString(cursor.getColumnIndex("variant_code"));
                if (variationCode == null) {
                    break;
                }
                return variationCode;
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not get purchased item's variant code from local db", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Single-record form of getTransactionRecords: returns null when no row has this guid,
     * otherwise the first match with its purchase and adjustments attached.
     */
    public TransactionRecord getTransactionRecord(String transactionGuid) {
        Cursor cursor = null;
        TransactionRecord transactionRecord = null;
        Cursor purchaseCursor = null;
        Cursor adjustmentRecordCursor = null;
        synchronized (mTransactionHistoryDatabaseLock) {
            cursor = mDatabase.query("transaction_records", null, "guid = ?", new String[] { transactionGuid }, null,
                    null, null);
        }
        try {
            if (cursor.moveToNext()) {
                transactionRecord = ModelConversionHelper.getTransactionRecord(cursor);
                synchronized (mTransactionHistoryDatabaseLock) {
                    purchaseCursor = mDatabase.query("purchases", null, "transaction_guid = ?",
                            new String[] { transactionRecord.getTransactionIdentifier() }, null, null, null);
                }
                if (purchaseCursor.moveToFirst()) {
                    transactionRecord.setPurchase(ModelConversionHelper.getPurchase(purchaseCursor));
                }
                synchronized (mTransactionHistoryDatabaseLock) {
                    adjustmentRecordCursor = mDatabase.query("adjustment_records", null,
                            "transaction_guid = ?", new String[] { transactionRecord.getTransactionIdentifier() }, null,
                            null, null);
                }
                while (adjustmentRecordCursor.moveToNext()) {
                    transactionRecord.addAdjustment(ModelConversionHelper.getAdjustmentRecord(adjustmentRecordCursor));
                }
            }
        } finally {
            if (purchaseCursor != null) {
                purchaseCursor.close();
            }
            if (adjustmentRecordCursor != null) {
                adjustmentRecordCursor.close();
            }
            // As in getTransactionRecords, the main cursor is opened before the try, so a query
            // failure propagates without reaching this close.
            cursor.close();
        }
        return transactionRecord;
    }

    /**
     * The table has no uniqueness constraint, so inserting the same identifier twice stores two
     * rows; isTransactionIdentifierDistinct only checks whether any row exists.
     */
    public boolean insertDistinctTransactionIdentifier(String transactionIdentifier) {
        synchronized (mTransactionHistoryDatabaseLock) {
            mDatabase.beginTransaction();
            boolean success = false;
            try {
                ContentValues cv = new ContentValues();
                cv.put("transaction_identifier", transactionIdentifier);
                mDatabase.insert("distinct_virtual_transactions", null, cv);
                mDatabase.setTransactionSuccessful();
                success = true;
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG,
                        "Could not insert transaction identifier item into distinct virtual transactions table." + e);
            } finally {
                mDatabase.endTransaction();
            }

            return success;
        }
    }

    /**
     * Returns false as soon as a non-null matching row exists; no match, a NULL value or a query
     * error all fall through to true.
     */
    public boolean isTransactionIdentifierDistinct(String transactionIdentifier) {
        Cursor cursor = null;
        try {
            String[] selectionArgs = new String[] { transactionIdentifier };
            synchronized (mTransactionHistoryDatabaseLock) {
                cursor = mDatabase.query("distinct_virtual_transactions", null, "transaction_identifier = ?",
                        selectionArgs, null, null, null);
            }
            while (cursor.moveToFirst()) {
                String transactionId = cursor.getString(cursor.getColumnIndex("transaction_identifier"));
                if (transactionId == null) {
                    break;
                }
                return false;
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Error checking if transaction identifier is distinct.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * Despite the name, it deletes FINISHED records that are backed by real-money purchases; only
     * transaction_records is touched, and no transaction wraps the updates and delete, so each
     * statement commits on its own.
     */
    public void removeAllFinishedVirtualTransactions() {
        Cursor cursor = null;
        Set<String> purchaseTransactionGuids = new HashSet<String>();
        try {
            synchronized (mTransactionHistoryDatabaseLock) {
                cursor = mDatabase.query("purchases", null, null, null, null, null, null);
            }
            // Every purchases row is converted to its model type; only RealMoneyPurchase instances
            // contribute, and the Set collapses several purchase rows sharing one guid into a
            // single update.
            while (cursor.moveToNext()) {
                // identify all unique real money purchases in purchases table
                Purchase purchase = ModelConversionHelper.getPurchase(cursor);

                if (purchase instanceof RealMoneyPurchase) {
                    purchaseTransactionGuids.add(purchase.getTransactionIdentifier());
                }
            }

            // mark the transactions identified above as real money
            ContentValues cv;
            for (String guid : purchaseTransactionGuids) {
                cv = new ContentValues();
                // Android binds a Boolean as the integer 1, which is what the is_real = 1 filter
                // in the delete below and in getAllRealTransactionRecords matches.
                cv.put("is_real", true);
                synchronized (mTransactionHistoryDatabaseLock) {
                    mDatabase.update("transaction_records", cv, "guid = ?", new String[] { guid });
                }
            }
            // Runs even when no real purchases were found, then removing only records already
            // marked from earlier runs.
            synchronized (mTransactionHistoryDatabaseLock) {
                // remove all finished records marked as real money
                mDatabase.delete("transaction_records", "is_real = 1 and status = ?",
                        new String[] { TransactionRecord.Status.FINISHED.name() });
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Moves every INCURRED record whose checkpoint is at or below the given value to PENDING. The
     * checkpoint column is TEXT, so both sides are cast to INTEGER to compare in plain integer
     * order.
     */
    public boolean updateIncurredTransactionsStatus(int checkpoint) {
        synchronized (mTransactionHistoryDatabaseLock) {
            mDatabase.beginTransaction();
            boolean success = false;
            try {
                ContentValues cv = new ContentValues();
                cv.put("status", TransactionRecord.Status.PENDING.name());
                // Example with checkpoint 10: stored "9" and "10" match, "11" does not, whereas a
                // text comparison would rank "9" above "10".
                String whereStatement = "status = ? AND CAST(checkpoint AS INTEGER) <= CAST(? AS INTEGER)";
                String[] whereArgs = new String[] { TransactionRecord.Status.INCURRED.name(),
                        String.valueOf(checkpoint) };
                mDatabase.update("transaction_records", cv, whereStatement, whereArgs);
                mDatabase.setTransactionSuccessful();
                success = true;
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not update transaction record track in local db", e);
            } finally {
                mDatabase.endTransaction();
            }

            return success;
        }
    }

    /**
     * Uses the same INCURRED-and-checkpoint filter as the status update, so it must run before
     * updateIncurredTransactionsStatus for the same checkpoint; afterwards those rows are PENDING
     * and no longer match.
     */
    public boolean updateIncurredTransactionsTrack(int track, int checkpoint) {
        synchronized (mTransactionHistoryDatabaseLock) {
            mDatabase.beginTransaction();
            boolean success = false;
            try {
                ContentValues cv = new ContentValues();
                // Sets track on every matching row; the update count is not checked, so true is
                // returned even when nothing matched.
                cv.put("track", track);
                String whereStatement = "status = ? AND CAST(checkpoint AS INTEGER) <= CAST(? AS INTEGER)";
                String[] whereArgs = new String[] { TransactionRecord.Status.INCURRED.name(),
                        String.valueOf(checkpoint) };
                mDatabase.update("transaction_records", cv, whereStatement, whereArgs);
                mDatabase.setTransactionSuccessful();
                success = true;
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not update transaction record track in local db", e);
            } finally {
                mDatabase.endTransaction();
            }

            return success;
        }
    }

    /**
     * Keyed by guid; an unknown identifier updates no rows and still returns true.
     */
    public boolean updateTransactionEconomyDigest(String transactionIdentifier, String digest) {
        synchronized (mTransactionHistoryDatabaseLock) {
            mDatabase.beginTransaction();
            boolean success = false;
            try {
                ContentValues cv = new ContentValues();
                cv.put("economy_digest", digest);
                String whereStatement = "guid = ?";
                String[] whereArgs = new String[] { transactionIdentifier };
                mDatabase.update("transaction_records", cv, whereStatement, whereArgs);
                mDatabase.setTransactionSuccessful();
                success = true;
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not update transaction record status in local db", e);
            } finally {
                mDatabase.endTransaction();
            }

            return success;
        }
    }

    /**
     * Stores status.name(), the form the status queries compare against; the result only signals
     * that no exception occurred, not that a row changed.
     */
    public boolean updateTransactionStatus(String transactionIdentifier, TransactionRecord.Status status) {
        synchronized (mTransactionHistoryDatabaseLock) {
            mDatabase.beginTransaction();
            boolean success = false;
            try {
                ContentValues cv = new ContentValues();
                cv.put("status", status.name());
                String whereStatement = "guid = ?";
                String[] whereArgs = new String[] { transactionIdentifier };
                mDatabase.update("transaction_records", cv, whereStatement, whereArgs);
                mDatabase.setTransactionSuccessful();
                success = true;
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not update transaction record status in local db", e);
            } finally {
                mDatabase.endTransaction();
            }

            return success;
        }
    }

    /**
     * Clears four tables in one transaction, so a failure leaves all of them unchanged;
     * purchase_queue is not cleared.
     */
    public void wipe() {
        synchronized (mTransactionHistoryDatabaseLock) {
            mDatabase.beginTransaction();
            try {
                mDatabase.delete("transaction_records", null, null);
                mDatabase.delete("purchases", null, null);
                mDatabase.delete("adjustment_records", null, null);
                mDatabase.delete("distinct_virtual_transactions", null, null);
                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not wipe transaction records db", e);
            } finally {
                mDatabase.endTransaction();
            }
        }
    }

    /**
     * Opens history.db at schema version 23; SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade when the stored version is lower.
     */
    private static class TransactionHistoryDbHelper extends SQLiteOpenHelper {
        public TransactionHistoryDbHelper(Context context) {
            super(context, "history.db", null, 23);
        }

        /**
         * Brings a freshly created schema up to the current layout by applying the same alter
         * steps onUpgrade uses, in the same order, so new and upgraded installs end with the same
         * columns.
         */
        public void alterTablesOnCreation(SQLiteDatabase database) {
            database.execSQL(getAlterPurchasesTableStatement16());
            execAlterPurchasesTableStatement17(database);
            execAlterTransactionRecordsTableStatement17(database);
            execAlterPurchasesTableStatement23(database);
            execAlterTransactionRecordsTableStatement24(database);
            execAlterTransactionRecordsTableStatement30(database);
            execAlterTransactionRecordsTableStatement31(database);
            execAlterDistinctVirtualTransactionsTableStatement32(database);
            execAlterPurchaseQueueTableStatement34(database);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // Base tables first; alterTablesOnCreation then adds the later columns and the
            // distinct_virtual_transactions table.
            createTable(database, "transaction_records", getCreateTransactionRecordsTableStatement());
            createTable(database, "purchases", getCreatePurchasesTableStatement());
            createTable(database, "adjustment_records", getCreateAdjustmentRecordsTableStatement());
            createTable(database, "purchase_queue", getCreatePurchaseQueueTableStatement());
            alterTablesOnCreation(database);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Cumulative migration: each block whose threshold exceeds oldVersion runs in turn.
            // Example: from version 18, the <19, <20, <21 and <23 blocks run, adding is_real, the
            // additional_properties and x_data columns, the distinct table and the tracking
            // columns.
            if (oldVersion < 4) {
                // Below version 4 the three core tables are dropped and recreated empty, so their
                // stored rows are lost; the later blocks then add the newer columns on top.
                dropTable(database, "transaction_records");
                dropTable(database, "purchases");
                dropTable(database, "adjustment_records");
                createTable(database, "transaction_records", getCreateTransactionRecordsTableStatement());
                createTable(database, "purchases", getCreatePurchasesTableStatement());
                createTable(database, "adjustment_records", getCreateAdjustmentRecordsTableStatement());
            }

            if (oldVersion < 6) {
                // purchase_queue is first created here, not in the version-4 block, so installs
                // from below version 6 get it in this step.
                createTable(database, "purchase_queue", getCreatePurchaseQueueTableStatement());
                database.execSQL(getAlterPurchasesTableStatement16());
            }

            if (oldVersion < 8) {
                execAlterPurchasesTableStatement17(database);
                execAlterTransactionRecordsTableStatement17(database);
            }

            if (oldVersion < 12) {
                // Makes no schema change; it only raises the static flag read through
                // needsReceiptUpdate.
                setNeedsReceiptUpdate(true);
            }

            if (oldVersion < 15) {
                execAlterPurchasesTableStatement23(database);
            }

            if (oldVersion < 16) {
                execAlterTransactionRecordsTableStatement24(database);
            }

            if (oldVersion < 19) {
                execAlterTransactionRecordsTableStatement30(database);
            }

            if (oldVersion < 20) {
                execAlterTransactionRecordsTableStatement31(database);
            }

            if (oldVersion < 21) {
                execAlterDistinctVirtualTransactionsTableStatement32(database);
            }

            if (oldVersion < 23) {
                // Relies on the guarded alters, so this step tolerates columns that already exist.
                execAlterPurchaseQueueTableStatement34(database);
            }
        }
    }
}
