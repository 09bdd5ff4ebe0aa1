/*
 * Declares typed reads and writes for int, long, float, String and boolean, each read taking a def
 * of the same type. It adds an encrypted setter and a decrypted getter for each of those five
 * types. init takes the Android Context, and setup takes a wipeOnInstall flag with an optional
 * tag. Listeners are added by registerListener and removed by deregisterListener.
 */
package com.meldelix.core.localstorage.preferences;

import android.content.Context;

/**
 * A key/value settings store, plain and encrypted, that tells its listeners what changed.
 */
public interface Prefs {

    void init(Context context);

    void setup(boolean wipeOnInstall, String tag);

    void setup(boolean wipeOnInstall);

    int getInt(String key, int def);

    long getLong(String key, long def);

    float getFloat(String key, float def);

    String getString(String key, String def);

    boolean getBoolean(String key, boolean def);

    void setInt(String key, int value);

    void setLong(String key, long value);

    void setFloat(String key, float value);

    void setString(String key, String value);

    void setBoolean(String key, boolean value);

    void registerListener(PrefsListener listener);

    void deregisterListener(PrefsListener listener);

    void setEncryptedString(String key, String value);

    void setEncryptedInt(String key, int value);

    void setEncryptedLong(String key, long value);

    void setEncryptedFloat(String key, float value);

    void setEncryptedBoolean(String key, boolean value);

    String getDecryptedString(String key, String def);

    int getDecryptedInt(String key, int def);

    long getDecryptedLong(String key, long def);

    float getDecryptedFloat(String key, float def);

    boolean getDecryptedBoolean(String key, boolean def);
}
