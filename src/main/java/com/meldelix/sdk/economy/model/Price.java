package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Internal class representing a Price object, which represents an item's price expression as either a virtual currency or real money.
 * 
 */
public class Price implements JsonSerializable, JsonSerializingConstants
{
    protected double mPrice;
    protected String mCurrencyCode;
    protected boolean mIsRealMoney;
    protected String mDisplayPrice;
    
    /**
     * Constructor
     * 
     * @param price Price associated with the item
     * @param currencyCode Associated currency code
     * @param isRealMoney Determines whether the currency code is a real currency or a virtual currency
     */
    public Price(double price, String currencyCode, boolean isRealMoney)
    {
        mPrice = price;
        mCurrencyCode = currencyCode;
        mIsRealMoney = isRealMoney;
        mDisplayPrice = null;
    }
    
    /**
     * Initializes a new instance of this Price with all its properties set.
     * 
     * @param price             The price of this item.
     * @param currencyCode      The code of the currency.
     * @param isRealMoney       Indicates price is denominated in real money.
     * @param displayPrice      Localized price string to be displayed to the user
     * 
     */
    public Price(double price, String currencyCode, boolean isRealMoney, String displayPrice)
    {
        mPrice = price;
        mCurrencyCode = currencyCode;
        mIsRealMoney = isRealMoney;
        mDisplayPrice = displayPrice;
    }

    /**
     * Initializes a new instance of this Price with a JSONObject.
     * 
     * @param json JSONObject representing this Price object.
     * @return Price object containing the JSONObject's data, or null if the input is null.
     * @throws JSONException if there's a problem with the input JSON object.
     */
    public static Price fromJsonObject(JSONObject json) throws JSONException
    {
        Price pt = null;

        if (json != null)
        {
            String currencyCode = json.getString("code");
            // Commas are turned into dots so a price written with a decimal comma, such as "1,99",
            // parses as 1.99.
            String priceString = json.getString("price").replace(',', '.');
            double price = Double.parseDouble(priceString);
            boolean isRealMoney = json.getBoolean("isRealMoney");
            // A missing displayPrice stays null.
            String displayPrice = json.optString("displayPrice", null);
            
            pt = new Price(price, currencyCode, isRealMoney, displayPrice);
        }

        return pt;
    }

    /**
     * Null or empty input yields null instead of throwing.
     */
    public static Price fromJsonString(String jsonRepresentation) throws JSONException
    {
        Price price = null;

        if (jsonRepresentation != null && jsonRepresentation.length() != 0)
        {
            price = Price.fromJsonObject(new JSONObject(jsonRepresentation));
        }

        return price;
    }

    /**
     * Returns a new Price object representing the default Price object "FREE"
     * 
     * @return Price - a Price object representing the default Price object "FREE".
     */
    public static Price getDefaultPriceObject()
    {
        return new Price(0.0, "USD", true);
    }

    /**
     * Compares the amount with exact double equality and the currency code ignoring case.
     * Real-money status and display price are not compared. mCurrencyCode must be non-null on the
     * other object.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean result = false;

        if (o != null && o instanceof Price)
        {
            Price rhs = (Price) o;
            result = this == rhs || rhs.getPriceAsDouble() == this.getPriceAsDouble() && rhs.mCurrencyCode.equalsIgnoreCase(this.mCurrencyCode);
        }

        return result;
    }

    /**
     * This method will return the {@link Currency} object that is associated with this Price. Will return null if this price is a spend result of real money.
     * 
     * @return null or {@link Currency} object associated with this price
     */
    public Currency getCurrency()
    {
        Currency currency = null;
        // Only virtual prices are looked up in the in-memory cache; real-money prices always give
        // null.
        if (mCurrencyCode != null && !mIsRealMoney)
        {
            currency = LocalStorage.getInstance().getInMemoryCache().getCurrency(mCurrencyCode);
        }

        return currency;
    }

    /**
     * Will return the currency code associated with this Price object.
     * 
     * @return String mCurrencyCode
     */
    public String getCurrencyCode()
    {
        return this.mCurrencyCode;
    }
    
    /**
     * Will return the local formatted display price for this Price object.
     * 
     * @return String mDisplayPrice
     */
    
    public String getDisplayPrice()
    {
        return this.mDisplayPrice;
    }

    /**
     * Returns double value of this Price's price
     * 
     * @return double mPrice
     */
    public double getPriceAsDouble()
    {
        return this.mPrice;
    }

    /**
     * Returns the string representation of this Price.
     * 
     * @return String representation of this Price
     */
    public String getPriceDisplayString()
    {
        String pds = null;

        // A zero amount shows as "FREE" whether the price is real or virtual.
        if (this.mPrice == 0.0)
        {
            pds = "FREE";
        }
        else if (isRealMoney())
        {
            pds = Double.toString(this.mPrice) + " " + this.mCurrencyCode;
        }
        else
        {
            // Virtual amounts are truncated to int before choosing singular or plural, so 1.9
            // shows as "1" with the singular name. A virtual price needs its currency present in
            // the cache here.
            if ((int) this.mPrice == 1)
            {
                pds = Integer.toString((int) this.mPrice) + " " + this.getCurrency().getNameSingular();
            }
            else
            {
                pds = Integer.toString((int) this.mPrice) + " " + this.getCurrency().getNamePlural();
            }
        }
        return pds;
    }

    /**
     * Uses the same fields as equals: the amount and the currency code ignoring case.
     */
    @Override
    public int hashCode()
    {
        double amount = this.mPrice == 0.0 ? 0.0 : this.mPrice;
        String code = this.mCurrencyCode != null ? this.mCurrencyCode.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT) : "";
        return HashCodeUtils.hash(23, Double.toString(amount) + code);
    }

    /**
     * Indicates whether this Price is directly purchased with real money or by using a virtual currency.
     * 
     * @return boolean if the price is real money or virtual currency
     */
    public boolean isRealMoney()
    {
        return this.mIsRealMoney;
    }
    
    /**
     * Will set the local formatted display price for this Price object.
     * 
     * @param mDisplayPrice String
     */
    
    public void setDisplayPrice(String mDisplayPrice)
    {
        this.mDisplayPrice = mDisplayPrice;
    }

    /**
     * Creates a JSONObject representation of this Price object for persistence.
     * 
     * @return JSONObject representing this Price object.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        JSONObject result = new JSONObject();

        result.put("class", this.getClass().getName());
        result.put("code", this.mCurrencyCode);
        result.put("price", this.mPrice);
        result.put("isRealMoney", this.mIsRealMoney);
        result.put("displayPrice", this.mDisplayPrice);

        return result;
    }

    /**
     * Creates a JSON string representation of this Price.
     * 
     * @return String JSON representation of this Price.
     */
    @Override
    public String toJsonString() throws JSONException
    {
        JSONObject jo = this.toJsonObject();
        return jo.toString();
    }

    @Override
    public String toString()
    {
        return "[" + this.getClass().getSimpleName() + " (price: " + this.mPrice + "; currencyCode: " + this.mCurrencyCode + "; isRealMoney: " + this.mIsRealMoney + ")]";
    }
}
