/*
 * Models a social-network friend with identifiers (zid, snUid), name fields, a picture URL and a
 * free-form JSON params object. It can be built from separate values or from a JSON object.
 * toString writes back only zid, snUid, name and params, under the same keys the JSON constructor
 * reads. Parameter checks look inside params only, never at the plain fields.
 */
package com.meldelix.core.util;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Friend {
    private static final String TAG = "Friend";
    private static final String KEY_SNUID           = "snUid";
    private static final String KEY_ZID             = "zid";

    private static final String KEY_NAME            = "name";
    private static final String KEY_PARAMS          = "params";

    // Timestamp for information when the item was created.
    public static final String  KEY_TIMESTAMP       = "timestamp";
    public static final String  KEY_PICUTRE_URL     = "pictureUrl";

    // Main data items
    public String mSNUID;
    public String mZid = null;
    public String mName;
    public String mFirstName;
    public String mLastName;
    public String mUserName;
    public String mPictureUrl;
    public JSONObject mParams = null;

    /**
     * The display name is the first and last names joined by one space, so "Ann" and "Lee" give
     * "Ann Lee"; a null part becomes the text null in the result.
     */
    public Friend(String zid, String snuid, String userName, String firstName,
            String lastName, String pictureUrl, JSONObject params) {
        mZid = zid;
        mSNUID = snuid;
        mUserName = userName;
        mFirstName = firstName;
        mLastName = lastName;
        mPictureUrl = pictureUrl;
        mName = mFirstName + " " + mLastName;
        mParams = params;
    }

    /**
     * User name, first name, last name and picture URL stay null with this constructor.
     */
    public Friend(String zid, String snuid, String name, JSONObject params) {
        super();
        mZid = zid;
        mSNUID = snuid;
        mName = name;
        mParams = params;
    }

    public Friend(String zid, String snuid) {
        mZid = zid;
        mSNUID = snuid;
    }

    public Friend(String zid) {
        mZid = zid;
    }

    /**
     * Missing zid, snUid or name become empty strings through optString, while params is null when
     * absent or not an object; the other name fields and the picture URL are not read.
     */
    public Friend(JSONObject in) {
        mZid = in.optString(KEY_ZID);
        mSNUID = in.optString(KEY_SNUID);
        mName = in.optString(KEY_NAME);
        mParams = in.optJSONObject(KEY_PARAMS);
    }

    public boolean hasPicture() {
        return hasParameter(KEY_PICUTRE_URL);
    }

    public boolean hasTimeStamp() {
        return hasParameter(KEY_TIMESTAMP);
    }

    /**
     * A missing key makes getString throw, which is logged and gives false; a present but empty
     * value also gives false.
     */
    public boolean hasParameter(String parameterName) {
        try {
            if (mParams != null) {
                final String value = mParams.getString(parameterName);
                return !TextUtils.isEmpty(value);
            }
        } catch (JSONException err) {
            Log.e(TAG, err.getMessage());
        }

        return false;
    }

    public String getName() {
        return mName;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public void setPictureUrl(String pictureUrl) {
        mPictureUrl = pictureUrl;
    }

    /**
     * Empty identifiers and name are left out, so reading the result back through the JSON
     * constructor turns them into empty strings; the method returns null if building the JSON
     * fails.
     */
    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            if (!TextUtils.isEmpty(mZid)) json.put(KEY_ZID, mZid);
            if (!TextUtils.isEmpty(mSNUID)) json.put(KEY_SNUID, mSNUID);
            if (!TextUtils.isEmpty(mName)) json.put(KEY_NAME, mName);
            if (mParams != null) json.put(KEY_PARAMS, mParams);
            return json.toString();
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }
}
