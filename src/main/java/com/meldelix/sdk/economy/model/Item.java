package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EqualsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An item of the catalog: what it grants (currency and good adjustments), what it costs (a real
 * price with its store-localized form, and virtual prices by currency code) and how it is
 * offered. An item is either an original or a player's override of it (same code and variant);
 * a deleted override hides the original.
 */
public class Item {

    /**
     * How an item is obtained; the reason string names virtual transactions of the item.
     */
    public enum Stereotype {
        PURCHASABLE,
        SUBSCRIPTION,
        REWARD,
        SPEND,
        EXCHANGE;

        /**
         * Reason strings are lower-case words. fromString accepts them as well as the constant
         * names.
         */
        public String toReasonString() {
            switch (this) {
                case PURCHASABLE:
                    return "purchase";
                case SUBSCRIPTION:
                    return "subscription";
                case REWARD:
                    return "reward";
                case SPEND:
                    return "spend";
                default:
                    return "exchange";
            }
        }

        /**
         * @return the stereotype named by the text (its name or reason string, any case);
         *         PURCHASABLE when the text names none
         */
        public static Stereotype fromString(String text) {
            // "purchase", "PURCHASABLE" and "Purchasable" all give PURCHASABLE. So do null and any
            // text that names no stereotype.
            if (text != null) {
                for (Stereotype stereotype : values()) {
                    if (stereotype.name().equalsIgnoreCase(text) || stereotype.toReasonString().equalsIgnoreCase(text)) {
                        return stereotype;
                    }
                }
            }
            return PURCHASABLE;
        }
    }

    private final String mCode;
    private final String mName;
    private final String mDescription;
    private final String mSku;
    private final String mOriginalSku;
    private final String mVariantCode;
    private final String mVariantName;
    private final String mCategoryCode;
    private final Price mPrice;
    private final Price mLocalizedPrice;
    private final Price mOriginalLocalizedPrice;
    private final Map<String, Price> mVirtualPrices;
    private final List<AccountAdjustmentRecord> mCurrencyAdjustments;
    private final List<AccountAdjustmentRecord> mGoodAdjustments;
    private final JSONObject mXData;
    private final Stereotype mStereotype;
    private final boolean mRealPurchaseAvailable;
    private final boolean mFree;
    private final boolean mDeleted;
    private final boolean mOriginal;
    private final boolean mPriceFromPaymentSource;
    private final boolean mOriginalPriceFromPaymentSource;

    public Item(String code, String name, String description, String sku, String originalSku,
            String variantCode, String variantName, String categoryCode, Price price, Price localizedPrice,
            Price originalLocalizedPrice, Map<String, Price> virtualPrices,
            List<AccountAdjustmentRecord> currencyAdjustments, List<AccountAdjustmentRecord> goodAdjustments,
            JSONObject xData, Stereotype stereotype, boolean realPurchaseAvailable, boolean free, boolean deleted,
            boolean original, boolean priceFromPaymentSource, boolean originalPriceFromPaymentSource) {
        mCode = code;
        mName = name;
        mDescription = description;
        mSku = sku;
        mOriginalSku = originalSku;
        mVariantCode = variantCode;
        mVariantName = variantName;
        mCategoryCode = categoryCode;
        mPrice = price;
        mLocalizedPrice = localizedPrice;
        mOriginalLocalizedPrice = originalLocalizedPrice;
        // Null collections and a null stereotype are replaced, so these getters never return null.
        mVirtualPrices = virtualPrices != null ? virtualPrices : new LinkedHashMap<String, Price>();
        mCurrencyAdjustments = currencyAdjustments != null ? currencyAdjustments : new ArrayList<AccountAdjustmentRecord>();
        mGoodAdjustments = goodAdjustments != null ? goodAdjustments : new ArrayList<AccountAdjustmentRecord>();
        mXData = xData;
        mStereotype = stereotype != null ? stereotype : Stereotype.PURCHASABLE;
        mRealPurchaseAvailable = realPurchaseAvailable;
        mFree = free;
        mDeleted = deleted;
        mOriginal = original;
        mPriceFromPaymentSource = priceFromPaymentSource;
        mOriginalPriceFromPaymentSource = originalPriceFromPaymentSource;
    }

    /**
     * Reads an item of the server's catalog (an entry of "original_items" or "override_items").
     */
    static Item fromJson(JSONObject json, boolean original) {
        // Both from-payment-source flags start false here. deleted_at counts only when it carries
        // a value: an absent key falls back to "null" and reads as not deleted.
        return new Item(json.optString("code", null), json.optString("name", null),
                json.optString("description", null), json.optString("processor_sku", null),
                json.optString("original_processor_sku", null), json.optString("variant_code", null),
                json.optString("variant_name", null), json.optString("category_code", null),
                priceFromJson(json, "unit_price_amount", "unit_price_currency_code", true),
                priceFromJson(json, "localized_unit_price_amount", "localized_unit_price_currency_code", true),
                priceFromJson(json, "original_localized_unit_price_amount", "original_localized_unit_price_currency_code", true),
                parseVirtualPrices(json.opt("virtual_prices")),
                parseCurrencyAdjustments(json.optJSONArray("virtual_currency_adjustments")),
                parseGoodAdjustments(json.optJSONArray("good_adjustments"), json.optJSONArray("good_adjustment_expiries")),
                EconomyHelper.parseJsonMetaData(json, "x_data"), Stereotype.fromString(json.optString("stereotype", null)),
                json.optBoolean("real_purchase_available", false), json.optBoolean("free", false),
                !json.optString("deleted_at", "null").equals("null"), original, false, false);
    }

    private static Price priceFromJson(JSONObject json, String amountKey, String currencyKey, boolean realMoney) {
        // isNull is true for a missing key as well as a JSON null. Either half missing means no
        // price.
        if (json.isNull(amountKey) || json.isNull(currencyKey)) {
            return null;
        }
        try {
            // A decimal comma is accepted, so "1,99" becomes 1.99. Text that still does not parse
            // gives no price rather than an exception.
            return new Price(Double.parseDouble(json.optString(amountKey).replace(',', '.')),
                    json.optString(currencyKey), realMoney);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Virtual prices come by currency ordinal (an array) or by currency code (an object); a
     * missing or null entry means the item cannot be bought with that currency.
     */
    private static Map<String, Price> parseVirtualPrices(Object prices) {
        Map<String, Price> result = new LinkedHashMap<String, Price>();
        if (prices instanceof JSONArray) {
            JSONArray array = (JSONArray) prices;
            for (int i = 0; i < array.length(); i++) {
                // The array index is the currency ordinal, resolved through the in-memory cache,
                // so the cache must hold the currencies before the catalog is parsed. An index
                // with no code, or a null entry, is dropped. With currencies A, B and C, [10,
                // null, 5] gives A 10 and C 5.
                String code = LocalStorage.getInstance().getInMemoryCache().getCurrencyCode(i);
                if (code != null && !array.isNull(i)) {
                    result.put(code, new Price(array.optDouble(i), code, false));
                }
            }
        } else if (prices instanceof JSONObject) {
            JSONObject object = (JSONObject) prices;
            Iterator<String> codes = object.keys();
            while (codes.hasNext()) {
                String code = codes.next();
                // Keys are taken as currency codes without a check; null values are dropped.
                if (!object.isNull(code)) {
                    result.put(code, new Price(object.optDouble(code), code, false));
                }
            }
        }
        return result;
    }

    /**
     * Reads the server's currency adjustments: amounts by currency ordinal, signed; zero
     * entries are skipped.
     */
    public static List<AccountAdjustmentRecord> parseCurrencyAdjustments(JSONArray currencyAdjustments) {
        List<AccountAdjustmentRecord> adjustments = new ArrayList<AccountAdjustmentRecord>();
        if (currencyAdjustments != null) {
            for (int i = 0; i < currencyAdjustments.length(); i++) {
                // Missing or non-numeric entries read as 0, and zero amounts are skipped. A
                // negative amount stays a grant with a negative amount. With currencies A, B and
                // C, [0, 50, -10] gives a grant of B 50 and a grant of C -10.
                long amount = currencyAdjustments.optLong(i, 0L);
                String code = LocalStorage.getInstance().getInMemoryCache().getCurrencyCode(i);
                if (amount != 0L && code != null) {
                    adjustments.add(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_CURRENCY, code, amount));
                }
            }
        }
        return adjustments;
    }

    /**
     * Reads the server's good adjustments: entries {code: quantity} or {code: {"qty": quantity,
     * "expiry_seconds": duration}}, and expiries {code: duration} (a grant of one for the
     * duration).
     */
    public static List<AccountAdjustmentRecord> parseGoodAdjustments(JSONArray goodAdjustments, JSONArray goodAdjustmentExpiries) {
        List<AccountAdjustmentRecord> adjustments = new ArrayList<AccountAdjustmentRecord>();
        if (goodAdjustments != null) {
            for (int i = 0; i < goodAdjustments.length(); i++) {
                JSONObject entry = goodAdjustments.optJSONObject(i);
                if (entry == null) {
                    continue;
                }
                Iterator<String> codes = entry.keys();
                while (codes.hasNext()) {
                    String code = codes.next();
                    JSONObject info = entry.optJSONObject(code);
                    // A plain number is a quantity with no duration; an object carries qty and
                    // expiry_seconds. Missing numbers read as 0, and unlike currency amounts, zero
                    // quantities are kept. {"a": 2} gives a grant of a 2, and {"b": {"qty": 1,
                    // "expiry_seconds": 3600}} gives b 1 for 3600.
                    if (info == null) {
                        adjustments.add(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, code, entry.optLong(code)));
                    } else {
                        adjustments.add(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, code,
                                info.optLong("qty"), info.optLong("expiry_seconds")));
                    }
                }
            }
        }
        if (goodAdjustmentExpiries != null) {
            for (int i = 0; i < goodAdjustmentExpiries.length(); i++) {
                JSONObject entry = goodAdjustmentExpiries.optJSONObject(i);
                if (entry == null) {
                    continue;
                }
                Iterator<String> codes = entry.keys();
                while (codes.hasNext()) {
                    String code = codes.next();
                    // Each expiry is a grant of one for the given duration, added after the plain
                    // good adjustments: {"c": 600} gives c 1 for 600.
                    adjustments.add(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, code, 1L, entry.optLong(code)));
                }
            }
        }
        return adjustments;
    }

    /**
     * @return the good adjustments followed by the currency adjustments
     */
    public static List<AccountAdjustmentRecord> parseAdjustments(JSONArray currencyAdjustments, JSONArray goodAdjustments,
            JSONArray goodAdjustmentExpiries) {
        // Goods come before currencies, the same order getAllAdjustments uses.
        List<AccountAdjustmentRecord> adjustments = parseGoodAdjustments(goodAdjustments, goodAdjustmentExpiries);
        adjustments.addAll(parseCurrencyAdjustments(currencyAdjustments));
        return adjustments;
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    /**
     * @return the name in the player's language (the server sends names localized)
     */
    public String getLocalizedName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getSku() {
        return mSku;
    }

    /**
     * @return the SKU of the regular item this one discounts, or null
     */
    public String getOriginalSku() {
        return mOriginalSku;
    }

    public String getVariantCode() {
        return mVariantCode;
    }

    public String getVariantName() {
        return mVariantName;
    }

    public String getCategoryCode() {
        return mCategoryCode;
    }

    /**
     * @return the real-money price
     */
    public Price getPrice() {
        return mPrice;
    }

    /**
     * @return the real-money price in the player's store currency
     */
    public Price getLocalizedPrice() {
        return mLocalizedPrice;
    }

    /**
     * @return the localized price of the regular item (see getOriginalSku)
     */
    public Price getOriginalLocalizedPrice() {
        return mOriginalLocalizedPrice;
    }

    /**
     * @return the price in the virtual currency, or null when the item has none in it
     */
    public Price getVirtualPrice(String currencyCode) {
        // A null code gives null without a map lookup.
        return currencyCode == null ? null : mVirtualPrices.get(currencyCode);
    }

    public Map<String, Price> getVirtualPrices() {
        // A read-only view of the item's map, not a copy.
        return Collections.unmodifiableMap(mVirtualPrices);
    }

    public List<AccountAdjustmentRecord> getCurrencyAdjustments() {
        // Returns the item's own list, not a copy, so changing it changes the item.
        return mCurrencyAdjustments;
    }

    public List<AccountAdjustmentRecord> getGoodAdjustments() {
        return mGoodAdjustments;
    }

    /**
     * @return the good adjustments followed by the currency adjustments
     */
    public List<AccountAdjustmentRecord> getAllAdjustments() {
        List<AccountAdjustmentRecord> adjustments = new ArrayList<AccountAdjustmentRecord>(mGoodAdjustments);
        adjustments.addAll(mCurrencyAdjustments);
        return adjustments;
    }

    public JSONObject getXData() {
        return mXData;
    }

    public Stereotype getStereotype() {
        return mStereotype;
    }

    public boolean isRealPurchaseAvailable() {
        return mRealPurchaseAvailable;
    }

    public boolean isFree() {
        return mFree;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    /**
     * @return true for an original item, false for a player's override of one
     */
    public boolean isOriginal() {
        return mOriginal;
    }

    /**
     * @return true when the localized price's display form came from the store
     */
    public boolean isPriceFromPaymentSource() {
        return mPriceFromPaymentSource;
    }

    public boolean isOriginalPriceFromPaymentSource() {
        return mOriginalPriceFromPaymentSource;
    }

    /**
     * @return what identifies the item in the catalog: code, variant and whether it is the
     *         original
     */
    public String getUniqueIdentifier() {
        // A null variant prints as "null", e.g. "sword|null|override". Catalog.updateCatalog
        // matches items on this string.
        return mCode + "|" + mVariantCode + "|" + (mOriginal ? "original" : "override");
    }

    /**
     * @return true when the other item has the same content (the store's display prices aside)
     */
    public boolean isExactMatch(Item other) {
        // Adjustments compare through AccountAdjustmentRecord.equals, so only currency or good,
        // code, signed amount and duration count there.
        return other != null && EqualsUtils.areEqual(mCode, other.mCode)
                && EqualsUtils.areEqual(mName, other.mName)
                && EqualsUtils.areEqual(mDescription, other.mDescription)
                && EqualsUtils.areEqual(mSku, other.mSku)
                && EqualsUtils.areEqual(mOriginalSku, other.mOriginalSku)
                && EqualsUtils.areEqual(mVariantCode, other.mVariantCode)
                && EqualsUtils.areEqual(mVariantName, other.mVariantName)
                && EqualsUtils.areEqual(mCategoryCode, other.mCategoryCode)
                && EqualsUtils.areEqual(mPrice, other.mPrice)
                && EqualsUtils.areEqual(mLocalizedPrice, other.mLocalizedPrice)
                && EqualsUtils.areEqual(mOriginalLocalizedPrice, other.mOriginalLocalizedPrice)
                && mVirtualPrices.equals(other.mVirtualPrices)
                && mCurrencyAdjustments.equals(other.mCurrencyAdjustments)
                && mGoodAdjustments.equals(other.mGoodAdjustments)
                && EqualsUtils.areEqual(String.valueOf(mXData), String.valueOf(other.mXData))
                && mStereotype == other.mStereotype
                && mRealPurchaseAvailable == other.mRealPurchaseAvailable
                && mFree == other.mFree
                && mDeleted == other.mDeleted
                && mOriginal == other.mOriginal;
    }

    @Override
    public String toString() {
        // Locale.US keeps the lower-case stereotype the same under any default locale, so no
        // dotless i appears.
        return "[Item " + mCode + " (" + mVariantCode + ", " + mSku + ", " + mStereotype.name().toLowerCase(Locale.US) + ")]";
    }
}
