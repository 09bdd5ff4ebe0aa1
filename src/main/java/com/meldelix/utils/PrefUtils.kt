package com.meldelix.utils

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import com.meldelix.helper.WozContextHelper
import com.meldelix.manager.SNID
import com.meldelix.notification.WozMessagingHelper

/**
 * PrefUtils set/get any preference to/from any of the stored preference files in casper.
 * Also writes the value to the preference file.
 */
object PrefUtils {

    // Preference file names
    const val PREF_INSTALL_TRACKER = "OSSTrack_Prefs"
    const val PREF_KEY_STORE = "zyngakeystore_prefs"
    private const val PREF_LOCAL_DATA = "LocalUserConfigData"
    private const val PREF_MESSAGING_DATA = "woz_messaging"
    private const val PREF_NOTIF_CONFIG = "notification_config_pref"
    private const val PREF_PUSH_CONFIG = "com.meldelix.sdk.push"
    private const val PREF_VIBRATION_CONFIG = "vibration_config_pref"
    private const val PREF_REFERRER = "InstallReferrer"
    private const val PREF_REFERRER_INCENTIVE = "InstallReferrerIncentive"
    private const val PREFS_SESSIONS = "sessions_pref"

    // Preference keys
    private const val KEY_MELDELIX_ACCOUNTS_V2 = "zyngakeystore"
    const val KEY_APP_FIRST_FIRE = "app_first_fire"
    const val KEY_CONFIRM_DOWNLOAD = "__casper__ad_network__confirm_download__"
    const val KEY_OPTIMIZE_FTUE = "__casper__ad_network__optimize_ftue__"
    const val KEY_FTUE_COMPLETE = "ftue_complete"
    const val KEY_FTUE_DATA = "ftue_data"
    private const val KEY_AD_ID_REQUEST_DETERMINED = "ad_id_request_determined"
    private const val KEY_HAS_ASKED_PERMISSION = "has_notification_permission_rationale_displayed"
    private const val KEY_ATTACHED_VIBRATION_CONFIG = "attachedVibrationConfig"
    private const val KEY_IS_EXPERIMENT_ON = "isExperimentOn"
    private const val KEY_REG_ID_AMAZON = "dm_registration_amazon"
    private const val KEY_REG_ID_GOOGLE = "dm_registration_google"
    private const val KEY_BACKOFF_AMAZON = "backoff_amazon"
    private const val KEY_BASE_ASSET_URL = "base_asset_url"
    private const val KEY_REFERRER = "install_referrer"
    private const val KEY_REFERRER_RECEIVED = "referrer_received"
    private const val KEY_INCENTIVE_CLAIMED = "referrer_incentive_claimed"

    // Default values
    private const val DEFAULT_BACKOFF : Long = 30000

    /**
     * Clear the preference file with name [name] and apply all pending modifications commit finalBoolean to wait.
     */
    @JvmStatic
    fun clear(name: String) {
        // The single-argument overload clears synchronously with commit(), so the file is empty on
        // disk before this returns.
        clear(name, true)
    }

    /**
     * Clear the preference file with name [name] and apply all pending modifications.
     *
     * commit finalBoolean to ``true`` to write data to disk immediately,
     * ``false`` to apply in memory and write data to disk in the future.
     */
    fun clear(name: String, commit: Boolean) {
        val preferences = prefsForName(name)
        val editor = preferences.edit()

        editor.clear()
        // commit() blocks the calling thread until the write finishes. apply() updates memory at
        // once and writes to disk later, so a read right after either call already sees the empty
        // file.
        if (commit) {
            editor.commit()
        } else {
            editor.apply()
        }
    }

    /**
     * Save transaction session for that user identified by [key]
     *
     * @param key SNID for the user
     * @param value Current session id to be saved against the user
     */
    fun saveUserSession(key: String, value: String, commit: Boolean) {
        putString(PREFS_SESSIONS, key, value, commit)
    }

    /**
     * Get all transaction session for all users identified by SNID.
     * If any user does not exist, we send blank
     */
    fun getAllUserSessions(): Map<SNID, String> {
        // Every SNID entry is present in the result, so a user with no saved session maps to an
        // empty string rather than being left out of the map.
        return SNID.entries.associate { snid ->
            snid to (getString(PREFS_SESSIONS, snid.id, "") ?: "")
        }
    }

    /**
     * Delete transaction session for that user identified by [key]
     *
     * @param key SNID for the user whose session is to be deleted
     */
    fun deleteUserSession(key: String, commit: Boolean) {
        remove(PREFS_SESSIONS, key, commit)
    }

    /**
     * Get whether the key is present in prefs [name] or not
     *
     * @param name    prefs file name
     * @param key     preference key
     * @return <finalBoolean></finalBoolean>code true</code> if the key is present in the prefs,
     * <code>false</code> otherwise
     */
    @JvmStatic
    fun contains(name: String, key: String): Boolean {
        // This reports presence only, so a key stored as false still counts as present. The has*
        // helpers rely on this to tell "never set" apart from "set to false".
        val prefs = prefsForName(name)
        return prefs.contains(key)
    }

    /**
     * get boolean value of key [key] from preference file [name] with default value [defaultValue]
     *
     */
    @JvmStatic
    fun getBoolean(name: String, key: String, defaultValue: Boolean): Boolean {
        val prefsForName: SharedPreferences = prefsForName(name)
        return prefsForName.getBoolean(key, defaultValue)
    }

    /**
     * get float value of key [key] from preference file [name] with default value [defaultValue]
     *
     */
    @JvmStatic
    fun getFloat(name: String, key: String, defaultValue: Float): Float {
        val prefsForName: SharedPreferences = prefsForName(name)
        return prefsForName.getFloat(key, defaultValue)
    }

    /**
     * get int value of key [key] from preference file [name] with default value [defaultValue]
     *
     */
    @JvmStatic
    fun getInt(name: String, key: String, defaultValue: Int): Int {
        val prefsForName: SharedPreferences = prefsForName(name)
        return prefsForName.getInt(key, defaultValue)
    }

    /**
     * get long value of key [key] from preference file [name] with default value [defaultValue]
     *
     */
    @JvmStatic
    fun getLong(name: String, key: String, defaultValue: Long): Long {
        val prefsForName: SharedPreferences = prefsForName(name)
        return prefsForName.getLong(key, defaultValue)
    }

    /**
     * get string value of key [key] from preference file [name] with default value [defaultValue]
     *
     */
    @JvmStatic
    fun getString(name: String, key: String, defaultValue: String): String? {
        // The result is nullable even with a non-null default, because the platform signature
        // allows null. Callers below fold null to their own default with the elvis operator.
        val prefsForName: SharedPreferences = prefsForName(name)
        return prefsForName.getString(key, defaultValue)
    }

    /**
     * puts boolean value of key [key] to preference file [name]
     *
     */
    @JvmStatic
    fun putBoolean(name: String, key: String, value: Boolean) {
        // Passing true here has no effect, because the four-argument putBoolean always applies
        // asynchronously.
        putBoolean(name, key, value, true)
    }

    /**
     * puts boolean value of key [key] to preference file [name]
     *
     * The value is always applied asynchronously; [commit] is not used.
     */
    fun putBoolean(name: String, key: String, value: Boolean, commit: Boolean) {
        val preferences = prefsForName(name)
        val editor = preferences.edit()

        // Whatever commit says, this always uses apply(). A process death right after this call
        // can lose the value on disk, even though reads in the same process see it at once.
        editor.putBoolean(key, value)
        editor.apply()
    }

    /**
     * puts float value of key [key] to preference file [name]
     *
     */
    @JvmStatic
    fun putFloat(name: String, key: String, value: Float) {
        putFloat(name, key, value, true)
    }

    /**
     * puts float value of key [key] to preference file [name]
     *
     * The value is always applied asynchronously; [commit] is not used.
     */
    fun putFloat(name: String, key: String, value: Float, commit: Boolean) {
        val preferences = prefsForName(name)
        val editor = preferences.edit()

        editor.putFloat(key, value)
        editor.apply()
    }

    /**
     * puts int value of key [key] to preference file [name]
     *
     */
    @JvmStatic
    fun putInt(name: String, key: String, value: Int) {
        putInt(name, key, value, true)
    }

    /**
     * puts int value of key [key] to preference file [name]
     *
     * The value is always applied asynchronously; [commit] is not used.
     */
    fun putInt(name: String, key: String, value: Int, commit: Boolean) {
        val preferences = prefsForName(name)
        val editor = preferences.edit()

        editor.putInt(key, value)
        editor.apply()
    }

    /**
     * puts long value of key [key] to preference file [name]
     *
     */
    @JvmStatic
    fun putLong(name: String, key: String, value: Long) {
        putLong(name, key, value, true)
    }

    /**
     * puts long value of key [key] to preference file [name]
     *
     * The value is always applied asynchronously; [commit] is not used.
     */
    fun putLong(name: String, key: String, value: Long, commit: Boolean) {
        val preferences = prefsForName(name)
        val editor = preferences.edit()

        editor.putLong(key, value)
        editor.apply()
    }

    /**
     * puts string value of key [key] to preference file [name]
     *
     */
    @JvmStatic
    fun putString(name: String, key: String, value: String) {
        // The short form commits synchronously, so the string is on disk when this returns.
        putString(name, key, value, true)
    }

    /**
     * puts string value of key [key] to preference file [name]
     *
     * commit finalBoolean to ``true`` to write data to disk immediately,
     * ``false`` to apply in memory and write data to disk in the future.
     */
    fun putString(name: String, key: String, value: String?, commit: Boolean) {
        val preferences = prefsForName(name)
        val editor = preferences.edit()

        editor.putString(key, value)
        // Unlike the other put methods, strings honour commit. A null value removes the key, as
        // SharedPreferences.Editor.putString does for null.
        if (commit) {
            editor.commit()
        } else {
            editor.apply()
        }
    }

    /**
     * Remove a value for given [key] from prefs [name] and apply all pending modifications
     *
     */
    @JvmStatic
    fun remove(name: String, key: String) {
        // The short form commits synchronously, so the key is gone on disk when this returns.
        remove(name, key, true)
    }

    /**
     * Remove a value for given [key] from prefs [name] and apply all pending modifications
     *
     * commit finalBoolean to ``true`` to write data to disk immediately,
     * ``false`` to apply in memory and write data to disk in the future.
     */
    fun remove(name: String, key: String, commit: Boolean) {
        val preferences = prefsForName(name)
        val editor = preferences.edit()

        editor.remove(key)
        if (commit) {
            editor.commit()
        } else {
            editor.apply()
        }
    }

    /**
     * A fresh lookup runs on each call. The platform caches the SharedPreferences instance per
     * file name, so every caller shares one in-memory view of the file. MODE_PRIVATE keeps the
     * file readable only by this app.
     */
    private fun prefsForName(name: String): SharedPreferences {
        return WozContextHelper.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    /*********************************************
     * Install Tracker
     *********************************************/

    /**
     * Get if the application is getting installed or already installed
     * @return <finalBoolean>true</finalBoolean>application is being installed for first time</finalBoolean>below the xml
     */
    fun getAppFirstFire() : Boolean =
        getBoolean(PREF_INSTALL_TRACKER, KEY_APP_FIRST_FIRE, false)
    /**
     * Set if the application is fired first time
     * @param value Set <finalBoolean>true</finalBoolean>if the app is getting installed first time</finalBoolean>below false
     * @param commit not used, the value is always applied asynchronously
     */
    fun setAppFirstFire(value: Boolean, commit: Boolean) {
        putBoolean(PREF_INSTALL_TRACKER,KEY_APP_FIRST_FIRE, value, commit)
    }

    /**
     * Get if the app parameters for confirm download flow
     * @return finalBoolean: ad network logic defined for install is done or not
     */
    fun getConfirmDownload() : Boolean =
        getBoolean(PREF_INSTALL_TRACKER, KEY_CONFIRM_DOWNLOAD, false)
    /**
     * Set if the app parameters for confirm download flow
     * @param value Set if the app ad network logic defined for install is successful or not
     * @param commit not used, the value is always applied asynchronously
     */
    fun setConfirmDownload(value: Boolean, commit: Boolean) {
        putBoolean(PREF_INSTALL_TRACKER,KEY_CONFIRM_DOWNLOAD, value, commit)
    }

    /**
     * Get if the app already has confirm download key in the pref
     * @return <finalBoolean>true</finalBoolean>if key exists already</finalBoolean>otherwise false
     */
    fun hasConfirmDownload(): Boolean =
        contains(PREF_INSTALL_TRACKER, KEY_CONFIRM_DOWNLOAD)

    /**
     * Get if the app parameters for optimize FTUE
     */
    fun getOptimizeFTUE() : Boolean =
        getBoolean(PREF_INSTALL_TRACKER, KEY_OPTIMIZE_FTUE, false)
    /**
     * Set if the app parameters for optimize FTUE
     * @param value Set finalBoolean: whether ftue is success or not
     * @param commit not used, the value is always applied asynchronously
     */
    fun setOptimizeFTUE(value: Boolean, commit: Boolean){
        putBoolean(PREF_INSTALL_TRACKER, KEY_OPTIMIZE_FTUE, value, commit)
    }

    /**
     * Get if the app already has optimize FTUE key in the pref
     * @return <finalBoolean>true</finalBoolean>if key exists already</finalBoolean>otherwise false
     */
    fun hasOptimizeFTUE(): Boolean =
        contains(PREF_INSTALL_TRACKER, KEY_OPTIMIZE_FTUE)

    /**
     * Get if the ftue for user has been completed or not
     */
    fun getFtueComplete() : Boolean =
        getBoolean(PREF_INSTALL_TRACKER, KEY_FTUE_COMPLETE, false)
    /**
     * Set if the ftue for user has been completed or not
     * @param value Set true: FTUE completion completion else false
     * @param commit not used, the value is always applied asynchronously
     */
    fun setFtueComplete(value: Boolean, commit: Boolean){
        putBoolean(PREF_INSTALL_TRACKER, KEY_FTUE_COMPLETE, value, commit)
    }

    /**
     * Get if the app already has optimize FTUE complete key in the pref
     * @return <finalBoolean>true</finalBoolean>if key exists already</finalBoolean>otherwise false
     */
    fun hasFTUEComplete(): Boolean =
        contains(PREF_INSTALL_TRACKER, KEY_FTUE_COMPLETE)

    /**
     * Get if the ftue data received for new install
     */
    fun getFtueData() : String =
        getString(PREF_INSTALL_TRACKER, KEY_FTUE_DATA, "") ?: ""
    /**
     * Set the ftue data received for the newly installed app
     * @param value Set data received after app install
     * @param commit finalBoolean to ``true`` to write data to disk immediately,
     * ``false`` to apply in memory and write data to disk in the future.
     */
    fun setFtueData(value: String, commit: Boolean){
        // This goes through putString, so commit is honoured here, unlike the boolean setters in
        // this section.
        putString(PREF_INSTALL_TRACKER, KEY_FTUE_DATA, value, commit)
    }

    /**
     * Get if the app already has FTUE Data key in the pref
     * @return <finalBoolean>true</finalBoolean>if key exists already</finalBoolean>otherwise false
     */
    fun hasFTUEData(): Boolean =
        contains(PREF_INSTALL_TRACKER, KEY_FTUE_DATA)

    /**
     * updates any boolean value for key [key]
     * @param key Key for which value needs to be updated
     * @param value New boolean value
     * @param commit not used, the value is always applied asynchronously
     */
    @Suppress("UNUSED")
    fun updateInstallTrackerValue(key: String, value: Boolean, commit: Boolean) {
        // The key is not limited to the install-tracker constants. Any key written here lands in
        // the same OSSTrack_Prefs file and shares clear() with them.
        putBoolean(PREF_INSTALL_TRACKER, key, value, commit)
    }


    /*********************************************
     * Local User Config Data
     *********************************************/

    fun isAdIdRequestDetermined(): Boolean = getBoolean(PREF_LOCAL_DATA, KEY_AD_ID_REQUEST_DETERMINED, false)
    fun setIsAdIdRequestDetermined(value: Boolean, commit: Boolean) {
        putBoolean(PREF_LOCAL_DATA, KEY_AD_ID_REQUEST_DETERMINED, value, commit)
    }


    /*********************************************
     * Vibration config data
     *********************************************/

    // vibration config
    fun isVibrationConfigOn(): Boolean = getBoolean(PREF_VIBRATION_CONFIG, KEY_IS_EXPERIMENT_ON, false)
    fun setIsVibrationConfigOn(value: Boolean, commit: Boolean) {
        putBoolean(PREF_VIBRATION_CONFIG, KEY_IS_EXPERIMENT_ON, value, commit)
    }
    // vibration config json
    fun getVibrationConfig(): String = getString(PREF_VIBRATION_CONFIG, KEY_ATTACHED_VIBRATION_CONFIG, "{}") ?: "{}"
    fun setVibrationConfig(value: String, commit: Boolean) {
        putString(PREF_VIBRATION_CONFIG, KEY_ATTACHED_VIBRATION_CONFIG, value, commit)
    }

    /*********************************************
     * Notification permission prompt data
     *********************************************/

    fun isNotifPermissionAsked(): Boolean = getBoolean(PREF_NOTIF_CONFIG, KEY_HAS_ASKED_PERMISSION, false)
    fun setIsNotifPermissionAsked(value: Boolean, commit: Boolean) {
        putBoolean(PREF_NOTIF_CONFIG, KEY_HAS_ASKED_PERMISSION, value, commit)
    }

    /*********************************************
     * Messaging manager
     *********************************************/

    private fun getAdmBackoff(): Long = getLong(PREF_MESSAGING_DATA, KEY_BACKOFF_AMAZON, DEFAULT_BACKOFF)
    fun setAdmBackoff(value: Long, commit: Boolean) { putLong(PREF_MESSAGING_DATA, KEY_BACKOFF_AMAZON, value, commit) }

    private fun getAdmRegistrationId() = getString(PREF_MESSAGING_DATA, KEY_REG_ID_AMAZON, "") ?: ""
    fun setAdmRegistrationId(value: String, commit: Boolean) {
        putString(PREF_MESSAGING_DATA, KEY_REG_ID_AMAZON, value, commit)
    }

    private fun getFcmRegistrationId() = getString(PREF_MESSAGING_DATA, KEY_REG_ID_GOOGLE, "") ?: ""
    fun setFcmRegistrationId(value: String, commit: Boolean) {
        putString(PREF_MESSAGING_DATA, KEY_REG_ID_GOOGLE, value, commit)
    }

    fun getMessagingBackoff(provider: WozMessagingHelper.Provider): Long {
        // Only ADM keeps a stored backoff. Every other provider always gets DEFAULT_BACKOFF, and
        // nothing is ever read from or written to prefs for it.
        return if (provider == WozMessagingHelper.Provider.ADM) getAdmBackoff() else DEFAULT_BACKOFF
    }

    fun getMessagingRegistrationId(provider: WozMessagingHelper.Provider): String {
        // Any provider that is not ADM reads the Google registration key, so a new provider would
        // share the FCM slot unless a branch is added here.
        return if (provider == WozMessagingHelper.Provider.ADM) getAdmRegistrationId() else getFcmRegistrationId()
    }

    fun setMessagingBackoff(provider: WozMessagingHelper.Provider, value: Long, commit: Boolean) {
        // Backoff is only persisted for ADM. A call for any other provider does nothing, which
        // matches the reads, since those always return the default for non-ADM providers.
        if (provider == WozMessagingHelper.Provider.ADM)
            setAdmBackoff(value, commit)
    }

    fun setMessagingRegistrationId(provider: WozMessagingHelper.Provider, value: String, commit: Boolean) {
        // The write side must route providers the same way as getMessagingRegistrationId.
        // Otherwise a value saved under one key would be read back from the other.
        if (provider == WozMessagingHelper.Provider.ADM)
            setAdmRegistrationId(value, commit)
        else
            setFcmRegistrationId(value, commit)
    }

    fun resetMessagingBackoff(provider: WozMessagingHelper.Provider, commit: Boolean) {
        // A reset stores 30000 ms for ADM rather than removing the key, so later reads return the
        // same value either way. Other providers have nothing stored to reset.
        if (provider == WozMessagingHelper.Provider.ADM)
            setAdmBackoff(DEFAULT_BACKOFF, commit)
    }

    fun getBaseAssetUrl() = getString(PREF_PUSH_CONFIG, KEY_BASE_ASSET_URL, "") ?: ""
    fun setBaseAssetUrl(value: String, commit: Boolean) {
        putString(PREF_PUSH_CONFIG, KEY_BASE_ASSET_URL, value, commit)
    }

    /*********************************************
     * Meldelix account
     *********************************************/

    fun getMeldelixAccountV2() : String = getString(PREF_KEY_STORE, KEY_MELDELIX_ACCOUNTS_V2, "") ?: ""
    fun setMeldelixAccountV2(value: String, commit: Boolean) {
        putString(PREF_KEY_STORE, KEY_MELDELIX_ACCOUNTS_V2, value, commit)
        // Android runs the key/value backup agent only after it is told the data changed.
        BackupManager(WozContextHelper.getApplicationContext()).dataChanged()
    }

    /*********************************************
     * Install referral
     *********************************************/

    fun getReferrer() = getString(PREF_REFERRER, KEY_REFERRER, "") ?: ""
    fun setReferrer(value: String, commit: Boolean) {
        putString(PREF_REFERRER, KEY_REFERRER, value, commit)
    }

    fun getReferrerReceived() = getBoolean(PREF_REFERRER, KEY_REFERRER_RECEIVED, false)
    fun setReferrerReceived(value: Boolean, commit: Boolean) {
        putBoolean(PREF_REFERRER, KEY_REFERRER_RECEIVED, value, commit)
    }

    fun getIncentiveClaimed() = getBoolean(PREF_REFERRER_INCENTIVE, KEY_INCENTIVE_CLAIMED, false)
    fun setIncentiveClaimed(value: Boolean, commit: Boolean) {
        putBoolean(PREF_REFERRER_INCENTIVE, KEY_INCENTIVE_CLAIMED, value, commit)
    }
}
