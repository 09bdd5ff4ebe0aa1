package com.meldelix.sdk.mobileads;

import android.util.Log;

import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Date;

import org.json.JSONObject;

/**
 * Contains information about an impression for display purposes.
 */
public class AdImpressionDetails {

    /**
     * Snapshot of one impression that round-trips through JSON via toJSONObject and the String
     * constructor, using the KEY_ constants below.
     */
    public static final String LOG_TAG = AdImpressionDetails.class.getSimpleName();

    /**
     * The date this impression was attempted to be shown.
     */
    private Date mAttemptDate;

    /**
     * The creative ID for this impression.
     */
    private long mCreativeId;

    /**
     * The creative type for this impression.
     */
    private String mCreativeType;

    /**
     * The impression ID assigned to this impression.
     */
    private String mImpressionId;

    /**
     * The line item ID assigned to this impression.
     */
    private long mLineItemId;

    /**
     * The network providing this impression.
     */
    private String mNetwork;

    /**
     * The creative ID in the network for this impression.
     */
    private String mNetworkCreativeId;

    /**
     * The provider ID providing this creative.
     */
    private String mProviderId;

    /**
     * The name of the slot in which the ad was shown
     */
    private String mSlotName;

    /**
     * The slot type for this impression.
     */
    private LineItem.AdSlotType mSlotType;

    private static final String KEY_IMPRESSION_ID = "impressionId";
    private static final String KEY_SLOT_NAME = "slotName";
    private static final String KEY_SLOT_TYPE = "slotType";
    private static final String KEY_CREATIVE_TYPE = "creativeType";
    private static final String KEY_LINE_ITEM_ID = "lineItemId";
    private static final String KEY_CREATIVE_ID = "creativeId";
    private static final String KEY_PROVIDER_ID = "providerId";
    private static final String KEY_NETWORK = "network";
    private static final String KEY_NETWORK_CREATIVE_ID = "networkCreativeId";
    private static final String KEY_ATTEMPT_DATE = "attemptDate";

    /**
     * With a null lineItem every field stays unset, including mAttemptDate, so toJSONObject then
     * fails on the date and returns a partial object.
     */
    public AdImpressionDetails(LineItem lineItem, String network, String networkCreativeId) {

        if (lineItem != null) {

            this.mImpressionId = lineItem.getImpressionId();
            this.mSlotName = lineItem.getAdSlotName();
            this.mSlotType = lineItem.getAdSlotType();

            LineItem.AdCreativeType adCreativeType = lineItem.getAdCreativeType();
            if (adCreativeType != null) {
                mCreativeType = adCreativeType.toString();
            }

            this.mLineItemId = lineItem.getLineItemId();
            this.mCreativeId = lineItem.getCreativeId();
            this.mProviderId = lineItem.getProviderId();
            this.mNetwork = network;
            this.mNetworkCreativeId = networkCreativeId;
            // Attempt date is the construction time, not the time the ad rendered.
            this.mAttemptDate = new Date();
        }
    }

    /**
     * On unparsable JSON the exception is logged and fields already read stay, the rest remain
     * null or 0; this constructor never throws.
     */
    public AdImpressionDetails(String jsonString) {
        try {

            JSONObject jsonObject = new JSONObject(jsonString);
            this.mImpressionId = jsonObject.optString(KEY_IMPRESSION_ID, null);
            this.mSlotName = jsonObject.optString(KEY_SLOT_NAME, null);
            // A missing slot type defaults to Interstitial; an unknown name makes valueOf throw,
            // leaving the rest of the fields unset.
            this.mSlotType = LineItem.AdSlotType.valueOf(jsonObject.optString(KEY_SLOT_TYPE, LineItem.AdSlotType.Interstitial.toString()));
            this.mCreativeType = jsonObject.optString(KEY_CREATIVE_TYPE, null);
            this.mLineItemId = jsonObject.optLong(KEY_LINE_ITEM_ID);
            this.mCreativeId = jsonObject.optLong(KEY_CREATIVE_ID);
            this.mProviderId = jsonObject.optString(KEY_PROVIDER_ID, null);
            this.mNetwork = jsonObject.optString(KEY_NETWORK, null);
            this.mNetworkCreativeId = jsonObject.optString(KEY_NETWORK_CREATIVE_ID, null);
            // Stored as epoch milliseconds; a missing key gives 0, the epoch, not null.
            this.mAttemptDate = new Date(jsonObject.optLong(KEY_ATTEMPT_DATE));

        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not construct AdImpressionDetails from JSON string: " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns the date this impression was attempted by the adframework.
     *
     * @return date this impression was attempted
     */
    public Date getAttemptDate() {
        return mAttemptDate;
    }

    /**
     * Retrieves the creative ID assigned to this impression.
     *
     * @return creative ID
     */
    public long getCreativeId() {
        return mCreativeId;
    }

    /**
     * Retrieves the creative type assigned to this impression.
     *
     * @return creative type
     */
    public String getCreativeType() {
        return mCreativeType;
    }

    /**
     * Retrieves the impression ID assigned to this impression.
     *
     * @return impression ID
     */
    public String getImpressionId() {
        return mImpressionId;
    }

    /**
     * Retrieves the line item ID assigned to this impression.
     *
     * @return line item ID
     */
    public long getLineItemId() {
        return mLineItemId;
    }

    /**
     * Retrieves the network assigned to this impression.
     *
     * @return network
     */
    public String getNetwork() {
        return mNetwork;
    }

    /**
     * The creative ID in the network itself for this impression.
     *
     * @return creative ID in the network
     */
    public String getNetworkCreativeId() {
        return mNetworkCreativeId;
    }

    /**
     * Retrieves the provider ID assigned to this impression.
     *
     * @return provider ID
     */
    public String getProviderId() {
        return mProviderId;
    }

    /**
     * Retrieves the slot name this impression occurred in.
     *
     * @return slot name
     */
    public String getSlotName() {
        return mSlotName;
    }

    /**
     * Retrieves the slot type for this impression.
     *
     * @return slot type
     */
    public LineItem.AdSlotType getSlotType() {
        return mSlotType;
    }

    public JSONObject toJSONObject() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(KEY_IMPRESSION_ID, this.mImpressionId);
            jsonObject.put(KEY_SLOT_NAME, this.mSlotName);
            // mSlotType null throws here; the catch returns the object with only the keys put so
            // far.
            jsonObject.put(KEY_SLOT_TYPE, this.mSlotType.toString());
            jsonObject.put(KEY_CREATIVE_TYPE, this.mCreativeType);
            jsonObject.put(KEY_CREATIVE_ID, this.mCreativeId);
            jsonObject.put(KEY_LINE_ITEM_ID, this.mLineItemId);
            jsonObject.put(KEY_PROVIDER_ID, this.mProviderId);
            jsonObject.put(KEY_NETWORK, this.mNetwork);
            jsonObject.put(KEY_NETWORK_CREATIVE_ID, this.mNetworkCreativeId);
            // Written as epoch milliseconds to match the String constructor.
            jsonObject.put(KEY_ATTEMPT_DATE, this.mAttemptDate.getTime());

        } catch (Exception e) {
            Log.e(LOG_TAG, "Error creating JSON from AdImpressionDetails: " + e.getLocalizedMessage());
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return String.valueOf(toJSONObject());
    }

}
