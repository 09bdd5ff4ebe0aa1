/*
 * Keeps a local SQLite copy of an economy catalog in four tables (categories, campaigns, items,
 * experiments) of a database named catalog.db. A nested open helper creates those tables and
 * brings older schemas up to the current column set with ALTER steps. The outer class reads every
 * row back into a Catalog, and merges a new catalog against an old one inside one transaction by
 * inserting, updating or deleting rows matched by code, name or item identity. Two further methods
 * write payment-source prices by sku. All data access goes through the inherited mDatabase field,
 * while this class only assigns mDatabaseHelper.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.Campaign;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Category;
import com.meldelix.sdk.economy.model.Experiment;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CatalogDataHome extends DataHome implements LocalStorageConstants
{
    private static final String LOG_TAG = CatalogDataHome.class.getSimpleName();

    /*
     * DATABASE HELPER
     */
    private static class CatalogDbHelper extends SQLiteOpenHelper {
        public CatalogDbHelper(Context context) {
            // Version 23 is the schema version handed to SQLiteOpenHelper; raising it makes the
            // helper call onUpgrade with the stored version as oldVersion, and a fresh install
            // goes through onCreate instead.
            super(context, "catalog.db", null, 23);
        }

        /**
         * Runs the same ALTER steps, in the same order, as onUpgrade applies after its table
         * creation, so a new install ends with the same columns as an install upgraded from an old
         * version.
         */
        public void alterTablesOnCreation(SQLiteDatabase db) {
            execAlterItemsTableStatement14(db);
            execAlterItemsTableStatement16(db);
            execAlterItemsTableStatement18(db);
            execAlterItemsTableStatement19(db);
            execAlterItemsTableStatement22(db);
            execAlterExperimentsTableStatement26(db);
            execAlterItemsTableStatement29(db);
            execAlterItemsTableStatement33(db);
        }

        /**
         * Tables are created before alterTablesOnCreation because each ALTER TABLE needs its table
         * to exist, including catalog_experiments for the step that adds x_data and
         * active_variant.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            /* Create catalog tables */
            DataHome.createTable(db, "catalog_categories", getCreateCategoriesTableStatement());
            DataHome.createTable(db, "catalog_campaigns", getCreateCampaignsTableStatement());
            DataHome.createTable(db, "catalog_items", getCreateItemsTableStatement());
            DataHome.createTable(db, "catalog_experiments", getCreateExperimentsTableStatement());
            alterTablesOnCreation(db);
        }

        /**
         * The guards are cumulative rather than exclusive. An install at version 10 skips the
         * checks for below 4, 5, 6 and 9, then runs step 19, creates catalog_experiments and runs
         * step 22, and finally runs steps 26, 29 and 33.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Ignore newVersion because it is not useful
            // newVersion will always be the latest version (constant version)

            // Check each version of the database and upgrade it
            if (oldVersion < 4) {
                // Below version 4 the three older tables are dropped and recreated, so their rows
                // are discarded; catalog_experiments is not part of this block because it is first
                // created in the check for below 13.
                DataHome.dropTable(db, "catalog_categories");
                DataHome.dropTable(db, "catalog_campaigns");
                DataHome.dropTable(db, "catalog_items");

                DataHome.createTable(db, "catalog_categories", getCreateCategoriesTableStatement());
                DataHome.createTable(db, "catalog_campaigns", getCreateCampaignsTableStatement());
                DataHome.createTable(db, "catalog_items", getCreateItemsTableStatement());
            }
            if (oldVersion < 5) execAlterItemsTableStatement14(db);
            if (oldVersion < 6) execAlterItemsTableStatement16(db);
            if (oldVersion < 9) execAlterItemsTableStatement18(db);
            if (oldVersion < 12) execAlterItemsTableStatement19(db);
            if (oldVersion < 13) {
                // The experiments table has to exist before the check for below 17 alters it,
                // which is why its creation sits in this earlier guard.
                DataHome.createTable(db, "catalog_experiments", getCreateExperimentsTableStatement());
                execAlterItemsTableStatement22(db);
            }
            if (oldVersion < 17) execAlterExperimentsTableStatement26(db);
            if (oldVersion < 18) execAlterItemsTableStatement29(db);
            if (oldVersion < 22) execAlterItemsTableStatement33(db);
        }
    }

    public CatalogDataHome(Context context) {
        mDatabaseHelper = new CatalogDbHelper(context);
    }

    /**
     * Campaign rows are looked up by the identifier column in the delete and update helpers below;
     * pk only serves as the row id.
     */
    private static String getCreateCampaignsTableStatement() {
        return "CREATE TABLE " + "catalog_campaigns" + "(" + "pk" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "identifier" + " TEXT, " + "meta_data" + " TEXT, " + "name" + " TEXT, " + "description" + " TEXT, "
                + "releasesAt" + " TEXT, " + "expiresAt" + " TEXT" + ")";
    }

    private static String getCreateCategoriesTableStatement() {
        return "CREATE TABLE " + "catalog_categories" + "(" + "pk" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "identifier" + " TEXT, " + "meta_data" + " TEXT, " + "name" + " TEXT, " + "description" + " TEXT"
                + ")";
    }

    private static String getCreateExperimentsTableStatement() {
        return "CREATE TABLE " + "catalog_experiments" + "(" + "pk" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name" + " TEXT, " + "variants_count" + " INTEGER, " + "active_variant_number" + " INTEGER, "
                + "variants" + " TEXT" + ")";
    }

    /**
     * Only the base columns are created here; stereotype, variant_code, original_sku,
     * variant_name, variant_description, price_from_payment_source, original,
     * original_adjustments, deleted and original_price_from_payment_source come from the ALTER
     * steps. deleteItem and updateItem match rows on code, variant_code and original.
     */
    private static String getCreateItemsTableStatement() {
        return "CREATE TABLE " + "catalog_items" + "(" + "pk" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sku" + " TEXT, " + "real_price" + " TEXT, " + "default_real_price" + " TEXT, "
                + "localized_real_price" + " TEXT, " + "default_localized_real_price" + " TEXT, "
                + "code" + " TEXT, " + "name" + " TEXT, " + "description" + " TEXT, "
                + "real_purchase_required" + " INTEGER, " + "real_purchase_available" + " INTEGER, "
                + "virtual_purchase_required" + " INTEGER, " + "virtual_purchase_available" + " INTEGER, "
                + "category_code" + " TEXT, " + "campaign_code" + " TEXT, " + "tags" + " TEXT, "
                + "user_meta_data" + " TEXT, " + "adjustments" + " TEXT, " + "virtual_prices" + " TEXT, "
                + "default_virtual_prices" + " TEXT, " + "free" + " INTEGER, " + "priority" + " INTEGER, "
                + "updatedAt" + " TEXT" + ")";
    }

    private static void execAlterItemsTableStatement14(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "stereotype" + " TEXT");
    }

    /**
     * SQLite's ALTER TABLE adds one column per statement, so steps that add two columns run two
     * separate statements.
     */
    private static void execAlterItemsTableStatement16(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "variant_code" + " TEXT");
        db.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "original_sku" + " TEXT");
    }

    private static void execAlterItemsTableStatement18(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "variant_name" + " TEXT");
        db.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "variant_description" + " TEXT");
    }

    private static void execAlterItemsTableStatement19(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "price_from_payment_source" + " INTEGER");
        // The original flag is stored as an INTEGER; deleteItem and updateItem compare it against
        // the bound strings "1" and "0".
        db.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "original" + " INTEGER");
    }

    private static void execAlterItemsTableStatement22(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "original_adjustments" + " TEXT");
    }

    private static void execAlterExperimentsTableStatement26(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + "catalog_experiments" + " ADD COLUMN " + "x_data" + " TEXT");
        db.execSQL("ALTER TABLE " + "catalog_experiments" + " ADD COLUMN " + "active_variant" + " TEXT");
    }

    private static void execAlterItemsTableStatement29(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "deleted" + " INTEGER");
    }

    private static void execAlterItemsTableStatement33(SQLiteDatabase db) {
        try {
            // Unlike the other steps, this one swallows an SQLiteException, so a failing ALTER
            // here, for instance when the column already exists, does not abort onCreate or
            // onUpgrade.
            db.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "original_price_from_payment_source" + " INTEGER");
        } catch(SQLiteException exception) {
            // ignore
        }
    }

    /**
     * Empties all four tables in one transaction. Either every delete takes effect or none does,
     * and the method logs and returns false when any delete throws. mDatabase must already be
     * open, because it is used here without a null check.
     */
    public Boolean clearCatalog() {
        mDatabase.beginTransaction();
        try {
            // Delete all categories
            mDatabase.delete("catalog_categories", null, null);

            // Delete all campaigns
            mDatabase.delete("catalog_campaigns", null, null);

            // Delete all items
            mDatabase.delete("catalog_items", null, null);

            // Delete all experiments
            mDatabase.delete("catalog_experiments", null, null);

            // Complete transaction
            mDatabase.setTransactionSuccessful();
            // Returning from inside try still runs endTransaction in the finally block, and that
            // call commits only because setTransactionSuccessful was called just before.
            return true;
        } catch (Exception e) {
            // Log error
            EconomyLog.e(LOG_TAG, "Could not clear the local catalog database", e);
            return false;
        } finally {
            // When setTransactionSuccessful has not been reached, endTransaction rolls back, so on
            // the exception path none of the deletes persist.
            mDatabase.endTransaction();
        }
    }

    /**
     * Returns null when no database is connected. Otherwise every table is queried with no
     * selection, so each stored row is converted through ModelConversionHelper, including rows
     * flagged as deleted, and an empty table yields an empty list rather than null.
     */
    public Catalog getCatalog() {
        Catalog catalog = null;

        List<Category> categories = new ArrayList<Category>();
        List<Campaign> campaigns = new ArrayList<Campaign>();
        List<Item> items = new ArrayList<Item>();
        List<Experiment> experiments = new ArrayList<Experiment>();

        // Check if the database is not connected
        if (mDatabase == null) return catalog;

        // Get all entries from local storage
        Cursor campaignCursor = mDatabase.query("catalog_campaigns", null, null, null, null, null, null);
        Cursor categoryCursor = mDatabase.query("catalog_categories", null, null, null, null, null, null);
        Cursor experimentCursor = mDatabase.query("catalog_experiments", null, null, null, null, null, null);
        Cursor itemCursor = mDatabase.query("catalog_items", null, null, null, null, null, null);
        // The finally block closes all four cursors even if a conversion throws; that exception
        // still propagates to the caller.
        try {
            // Iterate through campaigns
            while (campaignCursor.moveToNext()) {
                campaigns.add(ModelConversionHelper.getCampaign(campaignCursor));
            }

            // Iterate through experiments
            while (experimentCursor.moveToNext()) {
                experiments.add(ModelConversionHelper.getExperiment(experimentCursor));
            }

            // Iterate through categories
            while (categoryCursor.moveToNext()) {
                categories.add(ModelConversionHelper.getCategory(categoryCursor));
            }

            // Iterate through items
            while (itemCursor.moveToNext()) {
                items.add(ModelConversionHelper.getItem(itemCursor));
            }
        } finally {
            itemCursor.close();
            categoryCursor.close();
            campaignCursor.close();
            experimentCursor.close();
        }

        // Build catalog
        catalog = new Catalog(categories, campaigns, items, experiments);

        return catalog;
    }

    /**
     * Merges newCatalog into the tables in one transaction and rolls everything back, returning
     * false, if any step throws. With clearExisting true, the new catalog's own rows are deleted
     * first and the lookups stay empty, so every new entry goes to the insert branches. With
     * clearExisting false, oldCatalog must be non-null and stand for the stored rows. Each entry
     * is then inserted, updated only when isExactMatch fails, or left alone. Old campaigns,
     * experiments and categories that are absent from the new catalog are deleted, and old items
     * are deleted only when they are non-original and not deleted.
     */
    public boolean setCatalog(Catalog oldCatalog, Catalog newCatalog, boolean clearExisting) {
        mDatabase.beginTransaction();
        try {
            //
            // Clear
            //
            if (clearExisting) {
                //
                // Delete all entries of the new catalog before they are inserted again
                //

                // Items
                for (Item item : newCatalog.getAllItems()) {
                    // Deletion matches on code, variant code and original flag, so only the row of
                    // the same origin is removed; a deleted original item is removed here and then
                    // skipped by the insert branch below.
                    deleteItem(item.getCode(), item.getVariantCode(), item.isOriginal());
                }

                // Campaigns
                for (Campaign campaign : newCatalog.getCampaigns()) {
                    deleteCampaign(campaign.getCode());
                }

                // Categories
                for (Category category : newCatalog.getCategories()) {
                    deleteCategory(category.getCode());
                }

                // Experiments
                for (Experiment experiment : newCatalog.getExperiments()) {
                    deleteExperiment(experiment.getName());
                }
            }

            //
            // Setup lookup tables
            //
            Map<String, Campaign> oldCatalogCampaignLookup = new HashMap<String, Campaign>();
            Map<String, Category> oldCatalogCategoryLookup = new HashMap<String, Category>();
            Map<String, Item> oldCatalogItemLookup = new HashMap<String, Item>();
            Map<String, Experiment> oldCatalogExperimentLookup = new HashMap<String, Experiment>();

            // The lookups are filled only when existing rows are kept. With clearExisting true,
            // the empty maps send every new campaign, experiment, category and item to the insert
            // or new-item branch.
            if (!clearExisting) {
                //
                // Build campaigns lookup table
                //
                for (Campaign campaign : oldCatalog.getCampaigns()) {
                    // If two old campaigns share a code, put keeps the later one, so that code is
                    // compared, or deleted, only once. The other lookups behave the same way for
                    // their keys.
                    oldCatalogCampaignLookup.put(campaign.getCode(), campaign);
                }

                //
                // Build categories lookup table
                //
                for (Category category : oldCatalog.getCategories()) {
                    oldCatalogCategoryLookup.put(category.getCode(), category);
                }

                //
                // Build items lookup table
                //
                for (Item item : oldCatalog.getAllItems()) {
                    // Items are keyed by getUniqueIdentifier rather than by code, so entries that
                    // share a code but differ in identifier, such as an original and its override,
                    // are tracked separately.
                    oldCatalogItemLookup.put(item.getUniqueIdentifier(), item);
                }

                //
                // Build experiments lookup table
                //
                for (Experiment experiment : oldCatalog.getExperiments()) {
                    oldCatalogExperimentLookup.put(experiment.getName(), experiment);
                }
            }

            //
            // Loop through campaigns
            //
            for (Campaign campaign : newCatalog.getCampaigns()) {
                // Whether or not it is updated, a matched campaign's code is removed from the
                // lookup. What remains afterwards is exactly the set of old campaigns missing from
                // the new catalog.
                if (oldCatalogCampaignLookup.containsKey(campaign.getCode())) {
                    if (!campaign.isExactMatch(oldCatalogCampaignLookup.get(campaign.getCode()))) {
                        updateCampaign(campaign);
                    }

                    oldCatalogCampaignLookup.remove(campaign.getCode());
                } else {
                    insertCampaign(campaign);
                }
            }

            //
            // Remove all old campaigns
            //
            for (String oldCampaignCode : oldCatalogCampaignLookup.keySet()) {
                // The loop only deletes database rows and does not change the map, so iterating
                // keySet here is unaffected.
                deleteCampaign(oldCampaignCode);
            }

            //
            // Loop through experiments
            //
            for (Experiment experiment : newCatalog.getExperiments()) {
                // Experiments are matched by name, whereas campaigns and categories are matched by
                // code.
                if (oldCatalogExperimentLookup.containsKey(experiment.getName())) {
                    if (!experiment.isExactMatch(oldCatalogExperimentLookup.get(experiment.getName()))) {
                        updateExperiment(experiment);
                    }

                    oldCatalogExperimentLookup.remove(experiment.getName());
                } else {
                    insertExperiment(experiment);
                }
            }

            //
            // Remove all old experiments
            //
            for (String oldExperimentName : oldCatalogExperimentLookup.keySet()) {
                deleteExperiment(oldExperimentName);
            }

            //
            // Loop through categories
            //
            for (Category category : newCatalog.getCategories()) {
                // Categories follow the campaign pattern: an update happens only on a mismatch,
                // and the lookup entry is removed so that leftovers mark categories to delete.
                if (oldCatalogCategoryLookup.containsKey(category.getCode())) {
                    if (!category.isExactMatch(oldCatalogCategoryLookup.get(category.getCode()))) {
                        updateCategory(category);
                    }

                    oldCatalogCategoryLookup.remove(category.getCode());
                } else {
                    insertCategory(category);
                }
            }

            //
            // Remove all old categories
            //
            for (String oldCategoryCode : oldCatalogCategoryLookup.keySet()) {
                deleteCategory(oldCategoryCode);
            }

            //
            // Loop through all items
            //
            for (Item item : newCatalog.getAllItems()) {
                EconomyLog.d(LOG_TAG, "INCOMING ITEM  " + item.getCode() + " - " + item.getVariantCode());
                if (oldCatalogItemLookup.containsKey(item.getUniqueIdentifier())) {
                    // For an item that is already stored there are four cases. A changed item that
                    // is not deleted is updated. A deleted override, with original false, is
                    // updated even when isExactMatch holds. A deleted original has its row
                    // deleted. An unchanged item that is not deleted is left alone.
                    Item oldItem = oldCatalogItemLookup.get(item.getUniqueIdentifier());

                    // Update the item if there is a difference
                    if (!item.isExactMatch(oldItem) && !item.isDeleted()) {
                        // updatePrice is passed as false exactly when the old item reports its
                        // price as coming from the payment source, and updateOriginalPrice is
                        // passed as false exactly when its original price does.
                        updateItem(item, item.getCategoryCode(), !oldItem.isPriceFromPaymentSource(), !oldItem.isOriginalPriceFromPaymentSource());
                        EconomyLog.d(LOG_TAG, "UPDATE ITEM  " + item.getCode() + " - " + item.getVariantCode());
                    } else if (item.isDeleted() && !item.isOriginal()) {
                        // Update the item if it was deleted in an override
                        updateItem(item, item.getCategoryCode(), !oldItem.isPriceFromPaymentSource(), !oldItem.isOriginalPriceFromPaymentSource());
                        EconomyLog.d(LOG_TAG, "UPDATE ITEM (DELETED OVERRIDE) " + item.getCode() + " - " + item.getVariantCode());
                    } else if (item.isDeleted()) {
                        // Delete the item if it was deleted in the base config
                        deleteItem(item.getCode(), item.getVariantCode(), item.isOriginal());
                        EconomyLog.d(LOG_TAG, "REMOVE ITEM " + item.getCode() + " - " + item.getVariantCode());
                    } else {
                        EconomyLog.d(LOG_TAG, "NO CHANGE ITEM " + item.getCode() + " - " + item.getVariantCode());
                    }

                    // Remove from lookup because it is in the new catalog
                    oldCatalogItemLookup.remove(item.getUniqueIdentifier());
                } else {
                    // Automatically add the items that are not in the local storage atm, we filter items that aren't meant to be inserted (marked deleted) but pass on deleted overrides
                    if (!item.isDeleted()) {
                        EconomyLog.d(LOG_TAG, "INSERT ITEM  " + item.getCode() + " - " + item.getVariantCode());
                        insertItem(item, item.getCategoryCode());
                    } else if (item.isDeleted() && !item.isOriginal()) {
                        // The deleted override gets its own row next to any original row with the
                        // same code and variant, since the two rows differ in the original column.
                        EconomyLog.d(LOG_TAG, "INSERT ITEM (DELETED OVERRIDE) " + item.getCode() + " - " + item.getVariantCode());
                        insertItem(item, item.getCategoryCode());
                    }
                }
            }

            //
            // Remove all old items overrides
            //
            for (Item oldItem : oldCatalogItemLookup.values()) {
                // Old items still in the lookup are missing from the new catalog. Only
                // non-original, non-deleted ones are removed, so stale originals and deleted
                // overrides stay in the table.
                if (!oldItem.isOriginal() && !oldItem.isDeleted()) {
                    EconomyLog.d(LOG_TAG, "REMOVE OVERRIDE FOR " + oldItem.getCode());
                    deleteItem(oldItem.getCode(), oldItem.getVariantCode(), oldItem.isOriginal());
                }
            }

            // Complete transaction
            mDatabase.setTransactionSuccessful();
            // As in clearCatalog, the finally block commits because setTransactionSuccessful ran
            // first.
            return true;
        } catch (Exception e) {
            // Log error
            EconomyLog.e(LOG_TAG, "Could not set catalog in local database", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Overwrites localized_real_price and sets price_from_payment_source on every row with this
     * sku, originals and overrides alike. Returns true even when no row matches, because the
     * updated row count is ignored; it returns false only when no database is connected or the
     * update throws.
     */
    public boolean updateLocalizedPriceFromPaymentSource(String sku, Price price) {
        boolean result = false;

        // Check if the database is not connected
        if (mDatabase == null) return result;

        mDatabase.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("localized_real_price", ModelConversionHelper.jsonFromPrice(price));
            // SQLiteDatabase binds a Boolean as the integer 1, which matches the INTEGER column.
            cv.put("price_from_payment_source", true);

            // The sku is bound as an argument rather than concatenated into the clause, so any
            // characters in it are matched literally.
            String whereClause = "sku" + " = ?";
            String[] whereArgs = new String[]{sku};

            mDatabase.update("catalog_items", cv, whereClause, whereArgs);

            // Complete transaction
            mDatabase.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            // Log error
            EconomyLog.e(LOG_TAG, "Could not clear the local catalog database", e);
        } finally {
            mDatabase.endTransaction();
        }

        return result;
    }

    /**
     * Follows the same pattern as the localized update, but writes default_real_price and the
     * original_price_from_payment_source flag for every row with the sku. It also returns true
     * when no row matched.
     */
    public boolean updateOriginalPriceFromPaymentSource(String sku, Price price) {
        boolean result = false;

        // Check if the database is not connected
        if (mDatabase == null) return result;

        mDatabase.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("default_real_price", ModelConversionHelper.jsonFromPrice(price));
            cv.put("original_price_from_payment_source", true);

            String whereClause = "sku" + " = ?";
            String[] whereArgs = new String[]{sku};

            mDatabase.update("catalog_items", cv, whereClause, whereArgs);

            // Complete transaction
            mDatabase.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            // Log error
            EconomyLog.e(LOG_TAG, "Could not clear the local catalog database", e);
        } finally {
            mDatabase.endTransaction();
        }

        return result;
    }

    //
    // Delete functions
    //
    private void deleteExperiment(String name) {
        final String whereClause = "name" + " = ?";
        final String[] whereArgs = new String[]{name};
        mDatabase.delete("catalog_experiments", whereClause, whereArgs);
    }

    private void deleteCategory(String code) {
        final String whereClause = "identifier" + " = ?";
        final String[] whereArgs = new String[]{code};
        mDatabase.delete("catalog_categories", whereClause, whereArgs);
    }

    private void deleteCampaign(String code) {
        final String whereClause = "identifier" + " = ?";
        final String[] whereArgs = new String[]{code};
        mDatabase.delete("catalog_campaigns", whereClause, whereArgs);
    }

    /**
     * The original flag is bound as the text "1" or "0". SQLite applies the column's INTEGER
     * affinity to the bound value, so "1" matches rows stored as 1. A null code or variantCode
     * makes Android's string binding throw, which setCatalog turns into a rollback.
     */
    private void deleteItem(String code, String variantCode, boolean original) {
        final String whereClause = "code" + " = ? AND " + "variant_code" + " = ? AND " + "original" + " = ?";
        final String[] whereArgs = new String[]{code, variantCode, original ? "1" : "0"};
        mDatabase.delete("catalog_items", whereClause, whereArgs);
    }

    //
    // Insert functions
    //
    private void insertExperiment(Experiment experiment) {
        final ContentValues contentValues = ModelConversionHelper.getContentValues(experiment);
        mDatabase.insert("catalog_experiments", null, contentValues);
    }

    private void insertCategory(Category category) {
        final ContentValues contentValues = ModelConversionHelper.getContentValues(category);
        mDatabase.insert("catalog_categories", null, contentValues);
    }

    private void insertCampaign(Campaign campaign) {
        final ContentValues contentValues = ModelConversionHelper.getContentValues(campaign);
        mDatabase.insert("catalog_campaigns", null, contentValues);
    }

    /**
     * Passes true for both price flags. Those are the same values updateItem receives when the old
     * row's prices did not come from the payment source.
     */
    private void insertItem(Item item, String categoryCode) {
        final ContentValues contentValues = ModelConversionHelper.getContentValues(item, categoryCode, true, true);
        mDatabase.insert("catalog_items", null, contentValues);
    }

    //
    // Update functions
    //
    private void updateExperiment(Experiment experiment) {
        // Because experiments are matched on name, a renamed experiment shows up in setCatalog as
        // an insert of the new name plus a delete of the old one, rather than as an update.
        final ContentValues contentValues = ModelConversionHelper.getContentValues(experiment);
        final String whereClause = "name" + " = ?";
        final String[] whereArgs = new String[]{experiment.getName()};
        mDatabase.update("catalog_experiments", contentValues, whereClause, whereArgs);
    }

    /**
     * The category code is compared against the identifier column, the same column deleteCategory
     * uses.
     */
    private void updateCategory(Category category) {
        final ContentValues values = ModelConversionHelper.getContentValues(category);
        final String whereClause = "identifier" + " = ?";
        final String[] whereArgs = new String[] { category.getCode() };
        mDatabase.update("catalog_categories", values, whereClause, whereArgs);
    }

    private void updateCampaign(Campaign campaign) {
        final ContentValues values = ModelConversionHelper.getContentValues(campaign);
        final String whereClause = "identifier" + " = ?";
        final String[] whereArgs = new String[] { campaign.getCode() };
        mDatabase.update("catalog_campaigns", values, whereClause, whereArgs);
    }

    /**
     * updatePrice and updateOriginalPrice are passed unchanged to
     * ModelConversionHelper.getContentValues; setCatalog derives them from the stored item's
     * payment-source flags.
     */
    private void updateItem(Item item, String categoryCode, boolean updatePrice, boolean updateOriginalPrice) {
        final ContentValues values = ModelConversionHelper.getContentValues(item, categoryCode, updatePrice, updateOriginalPrice);
        // Like deleteItem, this match includes the original flag, so updating an override leaves
        // the original row for the same code and variant untouched.
        final String whereClause = "code" + " = ? AND " + "variant_code" + " = ? AND " + "original" + " = ?";
        final String[] whereArgs = new String[] { item.getCode(), item.getVariantCode(), item.isOriginal() ? "1" : "0" };
        mDatabase.update("catalog_items", values, whereClause, whereArgs);
    }
}
