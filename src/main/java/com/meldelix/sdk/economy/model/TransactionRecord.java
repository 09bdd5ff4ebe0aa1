/*
 * Records one economy transaction: its identifier, date and status, the account adjustments it
 * made, an optional purchase, and a reason. It also keeps checkpoint and track numbers, an
 * optional gift receiver, a transfer flag and an economy digest. When adjustments come through
 * addAdjustment, they are merged by item code: a record then holds at most one currency adjustment
 * per code and one untimed good adjustment per code. toJsonObject and fromJsonString convert the
 * record to and from JSON, with the purchase nested as its own JSON string. For equals and
 * hashCode, identity rests on the transaction identifier alone.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single transaction is represented with an instance of this object.
 */
public class TransactionRecord implements JsonSerializable, JsonSerializingConstants {
    
    // These are the possible states the transaction can be in
    public enum Status {
        PENDING,
        PROCESSED,
        FINISHED,
        FAILED,
        INCURRED,
        RECONCILED
    };
    
    private Status mStatus;
    private final String mTransactionIdentifier;
    private final Date mDate;
    /**
     * Final but mutable: getAdjustmentRecords returns this same list, so changes made by a caller
     * change the record.
     */
    private final List<AccountAdjustmentRecord> mAdjustmentRecords = new ArrayList<AccountAdjustmentRecord>();
    private Purchase mPurchase;
    private final String mReason;
    /**
     * A negative value means unset: fromJsonString uses -1 when the key is absent, and
     * toJsonObject leaves negative values out.
     */
    private final int mCheckpoint;
    /**
     * Follows the same negative-means-unset rule as the checkpoint, but can be changed later
     * through setTrack.
     */
    private int mTrack;
    
    protected Economy.Snid mReceiverSnid;
    protected String mReceiverZid;
    protected boolean mTransfer;
    private String mEconomyDigest;
    
    public TransactionRecord(String transactionIdentifier, Date date, Status status,
            Purchase purchase, String reason, int checkPoint, int trackId, Economy.Snid receiverSnid, String receiverZid,
            boolean isTransfer, String economyDigest) {
        mTransactionIdentifier = transactionIdentifier;
        mDate = date;
        mStatus = status;
        mPurchase = purchase;
        mReason = reason;
        mCheckpoint = checkPoint;
        mTrack = trackId;
        mReceiverSnid = receiverSnid;
        mReceiverZid = receiverZid;
        mTransfer = isTransfer;
        mEconomyDigest = economyDigest;
    }
    
    public static TransactionRecord fromJsonString(String transactionJson) throws JSONException {
        JSONObject json = new JSONObject(transactionJson);
        
        String transactionIdentifier = json.getString("transactionIdentifier");
        Date date = DateUtils.dateFromISO8601(json.getString("date"));
        
        // Enum.valueOf throws IllegalArgumentException when the stored name is not one of the six
        // Status constants.
        Status status = Enum.valueOf(Status.class, json.getString("status"));
        
        List<AccountAdjustmentRecord> adjustmentRecords =
                JsonSerializingHelper.adjustmentsFromJsonArray(json.getJSONArray("adjustments"));
        
        // The purchase is stored as a nested JSON string rather than an object, matching what
        // toJsonObject writes.
        Purchase purchase = Purchase.fromJsonString(json.getString("purchase"));
        
        String reason = json.getString("reason");
        int checkpoint = json.optInt("checkpoint", -1);
        int track = json.optInt("track", -1);

        // A missing receiver SNID reads as 0, which becomes null below. toJsonObject writes null
        // when there is no receiver, and org.json drops that key, so the round trip gives null
        // again.
        int snid = json.optInt("receiverSnid", 0);
        String zid = json.optString("receiverZid");

        boolean isTransfer = json.getBoolean("transferTransaction");
        String economyDigest = json.optString("economyDigest", null);

        TransactionRecord result = new TransactionRecord(
                transactionIdentifier, date, status, purchase, reason, checkpoint, track, 
                (snid == 0)?null:Economy.createSnid(String.valueOf(snid)), (zid == "")?null:zid,
                isTransfer, economyDigest);
        // Adjustments are added directly, not through addAdjustment, so the stored list is kept
        // exactly as read, without merging.
        result.mAdjustmentRecords.addAll(adjustmentRecords);
        return result;
    }
    
    /**
     * Add a new adjustment record into the transaction.  If the new adjustment
     * is for currency, and another adjustment for the same currency already exists,
     * then the amounts of both adjustments will be combined into the old record
     * and the new one will be ignored.  This ensures that there will not be two
     * currency adjustments per currency in a single transaction record.
     * @param newAdjustment The new adjustment.
     */
    public void addAdjustment(AccountAdjustmentRecord newAdjustment) {
        
        // First check to see if the new adjustment is a
        // currency adjustment and an adjustment there has
        // already been made against that same type of currency.
        // If so, then merge them together and return, without
        // actually adding the currency adjustment directly.
        if (newAdjustment.isCurrencyAdjustment()) {
            // Only the first currency adjustment with the same code absorbs the new one, and the
            // new record itself is not kept.
            for (AccountAdjustmentRecord adjRecord : mAdjustmentRecords) {
                if (adjRecord.isCurrencyAdjustment() &&
                        adjRecord.getCode().equals(newAdjustment.getCode())) {
                    adjRecord.combineWithAdjustment(newAdjustment);
                    return;
                }
            }
        }
        
        // Only combine good adjustments with a duration of zero;
        // timed good adjustments are not combined
        if (newAdjustment.isGoodAdjustment() && newAdjustment.getDuration() == 0) {
            // Example: adding an untimed good with code X while an untimed good X is already
            // listed merges into it. A good X with duration 3600 skips this loop and is appended.
            // An untimed good X is also appended when the only existing X is timed.
            for (AccountAdjustmentRecord adjustment : mAdjustmentRecords) {
                if (adjustment.isGoodAdjustment() &&
                        adjustment.getCode().equals(newAdjustment.getCode())) {
                    if (adjustment.getDuration() == 0) {
                        adjustment.combineWithAdjustment(newAdjustment);
                        return;
                    }
                }
            }
        }
        // Reached when no merge happened, which includes every adjustment that is neither a
        // currency nor a good adjustment.
        mAdjustmentRecords.add(newAdjustment);
    }
    
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (! (o instanceof TransactionRecord)) {
            return false;
        } else {
            TransactionRecord anotherRecord = (TransactionRecord) o;
            // Records with the same identifier are equal whatever their status or adjustments;
            // hashCode hashes that same identifier, so the two stay consistent.
            return EqualsUtils.areEqual(mTransactionIdentifier, anotherRecord.mTransactionIdentifier);
        }
    }
    
    public List<AccountAdjustmentRecord> getAdjustmentRecords() {
        return mAdjustmentRecords;
    }
    
    public int getCheckpoint() {
        return mCheckpoint;
    }
    
    public Date getDate() {
        return mDate;
    }
    
    public String getDateAsString() {
        return DateUtils.dateToISO8601(mDate);
    }

    public String getEconomyDigest() {
        return mEconomyDigest;
    }

    public Purchase getPurchase() {
        return mPurchase;
    }
    
    public String getReason() {
        return mReason;
    }
    
    public Economy.Snid getReceiverSnid() {
        return mReceiverSnid;
    }

    public String getReceiverZid() {
        return mReceiverZid;
    }
    
    public Status getStatus() {
        return mStatus;
    }
    
    public int getTrack() {
        return mTrack;
    }

    public String getTransactionIdentifier() {
        return mTransactionIdentifier;
    }
    
    public int hashCode() {
        return HashCodeUtils.hash(23, mTransactionIdentifier);
    }
    
    public boolean isGift() {
        // A gift is a purchase that also names its receiver by both SNID and zid.
        return isPurchase() && mReceiverSnid != null && mReceiverZid != null;
    }
    
    public boolean isMigration() {
        // Migration and sync records are told apart only by these reserved reason strings,
        // compared exactly.
        return mReason.equals("__migration");
    }
    
    public boolean isPurchase() {
        return mPurchase != null;
    }
    
    public boolean isRealPurchase() {
        if (!isPurchase()) return false;
        return mPurchase instanceof RealMoneyPurchase;
    }
    
    public boolean isSync() {
        return mReason.equals("__sync");
    }
    
    public boolean isTransfer() {
        return mTransfer;
    }
    
    public boolean isVirtualPurchase() {
        if (!isPurchase()) return false;
        return mPurchase instanceof VirtualPurchase;
    }

    /**
     * Replaces the list contents as given, with no merging, so entries that addAdjustment would
     * have combined can sit side by side.
     */
    public void setAdjustments(List<AccountAdjustmentRecord> adjustments) {
        mAdjustmentRecords.clear();
        mAdjustmentRecords.addAll(adjustments);
    }
    
    public void setEconomyDigest(String economyDigest) {
        mEconomyDigest = economyDigest;
    }
    
    public void setPurchase(Purchase purchase) {
        mPurchase = purchase;
    }
    
    public void setStatus(Status status) {
        mStatus = status;
    }
    
    public void setTrack(int track){
        mTrack = track;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        
        // Writes the runtime class name, so an instance of a subclass records its own class.
        json.put("class", this.getClass().getName());
        json.put("transactionIdentifier", mTransactionIdentifier);
        json.put("date", DateUtils.dateToISO8601(mDate));
        json.put("status", mStatus.name());
        json.put("adjustments", JsonSerializingHelper.jsonArrayFromObjects(mAdjustmentRecords));
        json.put("purchase", mPurchase.toJsonString());
        json.put("reason", mReason);
        if (mCheckpoint >= 0)
            json.put("checkpoint", mCheckpoint);
        if (mTrack >= 0)
            json.put("track", mTrack);
        // The SNID is written as a number, so its string form must parse as an int, or
        // Integer.valueOf throws NumberFormatException.
        json.put("receiverSnid", mReceiverSnid != null ? Integer.valueOf(mReceiverSnid.toString()) : null);
        json.put("receiverZid", mReceiverZid);
        json.put("transferTransaction", mTransfer);
        json.put("economyDigest", mEconomyDigest);

        return json;
    }
    
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
}
