/*
 * Manages push-notification registration and permission state for the app's native layer. A
 * registration token arrives in didReceiveRegistrationIdSuccess or didReceiveRegistrationIdError,
 * which pass it to Helpshift and WozNativeHelper. A token can also be reused from PrefUtils, keyed
 * by the current WozMessagingHelper provider. initialize requests a fresh token only when
 * hasRegisteredForRemoteNotifications passes its permission, service and channel checks. The other
 * methods read that state or send the user to the system settings or the permission prompt.
 */
package com.meldelix.notification

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.helpshift.Helpshift
import com.meldelix.helper.WozContextHelper
import com.meldelix.helper.WozNativeHelper
import com.meldelix.helper.WozPermissionHelper
import com.meldelix.utils.PrefUtils
import org.cocos2dx.lib.notificationService
import org.cocos2dx.lib.startActivitySafe

object WozPushNotifManager {
    private const val TAG = "WozPushNotifManager"

    @JvmStatic
    fun didReceiveRegistrationIdError(error: String) {
        Log.d(TAG, "Failed to receive the registration token")
        WozNativeHelper.safeNativePushTokenFailure(error)
    }

    @JvmStatic
    fun didReceiveRegistrationIdSuccess(registrationId: String) {
        Log.d(TAG, "Successfully received the registration token")

        Helpshift.registerPushToken(registrationId)
        WozNativeHelper.safeNativePushTokenReceived(registrationId)
    }

    /**
     * Reads only the stored registration ID for the current provider and never starts a token
     * request, so it can lag behind a registration that is still pending.
     */
    @JvmStatic
    val deviceToken: String
        get() = PrefUtils.getMessagingRegistrationId(WozMessagingHelper.provider)

    /**
     * Returns false in any of these cases: POST_NOTIFICATIONS is missing on API 33 and up, the
     * notification service is unavailable, app notifications are off, or any channel on API 26 and
     * up has IMPORTANCE_NONE. One blocked channel is enough, so three channels with one set to
     * none give false.
     */
    @JvmStatic
    fun hasRegisteredForRemoteNotifications(): Boolean {
        if (shouldAskForPermissions()) {
            if (!WozPermissionHelper.isPermissionGranted(Manifest.permission.POST_NOTIFICATIONS)) {
                return false
            }
        }
        val context = WozContextHelper.applicationContext
        val manager = context.notificationService
            ?: return false

        // Check if app-level notifications are enabled
        if (!manager.areNotificationsEnabled()) {
            return false
        }

        // Android 7.1 (API level 25) and lower
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true
        }
        // A null channel list is treated as allowed rather than blocked.
        if (manager.notificationChannels == null) {
            return true
        }
        val channels = manager.notificationChannels
        for (notificationChannel in channels) {
            val importance = notificationChannel.importance
            if (importance == NotificationManager.IMPORTANCE_NONE) {
                return false
            }
        }
        return true
    }

    @JvmStatic
    fun initialize() {
        // Passes force as true, so a stored token is not replayed and a new one is always
        // requested when notifications are allowed.
        if (hasRegisteredForRemoteNotifications()) {
            registerForPushNotification(true)
        }
    }

    @JvmStatic
    fun launchSettingsForNotification() {
        val settingsIntent: Intent
        // From API 33 the app details page is opened, where the notification permission can be
        // toggled. API 26 to 32 uses the official package extra, and older versions fall back to
        // plain string extras with the package and uid.
        if (Build.VERSION.SDK_INT >= 33) {
            settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            settingsIntent.data = Uri.fromParts(
                "package", WozContextHelper.applicationContext.packageName, null
            )
        } else if (Build.VERSION.SDK_INT >= 26) {
            settingsIntent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            settingsIntent.putExtra(
                Settings.EXTRA_APP_PACKAGE,
                WozContextHelper.applicationContext.packageName
            )
        } else {
            settingsIntent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            settingsIntent.putExtra("app_package", WozContextHelper.applicationContext.packageName)
            settingsIntent.putExtra("app_uid", WozContextHelper.applicationContext.applicationInfo.uid)
        }
        // The intent is started from the application context rather than an activity, which
        // Android only allows with NEW_TASK.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        WozContextHelper.applicationContext.startActivitySafe(settingsIntent)
    }

    @JvmStatic
    fun registerForPushNotification() {
        registerForPushNotification(false)
    }

    /**
     * A new token is requested when force is set or no ID is stored. Otherwise the stored ID goes
     * through the success path again, so Helpshift and the native side still receive it.
     */
    private fun registerForPushNotification(force: Boolean) {
        Log.d(TAG, "Registering for push notifications with force: " + force)

        val registrationId = PrefUtils.getMessagingRegistrationId(WozMessagingHelper.provider)
        if (force || registrationId.length == 0) {
            Log.d(TAG, "New registration for push notification")
            // Backoff state is reset before each new request so the request is not delayed by
            // earlier failures.
            PrefUtils.resetMessagingBackoff(WozMessagingHelper.provider, false)
            WozMessagingHelper.requestRegistrationToken()
        } else {
            Log.d(TAG, "Using previously saved registration ID: $registrationId")
            didReceiveRegistrationIdSuccess(registrationId)
        }
    }

    @JvmStatic
    fun shouldAskForPermissions(): Boolean {
        // The POST_NOTIFICATIONS runtime permission only exists from API 33 (TIRAMISU).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    }

    @JvmStatic
    fun showPermissionRequestDialog() {
        WozPermissionHelper.requestPermission(Manifest.permission.POST_NOTIFICATIONS)
    }

    @JvmStatic
    fun wasPermissionNeverAskSelected(): Boolean {
        // Returns the stored PrefUtils flag as is, without checking the current permission state.
        return PrefUtils.isNotifPermissionAsked()
    }
}
