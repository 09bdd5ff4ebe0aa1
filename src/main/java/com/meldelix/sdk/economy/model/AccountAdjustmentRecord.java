package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One change to the player's account: a currency granted or reduced, or a good granted (for a
 * duration, when it is non-zero) or removed. A grant may carry a negative amount, as the server
 * sends reductions.
 */
public class AccountAdjustmentRecord implements JsonSerializable, JsonSerializingConstants {

    /**
     * isGrant, getInverse and combineWithAdjustment rely on exactly these four types: a plus and a
     * minus kind each for currencies and goods.
     */
    public enum Type {
        GRANT_CURRENCY,
        REDUCE_CURRENCY,
        GRANT_GOOD,
        REMOVE_GOOD
    }

    private Type mType;
    private final String mCode;
    private long mAmount;
    private final long mDuration;

    public AccountAdjustmentRecord(Type type, String code, long amount) {
        this(type, code, amount, 0L);
    }

    public AccountAdjustmentRecord(Type type, String code, long amount, long duration) {
        mType = type;
        mCode = code;
        mAmount = amount;
        mDuration = duration;
    }

    /**
     * Type.valueOf throws IllegalArgumentException for an unknown type name. A missing duration
     * reads as 0. The "class" key written by toJsonObject is ignored.
     */
    public static AccountAdjustmentRecord fromJsonObject(JSONObject json) throws JSONException {
        return new AccountAdjustmentRecord(Type.valueOf(json.getString("type")), json.getString("code"),
                json.getLong("amount"), json.optLong("duration", 0L));
    }

    public Type getType() {
        return mType;
    }

    public String getCode() {
        return mCode;
    }

    /**
     * @return the amount as given, without the sign of the type
     */
    public long getAmount() {
        return mAmount;
    }

    /**
     * @return the change to the account: the amount for a grant, its negation for a reduction
     */
    public long getAmountPlusOrMinus() {
        // A grant of -10 gives -10, a reduction of 10 gives -10, and a reduction of -10 gives +10.
        return isGrant() ? mAmount : -mAmount;
    }

    public long getDuration() {
        return mDuration;
    }

    public boolean isGrant() {
        return mType == Type.GRANT_CURRENCY || mType == Type.GRANT_GOOD;
    }

    public boolean isCurrencyAdjustment() {
        return mType == Type.GRANT_CURRENCY || mType == Type.REDUCE_CURRENCY;
    }

    public boolean isGoodAdjustment() {
        return mType == Type.GRANT_GOOD || mType == Type.REMOVE_GOOD;
    }

    /**
     * @return the adjustment that undoes this one
     */
    public AccountAdjustmentRecord getInverse() {
        Type inverse;
        switch (mType) {
            case GRANT_CURRENCY:
                inverse = Type.REDUCE_CURRENCY;
                break;
            case REDUCE_CURRENCY:
                inverse = Type.GRANT_CURRENCY;
                break;
            case GRANT_GOOD:
                inverse = Type.REMOVE_GOOD;
                break;
            default:
                inverse = Type.GRANT_GOOD;
                break;
        }
        // Only the type flips and the amount keeps its sign. A grant of -10 inverts to a reduction
        // of -10, which is a change of +10.
        return new AccountAdjustmentRecord(inverse, mCode, mAmount, mDuration);
    }

    /**
     * Adds another adjustment of the same currency or good into this one.
     */
    public void combineWithAdjustment(AccountAdjustmentRecord other) {
        // A currency grant of 100 plus a reduction of 30 gives a grant of 70; plus a reduction of
        // 150 it gives a reduction of 50. A total of 0 becomes a grant of 0. The kind stays this
        // record's, and code and duration are neither checked nor changed.
        long total = getAmountPlusOrMinus() + other.getAmountPlusOrMinus();
        if (isCurrencyAdjustment()) {
            mType = total < 0 ? Type.REDUCE_CURRENCY : Type.GRANT_CURRENCY;
        } else {
            mType = total < 0 ? Type.REMOVE_GOOD : Type.GRANT_GOOD;
        }
        mAmount = Math.abs(total);
    }

    /**
     * Equal when both change the same currency or good by the same amount and duration.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AccountAdjustmentRecord)) {
            return false;
        }
        AccountAdjustmentRecord other = (AccountAdjustmentRecord) o;
        // The exact type is not compared, so a grant of 5 equals a reduction of -5 of the same
        // code and duration.
        return isCurrencyAdjustment() == other.isCurrencyAdjustment()
                && (mCode == null ? other.mCode == null : mCode.equals(other.mCode))
                && getAmountPlusOrMinus() == other.getAmountPlusOrMinus()
                && mDuration == other.mDuration;
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals compares, so equal records hash alike.
        return HashCodeUtils.hash(HashCodeUtils.hash(23, mCode), getAmountPlusOrMinus());
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("class", this.getClass().getName());
        json.put("type", mType.name());
        json.put("code", mCode);
        json.put("amount", mAmount);
        json.put("duration", mDuration);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        return "[" + mType + " " + mCode + " " + mAmount + (mDuration != 0 ? " for " + mDuration : "") + "]";
    }
}
