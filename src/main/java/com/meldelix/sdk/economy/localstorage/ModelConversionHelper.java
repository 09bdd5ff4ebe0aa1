/*
 * Each model type has a writer, getContentValues, that fills a ContentValues row, and a reader
 * that rebuilds the model from the current row of a Cursor. The writer and reader of a type name
 * their columns with the same string literals, so a column renamed in one must be renamed in the
 * other and in the table. Readers go through the private cursor accessors, which give null or a
 * fallback for a missing or NULL column. A JSON column that does not parse is logged and read as
 * null or skipped, except in the tracking-event methods, which pass JSONException to the caller.
 * Purchase rows are read back as real-money or virtual purchases depending on which price columns
 * hold a price.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.database.Cursor;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Campaign;
import com.meldelix.sdk.economy.model.Category;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Experiment;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TrackingEvent;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.model.VirtualPurchase;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts the economy's models to the rows of its SQLite stores (the columns the DataHomes'
 * tables declare) and back.
 */
class ModelConversionHelper {
    private static final String LOG_TAG = ModelConversionHelper.class.getSimpleName();

    /**
     * No instances: every member is static.
     */
    private ModelConversionHelper() {
    }

    // ---- cursor access ----

    private static String getString(Cursor cursor, String column) {
        // getColumnIndex gives a negative index when the cursor has no such column; both that case
        // and an SQL NULL give null, so callers cannot tell them apart.
        int index = cursor.getColumnIndex(column);
        return (index < 0 || cursor.isNull(index)) ? null : cursor.getString(index);
    }

    /**
     * The fallback is the value for a missing column or NULL: quantity reads 1, checkpoint and
     * track -1, counts 0.
     */
    private static int getInt(Cursor cursor, String column, int fallback) {
        int index = cursor.getColumnIndex(column);
        return (index < 0 || cursor.isNull(index)) ? fallback : cursor.getInt(index);
    }

    /**
     * A missing or NULL column reads as 0, so an adjustment without an amount comes back with
     * amount 0.
     */
    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index < 0 || cursor.isNull(index)) ? 0L : cursor.getLong(index);
    }

    /**
     * Any nonzero integer is true; a missing or NULL column reads false.
     */
    private static boolean getBoolean(Cursor cursor, String column) {
        return getInt(cursor, column, 0) != 0;
    }

    /**
     * Never throws: null text gives null, and text that is not a JSON object is logged as a
     * warning and also gives null.
     */
    private static JSONObject getJsonObject(Cursor cursor, String column) {
        String text = getString(cursor, column);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            EconomyLog.w(LOG_TAG, "Column " + column + " is not a JSON object: " + text);
            return null;
        }
    }

    /**
     * Only a JSONException is caught, logged and turned into null; what a null column gives
     * depends on Price.fromJsonString.
     */
    private static Price getPrice(Cursor cursor, String column) {
        try {
            return Price.fromJsonString(getString(cursor, column));
        } catch (JSONException e) {
            EconomyLog.w(LOG_TAG, "Column " + column + " is not a price");
            return null;
        }
    }

    private static String toText(JSONObject json) {
        return json == null ? null : json.toString();
    }

    /**
     * @return the JSON form of the price, or null
     */
    static String jsonFromPrice(Price price) {
        // Null in gives null out, and a failed conversion is logged as an error and also gives
        // null, so the column is then written as NULL.
        if (price == null) {
            return null;
        }
        try {
            return price.toJsonString();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not convert price " + price, e);
            return null;
        }
    }

    // ---- configuration and goods ----

    static ContentValues getContentValues(Currency currency, int ordinal) {
        // getCurrency does not read the ordinal back; it exists only in the row. The currency code
        // goes to the column identifier.
        ContentValues values = new ContentValues();
        values.put("ordinal", ordinal);
        values.put("identifier", currency.getCode());
        values.put("singular_name", currency.getNameSingular());
        values.put("plural_name", currency.getNamePlural());
        return values;
    }

    static Currency getCurrency(Cursor cursor) {
        return new Currency(getString(cursor, "identifier"), getString(cursor, "singular_name"),
                getString(cursor, "plural_name"));
    }

    static ContentValues getContentValues(Good good) {
        ContentValues values = new ContentValues();
        values.put("code", good.getCode());
        values.put("name", good.getName());
        values.put("type", good.getType());
        values.put("durable", good.isDurable());
        values.put("x_data", toText(good.getXData()));
        return values;
    }

    /**
     * The last constructor argument is always false here; no column supplies it.
     */
    static Good getGood(Cursor cursor) {
        return new Good(getString(cursor, "code"), getString(cursor, "name"), getJsonObject(cursor, "x_data"),
                getBoolean(cursor, "durable"), getString(cursor, "type"), false);
    }

    // ---- catalog ----

    static ContentValues getContentValues(Category category) {
        // The category's xData is stored in the meta_data column and parsed back from it by
        // getCategory.
        ContentValues values = new ContentValues();
        values.put("identifier", category.getCode());
        values.put("meta_data", toText(category.getXData()));
        values.put("name", category.getName());
        values.put("description", category.getDescription());
        return values;
    }

    static Category getCategory(Cursor cursor) {
        return new Category(getString(cursor, "identifier"), getString(cursor, "name"),
                getString(cursor, "description"), getJsonObject(cursor, "meta_data"));
    }

    /**
     * releasesAt and expiresAt are stored and read back as strings, without date conversion.
     */
    static ContentValues getContentValues(Campaign campaign) {
        ContentValues values = new ContentValues();
        values.put("identifier", campaign.getCode());
        values.put("meta_data", toText(campaign.getXData()));
        values.put("name", campaign.getName());
        values.put("description", campaign.getDescription());
        values.put("releasesAt", campaign.getReleasesAt());
        values.put("expiresAt", campaign.getExpiresAt());
        return values;
    }

    static Campaign getCampaign(Cursor cursor) {
        return new Campaign(getString(cursor, "identifier"), getString(cursor, "name"),
                getString(cursor, "description"), getJsonObject(cursor, "meta_data"),
                getString(cursor, "releasesAt"), getString(cursor, "expiresAt"));
    }

    /**
     * Variants are stored as the JSONArray's text; a null array leaves the column NULL.
     */
    static ContentValues getContentValues(Experiment experiment) {
        ContentValues values = new ContentValues();
        values.put("name", experiment.getName());
        values.put("variants_count", experiment.getVariantsCount());
        values.put("active_variant_number", experiment.getActiveVariantNumber());
        values.put("active_variant", experiment.getActiveVariant());
        values.put("variants", experiment.getVariants() == null ? null : experiment.getVariants().toString());
        values.put("x_data", toText(experiment.getXData()));
        return values;
    }

    static Experiment getExperiment(Cursor cursor) {
        // Variant text that is not a JSON array is logged and the experiment is built with null
        // variants; the other fields are still read.
        JSONArray variants = null;
        String variantsText = getString(cursor, "variants");
        if (variantsText != null) {
            try {
                variants = new JSONArray(variantsText);
            } catch (JSONException e) {
                EconomyLog.w(LOG_TAG, "Experiment variants are not a JSON array: " + variantsText);
            }
        }
        return new Experiment(getString(cursor, "name"), getInt(cursor, "variants_count", 0),
                getInt(cursor, "active_variant_number", 0), getString(cursor, "active_variant"), variants,
                getJsonObject(cursor, "x_data"));
    }

    /**
     * The row of an item. Without updatePrice the stored localized price (which may be the
     * store's) is left as it is; without updateOriginalPrice the same for the original price.
     */
    static ContentValues getContentValues(Item item, String categoryCode, boolean updatePrice, boolean updateOriginalPrice) {
        // Example: with updatePrice false, localized_real_price and price_from_payment_source are
        // not put, so an update with these values keeps what the table already holds, and an
        // insert does not set them. updateOriginalPrice does the same for default_real_price and
        // original_price_from_payment_source. real_price is always written.
        ContentValues values = new ContentValues();
        values.put("code", item.getCode());
        values.put("name", item.getName());
        values.put("description", item.getDescription());
        values.put("sku", item.getSku());
        values.put("original_sku", item.getOriginalSku());
        values.put("variant_code", item.getVariantCode());
        values.put("variant_name", item.getVariantName());
        values.put("category_code", categoryCode);
        values.put("real_price", jsonFromPrice(item.getPrice()));
        if (updatePrice) {
            values.put("localized_real_price", jsonFromPrice(item.getLocalizedPrice()));
            values.put("price_from_payment_source", item.isPriceFromPaymentSource());
        }
        if (updateOriginalPrice) {
            values.put("default_real_price", jsonFromPrice(item.getOriginalLocalizedPrice()));
            values.put("original_price_from_payment_source", item.isOriginalPriceFromPaymentSource());
        }
        // Virtual prices are stored as one JSON object keyed by currency code, each value the
        // price's JSON object.
        JSONObject virtualPrices = new JSONObject();
        try {
            for (Map.Entry<String, Price> price : item.getVirtualPrices().entrySet()) {
                virtualPrices.put(price.getKey(), price.getValue().toJsonObject());
            }
            values.put("adjustments", JsonSerializingHelper.adjustmentsToJsonArray(item.getAllAdjustments()).toString());
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not convert prices or adjustments of " + item, e);
        }
        values.put("virtual_prices", virtualPrices.toString());
        values.put("user_meta_data", toText(item.getXData()));
        // The stereotype is stored by its enum name and read back through
        // Item.Stereotype.fromString.
        values.put("stereotype", item.getStereotype().name());
        values.put("real_purchase_available", item.isRealPurchaseAvailable());
        values.put("free", item.isFree());
        values.put("deleted", item.isDeleted());
        values.put("original", item.isOriginal());
        return values;
    }

    static Item getItem(Cursor cursor) {
        // A LinkedHashMap keeps the prices in the order the JSON object's keys are iterated.
        Map<String, Price> virtualPrices = new LinkedHashMap<String, Price>();
        JSONObject pricesJson = getJsonObject(cursor, "virtual_prices");
        if (pricesJson != null) {
            Iterator<String> codes = pricesJson.keys();
            while (codes.hasNext()) {
                String code = codes.next();
                try {
                    virtualPrices.put(code, Price.fromJsonObject(pricesJson.optJSONObject(code)));
                } catch (JSONException e) {
                    // A price that does not parse is logged and left out of the map; the other
                    // currencies are still read.
                    EconomyLog.w(LOG_TAG, "Virtual price in " + code + " is not a price");
                }
            }
        }
        // All adjustments are stored in one JSON array, but the Item constructor takes currency
        // and good adjustments separately, so they are split here by isCurrencyAdjustment.
        List<AccountAdjustmentRecord> currencyAdjustments = new ArrayList<AccountAdjustmentRecord>();
        List<AccountAdjustmentRecord> goodAdjustments = new ArrayList<AccountAdjustmentRecord>();
        String adjustmentsText = getString(cursor, "adjustments");
        if (adjustmentsText != null) {
            try {
                for (AccountAdjustmentRecord adjustment : JsonSerializingHelper.adjustmentsFromJsonArray(new JSONArray(adjustmentsText))) {
                    (adjustment.isCurrencyAdjustment() ? currencyAdjustments : goodAdjustments).add(adjustment);
                }
            } catch (JSONException e) {
                // An adjustments column that does not parse leaves both lists empty.
                EconomyLog.w(LOG_TAG, "Item adjustments are not a JSON array: " + adjustmentsText);
            }
        }
        String stereotype = getString(cursor, "stereotype");
        return new Item(getString(cursor, "code"), getString(cursor, "name"), getString(cursor, "description"),
                getString(cursor, "sku"), getString(cursor, "original_sku"), getString(cursor, "variant_code"),
                getString(cursor, "variant_name"), getString(cursor, "category_code"), getPrice(cursor, "real_price"),
                getPrice(cursor, "localized_real_price"), getPrice(cursor, "default_real_price"), virtualPrices,
                currencyAdjustments, goodAdjustments, getJsonObject(cursor, "user_meta_data"),
                Item.Stereotype.fromString(stereotype), getBoolean(cursor, "real_purchase_available"),
                getBoolean(cursor, "free"), getBoolean(cursor, "deleted"), getBoolean(cursor, "original"),
                getBoolean(cursor, "price_from_payment_source"), getBoolean(cursor, "original_price_from_payment_source"));
    }

    // ---- transaction history ----

    static ContentValues getContentValues(TransactionRecord record) {
        ContentValues values = new ContentValues();
        values.put("guid", record.getTransactionIdentifier());
        // The date is stored as ISO-8601 text and parsed back by DateUtils.dateFromISO8601 in
        // getTransactionRecord.
        values.put("date", DateUtils.dateToISO8601(record.getDate()));
        // The status is stored by enum name; the reader uses Status.valueOf, which throws
        // IllegalArgumentException for a name the enum does not have.
        values.put("status", record.getStatus() == null ? null : record.getStatus().name());
        values.put("reason", record.getReason());
        // The checkpoint is written twice, as text and as an integer; the reader uses only
        // integer_checkpoint.
        values.put("checkpoint", String.valueOf(record.getCheckpoint()));
        values.put("integer_checkpoint", record.getCheckpoint());
        values.put("track", record.getTrack());
        // The snid's text must parse as an int, or Integer.valueOf throws NumberFormatException; a
        // null snid leaves the column NULL.
        values.put("receiver_snid", record.getReceiverSnid() == null ? null : Integer.valueOf(record.getReceiverSnid().toString()));
        values.put("receiver_zid_string", record.getReceiverZid());
        values.put("transfer", record.isTransfer());
        values.put("economy_digest", record.getEconomyDigest());
        values.put("is_real", record.isRealPurchase());
        return values;
    }

    /**
     * @return the record without its purchase and adjustments, which are stored in their own
     *         tables
     */
    static TransactionRecord getTransactionRecord(Cursor cursor) {
        // The purchase is passed as null; getPurchase and getAdjustmentRecord read it and the
        // adjustments from their own rows, linked by transaction_guid.
        String status = getString(cursor, "status");
        // 0 stands for no receiver: a missing or NULL column and a stored 0 both give a null snid.
        int receiverSnid = getInt(cursor, "receiver_snid", 0);
        return new TransactionRecord(getString(cursor, "guid"), DateUtils.dateFromISO8601(getString(cursor, "date")),
                status == null ? null : TransactionRecord.Status.valueOf(status), null, getString(cursor, "reason"),
                getInt(cursor, "integer_checkpoint", -1), getInt(cursor, "track", -1),
                receiverSnid == 0 ? null : Economy.createSnid(receiverSnid), getString(cursor, "receiver_zid_string"),
                getBoolean(cursor, "transfer"), getString(cursor, "economy_digest"));
    }

    /**
     * The transaction_guid column ties the adjustment row to its transaction row.
     */
    static ContentValues getContentValues(AccountAdjustmentRecord adjustment, String transactionGuid) {
        ContentValues values = new ContentValues();
        values.put("transaction_guid", transactionGuid);
        values.put("type", adjustment.getType().name());
        values.put("identifier", adjustment.getCode());
        values.put("amount", adjustment.getAmount());
        return values;
    }

    /**
     * Type.valueOf throws for a missing or unknown type name, so a damaged type column fails the
     * read instead of being skipped.
     */
    static AccountAdjustmentRecord getAdjustmentRecord(Cursor cursor) {
        return new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.valueOf(getString(cursor, "type")),
                getString(cursor, "identifier"), getLong(cursor, "amount"));
    }

    /**
     * The row of a purchase; a real-money purchase is the one with a real price.
     */
    static ContentValues getContentValues(Purchase purchase) {
        // Column names, spelling included, must match the table and getPurchaseWithoutVariant.
        ContentValues values = new ContentValues();
        values.put("transaction_guid", purchase.getTransactionIdentifier());
        values.put("item_identifier", purchase.getItemCode());
        values.put("item_name", purchase.getItemName());
        values.put("item_descripiton", purchase.getItemDescription());
        values.put("variant_code", purchase.getItemVariantCode());
        values.put("quantity", purchase.getQuantity());
        values.put("timestamp", DateUtils.dateToISO8601(purchase.getTimestamp()));
        values.put("item_user_meta_data", toText(purchase.getItemXData()));
        values.put("purchase_state", purchase.getStatus());
        values.put("is_restore", purchase.isTransfer());
        values.put("item_sku", purchase.getItemSku());
        // A real-money purchase fills the price, receipt and tracking columns; a virtual purchase
        // fills only virtual_price; any other Purchase subclass gets only the shared columns.
        if (purchase instanceof RealMoneyPurchase) {
            RealMoneyPurchase real = (RealMoneyPurchase) purchase;
            values.put("item_real_price", jsonFromPrice(real.getItemPrice()));
            values.put("item_localized_real_price", jsonFromPrice(real.getItemLocalizedPrice()));
            values.put("receipt_data", real.getReceiptData());
            values.put("receipt_signature", real.getReceiptSignature());
            values.put("developer_payload", real.getDeveloperPayload());
            values.put("notification_id", real.getNotificationId());
            values.put("receipt_user", real.getReceiptUser());
            values.put("x_data", toText(real.getXData()));
            values.put("tracking_identifier", real.getTrackingId());
        } else if (purchase instanceof VirtualPurchase) {
            values.put("virtual_price", jsonFromPrice(((VirtualPurchase) purchase).getItemPrice()));
        }
        return values;
    }

    /**
     * The variant code is set after construction because neither purchase constructor takes it.
     */
    static Purchase getPurchase(Cursor cursor) {
        Purchase purchase = getPurchaseWithoutVariant(cursor);
        purchase.setItemVariantCode(getString(cursor, "variant_code"));
        return purchase;
    }

    private static Purchase getPurchaseWithoutVariant(Cursor cursor) {
        // The kind is chosen by the stored prices: if either real price column reads as a price
        // the row becomes a RealMoneyPurchase, otherwise a VirtualPurchase. Example: a real
        // purchase whose two prices were both written as NULL reads back as virtual.
        Price realPrice = getPrice(cursor, "item_real_price");
        Price localizedPrice = getPrice(cursor, "item_localized_real_price");
        if (realPrice != null || localizedPrice != null) {
            return new RealMoneyPurchase(getString(cursor, "item_identifier"), getString(cursor, "item_name"),
                    getString(cursor, "item_descripiton"), getString(cursor, "transaction_guid"),
                    getInt(cursor, "quantity", 1), DateUtils.dateFromISO8601(getString(cursor, "timestamp")),
                    getString(cursor, "purchase_state"), getJsonObject(cursor, "item_user_meta_data"),
                    getBoolean(cursor, "is_restore"), getString(cursor, "item_sku"), realPrice, localizedPrice,
                    getString(cursor, "receipt_data"), getString(cursor, "receipt_signature"),
                    getString(cursor, "developer_payload"), getString(cursor, "notification_id"),
                    getString(cursor, "receipt_user"), getJsonObject(cursor, "x_data"),
                    getString(cursor, "tracking_identifier"));
        }
        // The argument order differs from the real-money constructor: the sku comes first here.
        return new VirtualPurchase(getString(cursor, "item_sku"), getString(cursor, "item_identifier"),
                getString(cursor, "item_name"), getString(cursor, "item_descripiton"),
                getString(cursor, "transaction_guid"), getInt(cursor, "quantity", 1),
                DateUtils.dateFromISO8601(getString(cursor, "timestamp")), getString(cursor, "purchase_state"),
                getJsonObject(cursor, "item_user_meta_data"), getBoolean(cursor, "is_restore"),
                getPrice(cursor, "virtual_price"));
    }

    // ---- event tracking ----

    static ContentValues getContentValues(TrackingEvent event) throws JSONException {
        // Throws JSONException from event.toJSONObject; the x_data column holds only the x_data
        // member of the event's JSON, and an event without one leaves the column NULL.
        ContentValues values = new ContentValues();
        values.put("event_identifier", event.getIdentifier());
        values.put("event_type", event.getEventNameString());
        values.put("event_classification", event.getClassificationString());
        values.put("x_data", toText(event.toJSONObject().optJSONObject("x_data")));
        return values;
    }

    /**
     * Rebuilds a purchase-tracking event (the only kind there is) from its row.
     */
    static TrackingEvent getTrackingEvent(Cursor cursor) throws JSONException {
        // The event name is matched on its toString text; text that matches no name gives UNKNOWN.
        String eventType = getString(cursor, "event_type");
        PurchaseTrackingEvent.PurchaseEventName eventName = PurchaseTrackingEvent.PurchaseEventName.UNKNOWN;
        for (PurchaseTrackingEvent.PurchaseEventName name : PurchaseTrackingEvent.PurchaseEventName.values()) {
            if (name.toString().equals(eventType)) {
                eventName = name;
            }
        }
        String xDataText = getString(cursor, "x_data");
        // NULL x_data gives an empty object, so every field below takes its default; text that is
        // not JSON makes new JSONObject throw JSONException to the caller.
        JSONObject xData = xDataText == null ? new JSONObject() : new JSONObject(xDataText);
        // Each error count is read with optInt, so a value that is not a number becomes 0.
        HashMap<String, Integer> errors = new HashMap<String, Integer>();
        JSONObject errorsJson = xData.optJSONObject("errors");
        if (errorsJson != null) {
            Iterator<String> keys = errorsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                errors.put(key, errorsJson.optInt(key));
            }
        }
        // Absent strings become null and absent count and quantity become 1.
        return new PurchaseTrackingEvent(xData.optString("purchase_id", null), eventName,
                getString(cursor, "event_identifier"), xData, xData.optString("item_code", null),
                xData.optString("item_sku", null), xData.optString("item_variant", null),
                xData.optString("occurred_at", null), xData.optString("occurred_first", null),
                xData.optString("occurred_last", null), errors, xData.optString("storefront_id", null),
                xData.optString("locale", null), xData.optInt("count", 1), xData.optInt("quantity", 1),
                xData.optString("total_price_amount", null), xData.optString("localized_total_price_amount", null),
                xData.optString("localized_unit_price_currency_code", null), xData.optString("receipt_data", null));
    }
}
