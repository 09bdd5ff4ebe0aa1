package com.meldelix.sdk.economy.localstorage;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyTransactionManager;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Cohort;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TrackingEvent;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.DefaultProfiler;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.FileUtils;
import com.meldelix.sdk.economy.util.Profiler;
import com.meldelix.sdk.economy.util.SignatureGenerator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalStorage
{
    @Deprecated
    public static final int BOTH_TIMESTAMPS = 2;
    @Deprecated
    public static final int CATALOG_TIMESTAMP = 0;
    public static final int CATALOG_TIMESTAMP_INDEX = 0;
    @Deprecated
    public static final int GOODS_TIMESTAMP = 1;
    public static final int GOODS_TIMESTAMP_INDEX = 1;
    public static final int PLAYER_TIMESTAMP_INDEX = 2;
    private static final String LOG_TAG = LocalStorage.class.getSimpleName();
    private static LocalStorage mInstance = null;
    private Context mContext;
    private ConfigurationDataHome mConfigurationDataHome;
    private UserAccountDataHome mUserAccountDataHome;
    private TransactionHistoryDataHome mTransactionHistoryDataHome;
    private EventTrackingDataHome mEventTrackingDataHome;
    private CatalogDataHome mCatalogDataHome;
    private GoodsDataHome mGoodsDataHome;
    private PlayerMessageDataHome mPlayerMessageDataHome;
    private final InMemoryCache mInMemoryCache = new InMemoryCache();
    private String mServerZid;
    private static final String COUNTERS_FILE = "player_counters.json";
    private int mTrack = -1;
    private long mServerTimeOffset = 0;
    private String mLoginIdentification;
    private volatile boolean mWipeAllOnStartup = false;
    private Profiler mProfiler = DefaultProfiler.getInstance();
    private static final String STARTUP =  "LocalStorage.startup";

    private LocalStorage() {
    }

    /**
     * Returns Checksum string using the client receipt key as key
     * @param data
     * @return
     */
    private String generateChecksum(String data) {
        String checksum = SignatureGenerator.generate(data, EconomyConfiguration.sharedConfiguration().getClientReceiptKey());
        EconomyLog.d(LOG_TAG, "Checksum was generated. " + "checksum=" + checksum);
        return checksum;
    }

    public static synchronized LocalStorage getInstance() {
        if (mInstance == null) {
            mInstance = new LocalStorage();
        }

        return mInstance;
    }

    /**
     * Wipes out the records for a user.  NOTE: This will flush the current record set.
     * If the databases are not open yet, the wipe is deferred until startup.
     */
    public void wipeAll() {
        // The cache is wiped right away. The databases and files can only be cleared once open, so
        // otherwise the wipe is flagged and done by startup.
        mInMemoryCache.wipe();
        if (mUserAccountDataHome.isOpen()) {
            mUserAccountDataHome.setBalances(new HashMap<String, Long>());
            mTransactionHistoryDataHome.wipe();
            mEventTrackingDataHome.wipe();
            mConfigurationDataHome.setCurrencies(new ArrayList<Currency>());
            mCatalogDataHome.clearCatalog();
            mGoodsDataHome.clearGoods();
            mPlayerMessageDataHome.setPlayerMessages(new ArrayList<PlayerMessage>());
            setServerZid("");
            setTrack(-1);
            setLoginIdentification("");
            clearAllTimestamps();
            // The flag is cleared only after a direct wipe, so a deferred wipe does not run again
            // later.
            mWipeAllOnStartup = false;
        } else {
            mWipeAllOnStartup = true;
        }
    }

    public void wipeTransactionHistory() {
        mTransactionHistoryDataHome.wipe();
    }

    /**
     * This will make all incurred transactions for a defined track become pending
     *
     * @param trackId This is the track that you care about
     * @param newTrack New track Id to protect the transactions
     */
    public boolean updateIncurredTransactionsTrack(int trackId, int newTrack) {
        return mTransactionHistoryDataHome.updateIncurredTransactionsTrack(trackId, newTrack);
    }

    /**
     * Sets a new Server Zid
     *
     * @param zid The server zid
     */
    public void setServerZid(String zid) {
        // The file is rewritten only when the value changes. A null current value forces a write,
        // so the first set after startup always persists.
        if (mServerZid == null || !mServerZid.equals(zid)) {
            FileUtils.writeToFile("ServerZid.txt", zid, mContext);
        }
        mServerZid = zid;
    }

    /**
     * This is the current server track.  Each track corresponds to a new synchronization with the servers.
     *
     * @param track Each track corresponds to a new synchronization with the servers.
     */
    public void setTrack(int track) {
        // -1 means "not loaded". Its first set always writes, even when the file already holds the
        // same track.
        if (mTrack == -1 || mTrack != track) {
            FileUtils.writeToFile("track.txt", String.valueOf(track), mContext);
        }
        mTrack = track;
    }

    /**
     * Sets the login identification for the currently logged in user
     *
     * @param loginIdentification The login identification
     */
    public void setLoginIdentification(String loginIdentification) {
        if (mLoginIdentification == null || !mLoginIdentification.equals(loginIdentification)) {
            FileUtils.writeToFile("LoginIdentification.txt", loginIdentification, mContext);
        }
        mLoginIdentification = loginIdentification;
    }

    /**
     * Sets the offset between the local time and the server time
     *
     * @param offset The server time offset
     */
    public void setServerTimeOffset(long offset) {
        // An offset of 0 doubles as "not loaded", so a true offset of 0 is written and reread
        // every time.
        if (mServerTimeOffset == 0 || mServerTimeOffset != offset) {
            FileUtils.writeToFile("serverTimeOffset.txt", String.valueOf(offset), mContext);
        }
        mServerTimeOffset = offset;
    }

    /**
     * Grabs the stored login identification for the currently logged in user
     *
     * @return An Login Identification String
     */
    public String getLoginIdentification() {
        if (mLoginIdentification == null) {
            mLoginIdentification = FileUtils.readFromFile("LoginIdentification.txt", mContext);
        }
        // The empty string is how a cleared identification is stored. Reading it back as null lets
        // wipeAll's "" mean "none".
        if (mLoginIdentification != null && mLoginIdentification.length() == 0) {
            mLoginIdentification = null;
        }

        return mLoginIdentification;
    }

    /**
     * Grabs the stored Server Zid for a user.  This is used to determine if the user is still the same as the
     * last login.
     *
     * @return Server Zid for the user, null if there is none.
     */
    public String getServerZid() {
        if (mServerZid == null) {
            mServerZid = FileUtils.readFromFile("ServerZid.txt", mContext);
        }
        // An empty stored zid means cleared and is returned as null.
        if (mServerZid != null && mServerZid.length() == 0) {
            mServerZid = null;
        }

        return mServerZid;
    }

    /**
     * Returns the current server track for the user.
     *
     * @return Track Id for the user, -1 if there is none
     */
    public int getTrack() {
        // A missing or non-numeric file leaves the track at -1. The file is reread on every call
        // until a valid value is stored.
        if (mTrack == -1) {
            try {
                mTrack = Integer.parseInt(FileUtils.readFromFile("track.txt", mContext));
            }
            catch (NumberFormatException e) {
                return mTrack;
            }
        }

        return mTrack;
    }

    /**
     * Fetches the Server Time offset from a file
     *
     * @return Server Time offset of a user
     */
    public long getServerTimeOffset() {
        // Since 0 means unloaded, a stored offset of exactly 0 makes every call read the file
        // again.
        if (mServerTimeOffset == 0) {
            try {
                mServerTimeOffset = Long.parseLong(FileUtils.readFromFile("serverTimeOffset.txt", mContext));
            }
            catch (NumberFormatException e) {
                return mServerTimeOffset;
            }
        }

        return mServerTimeOffset;
    }

    /**
     * Internal helper method to make sure we have initialized all members.  This creates the data homes
     * for the given context.
     */
    public void initialize(Context activityContext) {
        mUserAccountDataHome = new UserAccountDataHome(activityContext);
        mTransactionHistoryDataHome = new TransactionHistoryDataHome(activityContext);
        mEventTrackingDataHome = new EventTrackingDataHome(activityContext);
        mConfigurationDataHome = new ConfigurationDataHome(activityContext);
        mCatalogDataHome = new CatalogDataHome(activityContext);
        mGoodsDataHome = new GoodsDataHome(activityContext);
        mPlayerMessageDataHome = new PlayerMessageDataHome(activityContext);
        mContext = activityContext;
    }

    /**
     * Internal helper method to iterate through all methods and open all databases.
     */
    public void startup(final GenericRequestListener listener) {
        // Opening databases and filling the cache run on a worker thread. The listener is called
        // on that thread, not the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {

                mProfiler.startProfile(STARTUP);

                try {
                    mUserAccountDataHome.openDatabase();
                    mTransactionHistoryDataHome.openDatabase();
                    mEventTrackingDataHome.openDatabase();
                    mConfigurationDataHome.openDatabase();
                    mCatalogDataHome.openDatabase();
                    mGoodsDataHome.openDatabase();
                    mPlayerMessageDataHome.openDatabase();

                    mProfiler.checkpoint(STARTUP, "Databases opened");

                    // This runs a wipe that wipeAll deferred because the databases were closed.
                    // The zid, track, login and timestamps are not cleared on this path.
                    if (mWipeAllOnStartup) {
                        mUserAccountDataHome.setBalances(new HashMap<String, Long>());
                        mTransactionHistoryDataHome.wipe();
                        mEventTrackingDataHome.wipe();
                        mConfigurationDataHome.setCurrencies(
                                                        new ArrayList<Currency>());
                        mCatalogDataHome.clearCatalog();
                        mGoodsDataHome.clearGoods();
                        mPlayerMessageDataHome.setPlayerMessages(new ArrayList<PlayerMessage>());
                        mWipeAllOnStartup = false;
                        mProfiler.checkpoint(STARTUP, "Databases wiped");
                    }

                    // The cache is filled only after any deferred wipe, so it never holds data
                    // that was just wiped.
                    mInMemoryCache.setCurrencies(mConfigurationDataHome.getCurrencies());
                    mInMemoryCache.setGoods(mGoodsDataHome.getGoods());
                    mInMemoryCache.setBalances(mUserAccountDataHome.getBalances());
                    mInMemoryCache.setInventory(mUserAccountDataHome.getInventory());
                    mInMemoryCache.setInventoryExpiries(mUserAccountDataHome.getInventoryExpiries());
                    mInMemoryCache.setCatalog(mCatalogDataHome.getCatalog());
                    mInMemoryCache.setPlayerMessages(mPlayerMessageDataHome.getPlayerMessages());
                    mProfiler.checkpoint(STARTUP, "In Memory Cache setup complete");

                    // Warm these up so every subsequent threaded/synchronous get is not wasting time
                    getServerZid();
                    getTrack();
                    getLoginIdentification();
                    loadTimestamps();

                    // Need to update and migrate old transaction receipts
                    if (TransactionHistoryDataHome.needsReceiptUpdate()) {
                        List<TransactionRecord> transactionRecords =
                             getAllTransactionRecords(TransactionRecord.Status.PENDING);
                        for (TransactionRecord record : transactionRecords) {
                            String economyDigest = EconomyTransactionManager.getInstance().getEconomyDigestForVirtualTransaction(record);
                            mTransactionHistoryDataHome.updateTransactionEconomyDigest(record.getTransactionIdentifier(), economyDigest);
                        }
                    }

                    mProfiler.stopProfileAndPrint(STARTUP, true);

                    listener.onSuccess();
                }
                catch (Exception e) {
                    EconomyLog.e(LOG_TAG, "Could not load account data from databases into memory cache", e);

                    mProfiler.stopProfileAndPrint(STARTUP, false);

                    listener.onError(EconomyErrorCode.LocalStorageStartupError, e.getMessage());
                }

            }
        }).start();
    }

    /**
     * Internal helper method to close all databases.
     */
    public void onDestroy() {
        // Each data home is null-checked, so this is safe to call before initialize.
        if (mInMemoryCache != null) {
            mInMemoryCache.wipe();
        }
        if (mUserAccountDataHome != null) {
            mUserAccountDataHome.closeDatabase();
        }

        if (mTransactionHistoryDataHome != null) {
            mTransactionHistoryDataHome.closeDatabase();
        }

        if (mEventTrackingDataHome != null) {
            mEventTrackingDataHome.closeDatabase();
        }

        if (mConfigurationDataHome != null) {
            mConfigurationDataHome.closeDatabase();
        }

        if (mCatalogDataHome != null) {
            mCatalogDataHome.closeDatabase();
        }

        if (mGoodsDataHome != null) {
            mGoodsDataHome.closeDatabase();
        }

        if (mPlayerMessageDataHome != null) {
            mPlayerMessageDataHome.closeDatabase();
        }
    }

    private JSONObject getJsonFromFile(String filename) {
        JSONObject json = null;
        try
        {
            InputStream jsonStream = mContext.getAssets().open(filename);
            // UTF-8 is set so localized catalog text decodes the same on every device.
            BufferedReader reader = new BufferedReader(new InputStreamReader(jsonStream, "UTF-8"), 8);

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
            {
                sb.append(line + "\n");
            }

            String result = sb.toString();
            json = new JSONObject(result);

            EconomyLog.i(LOG_TAG, "Loaded " + filename);
        }
        catch (IOException e) {
            // A missing asset is expected and logged at info level. Both paths return null, which
            // makes the caller try the next file.
            EconomyLog.i(LOG_TAG, "Failed to load offline catalog data (it likely doesnt exist): " +
                          e.getLocalizedMessage());
        }
        catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Failed to load offline catalog json: " +
                          e.getLocalizedMessage());
        }

        return json;
    }

    public void loadOfflineCatalog() {

        // The language-specific catalog, such as "offline_catalog-fr.json", wins. The generic file
        // is the fallback.
        String language = mContext.getResources().getConfiguration().locale.getLanguage();

        JSONObject json = getJsonFromFile("offline_catalog-" + language + ".json");
        if (json == null) {
            json = getJsonFromFile("offline_catalog.json");
        }

        if (json != null) {
            EconomyLog.i(LOG_TAG, "Loading offline catalog");

            updateCatalog(json);
            updateGoods(json);

            EconomyLog.i(LOG_TAG, "Loading offline catalog complete");

            // For debug
            EconomyLog.i(LOG_TAG, "Items: " + mInMemoryCache.getCatalog().getItems().size());
            EconomyLog.i(LOG_TAG, "Categories: " + mInMemoryCache.getCatalog().getCategories().size());

            EconomyLog.i(LOG_TAG, "Goods: " + mInMemoryCache.getGoods().size());

        } else {
            EconomyLog.i(LOG_TAG, "Skipping offline catalog - no offline_catalog-" + language + ".json or offline_catalog.json found");
        }
    }

    public InMemoryCache getInMemoryCache() {
        return mInMemoryCache;
    }

    /*
     * **********************
     *      Config Calls
     * **********************
     */

    public boolean setCurrencies(List<Currency> currencies) {
        EconomyLog.i(LOG_TAG, "Setting currencies to " + currencies);
        EconomyLog.i(LOG_TAG, "Setting currency size to " + currencies.size());

        mInMemoryCache.setCurrencies(currencies);
        return mConfigurationDataHome.setCurrencies(currencies);
    }

    /**
     * Fetches the transaction record for the given identifier
     *
     * @return Transaction Record for the identifier
     */
    public TransactionRecord getTransactionRecord(String trackingIdentifier) {
        return mTransactionHistoryDataHome.getTransactionRecord(trackingIdentifier);
    }

    /*
     * **********************
     *      Currency Calls
     * **********************
     */

    /**
     * Sets the balances for a user locally.
     *
     * @param balances Balances that are to be set.
     * @return True if the value was successfully set, false otherwise
     */
    public boolean setBalances(Map<String, Long> balances) {
        mInMemoryCache.setBalances(balances);
        return mUserAccountDataHome.setBalances(balances);
    }

    /**
     * Sets the balances for a user locally.
     *
     * @param balances Balances that are to be set.
     * @return True if the value was successfully set, false otherwise
     */
    public boolean setBalances(List<Long> balances) {
        // List position i maps to the currency at position i in the cached currency list. Extra
        // balances with no matching currency are dropped silently. If currencies are not loaded
        // yet, the result is an empty map that still overwrites stored balances.
        Map<String, Long> balancesMap = new HashMap<String, Long>(10);

        List<Currency> currencies = mInMemoryCache.getCurrencies();

        for (int index = 0; index < balances.size(); index++) {
            long balance = balances.get(index);
            if (currencies != null && index >= 0 && index < currencies.size()) {
                balancesMap.put(currencies.get(index).getCode(), balance);
            }
        }

        return setBalances(balancesMap);
    }

    /**
     * Fetches the balance for a user.  This is embedded into a Hash Map so it can be easily
     * tracked.
     *
     * @return A Hash Table with the currency code as the key
     */
    public Map<String, Long> getBalances() {
        return mUserAccountDataHome.getBalances();
    }

    /**
     * Sets the balances for a user locally.
     *
     * @param balances Balances that are to be set.
     * @return True if the value was successfully set, false otherwise
     */
    public boolean setBalancesFromRealSpend(Map<String, Long> balances) {
        mInMemoryCache.setBalancesFromRealSpend(balances);
        return mUserAccountDataHome.setBalancesFromRealSpend(balances);
    }

    /**
     * Sets the balances for a user locally.
     *
     * @param balances Balances that are to be set.
     * @return True if the value was successfully set, false otherwise
     */
    public boolean setBalancesFromRealSpend(List<Long> balances) {
        // Same positional mapping as setBalances(List): index i goes to the code of currency i,
        // and surplus entries are dropped.
        Map<String, Long> balancesMap = new HashMap<String, Long>(10);

        List<Currency> currencies = mInMemoryCache.getCurrencies();

        for (int index = 0; index < balances.size(); index++) {
            long balance = balances.get(index);
            if (currencies != null && index >= 0 && index < currencies.size()) {
                balancesMap.put(currencies.get(index).getCode(), balance);
            }
        }

        return setBalancesFromRealSpend(balancesMap);
    }

    /**
     * Fetches the balances from real spend for a user.
     *
     * @return A Hash Table with the currency code as the key
     */
    public Map<String, Long> getBalancesFromRealSpend() {
        return mUserAccountDataHome.getBalancesFromRealSpend();
    }

    /*
     * **********************
     *      Proxy Calls
     * **********************
     */

    /**
     * Adds virtual adjustments for a transaction.
     *
     * @param adjustment The Account Adjustment to add to the transaction.
     * @return True if stored, false otherwise
     */
    public boolean addAdjustmentToTransaction(
                                         AccountAdjustmentRecord adjustment,
                                         String trackingIdentifier) {

        return mTransactionHistoryDataHome.addAdjustmentToTransaction(adjustment,
                                                                      trackingIdentifier);
    }

    /**
     * Deletes the item transaction record from the Queue Table
     */
    public boolean deleteItemPurchaseInfo(String trackingId) {
        return mTransactionHistoryDataHome.deleteItemPurchaseFromQueueTable(trackingId);
    }

    /**
     * Adds the Item Purchase info to the queue table
     *
     * @param trackingId Immutable Tracking Id
     * @param itemCode The code to be added
     * @param itemVariantCode The variant Code of the item
     * @param properties JSONObject
     * @param eventTrackingId
     * @return Boolean
     */
    public boolean addItemPurchaseInfo(String trackingId, String itemCode,
                                  String itemVariantCode, JSONObject properties,
                                  String eventTrackingId) {
        return mTransactionHistoryDataHome.addItemPurchaseToQueueTable(trackingId, itemCode,
                                                itemVariantCode, properties, eventTrackingId);
    }

    /**
     * Adds a Transaction Record to the database so that the data can be used later.
     *
     * @param tr Transaction Record
     * @return True if successfully stored the data, false otherwise
     */
    public boolean addTransactionRecord(TransactionRecord tr) {
        return mTransactionHistoryDataHome.addTransactionRecord(tr);
    }

    /**
     * gets the Item Purchase info from the queue Table
     */
    public JSONObject getItemPurchaseAdditionalProperties(String trackingId) {
        return
          mTransactionHistoryDataHome.getAdditionalPropertiesFromQueueTable(trackingId);
    }

    /**
     * gets the Item Variant Code from the queue Table
     */
    public String getItemPurchaseVariantCode(String trackingId) {
        return mTransactionHistoryDataHome.getItemVariantCodeFromQueueTable(trackingId);
    }

    /**
     * gets the Event Tracking info from the queue Table
     */
    public String getEventTrackingIdentifierFromQueueTable(String trackingId) {
        return
          mTransactionHistoryDataHome.getEventTrackingIdentifierFromQueueTable(trackingId);
    }

    /**
     * delete the Transaction Record from Transaction Table
     */
    public boolean deleteTransactionRecord(String trackingId) {
        return mTransactionHistoryDataHome.deleteTransactionRecord(trackingId);
    }

    /*
     * **********************
     *      Goods Calls
     * **********************
     */

    public boolean setInventory(Map<String, Integer> inventory) {
        mInMemoryCache.setInventory(inventory);
        return mUserAccountDataHome.setInventory(inventory);
    }

    public Map<String, Integer> getInventory() {
        return mUserAccountDataHome.getInventory();
    }

    public boolean setInventoryExpiries(Map<String, Date> inventoryExpiries) {
        mInMemoryCache.setInventoryExpiries(inventoryExpiries);
        return mUserAccountDataHome.setInventoryExpiries(inventoryExpiries);
    }

    public Map<String, Date> getInventoryExpiries() {
        return mUserAccountDataHome.getInventoryExpiries();
    }

    public boolean setCurrencyConfig(List<Currency> currencies) {

        if (currencies != null) {
            return setCurrencies(currencies);
        } else {
            return true;
        }
    }

    /**
     * Sets the cohorts for a user locally.
     *
     * @param cohorts a list of all of the cohorts for a user
     * @return True if the value is written, false otherwise
     */
    public boolean setCohorts(List<Cohort> cohorts) {
        mInMemoryCache.setCohorts(cohorts);
        return mUserAccountDataHome.setCohorts(cohorts);
    }

    /**
     * Determines if the local storage has a specific transaction identifier.
     *
     * @param transactionIdentifier Transaction Identifier to look up
     * @return True if the transaction identifier is distinct in the database
     */
    public boolean isTransactionIdentifierDistinct(String transactionIdentifier) {
        return mTransactionHistoryDataHome.isTransactionIdentifierDistinct(transactionIdentifier);
    }

    /**
     * Inserts a distinct transaction identifier into the database.
     *
     * @param transactionIdentifier Transaction Identifier to insert
     * @return Whether the write was successful
     */
    public boolean insertDistinctTransactionIdentifier(String transactionIdentifier) {
        return mTransactionHistoryDataHome.insertDistinctTransactionIdentifier(transactionIdentifier);
    }

    /**
     * Fetches all of the queue records
     *
     * @return Return a list of all the queue transactions
     */
    public List<TransactionRecord> getAllTransactionRecords() {
        return mTransactionHistoryDataHome.getAllTransactionRecords();
    }

    public List<TransactionRecord> getAllRealTransactionRecords() {
        return mTransactionHistoryDataHome.getAllTransactionRecords();
    }

    public List<TransactionRecord> getAllVirtualTransactionRecords() {
        return mTransactionHistoryDataHome.getAllTransactionRecords();
    }

    /**
     * Fetches all of the transaction records with a particular status
     *
     * @param status Transaction Record Status that is desired
     * @return Return a list of all the transactions that match the desired status
     */
    public List<TransactionRecord> getAllTransactionRecords(TransactionRecord.Status status) {
        return mTransactionHistoryDataHome.getAllTransactionRecords(status);
    }

    /**
     * Clears out all of the finished virtual transactions.
     */
    public void removeAllFinishedVirtualTransactions() {
        mTransactionHistoryDataHome.removeAllFinishedVirtualTransactions();
    }

    /**
     * Update the financial digest for a transaction in the local queue
     *
     * @param updatedIdentifier This is the unique identifier to update
     * @param digest This is the new financialDigest that is to be updated
     * @return True if successfully updated the database, false otherwise
     */
    public boolean updateTransactionEconomyDigest(String updatedIdentifier, String digest) {
        return mTransactionHistoryDataHome.updateTransactionEconomyDigest(updatedIdentifier, digest);
    }

    /**
     * Update the status for a transaction in the local queue
     *
     * @param updatedIdentifier This is the unique identifier to update
     * @param newStatus This is the new status that is to be updated
     * @return True if successfully updated the database, false otherwise
     */
    public boolean updateTransactionStatus(String updatedIdentifier, TransactionRecord.Status newStatus) {
        return mTransactionHistoryDataHome.updateTransactionStatus(updatedIdentifier, newStatus);
    }

    /**
     * Update status for all  Incurred Status to Pending for a given track or higher
     *
     * @param trackId This is the track that you care about
     */
    public boolean updateIncurredTransactionsStatus(int trackId) {
        return mTransactionHistoryDataHome.updateIncurredTransactionsStatus(trackId);
    }


    /*
     * **********************
     *      Event Tracking Calls
     * **********************
     */

    /**
     * Stores an event object into the local storage.  This is the first part of any dispatched
     * event
     *
     * @param event The event object to be stored
     * @return True if the event was successfully handled, false otherwise
     */
    public boolean addEventToQueue(TrackingEvent event) {
        return mEventTrackingDataHome.addEventToQueue(event);
    }

    /**
     * Updates an event in the local queue
     *
     * @param event The event object to be stored
     * @return True if the event was successfully handled, false otherwise
     */
    public boolean updateEventInQueue(TrackingEvent event) {
        return mEventTrackingDataHome.updateEventInQueue(event);
    }

    /**
     * Deletes the given event objects from the local storage.
     *
     * @return True if the events were successfully deleted, false otherwise
     */
    public boolean removeAllEvents(List<TrackingEvent> events) {
        return mEventTrackingDataHome.deleteEventsInQueue(events);
    }


    /**
     * Fetches all of the events in the event queue.
     *
     * @return List of all events that have been stored in the queue
     */
    public List<TrackingEvent> getAllEvents() {
        return mEventTrackingDataHome.getAllEventsInQueue();
    }

    /**
     * Fetches all of the events that need to be dispatched.
     *
     * @return List of all the events that need to be dispatched
     */
    public List<TrackingEvent> getEvents() {
        return mEventTrackingDataHome.getEvents();
    }

    /**
     * Utility function to get highest checkpoint number from incurred transactions table
     *
     * @return the highest checkpoint number incurred
     */
    public int getHighestIncurredCheckpoint() {
        return mTransactionHistoryDataHome.getHighestIncurredCheckpoint();
    }

    /* ************************************************************************************************
     *   CATALOG + GOODS
     *********************************************************************************************** */

    public Catalog getCatalog() {
        return mCatalogDataHome.getCatalog();
    }

    public void clearGoodsAndCatalog() {
        mGoodsDataHome.clearGoods();
        mCatalogDataHome.clearCatalog();
        clearCatalogAndGoodsTimestamps();
    }

    public void updatePricesFromPaymentProvider(Map<String, String> priceMap) {
        Catalog catalog = mCatalogDataHome.getCatalog();

        // Only items with a SKU are updated. The original price is saved under the item's main
        // SKU, not its original SKU.
        for (Item item : catalog.getAllItems()) {
            String sku = item.getSku();
            if (sku != null) {

                if (priceMap.containsKey(sku)) {
                    Price localizedPrice = item.getLocalizedPrice();

                    localizedPrice.setDisplayPrice(priceMap.get(sku));

                    mCatalogDataHome.updateLocalizedPriceFromPaymentSource(sku, localizedPrice);
                }

                // Now check the original
                if (priceMap.containsKey(item.getOriginalSku())) {
                    Price originalLocalizedPrice = item.getOriginalLocalizedPrice();

                    originalLocalizedPrice.setDisplayPrice(priceMap.get(item.getOriginalSku()));

                    mCatalogDataHome.updateOriginalPriceFromPaymentSource(sku, originalLocalizedPrice);
                }
           }
        }

        // Update the in memory cache
        mInMemoryCache.setCatalog(mCatalogDataHome.getCatalog());
    }

    private List<Long> parseBalances(JSONArray balances) throws JSONException
    {
        List<Long> newBalances = new ArrayList<Long>();
        for (int i = 0; i < balances.length(); i++)
        {
            newBalances.add(balances.optLong(i));
        }
        return newBalances;
    }

    private Map<String, Integer> parseInventory(JSONObject inventory) throws JSONException
    {
        Map<String, Integer> newInventory = new HashMap<String, Integer>();
        Iterator<String> iterator = inventory.keys();
        while(iterator.hasNext())
        {
            String good_code = iterator.next();
            Integer count = inventory.getInt(good_code);
            newInventory.put(good_code, count);
        }
        return newInventory;
    }

    private Map<String, Date> parseInventoryExpiries(JSONObject inventory) throws JSONException
    {
        Map<String, Date> newInventoryExpiries = new HashMap<String, Date>();
        Iterator<String> iterator = inventory.keys();
        while(iterator.hasNext())
        {
            String good_code = iterator.next();
            String expiryISO = inventory.getString(good_code);
            Date expiry = DateUtils.dateFromISO8601(expiryISO);
            newInventoryExpiries.put(good_code, expiry);
        }
        return newInventoryExpiries;
    }

    private List<Cohort> parseCohorts(JSONObject cohortsData) throws JSONException
    {
        List<Cohort> newCohorts = new ArrayList<Cohort>();
        Iterator<String> iterator = cohortsData.keys();
        while(iterator.hasNext())
        {
            String id = iterator.next();
            String group = cohortsData.getString(id);
            Cohort newCohort = new Cohort(id, group);
            newCohorts.add(newCohort);
        }
        return newCohorts;
    }

    private List<AccountAdjustmentRecord> goodAdjustmentsFromJsonArray(JSONArray goodAdjustmentsJSONArray) throws JSONException
    {
        List<AccountAdjustmentRecord> goodAdjustments = new ArrayList<AccountAdjustmentRecord>();
        if (goodAdjustmentsJSONArray != null)
        {
            for (int i = 0; i < goodAdjustmentsJSONArray.length(); i++)
            {
                // A good looks a little like this:
                //
                // {
                //     "good_code_1": 27
                // }
                // or
                //  {
                //     "good_code_1": {
                //       "qty": 8,
                //       "expiry_seconds": 3000
                //           }
                //  }
                //
                // So we need to first get all the keys, then for each key,
                // that is the good code, and then we need to check to see if the value
                // is a JSONobj or an int.
                JSONObject goodJSONObj = goodAdjustmentsJSONArray.getJSONObject(i);
                Iterator<String> iter = goodJSONObj.keys();
                while (iter.hasNext())
                {
                    AccountAdjustmentRecord adjustmentRecord;
                    String goodCode = iter.next();
                    JSONObject goodInfoObj = goodJSONObj.optJSONObject(goodCode);
                    if (goodInfoObj == null)
                    {
                        // A plain number means a grant with no expiry. An object must carry both
                        // "qty" and "expiry_seconds", or getLong throws and the whole player
                        // message batch is aborted.
                        long goodValue = goodJSONObj.getLong(goodCode);
                        adjustmentRecord = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, goodCode, goodValue);
                    } else
                    {
                        long quantity = goodInfoObj.getLong("qty");
                        long duration = goodInfoObj.getLong("expiry_seconds");
                        adjustmentRecord = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, goodCode, quantity, duration);
                    }

                    goodAdjustments.add(adjustmentRecord);
                }
            }
        }
        return goodAdjustments;
    }

    private List<AccountAdjustmentRecord> currencyAdjustmentsFromJsonArray(JSONArray currencyAdjustmentsJSONArray) throws JSONException
    {
        List<AccountAdjustmentRecord> currencyAdjustments = new ArrayList<AccountAdjustmentRecord>();
        if (currencyAdjustmentsJSONArray != null)
        {
            for (int i = 0; i < currencyAdjustmentsJSONArray.length(); i++)
            {
                // Currency adjustments arrive as a positional array. Entry i is credited to the
                // code of cached currency i, so the cached currency order must match the server's
                // order.
                String currencyCode = getInMemoryCache().getCurrencyCode(i);
                long currencyValue = currencyAdjustmentsJSONArray.getLong(i);
                AccountAdjustmentRecord adjustmentRecord = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_CURRENCY, currencyCode, currencyValue);
                currencyAdjustments.add(adjustmentRecord);
            }
        }
        return currencyAdjustments;
    }


    /**
     * Store Goods
     *
     * @param goodsArray goods array
     * @param wipeFirst If true, this will take the goods set and overwrite the existing values
     * @return true if set goods successfully
     */
    private boolean storeGoods(JSONArray goodsArray, boolean wipeFirst) {
        List<Good> goods = new ArrayList<Good>();

        try {
            for (int i = 0; i < goodsArray.length(); i++) {
                JSONObject goodData = goodsArray.optJSONObject(i);
                String code = goodData.getString("good_code");
                String name = goodData.getString("name");

                JSONObject xData = EconomyHelper.parseJsonMetaData(goodData, "x_data");

                boolean durable = goodData.optBoolean("durable", false);
                String goodType = goodData.optString("good_type", "Custom");
                // An absent deleted_at and a JSON null both read as "null", so either means the
                // good is not deleted.
                boolean deleted = !goodData.optString("deleted_at", "null").equals("null");

                Good good = new Good(code, name, xData, durable, goodType, deleted);
                goods.add(good);
            }
        }
        catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse goods from json " + goodsArray, e);
            return false;
        }

        boolean success = mGoodsDataHome.setGoods(goods, wipeFirst);
        // The cache is reloaded from the database rather than from the parsed list, so merges and
        // wipes done by setGoods show up.
        mInMemoryCache.setGoods(mGoodsDataHome.getGoods());

        return success;
    }

    private boolean storePlayerMessages(JSONObject playerMessagesJson) {
        // The copy starts from every message already known, so the saved list is the union of old
        // and new messages. Messages are never removed here.
        List<PlayerMessage> newPlayerMessages = new ArrayList<PlayerMessage>(mInMemoryCache.getAllPlayerMessages());

        String code = null;

        try {
            Iterator<String> iterator = playerMessagesJson.keys();
            while (iterator.hasNext()) {
                code = iterator.next();

                JSONObject entry = playerMessagesJson.getJSONObject(code);
                String economyDigest = entry.optString("economy_digest", null);
                boolean duplicateMessage = false;

                for (PlayerMessage playerMessage : newPlayerMessages) {
                    // A code seen before is not parsed again. Only its economy digest may be
                    // refreshed, written straight to the database without updating the cached
                    // copy.
                    if (playerMessage.getCode().equals(code)) {
                        EconomyLog.d(LOG_TAG, "We already knew about this player message: " + playerMessage.toString());

                        duplicateMessage = true;

                        // Update the economy digest if the server gives us one
                        if (economyDigest != null) {
                            mPlayerMessageDataHome.updatePlayerMessageEconomyDigest(code, economyDigest);
                        }

                        break;
                    }
                }

                if (!duplicateMessage) {
                    Date date = DateUtils.dateFromISO8601(entry.getString("date"));
                    PlayerMessage.PlayerMessageType type = PlayerMessage.PlayerMessageType.fromString(entry.getString("type"));
                    String title = entry.getString("title");
                    String message = entry.getString("message");

                    // An snid of 0 or a missing one is treated as no sender.
                    Economy.Snid sendingPlayerSnid = entry.optInt("sending_player_snid", 0) == 0 ? null : Economy.createSnid("" + entry.optInt("sending_player_snid", 0));
                    String sendingPlayerZid = entry.optString("sending_player_zid");

                    List<AccountAdjustmentRecord> currencyAdjList = currencyAdjustmentsFromJsonArray(entry.getJSONArray("currency_adjustments"));
                    List<AccountAdjustmentRecord> goodAdjList = goodAdjustmentsFromJsonArray(entry.getJSONArray("good_adjustments"));

                    // Only messages carrying adjustments need a valid transaction signature
                    if (!(currencyAdjList.isEmpty() && goodAdjList.isEmpty())) {
                        String checksum = entry.optString("transaction_verification_signature", null);

                        // The message code is passed as both identifiers. A failed check skips
                        // only this message and keeps processing the rest.
                        if (!EconomyTransactionManager.getInstance().verifyTransaction(code, code, currencyAdjList, goodAdjList, checksum, false)) {
                            EconomyLog.i(LOG_TAG, "PlayerMessage with bad transaction signature, ignoring");
                            continue;
                        }
                    }


                    // NOTE: Messages from the server are stored as not acknowledged
                    PlayerMessage pm = new PlayerMessage(code, type, date, title, message,
                            sendingPlayerSnid, sendingPlayerZid, currencyAdjList,
                            goodAdjList, false, economyDigest);

                    newPlayerMessages.add(pm);
                }
            }
        }
        catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not process player message with code " + code + " -> aborting", e);

            return false;
        }

        // The cache is updated before the database write, so if that write fails the cache holds
        // messages the database does not.
        mInMemoryCache.setPlayerMessages(newPlayerMessages);

        boolean success = mPlayerMessageDataHome.setPlayerMessages(newPlayerMessages);

        return success;
    }

    public boolean setPlayerData(PlayerData playerData) {
        return setPlayerData(playerData, false);
    }

    /**
     * Set Player Data
     * @param playerData data
     * @param skipServerInfo if true then don't store server info
     * @return true if stored successfully
     */
    public boolean setPlayerData(PlayerData playerData, boolean skipServerInfo) {

        Date previousPlayerUpdatedAt = DateUtils.dateFromISO8601(EconomyConfiguration.getInstance().getPlayerUpdatedAtTime());
        Date newPlayerUpdatedAt = DateUtils.dateFromISO8601(playerData.getUpdatedAt());

        // Older player data is dropped and reported as success. Callers see true and do not retry.
        // If either date is missing or unparsable the update goes ahead.
        if (newPlayerUpdatedAt != null && previousPlayerUpdatedAt != null && newPlayerUpdatedAt.before(previousPlayerUpdatedAt)) {
            // Downloading stale player data.  We should NOT update
            EconomyLog.w(LOG_TAG, "Trying to update to stale player. Not going to update! "
                                   + "old=" + previousPlayerUpdatedAt + ", "
                                   + "new=" + newPlayerUpdatedAt);

            return true;
        }

        // The player timestamp is stored before any balance write. A failed write below still
        // leaves the newer timestamp in place, and a later older payload will be rejected.
        setPlayerTimestamp(playerData.getUpdatedAt());

        boolean saved = true;
        // This stops at the first failed write because || short-circuits. Later maps are left
        // unchanged, while earlier ones and the cache already hold the new values.
        if (!setBalances(playerData.getBalances()) || !setBalancesFromRealSpend(playerData.getBalancesFromRealSpend())
                || !setInventory(playerData.getInventory()) || !setInventoryExpiries(playerData.getInventoryExpiries())) {
            saved = false;
        }

        // Server-side state is only stored when it is not skipped
        if (!skipServerInfo) {
            setServerZid(playerData.getZid());
            setTrack(playerData.getTrack());
            setCohorts(playerData.getCohorts());
        }

        return saved;
    }

    /**
     * Parse Player Data
     * @param data JSONObject
     * @return Parsed Player Data
     */
    public PlayerData parsePlayerData(JSONObject data) {
        if (data == null) {
            EconomyLog.w(LOG_TAG, "Unable to parse player data because it is null");
            return null;
        }

        EconomyLog.d(LOG_TAG, "Parsing player data: " + data);

        // Any missing required field makes this return null after logging, just as for null input,
        // so callers must handle null.
        PlayerData playerData = null;
        try {
            List<Long> balances = parseBalances(data.getJSONArray("balance"));
            List<Long> realBalances = parseBalances(data.getJSONArray("real_balance"));
            Map<String, Integer> inventory = parseInventory(data.getJSONObject("inventory"));
            List<Cohort> cohorts = parseCohorts(data.getJSONObject("active_cohorts"));
            Map<String, Date> inventoryExpiries = parseInventoryExpiries(data.getJSONObject("inventory_expiries"));
            String balanceSignature = data.getString("balance_signature");
            String inventorySignature = data.getString("inventory_signature");
            String inventoryExpiriesSignature = data.getString("inventory_expiries_signature");
            String zid = data.getString("zid");
            // A missing track becomes -1, the same value used for "no track". The setter and
            // getter of the track then treat it as unset.
            int track = data.optInt("track", -1);
            int realTransactionCount = data.optInt("real_transaction_count");
            String updatedAt = data.optString("updated_at");

            playerData = new PlayerData(
                                 balances,
                                 realBalances,
                                 inventory,
                                 cohorts,
                                 inventoryExpiries,
                                 balanceSignature,
                                 inventorySignature,
                                 inventoryExpiriesSignature,
                                 zid,
                                 track);
            playerData.setRealTransactionCount(realTransactionCount);
            playerData.setUpdatedAt(updatedAt);
        }
        catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Failed to parse player data " + e);
        }

        return playerData;
    }

    /**
     * Parse Game Config Checksum
     * @param formattedJSONData JSONObject
     * @param checksum String
     * @return true if formatted checksum is correct
     */
    private boolean CheckGameConfigSignature(JSONObject formattedJSONData, String checksum)  throws JSONException {

        // With skipped checksums this returns true before any key is read, so malformed config
        // data also passes.
        if (EconomyConfiguration.sharedConfiguration().getGameConfig().getSkipChecksums()) {
            return true;
        }

        Iterator<String> i = formattedJSONData.keys();
        ArrayList<String> keys = new ArrayList<String>();
        while(i.hasNext()) {
            keys.add(i.next());
        }
        Collections.sort(keys);

        // The signed string joins the keys in sorted order, each followed by its value, all
        // separated by commas. For {"b":2,"a":1} it is "a,1,b,2", so the JSON key order does not
        // matter.
        String formattedString = "";
        for (String key : keys) {
            formattedString += key + ",";
            formattedString += formattedJSONData.get(key) + ",";
        }
        //remove last comma
        formattedString = formattedString.length() > 0 ? formattedString.substring(0, formattedString.length() - 1) : formattedString;
        String computedChecksum = generateChecksum(formattedString);

        // The comparison ignores case, so a hex signature matches in either case. A missing
        // signature always fails unless checksums are skipped.
        if (checksum == null || !checksum.equalsIgnoreCase(computedChecksum))
        {
            EconomyLog.w(LOG_TAG, "Could not parse game config.  Incorrect Signature");
            return false;
        }

        return true;
    }

    /**
     * Parse Balance Checksum
     * @param balances List<Long>
     * @param checksum String
     * @return true if formatted checksum is correct
     */
    private boolean checkBalanceSignature(List<Long> balances, String checksum)  {

        if (EconomyConfiguration.sharedConfiguration().getGameConfig().getSkipChecksums()) {
            return true;
        }

        // Balances are signed as their values joined by commas, in list order. [100, 5, 0] becomes
        // "100,5,0", so reordering the list breaks the check.
        String formattedString = TextUtils.join(",", balances.toArray());

        String computedChecksum = generateChecksum(formattedString);
        if (checksum == null || !checksum.equalsIgnoreCase(computedChecksum))
        {
            EconomyLog.w(LOG_TAG, "Could not parse Balances.  Incorrect Signature");
            return false;
        }

        return true;
    }

    /**
     * Parse Inventory Checksum
     * @param inventory Map<String, Integer>
     * @param checksum String
     * @return true if formatted checksum is correct
     */
    private boolean checkInventorySignature(Map<String, Integer> inventory, String checksum)  {
        if (EconomyConfiguration.sharedConfiguration().getGameConfig().getSkipChecksums()) {
            return true;
        }

        // Keys are sorted so the signed string does not depend on HashMap order. {"gem":3,"axe":1}
        // is signed as "axe,1,gem,3".
        ArrayList<String> keys = new ArrayList<String>(inventory.keySet());
        Collections.sort(keys);

        String formattedString = "";
        for (String key  : keys) {
            formattedString += key + ",";
            formattedString += inventory.get(key) + ",";
        }

        //remove last comma
        formattedString = formattedString.length() > 0 ? formattedString.substring(0, formattedString.length() - 1) : formattedString;
        String computedChecksum = generateChecksum(formattedString);
        if (checksum == null || !checksum.equalsIgnoreCase(computedChecksum))
        {
            EconomyLog.w(LOG_TAG, "Could not parse Inventory.  Incorrect Signature");
            return false;
        }

        return true;
    }

    /**
     * Parse Inventory Expiries Checksum
     * @param expiries Map<String, Date>
     * @param checksum String
     * @return true if formatted checksum is correct
     */
    private boolean checkInventoryExpiriesSignature(Map<String, Date> expiries, String checksum)  {

        if (EconomyConfiguration.sharedConfiguration().getGameConfig().getSkipChecksums()) {
            return true;
        }

        ArrayList<String> keys = new ArrayList<String>(expiries.keySet());
        Collections.sort(keys);

        String formattedString = "";
        for (String key  : keys) {
            formattedString += key + ",";
            // Each expiry is rendered back to ISO 8601 before signing. The server signature only
            // matches if DateUtils formats the date the way the server did.
            formattedString += DateUtils.dateToISO8601(expiries.get(key)) + ",";
        }

        //remove last comma
        formattedString = formattedString.length() > 0 ? formattedString.substring(0, formattedString.length() - 1) : formattedString;
        String computedChecksum = generateChecksum(formattedString);
        if (checksum == null || !checksum.equalsIgnoreCase(computedChecksum))
        {
            EconomyLog.w(LOG_TAG, "Could not parse Inventory Expiries.  Incorrect Signature");
            return false;
        }

        return true;
    }

    public boolean CheckGameConfigDataSignature(GameConfigData data) {
        Boolean ok = false;
        try {
            ok = CheckGameConfigSignature(data.getRawData(), data.getGameConfigSignature());
        }
        catch (JSONException e) {
            ok = false;
        }

        if (!ok)
        {
            EconomyLog.w(LOG_TAG, "FAILED GAME CONFIG DATA SIGNATURE CHECK: " + data);
            return false;
        }
        return true;
    }

    public boolean checkPlayerDataSignatures(PlayerData playerData)
    {
        boolean ok = false;
        if (checkBalanceSignature(playerData.getBalances(), playerData.getBalanceSignature()) &&
            checkInventorySignature(playerData.getInventory(), playerData.getInventorySignature()) &&
            checkInventoryExpiriesSignature(playerData.getInventoryExpiries(), playerData.getInventoryExpiriesSignature()))
        {
            ok = true;
        }
        if (!ok)
        {
            EconomyLog.w(LOG_TAG, "FAILED PLAYER DATA SIGNATURE CHECK: " + playerData);
            return false;
        }
        return true;
    }

    public boolean applyTransactionRecord(TransactionRecord transactionRecord, boolean providerVerified) {
        return mUserAccountDataHome.processTransactionRecord(transactionRecord, providerVerified);
    }

    public boolean applyAccountAdjustmentRecord(AccountAdjustmentRecord accountAdjustmentRecord) {
        return mUserAccountDataHome.processAccountAdjustment(accountAdjustmentRecord);
    }

    public static RealMoneyPurchase parseRealMoneyPurchase(JSONObject data) throws JSONException
    {
        String itemCode = data.getString("item_code");
        Date occurredAt = DateUtils.dateFromISO8601(data.getString("occurred_at"));
        String transactionIdentifier = data.getString("transaction_identifier");
        String trackingIdentifier = null;

        if (data.has("tracking_id")) {
            trackingIdentifier = data.getString("tracking_id");
        }

        // Amounts come as strings and are parsed as doubles. A non-numeric amount throws
        // NumberFormatException, not JSONException.
        Price totalPrice = new Price(Double.parseDouble(data.getString("total_price_amount")),
                                  data.getString("total_price_currency_code"),
                                  true);

        Price localizedTotalPrice = new Price(Double.parseDouble(data.getString("localized_total_price_amount")),
                                 data.getString("localized_total_price_currency_code"),
                                 true);

        RealMoneyPurchase purchase = new RealMoneyPurchase(
                                                       itemCode,
                                                       null,
                                                       null,
                                                       null,
                                                       0,
                                                       occurredAt,
                                                       transactionIdentifier,
                                                       null,
                                                       false,
                                                       null,
                                                       totalPrice,
                                                       localizedTotalPrice,
                                                       null,
                                                       null,
                                                       null,
                                                       null,
                                                       null,
                                                       null,
                                                       trackingIdentifier);

        return purchase;
    }

    public List<Currency> parseCurrency(JSONObject data) throws JSONException
    {
        JSONArray codes = data.getJSONArray("codes");
        JSONArray singularNames = data.getJSONArray("singular_names");
        JSONArray pluralNames = data.getJSONArray("plural_names");
        int numberOfVirtualCurrencies = data.getInt("number_of_virtual_currencies");

        List<Currency> currencies = new ArrayList<Currency>(10);
        // The loop runs to number_of_virtual_currencies rather than the array lengths. Extra
        // entries are ignored, and shorter arrays throw JSONException.
        for (int i = 0; i < numberOfVirtualCurrencies; i++)
        {
            currencies.add(i, new Currency(codes.getString(i),
                    singularNames.getString(i),
                    pluralNames.getString(i)));
        }

        return currencies;
    }

   public GameConfigData parseGameConfigData(JSONObject data) throws JSONException
    {
        JSONObject config = data.getJSONObject("game_config");
        String signature = data.getString("game_config_signature");

        GameConfigData gameConfigData = new GameConfigData(config, signature);

        return gameConfigData;
    }

    /*
     * **********************
     *      Process Services Responses
     * **********************
     */

    /**
     * Store timestamps based on the current values
     * @param lastCatalogFetchDateString String
     * @param lastGoodsFetchDateString String
     * @param playerUpdatedAtTime String
     */
    private void setTimestamps(String lastCatalogFetchDateString, String lastGoodsFetchDateString,
                               String playerUpdatedAtTime) {

        // Null is stored as "", the value the fetch code treats as "never fetched", which forces a
        // full wipe on the next update.
        if (lastCatalogFetchDateString == null) {
            lastCatalogFetchDateString = "";
        }

        if (lastGoodsFetchDateString == null) {
            lastGoodsFetchDateString = "";
        }

        if (playerUpdatedAtTime == null) {
            playerUpdatedAtTime = "";
        }

        String oldCatalogFetchDateString = EconomyConfiguration.getInstance().getLastCatalogFetchDate();
        String oldGoodsFetchDateString = EconomyConfiguration.getInstance().getLastGoodsFetchDate();
        String oldPlayerFetchDateString = EconomyConfiguration.getInstance().getPlayerUpdatedAtTime();

        // Since we are storing these always encapsulate them in this check so we aren't writing to a file if we don't have to
        if (!lastCatalogFetchDateString.equals(oldCatalogFetchDateString) ||
            !lastGoodsFetchDateString.equals(oldGoodsFetchDateString) ||
                !playerUpdatedAtTime.equals(oldPlayerFetchDateString)) {
            EconomyConfiguration.getInstance().setLastCatalogFetchDate(lastCatalogFetchDateString);
            EconomyConfiguration.getInstance().setLastGoodsFetchDate(lastGoodsFetchDateString);
            EconomyConfiguration.getInstance().setPlayerUpdatedAtTime(playerUpdatedAtTime);
            FileUtils.writeToFile("Timestamps.txt", lastCatalogFetchDateString + "~" + lastGoodsFetchDateString + "~" + playerUpdatedAtTime, mContext);
        }
    }

    /**
     * Fetches stored timestamps from a previous run of the SDK
     */
    public void loadTimestamps() {
        String timestamps = FileUtils.readFromFile("Timestamps.txt", mContext);
        // Splitting "~" gives an empty array, so a cleared file fails the size check and counts as
        // no valid timestamps. The player part is optional, to accept the older two-field layout.
        if (timestamps != null && timestamps.length() > 1)
        {
            List<String> timestampList = Arrays.asList(timestamps.split("~"));
            if (timestampList.size() >= 2)
            {
                String catalogTimestamp = timestampList.get(0);
                String goodsTimestamp = timestampList.get(1);

                EconomyLog.i(LOG_TAG, "Catalog Timestamp: " + catalogTimestamp);
                EconomyLog.i(LOG_TAG, "Goods Timestamp: " + goodsTimestamp);

                EconomyConfiguration.sharedConfiguration().setLastCatalogFetchDate(catalogTimestamp);
                EconomyConfiguration.sharedConfiguration().setLastGoodsFetchDate(goodsTimestamp);

                if(timestampList.size() >= 3) {
                    String playerTimestamp = timestampList.get(2);
                    EconomyLog.i(LOG_TAG, "Player Timestamp: " + playerTimestamp);
                    EconomyConfiguration.getInstance().setPlayerUpdatedAtTime(playerTimestamp);
                }
            }
            else {
                EconomyLog.i(LOG_TAG, "No valid timestamps found");
            }
        } else {
            EconomyLog.w(LOG_TAG, "No timestamps found");
        }
    }

    /**
     * Stores the offset between the local time and the server time
     * @param serverTimeJson JSONObject
     */
    public void syncServerTime(JSONObject serverTimeJson) {
        Date serverTime = DateUtils.dateFromISO8601(serverTimeJson.optString("serverTime"));
        Date currentTime = new Date();

        if (serverTime != null) {
            // The offset is local time minus server time. A device 5000 ms ahead of the server
            // stores 5000.
            long offset = currentTime.getTime() - serverTime.getTime();
            setServerTimeOffset(offset);
        }
    }

    /**
     * This stores the server timestamp for a catalog
     *
     * @param timestamp This is the timestamp from the server
     */
    public void setCatalogTimestamp(String timestamp) {
        setTimestamps(timestamp, EconomyConfiguration.getInstance().getLastGoodsFetchDate(),
                      EconomyConfiguration.getInstance().getPlayerUpdatedAtTime());
    }

    /**
     * This stores the server timestamp for a goods call
     *
     * @param timestamp This is the timestamp from the server
     */
    public void setGoodsTimestamp(String timestamp) {
        setTimestamps(EconomyConfiguration.getInstance().getLastCatalogFetchDate(), timestamp,
                         EconomyConfiguration.getInstance().getPlayerUpdatedAtTime());
    }

    /**
     * This stores the server timestamp for a player fetch
     *
     * @param timestamp This is the timestamp from the server
     */
    public void setPlayerTimestamp(String timestamp) {
        setTimestamps(EconomyConfiguration.getInstance().getLastCatalogFetchDate(),
                        EconomyConfiguration.getInstance().getLastGoodsFetchDate(), timestamp);
    }

    /**
     * This will clear the timestamps from catalog, goods, and player fetch
     */
    public void clearAllTimestamps() {
        setTimestamps(null, null, null);
    }

    /**
     * This will clear the timestamps from catalog and Goods Request
     */
    public void clearCatalogAndGoodsTimestamps() {
       setTimestamps(null, null, EconomyConfiguration.getInstance().getPlayerUpdatedAtTime());
    }

    /**
     * Stores the catalog or goods timestamp, or clears both when given an empty timestamp
     *
     * @param timestamp This is the timestamp from the server
     */
    @Deprecated
    public void setTimestamps(String timestamp, int requestId) {
        if (timestamp == null || timestamp.length() == 0)
        {
            // An empty timestamp clears only for BOTH_TIMESTAMPS. The file is written with just
            // two fields, which drops the player timestamp from the file.
            if (requestId == BOTH_TIMESTAMPS) {
                EconomyConfiguration.sharedConfiguration().setLastCatalogFetchDate("");
                EconomyConfiguration.sharedConfiguration().setLastGoodsFetchDate("");
                FileUtils.writeToFile("Timestamps.txt", "~", mContext);
            }
        } else if (requestId == CATALOG_TIMESTAMP && !timestamp.equals(EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate())) {
            EconomyConfiguration.sharedConfiguration().setLastCatalogFetchDate(timestamp);
            FileUtils.writeToFile("Timestamps.txt", timestamp + "~" + EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate(), mContext);
        } else if (requestId == GOODS_TIMESTAMP && !timestamp.equals(EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate())) {
            EconomyConfiguration.sharedConfiguration().setLastGoodsFetchDate(timestamp);
            FileUtils.writeToFile("Timestamps.txt", EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate() + "~" + timestamp, mContext);
        }
    }

    /**
     * This function is what actually pushes the catalog into the database.  This will take a JSONObject
     * and parse it appropriately
     *
     * @param responseData This is a Catalog object Dictionary that has been serialized
     * @return True if successfully set the catalog
     */
    public boolean updateCatalog(JSONObject responseData) {
        // if we have not received a timestamp from a previous Economy data fetch call
        // then we should Wipe First
        // If Force Remove Items is 'ON', wipe first, if Force is 'OFF' or the Field is missing,
        // proceed with partial update.
        final boolean wipeFirst =
        (!TextUtils.isEmpty(EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate()) ) ?
        false : true;

        String itemsTimestamp = responseData.optString("last_items_timestamp");
        boolean wipeItems = responseData.optBoolean("force_update_items", false);

        Catalog catalog = new Catalog(responseData);

        if (mCatalogDataHome.setCatalog(mInMemoryCache.getCatalog(), catalog, wipeFirst || wipeItems)) {
            mInMemoryCache.setCatalog(mCatalogDataHome.getCatalog());

            // The timestamp advances only if the catalog was saved. The method still returns true
            // even when it was not.
            setCatalogTimestamp(itemsTimestamp);
        }

        return true;
    }

    /**
     * This function is what actually pushes the goods into the database.  This will
     * take a JSONObject and parse it appropriately
     *
     * @param responseData This is a Goods Object Dictionary that has been serialized
     * @return True if successfully set the goods
     */
    public boolean updateGoods(JSONObject responseData) {
        try {
            // An empty goods timestamp forces a full replace, as with the catalog.
            boolean wipeFirst =
                    (!TextUtils.isEmpty(EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate())) ?
                            false : true;

            // This is *optional* so no need for possibility of throwing an exception
            JSONArray goods = responseData.optJSONArray("goods");
            String goodsTimestamp = responseData.optString("last_goods_timestamp");
            boolean wipeGoods = responseData.optBoolean("force_update_goods", false);

            // A response without goods leaves the goods and their timestamp unchanged and reports
            // success.
            if (goods != null) {

                boolean success =  storeGoods(goods, wipeFirst || wipeGoods);

                if (success) {
                    setGoodsTimestamp(goodsTimestamp);
                }

                return success;
            }

        }
        catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse goods!", e);
        }

        return true;
    }

    /**
     * This will update the player Messages
     *
     * @param responseData This is the JSONObject straight from the server
     * @return True if successfully processed the transfers
     */
    public boolean updatePlayerMessages(JSONObject responseData) {
        try {
            // This is *optional* so no need for possibility of throwing an exception
            JSONObject playerTransfers = responseData.optJSONObject("player_messages");

            if (playerTransfers != null) {

                return storePlayerMessages(playerTransfers);
            }
        }
        catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse player transfers!", e);
        }

        return true;
    }

    /**
     * Acknowledges the player message and refreshes the in memory cache on success
     *
     * @param code String of the code you want to acknowledge
     */
    public boolean acknowledgePlayerMessage(String code) {
        boolean success = mPlayerMessageDataHome.acknowledgePlayerMessage(code);

        if (success) {
            mInMemoryCache.setPlayerMessages(mPlayerMessageDataHome.getPlayerMessages());
        }

        return success;
    }

    public boolean writeCountersToDisk(JSONObject countersToWrite) {
        String countersjson = countersToWrite.toString();
        FileUtils.writeToFile(COUNTERS_FILE, countersjson, mContext);

        // Success means only that the file exists afterwards. An earlier file left behind by a
        // failed write would also count as success.
        return FileUtils.fileExists(COUNTERS_FILE, mContext);
    }

    public boolean loadCountersIfPresent() throws JSONException {
        boolean hasCounters = false;
        boolean isCountersJSONFilePresent = FileUtils.fileExists(COUNTERS_FILE, mContext);
        if (isCountersJSONFilePresent) {
            hasCounters = true;
            EconomyLog.i(LOG_TAG,"counter :: Old counters exist, will be loaded from disk (internal storage)");
            String fileContents = FileUtils.readFromFile(COUNTERS_FILE, mContext);
            JSONObject jsonObject = new JSONObject(fileContents);
            Map<String, Map<String, Integer>> counters = new HashMap<String, Map<String, Integer>>();

            Iterator<String> leaderboardNamesIter = jsonObject.keys();
            while (leaderboardNamesIter.hasNext()) {
                String leaderboardName = leaderboardNamesIter.next();
                Map<String, Integer> pairs = new HashMap<String, Integer>();
                JSONObject rankingsAndPointsObj = jsonObject.getJSONObject(leaderboardName);
                JSONArray rankings = rankingsAndPointsObj.names();
                for (int rankingIndex = 0; rankingIndex < rankings.length(); ++rankingIndex) {
                    String rankName = (String) rankings.get(rankingIndex);
                    // The cast needs integer point values. A decimal or very large number in the
                    // file throws ClassCastException.
                    Integer pointValue = (Integer) rankingsAndPointsObj.get(rankName);
                    pairs.put(rankName, pointValue);
                }

                counters.put(leaderboardName, pairs);
                EconomyLog.i(LOG_TAG, "counter :: Loaded from json string " + counters.toString());
                // The cache is loaded with the whole map after each leaderboard. The last call
                // holds every leaderboard.
                mInMemoryCache.loadCountersCollectionWithMap(counters);
            }
        }
        return hasCounters;
    }

    public boolean clearCounters(Map<String, Map<String, Integer>> sentCounters) {
        boolean success = FileUtils.removeFile(COUNTERS_FILE, mContext);
        mInMemoryCache.getCountersCollection().removeAll(sentCounters);
        return success;
    }
}
