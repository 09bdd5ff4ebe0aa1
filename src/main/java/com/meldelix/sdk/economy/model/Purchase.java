package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a transaction bought: an item (its code, name, variant and meta data) in a quantity, at a
 * time. RealMoneyPurchase and VirtualPurchase add how it was paid.
 */
public abstract class Purchase implements JsonSerializable, JsonSerializingConstants {
    /**
     * One of an item: the field default, and the quantity read back when the JSON has none.
     */
    private static final int DEFAULT_QUANTITY = 1;

    protected String mTransactionIdentifier;
    protected String mItemCode;
    protected String mItemName;
    protected String mItemDescription;
    protected String mItemVariantCode;
    protected JSONObject mItemXData;
    protected int mQuantity = DEFAULT_QUANTITY;
    protected Date mTimestamp;
    protected String mStatus;
    protected boolean mIsTransfer;

    /**
     * A purchase of one of an item, now, as a store reported it: the store's unique id of the
     * purchase (its order or request id) is the transaction identifier. RealMoneyPurchase's
     * store constructors hand that id and the item's variant code in here under their parameters
     * itemCode and itemName, as all their callers pass them.
     */
    protected Purchase(String transactionIdentifier, JSONObject itemXData, String itemVariantCode) {
        // Quantity stays 1, transfer stays false, and the item code, name, description and status
        // stay null.
        mTransactionIdentifier = transactionIdentifier;
        mItemXData = itemXData;
        mItemVariantCode = itemVariantCode;
        mTimestamp = new Date();
    }

    /**
     * A purchase of an item of the catalog, now.
     */
    protected Purchase(Item item, int quantity) {
        // The transaction identifier starts null here and comes later through
        // setTransactionIdentifier; the timestamp is the construction time.
        this(null, item.getXData(), item.getVariantCode());
        mItemCode = item.getCode();
        mItemName = item.getName();
        mItemDescription = item.getDescription();
        mQuantity = quantity;
    }

    /**
     * No variant code is taken here; it stays null until setItemVariantCode.
     */
    protected Purchase(String transactionIdentifier, String itemCode, String itemName, String itemDescription,
            JSONObject itemXData, int quantity, Date timestamp, String status, boolean isTransfer) {
        mTransactionIdentifier = transactionIdentifier;
        mItemCode = itemCode;
        mItemName = itemName;
        mItemDescription = itemDescription;
        mItemXData = itemXData;
        mQuantity = quantity;
        mTimestamp = timestamp;
        mStatus = status;
        mIsTransfer = isTransfer;
    }

    /**
     * Reads a purchase from its JSON form (toJsonString), as the class it was written from.
     */
    public static Purchase fromJsonString(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        // Any other or missing "class" reads as a VirtualPurchase. The stored value is the fully
        // qualified class name, so moving or renaming RealMoneyPurchase makes its saved JSON read
        // back as a VirtualPurchase.
        if (RealMoneyPurchase.class.getName().equals(json.optString("class"))) {
            return RealMoneyPurchase.fromJson(json);
        }
        return VirtualPurchase.fromJson(json);
    }

    /**
     * Writes the fields of this class; subclasses add theirs.
     */
    protected void addToJson(JSONObject json) throws JSONException {
        // org.json drops a key whose value is null, so null fields are left out; setFieldsFromJson
        // reads those back as null.
        json.put("class", this.getClass().getName());
        json.put("transactionIdentifier", mTransactionIdentifier);
        json.put("itemCode", mItemCode);
        json.put("itemName", mItemName);
        json.put("itemDescription", mItemDescription);
        json.put("itemVariantCode", mItemVariantCode);
        json.put("itemXData", mItemXData);
        json.put("quantity", mQuantity);
        json.put("timestamp", DateUtils.dateToISO8601(mTimestamp));
        json.put("status", mStatus);
        json.put("transfer", mIsTransfer);
    }

    /**
     * Reads the fields addToJson wrote.
     */
    protected void setFieldsFromJson(JSONObject json) {
        // The null fallback keeps an absent field null rather than turning it into "".
        mTransactionIdentifier = json.optString("transactionIdentifier", null);
        mItemCode = json.optString("itemCode", null);
        mItemName = json.optString("itemName", null);
        mItemDescription = json.optString("itemDescription", null);
        mItemVariantCode = json.optString("itemVariantCode", null);
        mItemXData = EconomyHelper.parseJsonMetaData(json, "itemXData");
        mQuantity = json.optInt("quantity", DEFAULT_QUANTITY);
        mTimestamp = DateUtils.dateFromISO8601(json.optString("timestamp", null));
        mStatus = json.optString("status", null);
        mIsTransfer = json.optBoolean("transfer", false);
    }

    /**
     * @return the store's (or catalog's) SKU of the item
     */
    public abstract String getItemSku();

    public String getTransactionIdentifier() {
        return mTransactionIdentifier;
    }

    public void setTransactionIdentifier(String transactionIdentifier) {
        mTransactionIdentifier = transactionIdentifier;
    }

    public String getItemCode() {
        return mItemCode;
    }

    public String getItemName() {
        return mItemName;
    }

    public String getItemDescription() {
        return mItemDescription;
    }

    public String getItemVariantCode() {
        return mItemVariantCode;
    }

    public void setItemVariantCode(String itemVariantCode) {
        mItemVariantCode = itemVariantCode;
    }

    public JSONObject getItemXData() {
        return mItemXData;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public String getStatus() {
        return mStatus;
    }

    public boolean isTransfer() {
        return mIsTransfer;
    }
}
