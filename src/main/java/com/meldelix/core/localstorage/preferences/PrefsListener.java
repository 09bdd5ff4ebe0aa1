package com.meldelix.core.localstorage.preferences;

/**
 * Told the key of each value a Prefs store sets.
 */
public interface PrefsListener {

    /**
     * Only the key is given. Read the new value from the store.
     */
    void onConfigChanged(String key);
}
