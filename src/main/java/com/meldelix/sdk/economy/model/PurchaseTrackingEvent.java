/*
 * Models a purchase-tracking event and turns it into the JSON form used by the event queue. Each
 * constructor fills identity, item, price and error fields, and defaults the purchase id to a
 * fresh UUID, the extra-data object to an empty one and the timestamp to the current server time.
 * Before queuing, addToEventQueue scans local storage for a queued event with the same
 * classification, event name and purchase id. If it finds one, mergeEvents folds it into this
 * event by summing error counts and occurrence counts. Only when no merge happens is the event
 * added as new. toJSONObject flattens every set field into the x_data object under snake_case
 * keys.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.util.DateUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Tracking class used to track in-app purchases
 * 
 */
public class PurchaseTrackingEvent extends TrackingEvent
{
    /**
     * Generated when no id is passed; addToEventQueue compares this value to decide whether to
     * merge with an event already in the queue.
     */
    private String mPurchaseId = null;
    private String mItemCode = null;
    private String mItemVariant = null;
    private String mItemSku = null;

    /**
     * Server time of this event; after a merge it also becomes occurred_last, while occurred_first
     * is taken from the event that was merged in.
     */
    private String mTimeStamp = null;
    private String mOccurredFirst = null;
    private String mOccurredLast = null;

    /**
     * Maps an error text to how many times it occurred; mergeEvents sums these counts per key.
     */
    private HashMap<String, Integer> mErrors = null;
    private String mStorefrontId = null;
    private String mLocale = null;
    private int mCount = 1; // Defaults to 1 since, at a minimum, this event occurred once.
    /**
     * Written as quantity only when above zero; the full constructor raises 0 or less to 1, but
     * the other constructors raise only negative values, so a 0 passed there is kept and then left
     * out of the JSON.
     */
    private int mQuantity = 1;

    private String mTotalPriceAmount = null;
    private String mLocalizedTotalPriceAmount = null;
    private String mLocalizedUnitPriceCurrencyCode = null;
    private String mReceiptData = null;

    /**
     * Stages of the purchase flow; toString supplies the lower-case name that toJSONObject writes
     * as event_type.
     */
    public static enum PurchaseEventName implements EventName
    {
        UNKNOWN, SCREEN_ON, SCREEN_OFF, SCREEN_REJECTED, SCREEN_SUCCEEDED, SCREEN_TIMED_OUT_OR_FAILED, PAYMENT_INITIATE_FAILED, PAYMENT_INITIATED, PAYMENT_FAILED_TRANSIENTLY, PAYMENT_FAILED, PAYMENT_CANCELLED, PAYMENT_COMPLETED, PURCHASE_SUCCEEDED, PURCHASE_REJECTED, CREATE_PURCHASE_FAILED_TRANSIENTLY, FINISH_PURCHASE_SUCCEEDED, GRANT_QUEUE_SUCCEEDED, FINISH_PURCHASE_FAILED_TRANSIENTLY, HANDLE_PURCHASE_TIMED_OUT_TRANSIENTLY, GRANT_QUEUE_FAILED_OR_TIMED_OUT_TRANSIENTLY, REFUNDED, CHARGED_BACK;

        @Override
        public String toString()
        {
            String value = null;
            // Each constant maps to its own name in lower case, for example
            // PAYMENT_FAILED_TRANSIENTLY becomes payment_failed_transiently.
            switch (this)
            {
                case UNKNOWN:
                    value = "unknown";
                    break;
                case SCREEN_ON:
                    value = "screen_on";
                    break;
                case SCREEN_OFF:
                    value = "screen_off";
                    break;
                case SCREEN_REJECTED:
                    value = "screen_rejected";
                    break;
                case SCREEN_SUCCEEDED:
                    value = "screen_succeeded";
                    break;
                case SCREEN_TIMED_OUT_OR_FAILED:
                    value = "screen_timed_out_or_failed";
                    break;
                case PAYMENT_INITIATE_FAILED:
                    value = "payment_initiate_failed";
                    break;
                case PAYMENT_INITIATED:
                    value = "payment_initiated";
                    break;
                case PAYMENT_FAILED_TRANSIENTLY:
                    value = "payment_failed_transiently";
                    break;
                case PAYMENT_FAILED:
                    value = "payment_failed";
                    break;
                case PAYMENT_CANCELLED:
                    value = "payment_cancelled";
                    break;
                case PAYMENT_COMPLETED:
                    value = "payment_completed";
                    break;
                case PURCHASE_SUCCEEDED:
                    value = "purchase_succeeded";
                    break;
                case PURCHASE_REJECTED:
                    value = "purchase_rejected";
                    break;
                case CREATE_PURCHASE_FAILED_TRANSIENTLY:
                    value = "create_purchase_failed_transiently";
                    break;
                case FINISH_PURCHASE_SUCCEEDED:
                    value = "finish_purchase_succeeded";
                    break;
                case GRANT_QUEUE_SUCCEEDED:
                    value = "grant_queue_succeeded";
                    break;
                case FINISH_PURCHASE_FAILED_TRANSIENTLY:
                    value = "finish_purchase_failed_transiently";
                    break;
                case HANDLE_PURCHASE_TIMED_OUT_TRANSIENTLY:
                    value = "handle_purchase_timed_out_transiently";
                    break;
                case GRANT_QUEUE_FAILED_OR_TIMED_OUT_TRANSIENTLY:
                    value = "grant_queue_failed_or_timed_out_transiently";
                    break;
                case REFUNDED:
                    value = "refunded";
                    break;
                case CHARGED_BACK:
                    value = "charged_back";
                    break;
                default:
                    value = "null";
            }
            return value;
        }
    }

    /**
     * Constructor taking every field; a null purchase id, timestamp or extra data gets the same
     * default as in the other constructors, and a count or quantity of 0 or less becomes 1.
     */
    public PurchaseTrackingEvent(String purchaseId, EventName eventName, String eventId, JSONObject xData, String itemCode, String itemSku, String itemVariant, String timeStamp, String xOccurredFirst, String xOccurredLast, HashMap<String, Integer> errors, String xStorefrontId, String xLocale, int xCount, int xQuantity, String xTotalPriceAmount, String xLocalizedTotalPriceAmount, String xLocalizedUnitPriceCurrencyCode, String xReceiptData)
    {
        super(eventName, Classification.PURCHASETRACKING, eventId);

        this.mPurchaseId = purchaseId == null ? generateUUID() : purchaseId;
        this.mItemCode = itemCode;
        this.mItemVariant = itemVariant;
        this.mItemSku = itemSku;

        this.mTimeStamp = timeStamp == null ? DateUtils.getServerTimeString() : timeStamp;
        this.mOccurredFirst = xOccurredFirst;
        this.mOccurredLast = xOccurredLast;

        this.mErrors = errors;

        this.mStorefrontId = xStorefrontId;
        this.mLocale = xLocale;
        this.mCount = xCount <= 0 ? 1 : xCount;
        this.mQuantity = xQuantity <= 0 ? 1 : xQuantity;

        this.mTotalPriceAmount = xTotalPriceAmount;
        this.mLocalizedTotalPriceAmount = xLocalizedTotalPriceAmount;
        this.mLocalizedUnitPriceCurrencyCode = xLocalizedUnitPriceCurrencyCode;
        this.mReceiptData = xReceiptData;

        this.mXData = xData;

        if (this.mXData == null)
        {
            this.mXData = new JSONObject();
        }

        if (this.getPurchaseId() == null)
        {
            this.mPurchaseId = generateUUID();
        }
    }
    
    /**
     * Builds an event for a single occurrence. A non-null error becomes a one-entry map with count
     * 1, otherwise the map is empty. Item code, SKU and variant are copied from the item when one
     * is given, and the event id is always a new UUID.
     */
    public PurchaseTrackingEvent(String purchaseId, EventName eventName, JSONObject xData, String error, Item item, int xQuantity, String xStorefrontId)
    {
        super(eventName, Classification.PURCHASETRACKING, TrackingEvent.generateUUID()); // Event ID is randomized for this constructor

        HashMap<String, Integer> xErrors = new HashMap<String, Integer>();
        if (error != null)
        {
            xErrors.put(error, 1);
        }
        this.mErrors = xErrors;
        
        this.mPurchaseId = purchaseId == null ? generateUUID() : purchaseId;
        
        if (item != null)
        {
            this.mItemCode = item.getCode();
            this.mItemSku = item.getSku();
            this.mItemVariant = item.getVariantName();
        }
        
        this.mStorefrontId = xStorefrontId;
        
        this.mXData = xData == null ? new JSONObject() : xData;
        
        this.mQuantity = xQuantity < 0 ? 1 : xQuantity;
        this.mCount = 1; // Defaults to 1 since, at a minimum, this event occurred once.
        this.mTimeStamp = DateUtils.getServerTimeString();
    }

    /**
     * Same as the item-based constructor but takes the item fields and the error map directly; the
     * map is stored as passed, so mergeEvents later reads and changes that same map.
     */
    public PurchaseTrackingEvent(String purchaseId, EventName eventName, JSONObject xData, HashMap<String, Integer> errors, String itemCode, String itemSku, String itemVariant, int xQuantity, String xStorefrontId)
    {
        super(eventName, Classification.PURCHASETRACKING, TrackingEvent.generateUUID()); // Event ID is randomized for this constructor

        this.mErrors = errors;
        
        this.mPurchaseId = purchaseId == null ? generateUUID() : purchaseId;
        
        this.mItemCode = itemCode;
        this.mItemSku = itemSku;
        this.mItemVariant = itemVariant;
        this.mStorefrontId = xStorefrontId;
        this.mXData = xData == null ? new JSONObject() : xData;
        
        this.mQuantity = xQuantity < 0 ? 1 : xQuantity;
        this.mCount = 1; // Defaults to 1 since, at a minimum, this event occurred once.
        this.mTimeStamp = DateUtils.getServerTimeString();
    }

    @Override
    public boolean addToEventQueue()
    {
        // Check if this will merge into an existing event with the same purchase id
        for (TrackingEvent existingEvent : LocalStorage.getInstance().getAllEvents())
        {
            // A candidate must match the classification and, by identity, the event name, and must
            // be a purchase event, so events from different stages of the same purchase are never
            // merged together.
            if (existingEvent.mClassification == this.mClassification && existingEvent.mEventName == this.mEventName && existingEvent instanceof PurchaseTrackingEvent && this instanceof PurchaseTrackingEvent)
            {
                // The purchase id must also match; the first queued event that merges ends the
                // scan, and the result of the update is returned.
                if (((PurchaseTrackingEvent) existingEvent).getPurchaseId().equals(this.getPurchaseId()))
                {
                    // mergeEvents returns false when either error map is null; the scan then moves
                    // on to the next queued event, and with no match the event is added as new.
                    if (mergeEvents(existingEvent))
                    {
                        // Call local storage to update
                        return LocalStorage.getInstance().updateEventInQueue(this);
                    }
                }
            }
        }

        // No merge happened, call local storage to add.
        return LocalStorage.getInstance().addEventToQueue(this);
    }

    public int getCount()
    {
        return this.mCount;
    }

    public HashMap<String, Integer> getErrors()
    {
        return this.mErrors;
    }

    public String getOccurredFirst()
    {
        return this.mOccurredFirst;
    }

    public String getPurchaseId()
    {
        return this.mPurchaseId;
    }

    public String getTimeStamp()
    {
        return this.mTimeStamp;
    }

    /**
     * Folds an older queued event into this one so that this event replaces it. Example: this
     * event has errors {a:1} and count 1, and the other has errors {a:2, b:1} and count 3; the
     * result is errors {a:3, b:1} and count 4.
     */
    @Override
    public boolean mergeEvents(TrackingEvent event)
    {
        boolean merged = false;

        if (event != null)
        {
            // The cast depends on addToEventQueue having checked the type; any other TrackingEvent
            // throws ClassCastException here.
            PurchaseTrackingEvent other = (PurchaseTrackingEvent) event;
            HashMap<String, Integer> errors = this.getErrors();
            HashMap<String, Integer> otherErrors = other.getErrors();
            HashMap<String, Integer> mergedErrors = new HashMap<String, Integer>();

            // Both maps must exist; otherwise nothing is changed and false is returned.
            if (errors != null && otherErrors != null)
            {
                // Sum the counts of errors present in both events
                for (String key : errors.keySet())
                {
                    int count;
                    // A key that maps to null counts as 0.
                    if (errors.get(key) == null)
                    {
                        count = 0;
                    }
                    else
                    {
                        count = errors.get(key).intValue();
                    }
                    if (otherErrors.containsKey(key))
                    {
                        count += otherErrors.get(key).intValue();
                        // Removing the shared key from the other event's map leaves only its
                        // unique keys for the next loop, and it also changes that event's own map.
                        otherErrors.remove(key);
                    }
                    mergedErrors.put(key, count);
                }

                // Errors only present in the other event
                for (String key : otherErrors.keySet())
                {
                    mergedErrors.put(key, otherErrors.get(key).intValue());
                }

                this.setErrors(mergedErrors);
                this.setCount(this.getCount() + other.getCount());
                // The earliest time is kept: the other event's occurred_first if it has one, or
                // else its timestamp.
                this.setOccurredFirst(other.getOccurredFirst() != null ? other.getOccurredFirst() : other.getTimeStamp());
                this.setOccurredLast(this.getTimeStamp());
                // The merged event takes the identifier of the event already in the queue.
                this.mEventIdentifier = other.mEventIdentifier;
                merged = true;
            }
        }

        return merged;
    }

    public void setCount(int mCount)
    {
        this.mCount = mCount;
    }

    public void setErrors(HashMap<String, Integer> mErrors)
    {
        this.mErrors = mErrors;
    }

    public void setOccurredFirst(String mOccurredFirst)
    {
        this.mOccurredFirst = mOccurredFirst;
    }

    public void setOccurredLast(String mOccurredLast)
    {
        this.mOccurredLast = mOccurredLast;
    }

    public void setXData(JSONObject mXData)
    {
        this.mXData = mXData;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException
    {
        // Event id, type and classification go at the top level; every other field goes inside
        // x_data.
        JSONObject result = new JSONObject();

        result.put("event_id", this.mEventIdentifier);
        result.put("event_type", this.getEventName().toString());
        result.put("classification", this.getClassification().toString());

        // Keys are put into the stored extra-data object itself, so mXData still holds them after
        // this call returns.
        JSONObject xData = this.mXData;
        if (xData == null)
        {
            xData = new JSONObject();
        }

        if (this.mPurchaseId != null)
        {
            xData.putOpt("purchase_id", this.mPurchaseId);
        }
        if (this.mItemCode != null)
        {
            xData.putOpt("item_code", this.mItemCode);
        }
        if (this.mItemVariant != null)
        {
            xData.putOpt("item_variant", this.mItemVariant);
        }
        if (this.mItemSku != null)
        {
            xData.putOpt("item_sku", this.mItemSku);
        }
        if (this.mTimeStamp != null)
        {
            xData.putOpt("occurred_at", this.mTimeStamp);
        }
        if (this.mOccurredFirst != null)
        {
            xData.putOpt("occurred_first", this.mOccurredFirst);
        }
        if (this.mOccurredLast != null)
        {
            xData.putOpt("occurred_last", this.mOccurredLast);
        }
        // An empty error map is left out; otherwise it becomes a nested object that maps each
        // error text to its count.
        if (this.mErrors != null && this.mErrors.size() > 0)
        {
            xData.putOpt("errors", new JSONObject(this.mErrors));
        }
        if (this.mStorefrontId != null)
        {
            xData.putOpt("storefront_id", this.mStorefrontId);
        }
        if (this.mLocale != null)
        {
            xData.putOpt("locale", this.mLocale);
        }
        // count and quantity are written only when positive.
        if (this.mCount > 0)
        {
            xData.putOpt("count", this.mCount);
        }
        if (this.mQuantity > 0)
        {
            xData.putOpt("quantity", this.mQuantity);
        }
        if (this.mTotalPriceAmount != null)
        {
            xData.putOpt("total_price_amount", this.mTotalPriceAmount);
        }
        if (this.mLocalizedTotalPriceAmount != null)
        {
            xData.putOpt("localized_total_price_amount", this.mLocalizedTotalPriceAmount);
        }
        if (this.mLocalizedUnitPriceCurrencyCode != null)
        {
            xData.putOpt("localized_unit_price_currency_code", this.mLocalizedUnitPriceCurrencyCode);
        }
        if (this.mReceiptData != null)
        {
            xData.putOpt("receipt_data", this.mReceiptData);
        }

        result.put("x_data", xData);

        return result;
    }

    /**
     * Both JSON accessors go through toJSONObject, so persisted events and queue payloads share
     * one format.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        return this.toJSONObject();
    }

    @Override
    public String toJsonString() throws JSONException
    {
        return this.toJsonObject().toString();
    }

}
