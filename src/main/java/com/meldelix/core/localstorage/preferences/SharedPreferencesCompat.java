package com.meldelix.core.localstorage.preferences;

import android.content.SharedPreferences;

/**
 * Saves an editor's changes without waiting for the disk write.
 */
public final class SharedPreferencesCompat {

    private SharedPreferencesCompat() {
    }

    public static void apply(SharedPreferences.Editor editor) {
        // apply returns before the disk write. Use commit where completion must be known.
        editor.apply();
    }
}
