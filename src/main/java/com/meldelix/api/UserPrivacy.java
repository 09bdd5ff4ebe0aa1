/*
 * Keeps one user's privacy level for each field name and answers whether a field is hidden from a
 * given viewer. A shared static table maps display labels such as Friends to the stored levels
 * user, friends and everyone.
 */
package com.meldelix.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPrivacy {
    private final HashMap<String, String> mPrivacySettings = new HashMap<String, String>();
    /**
     * Shared by all instances and empty until the first constructor runs, so before then getKey
     * returns the empty string and getValue(String) returns null.
     */
    private static HashMap<String, String> sPrivacyValues =
            new HashMap<String, String>();

    public UserPrivacy(JSONObject jsonObj) {
        // the shared display-name lookup is filled on construction
        sPrivacyValues.put("Only Me", "user");
        sPrivacyValues.put("Friends", "friends");
        sPrivacyValues.put("Everyone", "everyone");

        if (null != jsonObj) {
            Iterator<String> iter = jsonObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = null;
                try {
                    // Only JSONException is caught, and in that case null is stored under the key.
                    value = (String) jsonObj.get(key);
                }catch (JSONException e) {
                    e.printStackTrace();
                }

                mPrivacySettings.put(key, value);
            }
        }
    }

    public String getPrivacy(String id) {
        return mPrivacySettings.get(id);
    }

    public Set<String> getPrivacyKeys() {
        return mPrivacySettings.keySet();
    }

    public String getValue() {
        return new JSONObject(mPrivacySettings).toString();
    }

    /**
     * A field that is missing or set to everyone is public. A user-level field is hidden from
     * everyone, and a friends-level field is hidden only from non-friends, so friends with
     * isFriend false returns true.
     */
    public boolean isFieldPrivate(String field, boolean isFriend) {
        String privacyLevel = getPrivacy(field);
        if (privacyLevel == null) {
            return false;
        } else {
            if (privacyLevel.equals(USER)) {
                return true;
            } else if (privacyLevel.equals(FRIENDS)) {
                return !isFriend;
            } else return false;
        }
    }

    public void setPrivacy(String key, String value) {
        mPrivacySettings.put(key, value);
    }

    /**
     * Reverse lookup by linear scan, so friends gives Friends, and a value with no match returns
     * the empty string.
     */
    public static String getKey(String value) {
        String key = "";

        for (String k : sPrivacyValues.keySet()) {
            if (sPrivacyValues.get(k).equals(value)) {
                key = k;
                break;
            }
        }

        return key;
    }

    public static String getValue(String key) {
        return sPrivacyValues.get(key);
    }

    public static final String USER = "user";
    public static final String FRIENDS = "friends";
    public static final String EVERYONE = "everyone";

}
