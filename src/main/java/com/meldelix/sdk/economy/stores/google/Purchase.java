package com.meldelix.sdk.economy.stores.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: the signed purchase data (JSON) and its signature.
 */
public class Purchase {
    String mItemType;
    String mOrderId;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    /**
     * @param itemType  IabHelper.ITEM_TYPE_INAPP or ITEM_TYPE_SUBS
     * @param jsonPurchaseInfo  the purchase data as the store signed it
     * @param signature  the store's signature of it
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        // The text is kept exactly as received because the signature covers this exact text.
        // Re-serialising the parsed object need not reproduce it.
        mOriginalJson = jsonPurchaseInfo;
        // This throws JSONException when the data is not a JSON object. Missing fields do not
        // fail: they read as an empty string or 0.
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mOrderId = json.optString("orderId");
        mSku = json.optString("productId");
        mPurchaseTime = json.optLong("purchaseTime");
        mPurchaseState = json.optInt("purchaseState");
        mDeveloperPayload = json.optString("developerPayload");
        // "token" is preferred and "purchaseToken" is the fallback. The result is an empty string
        // when neither key is present.
        mToken = json.optString("token", json.optString("purchaseToken"));
        mSignature = signature;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
