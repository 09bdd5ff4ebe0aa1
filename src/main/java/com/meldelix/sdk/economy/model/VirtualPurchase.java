/*
 * Holds a purchase paid with virtual currency, adding a SKU and a price to the item and
 * transaction fields held by Purchase. fromJson sets these two fields through a private
 * constructor and then lets Purchase read the rest. toJsonObject writes them back under the same
 * keys.
 */
package com.meldelix.sdk.economy.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a virtual purchase.
 */
public class VirtualPurchase extends Purchase {
    
    private String mItemSku;
    private Price mItemPrice;
    
    public VirtualPurchase(Item item, Price price, int quantity) {
        // The item must be non-null, since its SKU is read right after the base constructor runs.
        super(item, quantity);
        mItemSku = item.getSku();
        mItemPrice = price;
    }
    
    private VirtualPurchase(String itemSku, Price itemPrice) {
        super(null, null, null);
        mItemSku = itemSku;
        mItemPrice = itemPrice;
    }
    
    public VirtualPurchase(String itemSku, String itemCode,
            String itemName, String itemDescription, String transactionID,
            int quantity, Date timestamp, String status,
            JSONObject xData, boolean isTransfer, Price price) {
        super(transactionID, itemCode, itemName, itemDescription, xData,
                quantity, timestamp, status, isTransfer);
        mItemSku = itemSku;
        mItemPrice = price;
    }
    
    static VirtualPurchase fromJson(JSONObject json) throws JSONException {
        String itemSku = json.getString("itemProcessorSku");
        // The key here is price, not itemPrice as in RealMoneyPurchase, so the two JSON forms do
        // not share a price key.
        Price itemPrice = Price.fromJsonObject(json.optJSONObject("price"));
        
        VirtualPurchase purchase = new VirtualPurchase(itemSku, itemPrice);
        purchase.setFieldsFromJson(json);
        return purchase;
    }
    
    public Price getItemPrice() {
        return mItemPrice;
    }

    public String getItemSku() {
        return mItemSku;
    }
    
    /**
     * Serializes object to a JSON object.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        super.addToJson(json);
        
        json.put("itemProcessorSku", mItemSku);
        json.put("price", mItemPrice != null ? mItemPrice.toJsonObject() : null);
        
        return json;
    }
    
    /**
     * Serializes to a JSON string.
     */
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
}
