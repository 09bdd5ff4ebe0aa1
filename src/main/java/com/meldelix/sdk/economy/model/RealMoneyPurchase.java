/*
 * Holds one purchase paid with real money: the store SKU, a base and a localized price, receipt
 * data, signature and user, a developer payload, a notification id, extra data and a tracking id,
 * on top of the item and transaction fields held by Purchase. It can be built in three ways. A
 * full constructor sets everything. Shorter constructors leave the prices at their defaults.
 * fromJson fills this class's fields and then lets Purchase fill the rest from the same object.
 * Callers can later fill in transaction details or copy item data with the populate methods, and
 * toJsonObject writes the same keys that fromJson reads.
 */
package com.meldelix.sdk.economy.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data model for a real-money purchase.
 */
public class RealMoneyPurchase extends Purchase {
    
    private String mItemSku;
    /**
     * Starts as the default price, so purchases built by the shorter constructors, which never set
     * a price, still have one. The private and full constructors overwrite it with whatever they
     * are given, including null.
     */
    private Price mItemPrice = Price.getDefaultPriceObject();
    private Price mItemLocalizedPrice = Price.getDefaultPriceObject();
    /**
     * Starts empty; only the constructors and populatePurchaseDetails replace it, and fromJson can
     * replace it with null when the key is absent.
     */
    private String mReceiptData = "";
    private String mReceiptSignature = "";
    private String mReceiptUser;
    protected String mDeveloperPayload = "";
    private String mNotificationId;
    private JSONObject mXData;
    private String mTrackingId;
    
    /**
     * Used only by fromJson: it sets just this class's fields and passes nulls to Purchase, whose
     * fields fromJson then fills through setFieldsFromJson.
     */
    private RealMoneyPurchase(String itemSku,
            Price price, Price localizedPrice,
            String receiptData, String receiptSignature, String receiptUser,
            String developerPayload, String notificationId) {
        super(null, null, null);
        mItemSku = itemSku;
        mItemPrice = price;
        mItemLocalizedPrice = localizedPrice;
        mReceiptData = receiptData;
        mReceiptSignature = receiptSignature;
        mReceiptUser = receiptUser;
        mDeveloperPayload = developerPayload;
        mNotificationId = notificationId;
    }
    
    /*
     * Builds a purchase with quantity and timestamp set explicitly.
     */
    public RealMoneyPurchase(String itemSku, String itemName, int quantity, Date timestamp,
            String developerPayload, String receiptData, String receiptSignature,
            String itemCode, String notificationId, JSONObject xData, String trackingId) {
        // Delegates with no item extra data and no receipt user, then sets the remaining fields;
        // the prices stay at their defaults and the receipt signature comes from the delegate.
        this(itemSku, itemName, itemCode, null, receiptSignature, null,
                xData, trackingId);
        mQuantity = quantity;
        mTimestamp = timestamp;
        mDeveloperPayload = developerPayload;
        mReceiptData = receiptData;
        mNotificationId = notificationId;
    }
    
    public RealMoneyPurchase(String itemCode, String itemName, String itemDescription,
            String transactionIdentifier, int quantity, Date timestamp, String status,
            JSONObject itemXData, boolean isTransfer, String itemSku, Price itemPrice,
            Price itemLocalizedPrice, String receiptData, String receiptSignature,
            String developerPayload, String notificationId, String receiptUser,
            JSONObject xData, String trackingId) {
        super(transactionIdentifier, itemCode, itemName, itemDescription,
                itemXData, quantity, timestamp, status, isTransfer);
        mItemSku = itemSku;
        mItemPrice = itemPrice;
        mItemLocalizedPrice = itemLocalizedPrice;
        mReceiptData = receiptData;
        mReceiptSignature = receiptSignature;
        mReceiptUser = receiptUser;
        mDeveloperPayload = developerPayload;
        mNotificationId = notificationId;
        mXData = xData;
        mTrackingId = trackingId;
    }
    
    /*
     * Creates a purchase without transaction identifier or quantity.
     */
    public RealMoneyPurchase(String itemSku, String itemName,
            String itemCode, JSONObject itemXData,
            String receiptSignature, String receiptUser, JSONObject xData, String trackingId ) {
        // Leaves both prices at their defaults, the receipt data and developer payload empty, and
        // the notification id null.
        super(itemCode, itemXData, itemName);
        mItemSku = itemSku;
        mReceiptSignature = receiptSignature;
        mReceiptUser = receiptUser;
        mXData = xData;
        mTrackingId = trackingId;
    }
    
    static RealMoneyPurchase fromJson(JSONObject json) throws JSONException {
        // getString throws JSONException when this key is missing, so the SKU is the one required
        // key; every other value below falls back to null.
        String itemSku = json.getString("itemProcessorSku");
        Price itemPrice = Price.fromJsonObject(json.optJSONObject("itemPrice"));
        Price localizedPrice = Price.fromJsonObject(json.optJSONObject("itemLocalizedPrice"));
        String receiptData = json.optString("receiptData", null);
        String signature = json.optString("receiptSignature", null);
        String receiptUser = json.optString("receiptUser", null);
        String developerPayload = json.optString("developerPayload", null);
        String notificationId = json.optString("notificationId", null);
        
        RealMoneyPurchase purchase = new RealMoneyPurchase(itemSku, itemPrice,
                localizedPrice, receiptData, signature, receiptUser, developerPayload, notificationId);
        // Runs after construction so the fields held by Purchase are read from the same JSON
        // object.
        purchase.setFieldsFromJson(json);
        return purchase;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
    
    public Price getItemLocalizedPrice() {
        return mItemLocalizedPrice;
    }

    public Price getItemPrice() {
        return mItemPrice;
    }

    public String getItemSku() {
        return mItemSku;
    }
    
    public String getNotificationId() {
        return mNotificationId;
    }

    public String getReceiptData() {
        return mReceiptData;
    }

    public String getReceiptSignature() {
        return mReceiptSignature;
    }

    public String getReceiptUser() {
        return mReceiptUser;
    }
    
    public String getTrackingId() {
        return mTrackingId;
    }
    
    public JSONObject getXData() {
        return mXData;
    }
    
    /**
     * Overwrites inherited and own fields in place, for a purchase whose transaction details are
     * known only after it was built; any null argument replaces the stored value.
     */
    public void populatePurchaseDetails(String itemCode, String transactionIdentifier,
            Date date, String developerPayload, String receiptData, String signature) {
        mItemCode = itemCode;
        mTransactionIdentifier = transactionIdentifier;
        mTimestamp = date;
        mDeveloperPayload = developerPayload;
        mReceiptData = receiptData;
        mReceiptSignature = signature;
    }
    
    /**
     * A null item leaves the purchase unchanged; otherwise each listed field, prices included, is
     * replaced by the item's value.
     */
    public void populatePurchaseFromItem(Item item) {
        if (item != null) {
            mItemSku = item.getSku();
            mItemVariantCode = item.getVariantCode();
            mItemPrice = item.getPrice();
            mItemLocalizedPrice = item.getLocalizedPrice();
            mItemCode = item.getCode();
            mItemName = item.getName();
            mItemDescription = item.getDescription();
            mItemXData = item.getXData();
        }
    }
    
    /**
     * Serializes object to a JSON object.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // The base class writes its own fields into the same object first, then this class adds
        // its keys.
        super.addToJson(json);
        
        json.put("itemProcessorSku", mItemSku);
        // org.json's put removes a key whose value is null, so a missing price leaves the key out,
        // and fromJson reads it back through optJSONObject as null; the string fields below behave
        // the same way with optString.
        json.put("itemPrice", mItemPrice != null ? mItemPrice.toJsonObject() : null);
        json.put("itemLocalizedPrice", mItemLocalizedPrice != null ?
                mItemLocalizedPrice.toJsonObject() : null);
        json.put("receiptData", mReceiptData);
        json.put("receiptSignature", mReceiptSignature);
        json.put("receiptUser", mReceiptUser);
        json.put("developerPayload", mDeveloperPayload);
        json.put("notificationId", mNotificationId);
        
        return json;
    }
    
    /**
     * Serializes to a JSON string.
     */
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
}
