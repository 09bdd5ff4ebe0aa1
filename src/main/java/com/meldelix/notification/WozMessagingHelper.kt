/*
 * Turns incoming push messages into RemoteMessageWorker jobs and keeps the registration state of
 * one push provider. ADM intents and FCM RemoteMessages are each packed into WorkManager input
 * data under the key that tells the worker which format to parse. The provider is chosen once, and
 * every PrefUtils call here is keyed by it. requestRegistrationToken goes to the ADM or FCM
 * request, and both end in handleRegistrationSuccess, which stores a new non-empty ID and tells
 * WozPushNotifManager. handleRegistrationError clears the stored ID and can grow the backoff.
 */
package com.meldelix.notification

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.amazon.device.messaging.ADM
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.meldelix.helper.WozContextHelper
import com.meldelix.utils.PrefUtils
import com.meldelix.wizardofoz.BuildConfig

object WozMessagingHelper {

    private const val TAG = "WozMessagingHelper"

    enum class Provider {
        FCM, ADM
    }

    /**
     * Both parts must hold: with a flavor other than amazon the && stops early, so the ADM class
     * is not even looked up.
     */
    val isADMLibraryAvailable: Boolean =
        BuildConfig.FLAVOR.equals("amazon", ignoreCase = true) && isClassAvailable("com.amazon.device.messaging.ADM")

    val isGooglePlayServicesAvailable: Boolean =
        isClassAvailable("com.google.android.gms.ads.identifier.AdvertisingIdClient")

    /**
     * Computed once when the object is initialized, so the provider cannot change within a
     * process; isGooglePlayServicesAvailable plays no part in the choice.
     */
    val provider: Provider =
        when {
            isADMLibraryAvailable -> Provider.ADM
            else -> Provider.FCM
        }

    /**
     * Only ClassNotFoundException becomes false; any other error from loading or initializing the
     * class is thrown to the caller.
     */
    fun isClassAvailable(className: String) = try {
        Class.forName(className)
        true
    } catch (_: ClassNotFoundException) {
        false
    }

    /**
     * Only the "payload" string extra is forwarded. An intent without extras or without that key
     * enqueues nothing and still returns a success Result.
     */
    fun handleMessageIntent(context: Context, intent: Intent): Result<Unit> = runCatching<Unit> {
        intent.extras?.let { extras ->
            extras.getString("payload")?.let {
                workDataOf(RemoteMessageWorker.KEY_ADM_PAYLOAD to it)
            }?.let { inputData ->
                OneTimeWorkRequestBuilder<RemoteMessageWorker>()
                        .setInputData(inputData)
                        .build()
                        .let { request -> WorkManager.getInstance(context.applicationContext).enqueue(request) }
            }
        }
    }.onFailure { Log.e(TAG, "Failed to handle ADM RemoteIntent", it) }

    fun handleMessageRemote(context: Context, message: RemoteMessage): Result<Unit> = runCatching {
        if (message.data.isNotEmpty()) {
            // The data map is sent as one JSON string because WorkManager Data holds only simple
            // values, and the worker parses it back. An empty data map enqueues nothing.
            workDataOf(RemoteMessageWorker.KEY_FCM_REMOTE_MESSAGE to Gson().toJson(message.data))
                    .let { inputData ->
                        OneTimeWorkRequestBuilder<RemoteMessageWorker>()
                                .setInputData(inputData)
                                .build()
                                .let { request -> WorkManager.getInstance(context.applicationContext).enqueue(request) }
                    }
        }
    }.onFailure {
        Log.e(TAG, "Failed to handle Firebase RemoteMessage", it)
    }

    fun handleRegistrationError(error: String) {
        // The backoff grows only for this error, for example 1000 becomes 2000, then 4000 on the
        // next one; a stored 0 stays 0.
        if (error.equals("SERVICE_NOT_AVAILABLE", ignoreCase = true)) {
            // Use an exponential backoff
            PrefUtils.setMessagingBackoff(provider,  PrefUtils.getMessagingBackoff(provider) * 2, false)
        }
        // Reset the registration ID
        PrefUtils.setMessagingRegistrationId(provider,  "", false)
        // Notify the Woz PN Manager
        WozPushNotifManager.didReceiveRegistrationIdError(error)
    }

    fun handleRegistrationSuccess(registrationId: String) {
        // The backoff is reset before the early returns, so an empty or unchanged ID still clears
        // it.
        PrefUtils.resetMessagingBackoff(provider, false)

        if (registrationId.isEmpty()) {
            // Don't do anything with an empty registration ID
            return
        }

        // An ID that is already stored skips both the write and the notification, so
        // WozPushNotifManager is told only when the ID changes.
        if (PrefUtils.getMessagingRegistrationId(provider) == registrationId) {
            // Don't do anything if we're already registered with the current ID
            return
        }

        PrefUtils.setMessagingRegistrationId(provider,  registrationId, false)

        // Notify the Woz PN Manager
        WozPushNotifManager.didReceiveRegistrationIdSuccess(registrationId)
    }

    fun handleUnregistration() {
        PrefUtils.resetMessagingBackoff(provider, false)
        PrefUtils.setMessagingRegistrationId(provider, "", false)
    }

    fun requestADMRegistrationToken() : Result<Any> = runCatching {
        // An ID that ADM already holds is reported at once through handleRegistrationSuccess.
        // Without one, startRegister is called and nothing is stored here.
        with(ADM(WozContextHelper.applicationContext)){
            if (isSupported) {
                val admRegistrationId = registrationId
                if (admRegistrationId.isNullOrEmpty()) {
                    Log.d(TAG, "Attempting ADM registration")
                    startRegister()
                } else {
                    Log.d(TAG, "Already registered for ADM: $admRegistrationId")
                    handleRegistrationSuccess(admRegistrationId)
                }
            } else {
                Log.i(TAG, "ADM is not supported - no registration possible")
            }
        }
    }.onFailure { Log.e(TAG, "Failed to register for ADM", it) }


    fun requestFCMRegistrationToken() : Result<Any> = runCatching {
        // The returned Result only covers attaching the listener; a failed or empty token is
        // logged inside the listener and never shows in that Result.
        FirebaseMessaging.getInstance().token.addOnCompleteListener {
            if (!it.isSuccessful) {
                Log.w(TAG, "Failed to get Firebase Instance Token", it.exception)
                return@addOnCompleteListener
            }

            val receivedToken = it.result
            if (!receivedToken.isNullOrEmpty()) {
                Log.d(TAG, "Received Firebase Instance Token: $receivedToken")
                handleRegistrationSuccess(receivedToken)
            } else {
                Log.w(TAG, "Firebase Instance Token is empty")
            }
        }
    }.onFailure {
        Log.e(TAG, "Failed to get Firebase Instance Token", it)
    }

    /**
     * Attempts to register with a providers push notification service. This could be either ADM or FCM.
     *
     * Results will be emitted and processed asynchronously
     */
    fun requestRegistrationToken() {
        // The Result of either request is dropped, so a failure here shows only in the log.
        if (provider == Provider.ADM) {
            requestADMRegistrationToken()
        } else {
            requestFCMRegistrationToken()
        }
    }
}
