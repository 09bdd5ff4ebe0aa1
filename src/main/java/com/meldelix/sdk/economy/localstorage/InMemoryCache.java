/*
 * Keeps the economy SDK's local state in memory: catalog, currencies, two balance maps, cohorts,
 * inventory quantities and expiry dates, goods, player messages and counters. Each field has its
 * own read-write lock, and methods that touch more than one field take every lock they need. Most
 * list and map getters copy the contents under the read lock, and setters replace the contents
 * under the write lock. Transaction records come in through processAccountAdjustmentRecord, which
 * sends each delta to either the balances or the inventory. Counters gather in an active list
 * until shouldSyncCountersOnTimer moves them to a ready-to-sync list, which callers read and then
 * clear.
 */
package com.meldelix.sdk.economy.localstorage;

import android.util.Log;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Cohort;
import com.meldelix.sdk.economy.model.Counter;
import com.meldelix.sdk.economy.model.CountersCollection;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

public class InMemoryCache {
    /**
     * Tag used for both EconomyLog and android.util.Log output from this cache.
     */
    private static final String LOG_TAG = InMemoryCache.class.getSimpleName();

    // in memory caching
    private volatile Catalog mCatalog = new Catalog(null);
    /**
     * List order matters: a currency's index here is its ordinal for getCurrencyCode and
     * getCurrencyOrdinal, so setCurrencies defines the numbering.
     */
    private final List<Currency> mCurrencies = new ArrayList<Currency>(10);
    /**
     * Keyed by currency code; getBalance reads a missing code as 0, so absent and zero look the
     * same to callers.
     */
    private final Map<String, Long> mBalances = new HashMap<String, Long>(10);
    /**
     * Part of each balance tracked separately; adjustBalance only lowers it, and
     * setBalancesFromRealSpend or setCurrencies are the only places it is filled.
     */
    private final Map<String, Long> mBalancesFromRealSpend = new HashMap<String, Long>(10);
    private final List<Cohort> mCohorts = new ArrayList<Cohort>();
    /**
     * Quantity held per good code, changed by adjustGoodQuantity or replaced whole by
     * setInventory.
     */
    private final Map<String, Integer> mInventory = new HashMap<String, Integer>();
    private final Map<String, Date> mInventoryExpiries = new HashMap<String, Date>();
    private final List<Good> mGoods = new ArrayList<Good>();
    private final List<PlayerMessage> mPlayerMessages = new ArrayList<PlayerMessage>();
    /**
     * Counters added since the last timer check; shouldSyncCountersOnTimer drains this list into
     * mReadyToSyncCounters.
     */
    private final List<Counter> mActiveCounters = new ArrayList<Counter>();
    private final List<Counter> mReadyToSyncCounters = new ArrayList<Counter>();
    private final CountersCollection mCountersCollection = new CountersCollection();

    // synchronization
    private final ReadWriteLock mCatalogLock = new ReentrantReadWriteLock();
    /**
     * One lock per field above, so readers of different fields never block each other.
     */
    private final ReadWriteLock mCurrenciesLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mBalancesLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mBalancesFromRealSpendLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mCohortsLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mInventoryLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mInventoryExpiriesLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mGoodsLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mPlayerMessagesLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mActiveCountersLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mReadyToSyncCountersLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mCountersCollectionLock = new ReentrantReadWriteLock();

    /**
     * Applies a signed delta to a currency balance while holding both balance write locks, so the
     * total and real-spend maps change together. Example: balance 100 with delta -30 becomes 70;
     * an unknown code with delta 50 is added as 50; an unknown code with a negative or zero delta
     * is ignored.
     */
    private void adjustBalance(String currencyCode, long balanceDelta) {
        final Lock writeLock = mBalancesLock.writeLock();
        final Lock writeLockFromRealSpend = mBalancesFromRealSpendLock.writeLock();
        writeLock.lock();
        writeLockFromRealSpend.lock();
        try {
            // A known code takes the delta with no floor, so 10 with delta -30 is stored as -20.
            if (mBalances.containsKey(currencyCode)) {
                final long currentValue = mBalances.get(currencyCode);
                mBalances.put(currencyCode, currentValue + balanceDelta);
            } else if (balanceDelta > 0) {
                mBalances.put(currencyCode, balanceDelta);
            }
            /**
             * Only spends (balanceDelta < 0) reduce the real-spend balance,
             * which never drops below zero. Zero or positive deltas leave it unchanged.
             */
            if (balanceDelta < 0 && mBalancesFromRealSpend.containsKey(currencyCode)) {
                final long oldBalance = mBalancesFromRealSpend.get(currencyCode);
                final long newBalance = oldBalance + balanceDelta; // since balanceDelta is negative
                // Example: real-spend balance 20 with delta -30 gives -10, which is stored as 0.
                mBalancesFromRealSpend.put(currencyCode, (newBalance < 0) ? 0 : newBalance);
            }
        } finally {
            writeLock.unlock();
            writeLockFromRealSpend.unlock();
        }
    }

    /**
     * Same rule as adjustBalance for goods: a known code adds the delta even when the result goes
     * below zero, and an unknown code is only inserted for a positive delta.
     */
    private void adjustGoodQuantity(String goodCode, int quantityDelta) {
        final Lock writeLock = mInventoryLock.writeLock();
        writeLock.lock();
        try {
            if (mInventory.containsKey(goodCode)) {
                final int currentQuantity = mInventory.get(goodCode);
                mInventory.put(goodCode, currentQuantity + quantityDelta);
            } else if (quantityDelta > 0) {
                mInventory.put(goodCode, quantityDelta);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Marks every message whose code matches, not just the first one. It returns true if any
     * matched, even one that was already acknowledged. The write lock is taken because the shared
     * message objects are changed.
     */
    public boolean acknowledgePlayerMessage(final String playerMessageCode) {
        boolean didChange = false;
        final Lock writeLock = mPlayerMessagesLock.writeLock();
        writeLock.lock();
        try {
            for (final PlayerMessage message : mPlayerMessages) {
                if (message.getCode().equals(playerMessageCode)) {
                    message.setAcknowledged(true);
                    didChange = true;
                }
            }
        } finally {
            writeLock.unlock();
        }
        return didChange;
    }

    /**
     * Appends without checking for duplicates, so the same counter added twice is synced twice.
     */
    public void addCounter(final Counter counter) {
        Lock readLock = mActiveCountersLock.writeLock();
        readLock.lock();
        try {
            mActiveCounters.add(counter);
            EconomyLog.i(LOG_TAG, "counter :: The active counters now are " + mActiveCounters.toString());
        } finally {
            readLock.unlock();
        }
    }
    
    /**
     * Delegates to CountersCollection.clearAll on the held instance.
     */
    public void clearCountersCollection() {
        final Lock readLock = mCountersCollectionLock.readLock();
        readLock.lock();
        try {
            mCountersCollection.clearAll();
        } finally {
            readLock.unlock();
        }
    }
    
    /**
     * Empties the list that shouldSyncCountersOnTimer fills.
     */
    public void clearReadyToSyncCounters() {
        final Lock readLock = mReadyToSyncCountersLock.writeLock();
        readLock.lock();
        try {
            EconomyLog.i(LOG_TAG, "counter :: clear ready to sync counters");
            mReadyToSyncCounters.clear();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * The list itself is copied, so later setPlayerMessages calls do not affect it, but the
     * PlayerMessage objects are the same instances this cache holds.
     */
    public List<PlayerMessage> getAllPlayerMessages() {
        final Lock readLock = mPlayerMessagesLock.readLock();
        readLock.lock();
        try {
            return Collections.unmodifiableList(new ArrayList<PlayerMessage>(mPlayerMessages));
        } finally {
            readLock.unlock();
        }
    }

    public long getBalance(String currencyCode) {
        final Lock readLock = mBalancesLock.readLock();
        readLock.lock();
        try {
            // Codes never seen read as 0 rather than null.
            return mBalances.containsKey(currencyCode) ? mBalances.get(currencyCode) : 0;
        } finally {
            readLock.unlock();
        }
    }

    public long getBalanceFromRealSpend(String currencyCode) {
        final Lock readLock = mBalancesFromRealSpendLock.readLock();
        readLock.lock();
        try {
            // Same zero default as getBalance, read from the real-spend map under its own lock.
            return mBalancesFromRealSpend.containsKey(currencyCode) ?
                    mBalancesFromRealSpend.get(currencyCode) :
                    0;
        } finally {
            readLock.unlock();
        }
    }

    public Map<String, Long> getBalances() {
        final Lock readLock = mBalancesLock.readLock();
        readLock.lock();
        try {
            // Snapshot taken under the read lock; later adjustments do not show up in the returned
            // map.
            return Collections.unmodifiableMap(new HashMap<String, Long>(mBalances));
        } finally {
            readLock.unlock();
        }
    }

    public Map<String, Long> getBalancesFromRealSpend() {
        final Lock readLock = mBalancesFromRealSpendLock.readLock();
        readLock.lock();
        try {
            return Collections.unmodifiableMap(new HashMap<String, Long>(mBalancesFromRealSpend));
        } finally {
            readLock.unlock();
        }
    }

    public Catalog getCatalog() {
        final Lock readLock = mCatalogLock.readLock();
        readLock.lock();
        try {
            // Returns a clone made under the read lock, so the caller's copy does not follow later
            // updateCatalog calls.
            return mCatalog.clone();
        } finally {
            readLock.unlock();
        }
    }

    public List<Cohort> getCohorts() {
        final Lock readLock = mCohortsLock.readLock();
        readLock.lock();
        try {
            return Collections.unmodifiableList(new ArrayList<Cohort>(mCohorts));
        } finally {
            readLock.unlock();
        }
    }
    
    public CountersCollection getCountersCollection() {
        final Lock readLock = mCountersCollectionLock.readLock();
        readLock.lock();
        try {
            // Returns the held instance, not a copy, so callers work on the same object this cache
            // holds.
            return mCountersCollection;
        } finally {
            readLock.unlock();
        }
    }
    
    public Map<String, Map<String, Integer>> getCountersCollectionMap() {
        final Lock readLock = mCountersCollectionLock.readLock();
        readLock.lock();
        try {
            // Returns whatever map CountersCollection exposes; no copy is made here.
            return mCountersCollection.getCountersCollection();
        } finally {
            readLock.unlock();
        }
    }
    
    public List<Counter> getCountersToSync() {
        final Lock readLock = mReadyToSyncCountersLock.readLock();
        readLock.lock();
        try {
            // Plain mutable copy; changing it does not touch mReadyToSyncCounters.
            return new ArrayList<Counter>(mReadyToSyncCounters);
        } finally {
            readLock.unlock();
        }
    }

    public List<Currency> getCurrencies() {
        final Lock readLock = mCurrenciesLock.readLock();
        readLock.lock();
        try {
            // Order matches the ordinals used by getCurrencyCode and getCurrencyOrdinal.
            return Collections.unmodifiableList(new ArrayList<Currency>(mCurrencies));
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns the currency associated with currencyCode, or null if there is none.
     */
    public Currency getCurrency(final String currencyCode) {
        final Lock readLock = mCurrenciesLock.readLock();
        readLock.lock();
        try {
            for (final Currency currency : mCurrencies) {
                if (currency.getCode().equals(currencyCode)) {
                    return currency;
                }
            }
            return null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Maps an ordinal back to its code. Example: with three currencies, ordinals 0 to 2 return
     * codes, while 3 or -1 return null.
     */
    public String getCurrencyCode(final int currencyOrdinal) {
        final Lock readLock = mCurrenciesLock.readLock();
        readLock.lock();
        try {
            return (currencyOrdinal >= 0 && currencyOrdinal < mCurrencies.size()) ?
                    mCurrencies.get(currencyOrdinal).getCode() :
                    null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Linear scan that returns the first matching index, or -1 when the code is absent or the list
     * is empty.
     */
    public int getCurrencyOrdinal(final String currencyCode) {
        final Lock readLock = mCurrenciesLock.readLock();
        readLock.lock();
        try {
            for (int i = 0; i < mCurrencies.size(); i++) {
                if (mCurrencies.get(i).getCode().equals(currencyCode)) {
                    return i;
                }
            }
            return -1;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns the first good whose code matches, or null; the returned object is the held
     * instance.
     */
    public Good getGood(final String goodCode) {
        final Lock readLock = mGoodsLock.readLock();
        readLock.lock();
        try {
            for (final Good good : mGoods) {
                if (good.getCode().equals(goodCode)) {
                    return good;
                }
            }
            return null;
        } finally {
            readLock.unlock();
        }
    }

    public int getGoodQuantity(final String goodCode) {
        final Lock readLock = mInventoryLock.readLock();
        readLock.lock();
        try {
            // Missing goods read as quantity 0.
            return mInventory.containsKey(goodCode) ? mInventory.get(goodCode) : 0;
        } finally {
            readLock.unlock();
        }
    }

    public List<Good> getGoods() {
        final Lock readLock = mGoodsLock.readLock();
        readLock.lock();
        try {
            return Collections.unmodifiableList(new ArrayList<Good>(mGoods));
        } finally {
            readLock.unlock();
        }
    }

    public Map<String, Integer> getInventory() {
        final Lock readLock = mInventoryLock.readLock();
        readLock.lock();
        try {
            return Collections.unmodifiableMap(new HashMap<String, Integer>(mInventory));
        } finally {
            readLock.unlock();
        }
    }
    
    public Date getInventoryExpiries(String goodCode) {
    	final Lock readLock = mInventoryExpiriesLock.readLock();
        readLock.lock();
        try {
            // Null means no expiry is recorded for that good.
            return mInventoryExpiries.containsKey(goodCode) ? mInventoryExpiries.get(goodCode) : null;
        } finally {
            readLock.unlock();
        }
    }

    public PlayerMessage getPlayerMessage(final String playerMessageCode) {
        final Lock readLock = mPlayerMessagesLock.readLock();
        readLock.lock();
        try {
            for (final PlayerMessage message : mPlayerMessages) {
                if (message.getCode().equals(playerMessageCode)) {
                    return message;
                }
            }
            return null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Builds a new list each call: isRead true selects acknowledged messages and false selects
     * unacknowledged ones.
     */
    public List<PlayerMessage> getPlayerMessages(final boolean isRead) {
        final List<PlayerMessage> playerMessages = new ArrayList<PlayerMessage>();
        final Lock readLock = mPlayerMessagesLock.readLock();
        readLock.lock();
        try {
            for (final PlayerMessage message : mPlayerMessages) {
                if (message.isAcknowledged() == isRead) {
                    playerMessages.add(message);
                }
            }
        } finally {
            readLock.unlock();
        }
        return playerMessages;
    }

    public boolean hasData() {
        // Data counts as loaded once at least one currency exists; the other fields are not
        // checked. Each call copies the currency list.
        return !getCurrencies().isEmpty();
    }

    /**
     * Returns on the first unacknowledged message, so it is false for an empty list.
     */
    public boolean hasUnacknowledgedPlayerMessages() {
        final Lock readLock = mPlayerMessagesLock.readLock();
        readLock.lock();
        try {
            for (final PlayerMessage message : mPlayerMessages) {
                if (!message.isAcknowledged()) {
                    return true;
                }
            }
            return false;
        } finally {
            readLock.unlock();
        }
    }

    public void loadCountersCollectionWithMap(Map<String, Map<String, Integer>> newCountersCollectionMap) {
        final Lock readLock = mCountersCollectionLock.readLock();
        readLock.lock();
        try {
            // Loading is delegated; the map's contents are handled by CountersCollection.
            mCountersCollection.loadCountersFromMap(newCountersCollectionMap);
        } finally {
            readLock.unlock();
        }
    }
    
    public void processAccountAdjustmentRecord(AccountAdjustmentRecord accountAdjustment, TransactionRecord transaction) {
        // A transfer reverses the sign of the recorded amount. Example: a transfer of +5 becomes
        // -5 and a plain +5 stays +5.
        final long quantityDelta = transaction.isTransfer() ?
                accountAdjustment.getAmountPlusOrMinus() * -1L :
                accountAdjustment.getAmountPlusOrMinus();
        if (accountAdjustment.isCurrencyAdjustment()) {
            adjustBalance(accountAdjustment.getCode(), quantityDelta);
        } else {
            // Goods quantities are int, so the long delta is narrowed before it is applied.
            adjustGoodQuantity(accountAdjustment.getCode(), (int) quantityDelta);
        }
    }

    /*
     * External modifications:
     */

    public void setBalances(final Map<String, Long> balances) {
        // Replaces the whole map, so a code left out of balances then reads 0 from getBalance.
        final Lock writeLock = mBalancesLock.writeLock();
        writeLock.lock();
        try {
            mBalances.clear();
            mBalances.putAll(balances);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Package-private, replacing every real-spend entry; mBalances is left untouched.
     */
    void setBalancesFromRealSpend(final Map<String, Long> balances) {
        final Lock writeLock = mBalancesFromRealSpendLock.writeLock();
        writeLock.lock();
        try {
            mBalancesFromRealSpend.clear();
            mBalancesFromRealSpend.putAll(balances);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Swaps the reference; the field is volatile, and readers clone it under the read lock.
     */
    public void setCatalog(Catalog currentCatalog) {
        final Lock writeLock = mCatalogLock.writeLock();
        writeLock.lock();
        try {
            mCatalog = currentCatalog;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Replaces the list contents; the caller's list is copied element by element, not kept.
     */
    void setCohorts(final List<Cohort> cohorts) {
        final Lock writeLock = mCohortsLock.writeLock();
        writeLock.lock();
        try {
            mCohorts.clear();
            mCohorts.addAll(cohorts);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Holds the currency and both balance write locks so ordinals and balance entries change
     * together. After the list is replaced, every listed currency gets a 0 entry in each balance
     * map unless it already has one. Example: an existing balance of 40 stays 40 and a new code
     * gets 0. Entries for currencies no longer listed are kept.
     */
    void setCurrencies(final List<Currency> currencies) {
        final Lock writeLock = mCurrenciesLock.writeLock();
        final Lock writeLockBalances = mBalancesLock.writeLock();
        final Lock writeLockBalancesFromRealSpend = mBalancesFromRealSpendLock.writeLock();
        writeLock.lock();
        writeLockBalances.lock();
        writeLockBalancesFromRealSpend.lock();
        try {
            mCurrencies.clear();
            mCurrencies.addAll(currencies);
            for (final Currency currency : mCurrencies) {
                final String currencyCode = currency.getCode();
                if (!mBalances.containsKey(currencyCode)) {
                    mBalances.put(currencyCode, 0L);
                }
                if (!mBalancesFromRealSpend.containsKey(currencyCode)) {
                    mBalancesFromRealSpend.put(currencyCode, 0L);
                }
            }
        } finally {
            writeLockBalances.unlock();
            writeLock.unlock();
            writeLockBalancesFromRealSpend.unlock();
        }
    }

    /**
     * Replaces the goods list that getGood and getGoods search.
     */
    void setGoods(final List<Good> goods) {
        final Lock writeLock = mGoodsLock.writeLock();
        writeLock.lock();
        try {
            mGoods.clear();
            mGoods.addAll(goods);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Full replacement; goods left out then read quantity 0.
     */
    public void setInventory(final Map<String, Integer> inventory) {
        final Lock writeLock = mInventoryLock.writeLock();
        writeLock.lock();
        try {
            mInventory.clear();
            mInventory.putAll(inventory);
        } finally {
            writeLock.unlock();
        }
    }
    
    /**
     * Full replacement of the expiry dates, independent of mInventory.
     */
    public void setInventoryExpiries(final Map<String, Date> inventoryExpiries) {
        final Lock writeLock = mInventoryExpiriesLock.writeLock();
        writeLock.lock();
        try {
            mInventoryExpiries.clear();
            mInventoryExpiries.putAll(inventoryExpiries);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Full replacement; acknowledgement flags come from the new message objects.
     */
    public void setPlayerMessages(final List<PlayerMessage> messages) {
        final Lock writeLock = mPlayerMessagesLock.writeLock();
        writeLock.lock();
        try {
            mPlayerMessages.clear();
            mPlayerMessages.addAll(messages);
        } finally {
            writeLock.unlock();
        }
    }
    
    /**
     * Moves every active counter into the ready-to-sync list and returns true only when there was
     * at least one. The active-counters lock stays held while the second lock is taken, so
     * addCounter cannot add between the copy and the clear. An empty active list returns false and
     * leaves the ready list unchanged.
     */
    public boolean shouldSyncCountersOnTimer() {
        boolean shouldSync = false;
        final Lock readLock = mActiveCountersLock.writeLock();
        readLock.lock();
        try {
            if (mActiveCounters.size() == 0) {
                return false;
            }
            
            final Lock readLockReadyToSync = mReadyToSyncCountersLock.writeLock();
            readLockReadyToSync.lock();
            try {
                
                // Counters are appended after any already waiting, so repeated timer calls without
                // a clear add up.
                for (final Counter counter : mActiveCounters) {
                    mReadyToSyncCounters.add(counter);
                }
                mActiveCounters.clear();
                EconomyLog.i(LOG_TAG, "counter :: We should sync counters");
                shouldSync = true;
                
            } finally {
                readLockReadyToSync.unlock();
            }
        } finally {
            readLock.unlock();
        }
        
        return shouldSync;
    }

    /**
     * Changes the existing catalog object in place, unlike setCatalog, which replaces the
     * reference.
     */
    public void updateCatalog(final JSONObject newCatalog) {
        final Lock writeLock = mCatalogLock.writeLock();
        writeLock.lock();
        try {
            mCatalog.updateCatalog(newCatalog);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Takes the write locks for eight fields before clearing, so no reader sees a partly wiped
     * state. Cohorts and the three counter fields are not touched.
     */
    public void wipe() {
        Log.w(LOG_TAG, "Wipe in memory cache");
        
        mCatalogLock.writeLock().lock();
        mCurrenciesLock.writeLock().lock();
        mBalancesLock.writeLock().lock();
        mBalancesFromRealSpendLock.writeLock().lock();
        mInventoryLock.writeLock().lock();
        mInventoryExpiriesLock.writeLock().lock();
        mGoodsLock.writeLock().lock();
        mPlayerMessagesLock.writeLock().lock();
        try {
            mCatalog.clear();
            mCurrencies.clear();
            mBalances.clear();
            mBalancesFromRealSpend.clear();
            mInventory.clear();
            mInventoryExpiries.clear();
            mGoods.clear();
            mPlayerMessages.clear();
        } finally {
            mCatalogLock.writeLock().unlock();
            mCurrenciesLock.writeLock().unlock();
            mBalancesLock.writeLock().unlock();
            mBalancesFromRealSpendLock.writeLock().unlock();
            mInventoryLock.writeLock().unlock();
            mInventoryExpiriesLock.writeLock().unlock();
            mGoodsLock.writeLock().unlock();
            mPlayerMessagesLock.writeLock().unlock();
        }
    }
}
