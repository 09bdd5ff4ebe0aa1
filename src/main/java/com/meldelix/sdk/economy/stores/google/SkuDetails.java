package com.meldelix.sdk.economy.stores.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it (one entry of the billing service's "DETAILS_LIST").
 */
public class SkuDetails {
    private final String mItemType;
    private final String mSku;
    private final String mPrice;
    private final String mJson;

    public SkuDetails(String itemType, String json) throws JSONException {
        // Parsing happens first, so malformed JSON throws before any field is set. A missing
        // productId or price reads as an empty string.
        JSONObject object = new JSONObject(json);
        mItemType = itemType;
        // The raw text is used only by toString().
        mJson = json;
        mSku = object.optString("productId");
        mPrice = object.optString("price");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    /**
     * @return the store's display price, with its currency
     */
    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
