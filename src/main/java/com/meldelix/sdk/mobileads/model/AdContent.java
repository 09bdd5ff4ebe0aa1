package com.meldelix.sdk.mobileads.model;

import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One content entry of a creative: its payload (an image or video URL, HTML, or a configuration
 * JSON string) and how the client presents it.
 */
public class AdContent {

    /**
     * What the content is for; the key is the "class" value in the content json.
     */
    public enum ContentClass {
        /**
         * Keys must stay distinct; getByKey returns the first match.
         */
        CONTENT("content"),
        XPROMO_NEWSTAB("xpromoNewsTab"),
        BRANDED_ASSET("brandedAsset"),
        PROMPT("prompt");

        private final String mKey;

        ContentClass(String key) {
            mKey = key;
        }

        /**
         * Content without a known class is plain content.
         */
        public static ContentClass getByKey(String key) {
            // Null or empty keys match no class and so also give CONTENT.
            for (ContentClass contentClass : values()) {
                if (contentClass.mKey.equals(key)) {
                    return contentClass;
                }
            }
            return CONTENT;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * How the remaining time of an ad is shown.
     */
    public enum ProgressType {
        TIMER, POWER_BAR
    }

    interface AdContentJson {
        String CLASS = "class";
        String PAYLOAD = "payload";
        String PAYLOAD_TYPE = "payloadType";
        String WIDTH = "width";
        String HEIGHT = "height";
        String AUTO_ROLL = "autoRoll";
        String BADGING = "badging";
        String OFFER_TEXT = "offerText";
        String OFFER_SUB_TEXT = "offerSubText";
    }

    private final ContentClass mContentClass;
    private final String mPayload;
    private final String mPayloadType;
    private final int mWidth;
    private final int mHeight;
    private final int mAutoRoll;
    private final boolean mBadging;
    private final String mOfferText;
    private final String mOfferSubText;

    /**
     * Only the payload is required.
     */
    public AdContent(JSONObject json) throws JSONException {
        // Throws when the payload is missing or null, rejecting the whole content entry.
        mPayload = json.getString(AdContentJson.PAYLOAD);
        mPayloadType = json.optString(AdContentJson.PAYLOAD_TYPE, null);
        // A missing class maps to CONTENT.
        mContentClass = ContentClass.getByKey(json.optString(AdContentJson.CLASS));
        // Missing or non-numeric sizes and auto-roll read as 0; a fractional number is truncated.
        mWidth = json.optInt(AdContentJson.WIDTH);
        mHeight = json.optInt(AdContentJson.HEIGHT);
        mAutoRoll = json.optInt(AdContentJson.AUTO_ROLL);
        // Only JSON true or the string "true", in any case, turns badging on.
        mBadging = json.optBoolean(AdContentJson.BADGING, false);
        // Offer texts stay null when absent.
        mOfferText = json.optString(AdContentJson.OFFER_TEXT, null);
        mOfferSubText = json.optString(AdContentJson.OFFER_SUB_TEXT, null);
    }

    public ContentClass getContentClass() {
        return mContentClass;
    }

    public String getPayload() {
        return mPayload;
    }

    /**
     * For example "url" or "html"; null when the content json does not say.
     */
    public String getPayloadType() {
        return mPayloadType;
    }

    /**
     * The payload's URL up to and including its last '/', against which relative references of
     * the creative resolve.
     */
    public String getPayloadBaseUrl() {
        return mPayload == null ? null : ZMobileAdUtils.getBaseUrl(mPayload);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getAutoRoll() {
        return mAutoRoll;
    }

    public boolean getBadging() {
        return mBadging;
    }

    public String getOfferText() {
        return mOfferText;
    }

    public String getOfferSubText() {
        return mOfferSubText;
    }
}
