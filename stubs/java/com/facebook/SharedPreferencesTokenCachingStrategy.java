// Stand-in for the old (3.x, Session-era) Facebook SDK's token cache in private preferences; not
// the vendor's code. Keeps a Bundle's String, long, int, boolean and string-list values in the
// preferences file named by the cache key (a list comes back as an ArrayList, in no fixed order).
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Only String, long, int, boolean and string-list values are kept, and save silently drops any
 * other type. A list is stored as a set, so its duplicates and order are lost. The SDK class
 * instead stores each value as JSON tagged with its type, and it keeps list order.
 */
public class SharedPreferencesTokenCachingStrategy extends TokenCachingStrategy {

    private final SharedPreferences prefs;

    public SharedPreferencesTokenCachingStrategy(Context context, String cacheKey) {
        prefs = context.getSharedPreferences(cacheKey, Context.MODE_PRIVATE);
    }

    @Override
    public Bundle load() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                bundle.putString(entry.getKey(), (String) value);
            } else if (value instanceof Long) {
                bundle.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Integer) {
                bundle.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Set) {
                @SuppressWarnings("unchecked")
                Set<String> set = (Set<String>) value;
                bundle.putStringArrayList(entry.getKey(), new ArrayList<String>(set));
            }
        }
        return bundle;
    }

    @Override
    public void save(Bundle bundle) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof List) {
                @SuppressWarnings("unchecked")
                List<String> list = (List<String>) value;
                editor.putStringSet(key, new HashSet<String>(list));
            }
        }
        editor.apply();
    }

    @Override
    public void clear() {
        prefs.edit().clear().apply();
    }
}
