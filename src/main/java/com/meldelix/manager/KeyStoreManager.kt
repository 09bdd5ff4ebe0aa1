/*
 * Keeps a string key-value map in memory, saves it to preferences through PrefUtils as one Gson
 * JSON object, and copies account entries to Google Block Store. Reads and writes first load the
 * saved map through restoreSessionData, guarded by the volatile restored flag and the object's
 * monitor. Writing a key that starts with the account prefix also starts a background thread. That
 * thread either trims the account JSON to its credential fields and stores it under one Block
 * Store key, or deletes that key when the value is blank. restoreFromBlockStore runs the reverse
 * path only when preferences are empty, then clears restored so the next read reloads.
 */
package com.meldelix.manager

import android.util.Log
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.DeleteBytesRequest
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import com.google.android.gms.auth.blockstore.StoreBytesData
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.meldelix.helper.WozContextHelper
import com.meldelix.utils.PrefUtils
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object KeyStoreManager {
    private const val TAG = "KeyStoreManager"
    const val PREFERENCES_BACKUP_KEY = "zyngakeystore_prefs_backup"
    /**
     * Keys with this prefix are the account entries that are copied to Block Store and logged on
     * access.
     */
    private const val ACCOUNT_KEY_PREFIX = "meldelix_accounts_v2_"
    /**
     * Block Store holds a single entry under this key, so each account save overwrites the
     * previous one and only the last saved account can be restored.
     */
    private const val BLOCK_STORE_KEY = "install_creds"
    /**
     * In-memory copy of the saved map; ConcurrentHashMap lets getValue read without the lock while
     * the synchronized methods rewrite it.
     */
    private val values: MutableMap<String, String> = ConcurrentHashMap()
    /**
     * True once restoreSessionData has loaded a non-empty map; volatile so the unlocked check in
     * getValue sees writes made under the lock.
     */
    @Volatile
    private var restored = false

    /**
     * Delete credentials from Google Block Store.
     */
    private fun deleteFromBlockStore() {
        if (!isGooglePlayServicesAvailable()) {
            return
        }
        // Runs on a new thread so callers, including the synchronized reset and setValue, return
        // without waiting; the outcome is only logged.
        Thread {
            try {
                val client = Blockstore.getClient(WozContextHelper.getApplicationContext())
                val request = DeleteBytesRequest.Builder()
                    .setKeys(listOf(BLOCK_STORE_KEY))
                    .build()
                val task = client.deleteBytes(request)
                task.addOnSuccessListener {
                    Log.w(TAG, "deleteFromBlockStore: SUCCESS")
                }.addOnFailureListener { e ->
                    Log.w(TAG, "deleteFromBlockStore: FAILED", e)
                }
            } catch (e: java.lang.Exception) {
                Log.w(TAG, "deleteFromBlockStore: error", e)
            }
        }.start()
    }

    /**
     * Keeps only the key and the first account's install_credentials, game_account and zis_token
     * objects, e.g. key k with [{install_credentials:{id:"x"},other:...}] gives
     * {key:k,install_credentials:{id:"x"}}. Returns null for an empty array, malformed JSON, or a
     * first account lacking an install_credentials object or its string id, since getJSONObject
     * and getString throw there.
     */
    private fun extractMinimalCredentials(accountKey: String, accountJson: String): String? {
        try {
            val jsonArray = JSONArray(accountJson)
            if (jsonArray.length() == 0) return null

            val accountObject = jsonArray.getJSONObject(0)
            val installCredentials: JSONObject = accountObject.getJSONObject("install_credentials")
            val gameAccount = accountObject.optJSONObject("game_account")
            val zisToken: JSONObject? = accountObject.optJSONObject("zis_token")
            // The id is only logged, but getString makes a missing id abort the extraction.
            val installId = installCredentials.getString("id")

            // Build minimal JSON with only essential fields
            val minimal: JSONObject = JSONObject()
            minimal.put("key", accountKey)
            minimal.put("install_credentials", installCredentials)
            if (gameAccount != null) {
                minimal.put("game_account", gameAccount)
            }
            if (zisToken != null) {
                minimal.put("zis_token", zisToken)
            }

            Log.w(
                TAG,
                "extractMinimalCredentials: id=" + installId +
                        ", hasGameAccount=" + (gameAccount != null) +
                        ", hasZisToken=" + (zisToken != null)
            )
            return minimal.toString()
        } catch (e: Exception) {
            Log.w(TAG, "extractMinimalCredentials: parse error", e)
            return null
        }
    }

    @JvmStatic
    fun getValue(key: String): String {
        // Double-checked load: the unlocked test keeps reads cheap once restored, and the second
        // test under the monitor stops two threads from loading at once. If preferences are empty,
        // restored stays false, so each call tries the load again.
        if (!restored) {
            synchronized(this) {
                if (!restored) {
                    restoreSessionData()
                }
            }
        }

        val value: String? = values[key]
        // A missing key yields an empty string; setValue never stores blank values, so an empty
        // result always means the key is absent.
        val result: String = if (value != null) value else ""


        // Debug logging for login key
        if (key.startsWith(ACCOUNT_KEY_PREFIX)) {
            Log.w(TAG, "getValue: key=" + key)
        }

        return result
    }

    private fun isGooglePlayServicesAvailable(): Boolean {
        try {
            val gmsApiAvailability = GoogleApiAvailability.getInstance()
            val resultCode: Int = gmsApiAvailability.isGooglePlayServicesAvailable(
                WozContextHelper.getApplicationContext()
            )
            // Any result other than SUCCESS counts as unavailable, including errors the user could
            // resolve, such as an outdated Play Services.
            if (resultCode != ConnectionResult.SUCCESS) {
                val description: String = ConnectionResult(resultCode).toString()
                val isUserResolvable = gmsApiAvailability.isUserResolvableError(resultCode)
                Log.w(
                    TAG,
                    "Google Play Services not available: resultCode=" + resultCode +
                            " (" + description + "), isUserResolvable=" + isUserResolvable
                )
                return false
            }
            return true
        } catch (e: Exception) {
            Log.w(TAG, "Google Play Services check failed", e)
            return false
        }
    }

    /**
     * Reconstruct account JSON from minimal credentials stored in Block Store.
     */
    private fun reconstructAccountJson(credentialsJson: String): Pair<String, String>? {
        // Inverse of extractMinimalCredentials: it needs the key string and the
        // install_credentials object, else it returns null. It rebuilds a one-element array from
        // the copied objects, so other fields and further accounts from the source array are not
        // recovered. Returns the pair (account key, array JSON).
        try {
            val credentials = JSONObject(credentialsJson)
            val accountKey = credentials.getString("key")
            val installCredentials: JSONObject = credentials.getJSONObject("install_credentials")

            // Build account object matching original structure
            val accountObject: JSONObject = JSONObject()
            accountObject.put("install_credentials", installCredentials)
            val gameAccount = credentials.optJSONObject("game_account")
            if (gameAccount != null) {
                accountObject.put("game_account", gameAccount)
            }
            val zisToken: JSONObject? = credentials.optJSONObject("zis_token")
            if (zisToken != null) {
                accountObject.put("zis_token", zisToken)
            }

            // Wrap in array
            val jsonArray: JSONArray = JSONArray()
            jsonArray.put(accountObject)

            // optString means a missing id does not fail here, unlike on the extraction side.
            val installId = installCredentials.optString("id", "")
            Log.w(
                TAG,
                "reconstructAccountJson: key=" + accountKey +
                        ", id=" + installId +
                        ", hasGameAccount=" + credentials.has("game_account") +
                        ", hasZisToken=" + credentials.has("zis_token")
            )

            return Pair<String, String>(accountKey, jsonArray.toString())
        } catch (e: Exception) {
            Log.w(TAG, "reconstructAccountJson: parse error", e)
            return null
        }
    }

    /**
     * Empties the map, writes the serialized empty map ({} from Gson) to preferences, then starts
     * the Block Store delete. restored is left unchanged, so after an earlier load getValue keeps
     * reading the now empty map instead of reloading.
     */
    @JvmStatic
    @Synchronized
    fun reset() {
        // Clear SharedPreferences
        values.clear()
        var prefJson = ""
        try {
            // A serialization failure is ignored and leaves prefJson as the empty string, which is
            // then written.
            prefJson = Gson().toJson(HashMap<String, String>(values))
        } catch (t: Throwable) {
        }
        PrefUtils.setMeldelixAccountV2(prefJson, true)


        // Clear Block Store data
        deleteFromBlockStore()

        Log.w(TAG, "reset: cleared all values and Block Store")
    }

    /**
     * Attempt to restore credentials from Google Block Store.
     * Uses a synchronous retrieve call with a 2 second timeout.
     */
    @JvmStatic
    fun restoreFromBlockStore() {
        // Runs on the calling thread and does nothing unless Play Services is present and the
        // saved preference JSON is blank, so existing preference data is never overwritten from
        // Block Store.
        if (!isGooglePlayServicesAvailable()) {
            Log.w(TAG, "restoreFromBlockStore: skipped - Google Play Services not available")
            return
        }
        // Check if we already have data in SharedPreferences
        val prefData = PrefUtils.getMeldelixAccountV2()

        if (!prefData.isBlank()) {
            Log.w(TAG, "restoreFromBlockStore: skipped - SharedPreferences already has data")
            return
        }


        Log.w(TAG, "restoreFromBlockStore: SharedPreferences empty, attempting Block Store restore...")
        try {
            val client = Blockstore.getClient(WozContextHelper.getApplicationContext())
            val request = RetrieveBytesRequest.Builder()
                .setKeys(listOf(BLOCK_STORE_KEY))
                .build()

            // Synchronous call with timeout
            val task = client.retrieveBytes(request)
            // Blocks for up to 2000 ms; a timeout, a failed task, or a call from the main thread
            // (which Tasks.await rejects) throws and is logged by the catch below.
            val response = Tasks.await(task, 2000, TimeUnit.MILLISECONDS)

            val blockstoreData = response.blockstoreDataMap[BLOCK_STORE_KEY]
            // An absent or zero-length entry means nothing was saved, and the method only logs.
            if (blockstoreData != null && blockstoreData.bytes.isNotEmpty()) {
                val credentialsJson =
                    String(blockstoreData.bytes, Charsets.UTF_8)


                Log.w(TAG, "restoreFromBlockStore: retrieved from Block Store")

                // Reconstruct account JSON from Block Store credentials
                val result = reconstructAccountJson(credentialsJson)
                if (result == null) {
                    Log.w(TAG, "restoreFromBlockStore: failed to reconstruct account JSON")
                    return
                }

                val accountKey = result.first
                val accountJson = result.second


                // Write to SharedPreferences
                val map: Map<String, String> = mapOf(
                    accountKey to accountJson,
                    "MeldelixPreferencesStorage_keys" to accountKey
                )

                // The rebuilt preferences hold two entries: the account key mapped to its array
                // JSON, and MeldelixPreferencesStorage_keys mapped to the account key.
                val prefJson = Gson().toJson(map)

                PrefUtils.setMeldelixAccountV2(prefJson, true)
                // Reset restored flag so restoreSessionData() will pick up the new data
                restored = false

                Log.w(TAG, "restoreFromBlockStore: SUCCESS - wrote to SharedPreferences")
            } else {
                Log.w(TAG, "restoreFromBlockStore: no data found in Block Store")
            }
        } catch (e: java.lang.Exception) {
            Log.w(TAG, "restoreFromBlockStore: failed or timed out", e)
        }
    }

    /**
     * Restore session data from SharedPreferences.
     */
    @JvmStatic
    @Synchronized
    fun restoreSessionData(): Boolean {
        // Replaces the in-memory map with the stored JSON object only when it parses. On blank
        // data it returns false and leaves both the map and restored untouched; on a parse failure
        // it keeps the current map.
        val preferenceData: String? = PrefUtils.getMeldelixAccountV2()
        if (preferenceData.isNullOrBlank()) {
            return false
        }

        var sessionData: Map<String, String>? = null
        try {
            sessionData = Gson().fromJson<Map<String, String>?>(
                preferenceData,
                object : TypeToken<Map<String, String>>() {}.getType()
            )
        } catch (t: Throwable) {
        }

        if (sessionData != null) {
            values.clear()
            values.putAll(sessionData)
        }

        // restored becomes true only for a non-empty map, so a stored {} keeps later reads
        // retrying the load.
        restored = !values.isEmpty()

        Log.w(TAG, "restoreSessionData: restored=" + restored + ", keys=" + values.keys)

        return restored
    }

    /**
     * Copies one account entry to Block Store on a background thread, with
     * setShouldBackupToCloud(true). Values the extractor rejects are skipped, and the existing
     * entry stays as it is.
     */
    private fun saveToBlockStore(accountKey: String, accountJson: String) {
        if (!isGooglePlayServicesAvailable()) {
            return
        }
        Thread {
            try {
                val blockstoreValue = extractMinimalCredentials(accountKey, accountJson)
                if (blockstoreValue == null) {
                    Log.w(TAG, "saveToBlockStore: skipped - could not extract credentials")
                    return@Thread
                }

                val bytes = blockstoreValue.toByteArray(Charsets.UTF_8)

                Log.w(
                    TAG,
                    "saveToBlockStore: saving " + bytes.size + " bytes to Block Store"
                )


                val client = Blockstore.getClient(WozContextHelper.getApplicationContext())
                val request = StoreBytesData.Builder()
                    .setKey(BLOCK_STORE_KEY)
                    .setBytes(bytes)
                    .setShouldBackupToCloud(true)
                    .build()

                val task = client.storeBytes(request)
                task.addOnSuccessListener {
                    Log.w(TAG, "saveToBlockStore: SUCCESS")
                }.addOnFailureListener { e ->
                    Log.w(TAG, "saveToBlockStore: FAILED", e)
                }
            } catch (e: java.lang.Exception) {
                Log.w(TAG, "saveToBlockStore: error", e)
            }
        }.start()
    }

    /**
     * Null or blank values delete the key, and every change rewrites the whole map to preferences
     * under the monitor shared with reset and restoreSessionData.
     */
    @JvmStatic
    @Synchronized
    fun setValue(key: String, value: String?) {
        // The stored values are loaded first, so a write before any read keeps them.
        if (!restored) {
            restoreSessionData()
        }

        // isNullOrBlank already covers null; e.g. a value of " " removes the key rather than
        // storing whitespace.
        if (value == null || value.isNullOrBlank()) {
            values.remove(key)
        } else {
            values.put(key, value)
        }


        var prefJson: String
        try {
            prefJson = Gson().toJson(HashMap<String?, String?>(values))
        } catch (e: Throwable) {
            Log.w(TAG, "setValue: Gson serialization failed, skipping SharedPreferences write", e)
            // Returning here skips both the preferences write and the Block Store step, so the
            // in-memory change is not saved until a later write succeeds.
            return
        }

        PrefUtils.setMeldelixAccountV2(prefJson, true)


        // Debug logging for login key
        if (key.startsWith(ACCOUNT_KEY_PREFIX)) {
            Log.w(TAG, "setValue: key=" + key)
        }

        // Save to Block Store if this is an account key
        if (key.startsWith(ACCOUNT_KEY_PREFIX)) {
            // The Block Store copy follows the latest account write. A non-blank value replaces
            // the single entry, and a blank one deletes it, even if that entry came from another
            // account key.
            if (value != null && !value.isNullOrBlank()) {
                saveToBlockStore(key, value)
            } else {
                deleteFromBlockStore()
            }
        }
    }
}
