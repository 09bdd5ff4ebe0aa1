/*
 * Parses an ad slot response JSON into one LineItem per entry of its lineItems array and exposes
 * the result through getters. getAdsWithRequestId fixes the order of the parsing steps. The
 * constructor copies slot-level sizing and timing values. parseRewardEligibility then reads the
 * first creative's incentivized flag, and parseIncentivization and parseLocalizationMap read
 * watch-to-earn data from the slot. Last, parseLineItemAndCreatives reads the line item and its
 * first creative and lets that creative's adSlotOverrides replace slot values through
 * setOverridesIfPresent. Several numeric and boolean settings may arrive either as a plain value
 * or as an array whose first object holds a value key. Equality and hashing use only creative id,
 * creative type and slot name.
 */
package com.meldelix.sdk.mobileads.model;

import com.meldelix.sdk.mobileads.expression.Expression;
import com.meldelix.sdk.mobileads.expression.ExpressionSerializer;
import com.meldelix.sdk.mobileads.model.thirdpartytargeting.ThirdPartyTargeting;
import com.meldelix.sdk.mobileads.model.thirdpartytargeting.ThirdPartyTargetingSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a lineItem response from the ads service.
 * Supports the optional use of nested ad slot overrides
 */
public class LineItem {

    /**
     * Optional string representation of creative type.
     */
    public enum AdCreativeType {

        /**
         * Each constant carries the exact string the service sends as a creative type; getByKey
         * matches against these keys, not against the constant names.
         */
        Image("IMAGE"),
        Video("VIDEO"),
        Rich("RICH"),
        ThirdParty("THIRDPARTY"),
        Configuration("ZAC_CONFIGURATION"),
        OfferWall("OFFERWALL");

        private String mKey;

        AdCreativeType(String key) {
            mKey = key;
        }

        /**
         * Scans all constants and returns the one whose key equals the argument exactly and
         * case-sensitively, or null when none matches; for example "VIDEO" gives Video, while
         * "video" or null gives null, because equals never matches null.
         */
        public static AdCreativeType getByKey(String key) {
            AdCreativeType value = null;
            for (AdCreativeType type : AdCreativeType.values()) {
                if (type.getKey().equals(key)) {
                    value = type;
                    break;
                }
            }
            return value;
        }

        public String getKey() {
            return mKey;
        }

    }

    public enum AdSlotType {

        /**
         * Keys as they appear in the slot type field; the wire key for Incentivized is watch2earn,
         * so getByKey("watch2earn") yields Incentivized.
         */
        Banner("banner"),
        Incentivized("watch2earn"),
        Interstitial("interstitial"),
        Prestitial("prestitial"),
        Rewarded("rewarded"),
        Configuration("zacConfiguration"),
        XPromoNewsTab("xnewstab"),
        XPromoTicker("xticker"),
        XPromoChiclet("xchiclets");

        private final String mKey;

        AdSlotType(String key) {
            mKey = key;
        }

        /**
         * Same exact-match lookup as AdCreativeType.getByKey; an unknown or missing type string
         * yields null, which the constructor and setOverridesIfPresent store as is.
         */
        public static AdSlotType getByKey(String key) {
            AdSlotType matchingType = null;
            for (AdSlotType type : AdSlotType.values()) {
                if (type.getKey().equals(key)) {
                    matchingType = type;
                    break;
                }
            }
            return matchingType;
        }

        public String getKey() {
            return mKey;
        }
    }

    public static final String PROVIDER_FUSE = "fuse";

    public static final String PROVIDER_MOPUB = "mopub";

    /**
     * Rotation cap used when the slot JSON has no rotationCap key.
     */
    private static final int DEFAULT_ROTATION_CAP = 0;

    /**
     * Toast duration used when neither the nested nor the plain toastDuration value is present.
     */
    private static final int DEFAULT_TOAST_DURATION = 5;

    /**
     * Same key as W2ELocalizationMapJson.CONGRATS_MSG; getIncentivizedCongratsMsg looks it up in
     * the watch-to-earn localization map.
     */
    private static final String W2E_CONGRATS_MESSAGE_KEY = "congratsMsg";

    /**
     * Parsed from the line item's clientTargeting object by ExpressionSerializer;
     * hasClientTargeting reports whether it is non-null.
     */
    private Expression mClientTargeting;

    private ThirdPartyTargeting mThirdPartyTargeting;

    private String mTargetGameName;

    /**
     * Read with optLong, so a missing targetGameId gives 0.
     */
    private long mTargetGameId;

    /**
     * Set from the first creative's id and left at 0 when the line item has no creatives; together
     * with mCreativeType and mSlotName it forms the identity used by equals and hashCode.
     */
    private int mCreativeId;

    /**
     * Null when the creative has no redirect key, since optString is given a null fallback.
     */
    private String mRedirectURL;

    /**
     * Null when the creative type string matches no AdCreativeType key.
     */
    private AdCreativeType mCreativeType;

    private int mLineItemId;

    /**
     * The request id passed to the constructor; every LineItem built by one getAdsWithRequestId
     * call shares it.
     */
    private String mRequestId;

    // The ad slot name
    private String mSlotName;

    // Third party provider ID.
    private String mProviderId;

    // Whether slot is able to be serialized to cache
    private boolean mIsSerializable;

    private int mWidth;

    // The pixel height of the element
    private int mHeight;

    /**
     * Creative duration, -1 when the creative omits it.
     */
    private int mDuration;

    /**
     * Starts at 0, but the constructor replaces it with -1 when the slot JSON has no
     * rotationInterval, so 0 survives only when the constructor got null JSON.
     */
    private int mRotationInterval = 0;

    /**
     * May be null when the slot type string is missing or unknown; isIncentivized compares it
     * against Incentivized and Rewarded.
     */
    private AdSlotType mType;

    // Controls the shortest interval between two prestital loads
    private int mPrestitialLoadInterval;

    // The number of times an ad can be displayed to an end-user.
    private int mRotationCap;

    // Delay before the close button is shown for an interstitial.
    private int mCloseDelay;

    // Delay for the load call to return without a response
    private int mLoadTimeout;

    // Timeout for the provider callbacks
    private int mProviderTimeout;

    // Should load the AdSlot as a deep link
    private String mLaunchUrl;

    // Time a Toast should be displayed to the user
    private int mToastDuration;

    // Whether clickthrough for this slot is enabled
    private boolean mClickThroughEnabled;

    // Cache TTL for the slot
    private int mPrecacheTTL;

    /**
     * Activity id from w2eActivityId; set only for incentivized items, as an empty string when
     * that key is absent, and otherwise null.
     */
    private String mIncentivizedActivityId;

    /**
     * Built only for incentivized items from the slot's claim and payload strings and rebuilt by
     * setOverridesIfPresent; parseLineItemAndCreatives stamps the impression id on whichever
     * instance is current at the end.
     */
    private IncentivizedCredit mIncentivizedCredit;

    /**
     * Built from the first object of a w2eRewards array; null when no such array was seen.
     */
    private IncentivizedReward mIncentivizedReward;

    /**
     * The first object of a w2eLocalizationMaps array, kept raw so getWatchToEarnLocalizedValue
     * can read single keys; it and mIncentivizedLocalizationMap are always replaced together.
     */
    private JSONObject mIncentivizedLocalizationJsonObject;

    /**
     * String copy of mIncentivizedLocalizationJsonObject; null until a localization map is parsed.
     */
    private Map<String, String> mIncentivizedLocalizationMap;

    /**
     * Changed only through onAttemptedLoad and resetAttemptedLoad; nothing in this class acts on
     * it.
     */
    private boolean mHasAttemptedLoad;

    private boolean mInternalFeaturesAccess;

    private boolean mCloseAdOnClickthrough;

    /**
     * Filled once in parseLineItemAndCreatives from the first localizationMaps object and returned
     * live by its getter.
     */
    private final Map<String, String> mLineItemLocalizationMap = new HashMap<String, String>();

    /**
     * Filled from the first creative's contents array; getAdContents hands out this same list, not
     * a copy.
     */
    private final ArrayList<AdContent> mAdContents = new ArrayList<AdContent>();

    /**
     * Tracking URL strings from the first creative in JSON order, also returned without copying.
     */
    private final ArrayList<String> mTrackingUrls = new ArrayList<String>();

    /**
     * Required: parseLineItemAndCreatives throws JSONException if impressionId is missing.
     */
    private String mImpressionId;

    private boolean mUseThirdPartyRefreshRate;

    // Whether the first creative is flagged as incentivized
    private boolean mRewardCreative = false;

    /**
     * Implementation detail for computing the LineItem hashcode.
     */
    private static final int HASH_CODE_PRIME = 31;

    /**
     * Creates a line item from the ad slot level values of the given json.
     */
    public LineItem(JSONObject lineItemJson, String requestId) throws JSONException {
        // With null JSON every field keeps its Java default and the request id is not stored.
        if (lineItemJson != null) {
            mRequestId = requestId;
            // name, height and width use the throwing getters, so a slot without them aborts
            // parsing with JSONException; the other keys fall back to defaults.
            mSlotName = lineItemJson.getString(AdSlotJson.NAME);
            mHeight = lineItemJson.getInt(AdSlotJson.HEIGHT);
            mWidth = lineItemJson.getInt(AdSlotJson.WIDTH);
            // The -1 fallback here and for the close delay, timeouts and TTL below stands for an
            // absent key.
            mRotationInterval = lineItemJson.optInt(AdSlotJson.ROTATION_INTERVAL, -1);
            mPrestitialLoadInterval = lineItemJson.optInt(AdSlotJson.PRESTITIAL_LOAD_INTERVAL, -1);
            mRotationCap = lineItemJson.optInt(AdSlotJson.ROTATION_CAP, DEFAULT_ROTATION_CAP);
            // optString gives an empty string for a missing type, which matches no key, so mType
            // becomes null.
            mType = AdSlotType.getByKey(lineItemJson.optString(AdSlotJson.TYPE));
            mCloseDelay = lineItemJson.optInt(AdSlotJson.INTERSTITIAL_CLOSE_DELAY, -1);
            mLoadTimeout = lineItemJson.optInt(AdSlotJson.LOAD_TIMEOUT, -1);
            // Accepts either providerTimeout: 30 or providerTimeout: [{"value": 30}]; the nested
            // form wins when its first object has a value key.
            mProviderTimeout = optIntFromNestedValue(lineItemJson, AdSlotJson.PROVIDER_TIMEOUT, -1);
            mToastDuration = optIntFromNestedValue(lineItemJson, AdSlotJson.TOAST_DURATION, DEFAULT_TOAST_DURATION);
            // The fallback is the field's own initial value, false, because nothing has set it
            // yet.
            mClickThroughEnabled = optBooleanFromNestedValue(lineItemJson, AdSlotJson.CLICK_THROUGH_ENABLED, mClickThroughEnabled);
            mPrecacheTTL = optIntFromNestedValue(lineItemJson, AdSlotJson.PRECACHE_TTL, -1);
        }
    }

    /**
     * Interface describes the structure of the nested w2e object within the adSlot json.
     */
    public interface W2ELocalizationMapJson {
        /**
         * Keys expected inside the first w2eLocalizationMaps object; getIncentivizedCongratsMsg
         * reads the congratsMsg entry through its own constant of the same value.
         */
        public static final String CONGRATS_MSG = "congratsMsg";
        public static final String CONFIRM_DISMISS_MSG = "confirmDismissMessage";
        public static final String CONFIRM_DISMISS_STOP_BUTTON = "confirmDismissStopButton";
        public static final String CONFIRM_DISMISS_RESUME_BUTTON = "confirmDismissResumeButton";
    }

    /**
     * Interface describes the top-level keys of the adslot json.
     */
    public interface AdSlotJson {
        /**
         * Array whose elements each become one LineItem in getAdsWithRequestId.
         */
        public static final String LINE_ITEMS = "lineItems";

        // [O]verride [K]eys:
        // Warning, when editing the following, also choose to updated the getters found below.
        public static final String VALUE = "value";

        public static final String NAME = "name";

        public static final String HEIGHT = "height";

        public static final String WIDTH = "width";

        public static final String ROTATION_INTERVAL = "rotationInterval";

        public static final String PRESTITIAL_LOAD_INTERVAL = "prestitialLoadInterval";

        /**
         * The plural keys are read only from adSlotOverrides, where they replace rotationInterval
         * and rotationCap.
         */
        public static final String ROTATION_INTERVALS = "rotationIntervals";

        public static final String ROTATION_CAP = "rotationCap";

        public static final String ROTATION_CAPS = "rotationCaps";

        public static final String TYPE = "type";

        public static final String INTERSTITIAL_CLOSE_DELAY = "interstitialCloseDelay";

        public static final String LOAD_TIMEOUT = "loadTimeout";

        public static final String PROVIDER_TIMEOUT = "providerTimeout";

        /**
         * These w2e keys are read both from the slot JSON by parseIncentivization and from
         * adSlotOverrides by setOverridesIfPresent.
         */
        public static final String W2E_PROVIDER_PAYLOAD_SIGNATURE = "w2eProviderPayloadSignature";

        public static final String W2E_REWARD_CLAIM_SIGNATURE = "w2eRewardClaimSignature";

        public static final String W2E_ACTIVITY_ID = "w2eActivityId";

        /**
         * Expected to be an array; only its first object is used.
         */
        public static final String W2E_REWARD = "w2eRewards";

        public static final String W2E_PROVIDER_PAYLOAD = "w2eProviderPayload";

        public static final String W2E_REWARD_CLAIM = "w2eRewardClaim";

        /**
         * Array; only its first object is kept as the localization source.
         */
        public static final String W2E_LOCALIZATION_MAP = "w2eLocalizationMaps";

        /**
         * This key, providerTimeout, clickThroughEnabled and precacheTTL are read through the
         * nested-value helpers, so each may be plain or wrapped in an array of value objects.
         */
        public static final String TOAST_DURATION = "toastDuration";

        public static final String CLICK_THROUGH_ENABLED = "clickThroughEnabled";

        public static final String PRECACHE_TTL = "precacheTTL";

    }

    /**
     * Interface describes the structure of the nested ad object within the adSlot json.
     */
    public interface LineItemJson {
        /**
         * Object handed to ExpressionSerializer.fromJson; optJSONObject passes null when it is
         * absent or not an object.
         */
        public static final String CLIENT_TARGETING = "clientTargeting";

        /**
         * Object handed to ThirdPartyTargetingSerializer.fromJSON, null when absent.
         */
        public static final String THIRD_PARTY_TARGETING = "3pTargeting";

        // targetGameName
        public static final String TARGET_GAME_NAME = "targetGameName";

        // targetGameId
        public static final String TARGET_GAME_ID = "targetGameId";

        // The unique identifier for the line item.
        public static final String ID = "id";

        // Describes the contents of the ad.
        public static final String CREATIVES = "creatives";

        // Localized markers
        public static final String LOCALIZATION_MAP = "localizationMaps";

        // Whether slot is able to be serialized to cache
        public static final String SERIALIZED = "serialized";

        // ID of the impression
        public static final String IMPRESSION_ID = "impressionId";
    }

    /**
     * Interface describes the structure of the nested reward object within the adSlot json.
     */
    private interface IncentivizedRewardJson {
        /**
         * Keys of the first object in a w2eRewards array; both are read with optString, so missing
         * ones become empty strings.
         */
        public static final String VALUE = "value";

        public static final String TYPE = "type";
    }

    /**
     * Interface describes the structure of the creative json.
     */
    private interface CreativeJson {
        /**
         * ID and TYPE are required in the first creative; the other keys are optional.
         */
        public static final String ID = "id";

        public static final String TYPE = "type";

        public static final String DURATION = "duration";

        public static final String REDIRECT = "redirect";

        public static final String LAUNCH_URL = "launchUrl";

        public static final String CONTENTS = "contents";

        public static final String TRACKING_URLS = "trackingURLs";

        public static final String PROVIDER_ID = "providerId";

        public static final String INTERNAL_FEATURES_ACCESS = "internalFeaturesAccess";

        public static final String CLOSE_AD_ON_CLICKTHROUGH = "closeAdOnClickthrough";

        /**
         * Object whose keys reuse AdSlotJson names and are applied by setOverridesIfPresent after
         * the creative itself is parsed.
         */
        public static final String AD_SLOT_OVERRIDES = "adSlotOverrides";

        /**
         * Read by parseRewardEligibility before any other parsing step, because isIncentivized
         * depends on it.
         */
        public static final String INCENTIVIZED = "incentivized";

        public static final String USE_THIRD_PARTY_REFRESH_RATE = "useThirdPartyRefreshRate";

    }

    /**
     * Builds a String map from the stored localization JSON object, one entry per key, reading
     * each value through getWatchToEarnLocalizedValue; returns null, not an empty map, when no
     * JSON object is stored.
     */
    private Map<String, String> createWatchToEarnLocalizationMap() {
        Map<String, String> output = null;

        if (mIncentivizedLocalizationJsonObject != null) {
            output = new HashMap<String, String>();
            for (Iterator<String> it = mIncentivizedLocalizationJsonObject.keys(); it.hasNext();) {
                String key = it.next();
                String value = getWatchToEarnLocalizedValue(key);
                output.put(key, value);
            }
        }

        return output;
    }

    /**
     * Returns an empty list when adSlotJson has no lineItems array. Each element must be a JSON
     * object with a creatives array, otherwise JSONException aborts the whole call and no partial
     * list is returned. Each LineItem is built anew from the slot JSON, so one line item's
     * creative overrides cannot change its siblings.
     */
    public static List<LineItem> getAdsWithRequestId(JSONObject adSlotJson, String requestId) throws JSONException {

        final List<LineItem> ads = new ArrayList<LineItem>();

        JSONArray jsonAds = adSlotJson.optJSONArray(AdSlotJson.LINE_ITEMS);
        if (jsonAds != null) {
            for (int index = 0; index < jsonAds.length(); index++) {
                // Initial model creation sets values for mandatory fields
                LineItem lineItem = new LineItem(adSlotJson,
                        requestId);

                // Get and parse JSONObject specifically for line item
                JSONObject lineItemJson = jsonAds.getJSONObject(index);

                // Reward eligibility from the first creative
                parseRewardEligibility(lineItem, lineItemJson);

                // Direct parsing of incentivization object
                parseIncentivization(lineItem, adSlotJson);

                // Direct parsing of w2e localization object
                parseLocalizationMap(lineItem, adSlotJson);

                // Direct parsing of line item and nested creative objects
                parseLineItemAndCreatives(lineItem, lineItemJson);

                // The order above matters: reward eligibility must be set before
                // parseIncentivization tests isIncentivized, and the creative overrides applied
                // last can replace any slot value, including the type and the credit.
                ads.add(lineItem);
            }
        }

        return ads;
    }

    /**
     * Returns the first element of the array under targetingKey when it is a JSON object, or null
     * when the key is missing, not an array, empty, or starts with a non-object.
     */
    private JSONObject getFirstTargetingObject(JSONObject json, String targetingKey) {
        JSONObject obj = null;
        JSONArray jsonArray = json.optJSONArray(targetingKey);
        if (jsonArray != null && jsonArray.length() > 0) {
            obj = jsonArray.optJSONObject(0);
        }
        return obj;
    }

    /**
     * Boolean counterpart of optIntFromNestedValue with the same lookup order.
     */
    private boolean optBooleanFromNestedValue(JSONObject json, String key, boolean defaultValue) {
        JSONObject obj = getFirstTargetingObject(json, key);
        if (obj != null && obj.has(AdSlotJson.VALUE)) {
            return obj.optBoolean(AdSlotJson.VALUE, defaultValue);
        } else {
            return json.optBoolean(key, defaultValue);
        }
    }

    /**
     * Prefers key: [{"value": n}] and falls back to a plain key: n. For example
     * {"toastDuration":[{"value":8}]} gives 8, {"toastDuration":3} gives 3, and a missing key
     * gives defaultValue. An array whose first object lacks value drops to the plain read, where
     * an array is not a number, so defaultValue is returned.
     */
    private int optIntFromNestedValue(JSONObject json, String key, int defaultValue) {
        JSONObject obj = getFirstTargetingObject(json, key);
        if (obj != null && obj.has(AdSlotJson.VALUE)) {
            return obj.optInt(AdSlotJson.VALUE, defaultValue);
        } else {
            return json.optInt(key, defaultValue);
        }
    }

    /**
     * Copies the creative's fields into this item and appends its contents and tracking URLs to
     * the existing lists, so a second call would duplicate entries. Throws JSONException for a
     * null creative or a missing id or type.
     */
    private void parseCreative(JSONObject creativeJson) throws JSONException {
        if (creativeJson != null) {
            mCreativeId = creativeJson.getInt(CreativeJson.ID);
            mCreativeType = AdCreativeType.getByKey(creativeJson.getString(CreativeJson.TYPE));
            mRedirectURL = creativeJson.optString(CreativeJson.REDIRECT, null);
            mDuration = creativeJson.optInt(CreativeJson.DURATION, -1);
            // optString returns an empty string when absent; getProviderId turns that into null.
            mProviderId = creativeJson.optString(CreativeJson.PROVIDER_ID);
            mInternalFeaturesAccess = creativeJson.optBoolean(CreativeJson.INTERNAL_FEATURES_ACCESS, false);
            mCloseAdOnClickthrough = creativeJson.optBoolean(CreativeJson.CLOSE_AD_ON_CLICKTHROUGH, false);
            mUseThirdPartyRefreshRate = creativeJson.optBoolean(CreativeJson.USE_THIRD_PARTY_REFRESH_RATE, false);
            // Empty string when launchUrl is absent, unlike the redirect, which falls back to
            // null.
            mLaunchUrl = creativeJson.optString(CreativeJson.LAUNCH_URL);

            JSONArray contents = creativeJson.optJSONArray(CreativeJson.CONTENTS);
            if (contents != null) {
                final int contentCount = contents.length();

                for (int index = 0; index < contentCount; index++) {
                    // Each contents element must be an object; anything else throws and aborts
                    // parsing.
                    AdContent content = new AdContent(contents.getJSONObject(index));
                    mAdContents.add(content);
                }
            }

            JSONArray trackingUrls = creativeJson.optJSONArray(CreativeJson.TRACKING_URLS);
            if (trackingUrls != null) {
                final int urlCount = trackingUrls.length();

                for (int i = 0; i < urlCount; i++) {
                    mTrackingUrls.add(trackingUrls.getString(i));
                }
            }
        } else {
            throw new JSONException("creative json is null");
        }
    }

    /**
     * Does nothing unless isIncentivized is already true, which is why mRewardCreative must be set
     * first; at this stage only the slot type and creative flag decide it, since overrides come
     * later. Throws JSONException for null slot JSON.
     */
    private static void parseIncentivization(LineItem model, JSONObject adSlotJson) throws JSONException {

        if (adSlotJson != null) {

            if (model.isIncentivized()) {
                // Missing claim or payload keys become empty strings through optString.
                model.mIncentivizedCredit = new IncentivizedCredit(model.mSlotName,
                        adSlotJson.optString(AdSlotJson.W2E_REWARD_CLAIM),
                        adSlotJson.optString(AdSlotJson.W2E_REWARD_CLAIM_SIGNATURE),
                        adSlotJson.optString(AdSlotJson.W2E_PROVIDER_PAYLOAD),
                        adSlotJson.optString(AdSlotJson.W2E_PROVIDER_PAYLOAD_SIGNATURE));
                model.mIncentivizedActivityId = adSlotJson.optString(AdSlotJson.W2E_ACTIVITY_ID);


                if (adSlotJson.optJSONArray(AdSlotJson.W2E_REWARD) != null) {
                    // getJSONObject throws JSONException when the array is empty or its first
                    // element is not an object, so such a reward array aborts the parse rather
                    // than being skipped.
                    if (adSlotJson.optJSONArray(AdSlotJson.W2E_REWARD).getJSONObject(0) != null) {
                        JSONObject rewardObject = adSlotJson.optJSONArray(AdSlotJson.W2E_REWARD).getJSONObject(0);
                        model.mIncentivizedReward = new IncentivizedReward(rewardObject.optString(IncentivizedRewardJson.TYPE),
                                rewardObject.optString(IncentivizedRewardJson.VALUE));
                    }
                }

                // parseLocalizationMap runs next with the same slot JSON and sets the same two
                // fields again, for non-incentivized items as well.
                if (adSlotJson.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP) != null) {
                    if (adSlotJson.getJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP).getJSONObject(0) != null) {
                        model.mIncentivizedLocalizationJsonObject = adSlotJson.getJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP).getJSONObject(0);
                        model.mIncentivizedLocalizationMap = model.createWatchToEarnLocalizationMap();
                    }
                }
            }
        } else {
            throw new JSONException("json response is null");
        }

    }

    /**
     * Reads line item fields, the localization map and the first creative, then applies that
     * creative's adSlotOverrides. id, impressionId and creatives are required; a missing one
     * throws JSONException.
     */
    private static void parseLineItemAndCreatives(LineItem model, JSONObject lineItemJson) throws JSONException {
        model.mLineItemId = lineItemJson.getInt(LineItemJson.ID);
        model.mImpressionId = lineItemJson.getString(LineItemJson.IMPRESSION_ID);

        model.mClientTargeting = ExpressionSerializer.fromJson(lineItemJson.optJSONObject(LineItemJson.CLIENT_TARGETING));

        ThirdPartyTargetingSerializer thirdPartyTargetingSerializable = new ThirdPartyTargetingSerializer();
        model.mThirdPartyTargeting = thirdPartyTargetingSerializable.fromJSON(lineItemJson.optJSONObject(LineItemJson.THIRD_PARTY_TARGETING));

        model.mTargetGameName = lineItemJson.optString(LineItemJson.TARGET_GAME_NAME);
        model.mTargetGameId = lineItemJson.optLong(LineItemJson.TARGET_GAME_ID);

        // Parse the line item localization map
        if (lineItemJson.optJSONArray(LineItemJson.LOCALIZATION_MAP) != null && lineItemJson.getJSONArray(LineItemJson.LOCALIZATION_MAP).optJSONObject(0) != null) {
            // Only the first object of localizationMaps is read, and each of its keys becomes an
            // entry; for example {"a": "text"} yields a mapped to text.
            JSONObject jsonObject = lineItemJson.getJSONArray(LineItemJson.LOCALIZATION_MAP).optJSONObject(0);
            for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
                String iso = iterator.next();
                model.mLineItemLocalizationMap.put(iso, jsonObject.getString(iso));
            }
        }

        // Defaults to false when serialized is absent.
        model.mIsSerializable = lineItemJson.optBoolean(LineItemJson.SERIALIZED, false);


        // Only the first creative is used.
        JSONArray creatives = lineItemJson.getJSONArray(LineItemJson.CREATIVES);

        // With an empty creatives array the creative fields keep their defaults and no overrides
        // are applied.
        final boolean creativesExist = (creatives != null) && (creatives.length() > 0);
        if (creativesExist) {
            final JSONObject creativeJson = creatives.getJSONObject(0);
            model.parseCreative(creativeJson);

            // Parse creative overrides
            JSONObject overrides = creativeJson.optJSONObject(CreativeJson.AD_SLOT_OVERRIDES);
            // Runs after all slot-level parsing, so override values replace those read by the
            // constructor and parseIncentivization.
            model.setOverridesIfPresent(overrides);
        }

        // Stamped here, after overrides, because setOverridesIfPresent may have replaced the
        // credit with a new object whose constructor is not given the impression id.
        if (model.mIncentivizedCredit != null) {
            model.mIncentivizedCredit.setImpressionId(model.mImpressionId);
        }

    }

    /**
     * Stores the first object of w2eLocalizationMaps from the given JSON and rebuilds the string
     * map; when that array or object is missing the current values are kept. Used with both slot
     * JSON and creative overrides, and it uses opt getters, so it never throws JSONException.
     */
    private static void parseLocalizationMap(LineItem model, JSONObject adSlotJson) {
        if (adSlotJson.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP) != null) {
            if (adSlotJson.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP).optJSONObject(0) != null) {
                model.mIncentivizedLocalizationJsonObject = adSlotJson.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP).optJSONObject(0);
                model.mIncentivizedLocalizationMap = model.createWatchToEarnLocalizationMap();
            }
        }
    }

    /**
     * Sets mRewardCreative from the first creative's incentivized flag, default false. Throws
     * JSONException for null JSON or a missing creatives array; an empty array leaves the flag
     * false.
     */
    private static void parseRewardEligibility(LineItem lineItemWrapperModel, JSONObject lineItemJson) throws JSONException {

        if (lineItemJson != null) {
            //reward creative
            JSONArray creatives = lineItemJson.getJSONArray(LineItemJson.CREATIVES);

            final boolean creativesExist = (creatives != null) && (creatives.length() > 0);
            if (creativesExist) {
                final JSONObject creativeJson = creatives.getJSONObject(0);
                lineItemWrapperModel.mRewardCreative = creativeJson.optBoolean(CreativeJson.INCENTIVIZED, false);
            }
        } else {
            throw new JSONException("line item json is null");
        }

    }

    /**
     * Items are equal when creative id, creative type and slot name match, regardless of line item
     * id, request or impression; two line items sharing creative 42 of type Image in slot "home"
     * compare equal. hashCode uses the same three fields, so the two stay consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LineItem other = (LineItem) obj;
        if (mCreativeId != other.mCreativeId)
            return false;
        if (mCreativeType != other.mCreativeType)
            return false;
        if (mSlotName == null) {
            if (other.mSlotName != null)
                return false;
        } else if (!mSlotName.equals(other.mSlotName))
            return false;
        return true;
    }

    public List<AdContent> getAdContents() {
        return mAdContents;
    }

    public AdCreativeType getAdCreativeType() {
        return mCreativeType;
    }

    public String getAdSlotName() {
        return mSlotName;
    }

    public AdSlotType getAdSlotType() {
        return mType;
    }

    public Expression getClientTargeting() {
        return mClientTargeting;
    }

    public long getCreativeId() {
        return mCreativeId;
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * Returns null instead of throwing when no contents were parsed.
     */
    public AdContent getFirstAdContent() {
        if (hasAdContent()) {
            return getAdContents().get(0);
        } else {
            return null;
        }
    }

    public int getHeight() {
        return mHeight;
    }

    public String getImpressionId() {
        return mImpressionId;
    }

    /**
     * Call only after a w2eLocalizationMaps object was parsed, since the map field stays null
     * otherwise; a missing congratsMsg entry returns null.
     */
    public String getIncentivizedCongratsMsg() {
        return mIncentivizedLocalizationMap.get(W2E_CONGRATS_MESSAGE_KEY);
    }

    public IncentivizedCredit getIncentivizedCredit() {
        return mIncentivizedCredit;
    }

    public IncentivizedReward getIncentivizedReward() {
        return mIncentivizedReward;
    }

    public int getInterstitialCloseDelay() {
        return mCloseDelay;
    }

    public String getLaunchURL() {
        return mLaunchUrl;
    }

    public long getLineItemId() {
        return mLineItemId;
    }

    public Map<String, String> getLineItemLocalizationMap() {
        return mLineItemLocalizationMap;
    }

    public int getLoadTimeout() {
        return mLoadTimeout;
    }

    public int getPrecacheTTL() {
        return mPrecacheTTL;
    }

    public int getPrestitialLoadInterval() {
        return mPrestitialLoadInterval;
    }

    /**
     * Returns null if the providerId is missing or empty.
     */
    public String getProviderId() {
        return (mProviderId != null && mProviderId.length() > 0) ? mProviderId : null;
    }

    public int getProviderTimeout() {
        return mProviderTimeout;
    }

    public String getRedirectURL() {
        return mRedirectURL;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public int getRotationCap() {
        return mRotationCap;
    }

    public int getRotationInterval() {
        return mRotationInterval;
    }

    public long getTargetGameId() {
        return mTargetGameId;
    }

    public String getTargetGameName() {
        return mTargetGameName;
    }

    public ThirdPartyTargeting getThirdPartyTargeting() {
        return mThirdPartyTargeting;
    }

    public int getToastDuration() {
        return mToastDuration;
    }

    public List<String> getTrackingUrls() {
        return mTrackingUrls;
    }

    public boolean getUseThirdPartyRefreshRate() {
        return mUseThirdPartyRefreshRate;
    }

    public String getW2EActivityId() {
        return mIncentivizedActivityId;
    }

    public Map<String, String> getWatchToEarnLocalizationMap() {
        return mIncentivizedLocalizationMap;
    }

    public JSONObject getWatchToEarnLocalizationMapJson() {
        return mIncentivizedLocalizationJsonObject;
    }

    /**
     * Returns null when no localization object is stored or the key is absent.
     */
    public String getWatchToEarnLocalizedValue(String localizationKey) {
        String val = null;

        if (mIncentivizedLocalizationJsonObject != null) {
            val = mIncentivizedLocalizationJsonObject.optString(localizationKey, null);
        }

        return val;
    }

    public int getWidth() {
        return mWidth;
    }

    /**
     * The list is final and never null, so this reduces to a non-empty check.
     */
    public boolean hasAdContent() {
        return ((getAdContents() != null) && (getAdContents().size() > 0));
    }

    public boolean hasAttemptedLoad() {
        return mHasAttemptedLoad;
    }

    public boolean hasClientTargeting() {
        return (getClientTargeting() != null);
    }

    public boolean hasInternalFeaturesAccess() {
        return mInternalFeaturesAccess;
    }

    /**
     * 31-based combination of the three equals fields, with nulls hashing as 0; creative id 7 with
     * null type and slot name gives 31*1+7 = 38, then 31*38 = 1178, then 31*1178 = 36518.
     */
    @Override
    public int hashCode() {
        final int prime = HASH_CODE_PRIME;
        int result = 1;
        result = prime * result + mCreativeId;
        result = prime * result + ((mCreativeType == null) ? 0 : mCreativeType.hashCode());
        result = prime * result + ((mSlotName != null) ? mSlotName.hashCode() : 0);
        return result;
    }

    public boolean isClickThroughEnabled() {
        return mClickThroughEnabled;
    }

    /**
     * True when the first creative was flagged incentivized or the slot type is watch2earn or
     * rewarded; the answer can change after setOverridesIfPresent changes the type.
     */
    public boolean isIncentivized() {
        return mRewardCreative || mType == AdSlotType.Incentivized || mType == AdSlotType.Rewarded;
    }

    public boolean isSerializable() {
        return mIsSerializable;
    }

    public void onAttemptedLoad() {
        mHasAttemptedLoad = true;
    }

    public void resetAttemptedLoad() {
        mHasAttemptedLoad = false;
    }

    /**
     * Replaces the type without rebuilding any incentive data, so making an item incentivized this
     * way leaves mIncentivizedCredit as it was.
     */
    @Deprecated
    public void setAdSlotType(AdSlotType adSlotType) {
        mType = adSlotType;
    }

    /**
     * Applies an adSlotOverrides object on top of current values: each key falls back to the value
     * already held, so absent keys change nothing, and a null object is ignored. For example
     * {"height":250} on a 50-high slot sets height to 250 and leaves width as it was.
     */
    public void setOverridesIfPresent(JSONObject overrides) {

        if (overrides != null) {
            mHeight = overrides.optInt(AdSlotJson.HEIGHT, getHeight());
            mWidth = overrides.optInt(AdSlotJson.WIDTH, getWidth());
            // Overrides use the plural rotationIntervals and rotationCaps keys, so a singular
            // rotationInterval in the overrides is not read.
            mRotationInterval = optIntFromNestedValue(overrides, AdSlotJson.ROTATION_INTERVALS, getRotationInterval());
            mRotationCap = optIntFromNestedValue(overrides, AdSlotJson.ROTATION_CAPS, getRotationCap());
            // getAdSlotType() can be null after an unknown type, and the type then stays null
            // unless the override names a known one.
            mType = AdSlotType.getByKey(overrides.optString(AdSlotJson.TYPE, getAdSlotType() != null ? getAdSlotType().getKey() : null));
            mCloseDelay = overrides.optInt(AdSlotJson.INTERSTITIAL_CLOSE_DELAY, getInterstitialCloseDelay());
            mLoadTimeout = overrides.optInt(AdSlotJson.LOAD_TIMEOUT, getLoadTimeout());
            mProviderTimeout = optIntFromNestedValue(overrides, AdSlotJson.PROVIDER_TIMEOUT, getProviderTimeout());
            mToastDuration = optIntFromNestedValue(overrides, AdSlotJson.TOAST_DURATION, getToastDuration());
            mClickThroughEnabled = optBooleanFromNestedValue(overrides, AdSlotJson.CLICK_THROUGH_ENABLED, isClickThroughEnabled());
            mPrecacheTTL = optIntFromNestedValue(overrides, AdSlotJson.PRECACHE_TTL, getPrecacheTTL());

            // Replaces the localization source only if the overrides carry a w2eLocalizationMaps
            // array starting with an object.
            parseLocalizationMap(this, overrides);

            // The check comes after the type override, so an override can make the item
            // incentivized. When no credit exists yet, one with empty values supplies the defaults
            // below.
            if (isIncentivized()) {
                if (mIncentivizedCredit == null) {
                    mIncentivizedCredit = new IncentivizedCredit(mSlotName, "", "", "", "");
                }
                // Each string falls back to the previous credit's value, so overriding only
                // w2eRewardClaim keeps the other three.
                mIncentivizedCredit = new IncentivizedCredit(mSlotName,
                        overrides.optString(AdSlotJson.W2E_REWARD_CLAIM, getIncentivizedCredit().getRewardClaim()),
                        overrides.optString(AdSlotJson.W2E_REWARD_CLAIM_SIGNATURE, getIncentivizedCredit().getRewardClaimSignature()),
                        overrides.optString(AdSlotJson.W2E_PROVIDER_PAYLOAD, getIncentivizedCredit().getProviderPayload()),
                        overrides.optString(AdSlotJson.W2E_PROVIDER_PAYLOAD_SIGNATURE, getIncentivizedCredit().getProviderPayloadSignature()));

                // Keeps the current activity id when absent, which is null if the item became
                // incentivized only through this override.
                mIncentivizedActivityId = overrides.optString(AdSlotJson.W2E_ACTIVITY_ID, getW2EActivityId());

                // The reward is replaced only when the overrides carry a w2eRewards array starting
                // with an object; opt getters here make a malformed array skipped rather than
                // thrown on.
                if (overrides.optJSONArray(AdSlotJson.W2E_REWARD) != null) {
                    if (overrides.optJSONArray(AdSlotJson.W2E_REWARD).optJSONObject(0) != null) {
                        JSONObject rewardObject = overrides.optJSONArray(AdSlotJson.W2E_REWARD).optJSONObject(0);
                        mIncentivizedReward = new IncentivizedReward(rewardObject.optString(IncentivizedRewardJson.TYPE),
                            rewardObject.optString(IncentivizedRewardJson.VALUE));
                    }
                 }
            }
        }
    }

    public boolean shouldCloseOnClickthrough() {
        return mCloseAdOnClickthrough;
    }

}
