package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Public class for the Player Message.
 * These are the messages that are sent from a server to a specific client that will be rendered on the client.
 * The ordinal + 1 for each value in the enum is associated with the messageType.
 * 
 */
public class PlayerMessage implements JsonSerializingConstants, JsonSerializable
{
    /**
     * Public enum declared for the player message types
     */
    public enum PlayerMessageType
    {
        /**
         * The order of these constants is part of the wire format: the serialized "type" is
         * ordinal + 1. Reordering or inserting values changes the meaning of stored and
         * server-sent messages.
         */
        GLOBAL_GRANT, PLAYER_TRANSFER, PLAYER_GIFT, MANUAL_ADJUSTMENT;
        /**
         * Matches the constant name without regard to case, using Locale.US so the result does not
         * depend on the device locale.
         */
        public static PlayerMessageType fromString(String messageType)
        {
            // Null input and any unmatched name fall back to MANUAL_ADJUSTMENT rather than
            // failing.
            PlayerMessageType result = PlayerMessageType.MANUAL_ADJUSTMENT;
            if(messageType != null){
                for(PlayerMessageType aMsg: PlayerMessageType.values()){
                    if(aMsg.toString().toLowerCase(Locale.US).equals(messageType.toLowerCase(Locale.US))){
                        result = aMsg;
                        break;
                    }
                }
            }
            return result;
        }
    };

    // Private members
    /**
     * Unique hashed identifier for the unclaimed adjustments associated with legacy server.
     */
    private String mCode;
    /**
     * Categorizes the type of adjustment
     */
    private PlayerMessageType mType;
    /**
     * Server date of creation.
     */
    private Date mDate;
    /**
     * The bold title to display above the message. Mostly used for legacy and personalized messages.
     */
    private String mTitle;
    /**
     * Message to display to the player.
     */
    private String mMessage;
    /**
     * Unique SNID of the player who created this adjustment when it was from another player. 
     * This is most often seen when Gifting another player.
     */
    private Economy.Snid mSenderSnid;
    /**
     * Zid of the player who sent the adjustment.
     */
    private String mSenderZid;
    /**
     * All virtual currencies included in this adjustment.
     */
    private List<AccountAdjustmentRecord> mCurrencyAdjustments;
    /**
     * All virtual goods included in this adjustment.
     */
    private List<AccountAdjustmentRecord> mGoodAdjustments;
    /**
     * mAcknowledged Flag indicating that a PlayerMessage has been acknowledged by the user.
     */
    private boolean mAcknowledged;
    /**
     * Internal digest of the player's economy object at the time an item was transferred or gifted.
     */
    private String mEconomyDigest;

    /**
     * Constructor for player messages object
     * 
     * @param code - Unique hashed identifier for the unclaimed adjustments associated with legacy server.
     * @param type - Categorizes the type of adjustment
     * @param date - Server date of creation.
     * @param title - The bold title to display above the message. Mostly used for legacy and personalized messages.
     * @param message - Message to display to the player.
     * @param senderSnid - Unique SNID of the player who created this adjustment when it was from another player. This is most often seen when Gifting another player.
     * @param senderZid - Zid of the player who sent the adjustment.
     * @param currencyAdjustments - All virtual currencies included in this adjustment.
     * @param goodAdjustments - All virtual goods included in this adjustment.
     * @param acknowledged - Flag indicating that a PlayerMessage has been acknowledged by the user
     * @param economyDigest - Internal digest of the player's economy object at the time an item was transferred or gifted.
     */
    public PlayerMessage(String code, PlayerMessageType type, Date date, String title, String message, Economy.Snid senderSnid, String senderZid, List<AccountAdjustmentRecord> currencyAdjustments, List<AccountAdjustmentRecord> goodAdjustments, boolean acknowledged, String economyDigest)
    {
        super();

        this.mCode = code;
        this.mType = type;
        this.mDate = date;
        this.mTitle = title;
        this.mMessage = message;
        this.mSenderSnid = senderSnid;
        this.mSenderZid = senderZid;
        this.mCurrencyAdjustments = currencyAdjustments;
        this.mGoodAdjustments = goodAdjustments;
        this.mAcknowledged = acknowledged;
        this.mEconomyDigest = economyDigest;
    }

    /**
     * Initializes a new instance of this PlayerMessage with a JsonObject.
     * 
     * @param json - JSONObject representing a PlayerMessage
     * @return PlayerMessage - PlayerMessage object containing the JSONObject's data
     */
    public static PlayerMessage fromJsonObject(JSONObject json) throws JSONException
    {
        String code = json.getString("code");
        // "type" is 1-based, so 1 maps to GLOBAL_GRANT and 4 to MANUAL_ADJUSTMENT. A value of 0 or
        // above 4 throws JSONException.
        int typeNumber = json.getInt("type");
        if (typeNumber < 1 || typeNumber > PlayerMessageType.values().length)
        {
            throw new JSONException("Unknown player message type: " + typeNumber);
        }
        PlayerMessageType type = PlayerMessageType.values()[typeNumber - 1];
        String title = json.getString("title");
        String message = json.getString("message");
        Date date = DateUtils.dateFromISO8601(json.getString("date"));

        // The SNID is read as an int and turned back into a string, because createSnid takes a
        // string.
        String snidString = ""+json.optInt("senderSnid", 0);
        Economy.Snid senderSnid = null;
        //0 is the default value, and will usually mean that it is just missing
        if (json.optInt("senderSnid", 0) != 0)
        {
            senderSnid = Economy.createSnid(snidString);
        }

        // A missing senderZid becomes an empty string, not null.
        String senderZid = json.optString("senderZid");

        List<AccountAdjustmentRecord> currencyAdjustments = JsonSerializingHelper.adjustmentsFromJsonArray(json.getJSONArray("currencyAdjustments"));
        List<AccountAdjustmentRecord> goodAdjustments = JsonSerializingHelper.adjustmentsFromJsonArray(json.getJSONArray("goodAdjustments"));
        boolean cFlag = json.getBoolean("acknowledged");
        // A missing economyDigest stays null, unlike senderZid.
        String echeck = json.optString("economyDigest", null);
        return new PlayerMessage(code, type, date, title, message, senderSnid, senderZid, currencyAdjustments, goodAdjustments, cFlag, echeck);
    }

    /**
     * Instantiate a new PlayerMessage with a JSON string.
     * 
     * @param jsonString
     * @return PlayerMessage from a JSON string.
     * @throws JSONException 
     */
    public static PlayerMessage fromJsonString(String jsonString) throws JSONException
    {
        return PlayerMessage.fromJsonObject(new JSONObject(jsonString));
    }

    /**
     * Override hash code
     */
    @Override
    public int hashCode()
    {
        return HashCodeUtils.hash(23, this.getCode());
    }

    /**
     * Override equality for this class
     */
    @Override
    public boolean equals(Object o)
    {
        boolean result = false;

        if (o != null && o instanceof PlayerMessage)
        {
            PlayerMessage rhs = (PlayerMessage) o;

            result = this == rhs || rhs.getCode().equalsIgnoreCase(this.getCode());
        }

        return result;
    }

    /**
     * Gets the List<AccountAdjustmentRecord> detailing all virtual goods and currencies included in this record.
     * 
     * @return List<AccountAdjustmentRecord> list of all virtual Adjustments 
     */
    public List<AccountAdjustmentRecord> getAllAdjustments()
    {
        List<AccountAdjustmentRecord> list = new ArrayList<AccountAdjustmentRecord>();

        if (this.mGoodAdjustments != null)
            list.addAll(this.mGoodAdjustments);
        if (this.mCurrencyAdjustments != null)
            list.addAll(this.mCurrencyAdjustments);

        return list;
    }

    /**
     * Gets the unique hashed identifier for the unclaimed adjustments
     * 
     * @return mCode Unique hashed identifier for the unclaimed adjustments associated with legacy server.
     **/
    public String getCode()
    {
        return this.mCode;
    }

    /**
     * Gets the List<AccountAdjustmentRecord> detailing virtual currencies included in this record.
     * 
     * @return List<AccountAdjustmentRecord> list of the currency Adjustments
     **/
    public List<AccountAdjustmentRecord> getCurrencyAdjustments()
    {
        return this.mCurrencyAdjustments;
    }

    /**
     * Gets the Server Date of creation.
     * 
     * @return mDate Server date of when the adjustment was created.
     */
    public Date getDate()
    {
        return this.mDate;
    }

    /**
     * Gets the Economy Digest detail associated with this adjustment.
     * 
     * @return String - the economy Digest for the player's economy object at the time an item was transferred or gifted.
     */
    public String getEconomyDigest()
    {
        return this.mEconomyDigest;
    }

    /**
     * Gets the List<AccountAdjustmentRecord> detailing virtual goods included in this record.
     * 
     * @return List<AccountAdjustmentRecord> list of the good Adjustments
     **/
    public List<AccountAdjustmentRecord> getGoodAdjustments()
    {
        return this.mGoodAdjustments;
    }

    /**
     * Gets the message to display to the player.
     * 
     * @return String - general message to display to the player.
     */
    public String getMessage()
    {
        return this.mMessage;
    }
    /**
     * Gets the SNID of the player who created this adjustment
     * 
     * @return Economy.Snid
     */
    public Economy.Snid getSenderSnid()
    {
        return this.mSenderSnid;
    }
    /**
     * Gets the Zid of the player who sent this adjustment
     * 
     * @return String
     */
    public String getSenderZid()
    {
        return this.mSenderZid;
    }

    /**
     * Gets the bold title to display above message in a list with player_message object.
     * 
     * @return String the title to display
     */
    public String getTitle()
    {
        return this.mTitle;
    }

    /**
     * Gets the type of adjustment for the player message.
     * 
     * @return PlayerMessageType the type of adjustment being processed
     */
    public PlayerMessageType getType()
    {
        return this.mType;
    }

    /**
     * @return mAcknowledged Flag indicating that a PlayerMessage has been acknowledged by the user.
     */
    public boolean isAcknowledged()
    {
        return this.mAcknowledged;
    }

    /**
     * Set this object's acknowledged property.
     * 
     * @param mAcknowledged Flag indicating that a PlayerMessage has been acknowledged by the user.
     */
    public void setAcknowledged(boolean mAcknowledged)
    {
        this.mAcknowledged = mAcknowledged;
    }

    /**
     * Creates a JSONObject representation of this PlayerMessage object for persistence.
     * 
     * @return JSONObject representing this PlayerMessage object.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        JSONObject result = new JSONObject();

        result.put("class", this.getClass().getName());
        result.put("code", this.mCode);
        result.put("title", this.mTitle);
        result.put("date", DateUtils.dateToISO8601(this.mDate));
        result.put("message", this.mMessage);
        result.put("type", this.mType.ordinal() + 1);
        result.put("senderSnid", this.mSenderSnid);
        result.put("senderZid", this.mSenderZid);
        result.put("currencyAdjustments", JsonSerializingHelper.adjustmentsToJsonArray(mCurrencyAdjustments));
        result.put("goodAdjustments", JsonSerializingHelper.adjustmentsToJsonArray(mGoodAdjustments));
        result.put("acknowledged", this.mAcknowledged);
        result.put("economyDigest", this.mEconomyDigest);

        return result;
    }

    /**
     * Creates a JSON string representation of this PlayerMessage.
     * 
     * @return String JSON representation of this PlayerMessage.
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
        return "Title:" + this.mTitle + "Code:" + this.mCode + "Message:" + this.mMessage;
    }
}
