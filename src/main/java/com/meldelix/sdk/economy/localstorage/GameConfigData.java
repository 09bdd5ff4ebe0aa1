/*
 * Wraps a game configuration JSON object together with its signature and reads individual settings
 * from it, each with a default. A flag counts as on only when its value reads exactly "true". Most
 * integer settings parse the value's text form and fall back to the default when it is missing,
 * empty or not a whole number.
 */
package com.meldelix.sdk.economy.localstorage;

import com.meldelix.sdk.economy.util.EconomyLog;

import org.json.JSONObject;

public class GameConfigData {
    private static final String LOG_TAG = GameConfigData.class.getSimpleName();

    private JSONObject mRawData;
    private String mGameConfigSignature;

    public GameConfigData(JSONObject jsonObject, String signature) {
        mGameConfigSignature = signature;
        mRawData = jsonObject;

    }

    private int optInt(String name, int fallback) {
        int value = fallback;
        // optString turns a JSON number into text, so 7 parses to 7, while 7.5 or "abc" fails
        // Integer.parseInt and keeps the fallback; a missing key gives an empty string and also
        // keeps the fallback.
        String valueString = mRawData.optString(name);
        if (valueString != null && valueString.length() != 0) {
            try {
                value = Integer.parseInt(valueString);
            } catch (NumberFormatException ex) {
                EconomyLog.e(LOG_TAG, "parse int failed");
            }
        }
        return (value);
    }

    private long optLong(String name, long fallback) {
        long value = fallback;
        String valueString = mRawData.optString(name);
        if (valueString != null && valueString.length() != 0) {
            try {
                // Same rules as optInt but over the long range; a value beyond that range also
                // fails to parse and keeps the fallback.
                value = Long.parseLong(valueString);
            } catch (NumberFormatException ex) {
                EconomyLog.e(LOG_TAG, "parse long failed");
            }
        }
        return (value);
    }

    public JSONObject getRawData() {
        return mRawData;
    }

    public String getGameConfigSignature() {
        return mGameConfigSignature;
    }

    public boolean allowNegativeBalances() {
        // A JSON boolean true and the string "true" both pass; "TRUE" or 1 give false.
        return (mRawData.optString("allow_negative_balances", "false").equals("true"));
    }
    public boolean allowNegativeGoods() {
        return (mRawData.optString("allow_negative_goods", "false").equals("true"));
    }

    public boolean batchVirtualTransactions() {
        return (mRawData.optString("batch_virtual_transactions", "false").equals("true"));
    }
    public int getVirtualTransactionsQueueSendTrigger() {
        return (optInt("virtual_transactions_queue_send_trigger", 5));
    }
    public long getTransactionSenderInterval() {
        return optLong("transaction_sender_interval", 60000);
    }
    public int eventSenderInterval() {
        // Uses JSONObject.optInt rather than the local helper, so a numeric string is accepted and
        // a fractional number is truncated, e.g. 1500.9 gives 1500 instead of falling back to
        // 60000.
        return (mRawData.optInt("event_send_interval", 60000));
    }
    public int getVirtualTransactionsMaxBatchSize() {
        return (optInt("virtual_transactions_max_batch_size", 20));
    }
    public boolean getSuppressVirtualTransactions() {
        return (mRawData.optString("suppress_virtual_transactions", "false").equals("true"));
    }
    public boolean getSkipChecksums() {
        return (mRawData.optString("skip_checksums", "false").equals("true"));
    }
    public boolean duplicateHandleIap() {
        return (mRawData.optString("duplicate_handle_iap", "false").equals("true"));
    }
    public boolean duplicateCreateIap() {
        return (mRawData.optString("duplicate_create_iap", "false").equals("true"));
    }
}
