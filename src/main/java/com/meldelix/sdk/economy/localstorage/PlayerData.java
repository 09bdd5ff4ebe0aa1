/*
 * Balances are indexed by currency ordinal and grow with zero entries when a higher ordinal is
 * set. Good quantities and expiries are keyed by good code. The constructor copies the collections
 * it is given, but the getters return the internal collections, so changes made through them
 * change this object. The signatures, zid and track are fixed at construction; balances,
 * inventory, expiries and the update time are changed through the setters and adjusters.
 */
package com.meldelix.sdk.economy.localstorage;

import com.meldelix.sdk.economy.model.Cohort;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player's account as the server sent it: balances by currency ordinal (also those bought
 * with real money), good quantities and expiries, cohorts, the server's signatures of them, and
 * the player's zid and track. Local transactions not yet sent are applied on top of it before it
 * is stored.
 */
public class PlayerData {
    private final List<Long> mBalances;
    private final List<Long> mBalancesFromRealSpend;
    private final Map<String, Integer> mInventory;
    private final List<Cohort> mCohorts;
    private final Map<String, Date> mInventoryExpiries;
    private final String mBalanceSignature;
    private final String mInventorySignature;
    private final String mInventoryExpiriesSignature;
    private final String mZid;
    private final int mTrack;
    private int mRealTransactionCount;
    private String mUpdatedAt;

    public PlayerData(List<Long> balances, List<Long> balancesFromRealSpend, Map<String, Integer> inventory,
            List<Cohort> cohorts, Map<String, Date> inventoryExpiries, String balanceSignature,
            String inventorySignature, String inventoryExpiriesSignature, String zid, int track) {
        // Shallow copies: later changes to the caller's lists and maps do not reach this object,
        // but the elements themselves are shared. A null argument makes the copy throw
        // NullPointerException.
        mBalances = new ArrayList<Long>(balances);
        mBalancesFromRealSpend = new ArrayList<Long>(balancesFromRealSpend);
        mInventory = new HashMap<String, Integer>(inventory);
        mCohorts = new ArrayList<Cohort>(cohorts);
        mInventoryExpiries = new HashMap<String, Date>(inventoryExpiries);
        mBalanceSignature = balanceSignature;
        mInventorySignature = inventorySignature;
        mInventoryExpiriesSignature = inventoryExpiriesSignature;
        mZid = zid;
        mTrack = track;
    }

    public List<Long> getBalances() {
        return mBalances;
    }

    public List<Long> getBalancesFromRealSpend() {
        return mBalancesFromRealSpend;
    }

    public Map<String, Integer> getInventory() {
        return mInventory;
    }

    public Map<String, Date> getInventoryExpiries() {
        return mInventoryExpiries;
    }

    public List<Cohort> getCohorts() {
        return mCohorts;
    }

    public String getBalanceSignature() {
        return mBalanceSignature;
    }

    public String getInventorySignature() {
        return mInventorySignature;
    }

    public String getInventoryExpiriesSignature() {
        return mInventoryExpiriesSignature;
    }

    public String getZid() {
        return mZid;
    }

    public int getTrack() {
        return mTrack;
    }

    public void setRealTransactionCount(int realTransactionCount) {
        mRealTransactionCount = realTransactionCount;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        mUpdatedAt = updatedAt;
    }

    /**
     * Empties the account: every balance 0, no goods, no expiries.
     */
    public void clear() {
        // The balance list keeps its length with each entry set to 0; real-spend balances and
        // cohorts are not touched.
        for (int i = 0; i < mBalances.size(); i++) {
            mBalances.set(i, 0L);
        }
        mInventory.clear();
        mInventoryExpiries.clear();
    }

    /**
     * Sets the balance of the currency with the ordinal; an unknown currency (-1) is ignored.
     */
    public void setBalance(int currencyOrdinal, long balance) {
        if (currencyOrdinal < 0) {
            return;
        }
        // Example: with two balances, ordinal 3 adds zeros at indexes 2 and 3, then sets index 3.
        while (mBalances.size() <= currencyOrdinal) {
            mBalances.add(0L);
        }
        mBalances.set(currencyOrdinal, balance);
    }

    public void adjustBalance(int currencyOrdinal, long delta) {
        if (currencyOrdinal < 0) {
            return;
        }
        // An ordinal beyond the list counts as a current balance of 0, so the delta becomes the
        // balance.
        long current = currencyOrdinal < mBalances.size() ? mBalances.get(currencyOrdinal) : 0L;
        setBalance(currencyOrdinal, current + delta);
    }

    public void setInventory(String goodCode, long quantity) {
        // The quantity is narrowed to int, so a value outside the int range wraps.
        mInventory.put(goodCode, (int) quantity);
    }

    public void adjustInventory(String goodCode, long delta) {
        Integer current = mInventory.get(goodCode);
        // An absent good counts as 0; the sum is computed as a long before setInventory narrows
        // it.
        setInventory(goodCode, (current == null ? 0 : current) + delta);
    }

    public void setExpiringInventory(String goodCode, Date expiry) {
        mInventoryExpiries.put(goodCode, expiry);
    }

    /**
     * Extends a good's expiry by the duration, counted from now when it has already expired.
     */
    public void adjustExpiringInventory(String goodCode, long duration, long now) {
        Date current = mInventoryExpiries.get(goodCode);
        // Times are Date milliseconds, so now must use the same clock. Example: expiry 1000, now
        // 500, duration 100 gives 1100; expiry 300, now 500 gives 600, counted from now. An absent
        // good also counts from now.
        long from = (current == null || current.getTime() < now) ? now : current.getTime();
        mInventoryExpiries.put(goodCode, new Date(from + duration));
    }

    @Override
    public String toString() {
        return "PlayerData [zid=" + mZid + ", track=" + mTrack + ", balances=" + mBalances
                + ", inventory=" + mInventory + ", expiries=" + mInventoryExpiries + "]";
    }
}
