package com.meldelix.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class UuidManager {
  public static final String BACKUP_PERFERENCES_FILE_NAME = "uuid_preferences";
  private static final String TAG = "UuidManager";
  private static final String UUID_KEY = "uuid";
  private static String mUuid;

  /**
   * Generates a new universally unique identifier.
   *
   * @return The generated identifier.
   */
  public static String generateNewUuid() {
    // A random UUID with dashes removed, giving 32 lowercase hex characters.
    String newid = UUID.randomUUID().toString().toLowerCase().replace("-", "");
    Log.d(TAG, "Generating a new UUID: " + newid);
    return newid;
  }

  /**
   * Returns the device universally unique identifier, and stores it in the shared preferences.
   *
   * @param context context used to access the shared preferences
   * @return The universally unique identifier of the device.
   */
  public static String getUuid(Context context) {
    // The value is cached in a static field after the first call, so preferences are read at most
    // once per process unless it stays null.
    if (mUuid == null) {
      mUuid = restore(context);
      if (mUuid == null) {
        mUuid = generateNewUuid();
        Log.d(TAG, "Saving UUID: " + mUuid);
        // Saved right after generating so later launches restore the same id instead of making a
        // new one.
        save(mUuid, context);
      }
    } else {
      Log.d(TAG, "UUID already exists: " + mUuid);
    }
    return mUuid;
  }

  /**
   * Restores locally backed up uuid
   */
  private static String restore(Context context) {
    // Mode 0 is MODE_PRIVATE, so only this app can read the file.
    SharedPreferences preferences = context.getSharedPreferences(BACKUP_PERFERENCES_FILE_NAME, 0);
    String uuid = preferences.getString(UUID_KEY, null);
    Log.d(TAG, "Retrieving key: " + UUID_KEY + " with value: " + uuid);
    return uuid;
  }

  /**
   * Backup uuid locally
   */
  private static void save(String uuid, Context context) {
    SharedPreferences preferences = context.getSharedPreferences(BACKUP_PERFERENCES_FILE_NAME, 0);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(UUID_KEY, uuid);
    // apply() writes asynchronously; the in-memory cache already holds the value, so callers do
    // not wait for disk.
    editor.apply();
    Log.d(TAG, "Backing up locally in shared preferences: " + UUID_KEY + " value: " + uuid);
  }
}
