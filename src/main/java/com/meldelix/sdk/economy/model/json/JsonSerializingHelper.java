/*
 * Converts economy model objects and tag sets to and from org.json arrays. Writing asks each
 * object for its own JSONObject. Reading looks up the class named in each element's "class" key
 * and calls that class's static fromJsonObject by reflection, so the two directions only
 * round-trip when toJsonObject stores that key. Tags travel as a plain array of strings.
 */
package com.meldelix.sdk.economy.model.json;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonSerializingHelper implements JsonSerializingConstants {

    private static final String LOG_TAG = JsonSerializingHelper.class.getSimpleName();

    /** These methods work on lists that are obtained from serializing to/from JSON */

    public static List<AccountAdjustmentRecord> adjustmentsFromJsonArray(JSONArray array) throws JSONException {
        // Reads through objectsFromJsonArray, so a null array yields an empty list and unreadable
        // elements are dropped.
        return (List<AccountAdjustmentRecord>)objectsFromJsonArray(array);
    }

    public static JSONArray adjustmentsToJsonArray(List<AccountAdjustmentRecord> adjustments) throws JSONException {
        JSONArray array = new JSONArray();
        for (AccountAdjustmentRecord record : adjustments) {
            array.put(record.toJsonObject());
        }
        return array;
    }

    public static JSONArray jsonArrayFromObjects(List<? extends JsonSerializable> objects) throws JSONException {
        JSONArray array = new JSONArray();
        for (JsonSerializable object : objects) {
            array.put(object.toJsonObject());
        }
        return array;
    }

    public static List<?> objectsFromJsonArray(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject sits outside the try, so a non-object element throws JSONException
                // out of the whole call. A bad class name or a missing method only skips that
                // element after logging, which leaves the list shorter than the array.
                JSONObject jsonObject = array.getJSONObject(i);
                try {
                    Class<?> clazz = Class.forName(jsonObject.getString("class"));
                    Method fromJsonObject = clazz.getMethod("fromJsonObject", JSONObject.class);
                    // The receiver argument is ignored for a static method; the named class must
                    // declare a public fromJsonObject(JSONObject).
                    list.add(fromJsonObject.invoke(clazz, jsonObject));
                } catch (Exception e) {
                    EconomyLog.e(LOG_TAG, "Could not convert json into Economy model object", e);
                }
            }
        }
        return list;
    }

    public static Set<String> tagsFromJsonArray(JSONArray array) throws JSONException {
        Set<String> set = new HashSet<String>();
        // Duplicate strings collapse into one entry, and the array order is not kept.
        for (int i = 0; i < array.length(); i++) {
            set.add(array.getString(i));
        }
        return set;
    }

    public static JSONArray tagsToJsonArray(Set<String> tags) throws JSONException {
        JSONArray array = new JSONArray();
        for (String tag : tags) {
            array.put(tag);
        }
        return array;
    }
}
