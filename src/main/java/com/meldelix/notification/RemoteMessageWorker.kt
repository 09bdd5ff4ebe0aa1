package com.meldelix.notification

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.meldelix.utils.PrefUtils

class RemoteMessageWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    private val gson = Gson()

    private fun handleFirebaseMessage(json: String) {
        // Gson parses every JSON number as a Double, so non-string values reach processMessage as
        // Double, Boolean, Map or List rather than as their original text.
        val message: MutableMap<String, Any?> = gson.fromJson(json, object : TypeToken<Map<String, Any?>?>() {}.type)
        if (message.containsKey("payload")) {
            // legacy format that is wrapped in a payload object
            processMessageLegacy(message["payload"] as String)
        } else {
            // single level format
            processMessage(message)
        }
    }

    /**
     * Processes the incoming notification data payload, mapping to
     * a Woz specific format
     *
     * expected formatted input should contain
     *
     * {
     *   "mer-alert" : "Body",
     *   "mer-title" : "Title",
     *   "mer-subject" : "Subject (optional)"
     * }
     *
     * @param payload - Firebase message data map
     * The mapped values are queued as a local notification
     */
    private fun processMessage(payload: Map<String, Any?>) {
        val alertMsg = payload["mer-alert"] as? String ?: ""
        val map = mutableMapOf(
                "titleText" to (payload["mer-title"] as? String ?: ""),
                "headerText" to (payload["mer-subject"] as? String ?: ""),
                "contentText" to alertMsg,
                "tickerText" to alertMsg,
                "sendKey" to (payload["sendkey"] as? String ?: "")
        )

        val assetsUrl = PrefUtils.getBaseAssetUrl()
        val richPNImage = payload["android_rich"] as? String ?: ""
        if (richPNImage.isNotEmpty()) {
            // An empty base asset URL falls back to the fixed host, so a rich image name never
            // produces a relative URL.
            val richPNUrl = if (assetsUrl.isEmpty()) {
                "https://media.example/rich_pn/$richPNImage"
            } else {
                "$assetsUrl/rich_pn/$richPNImage"
            }
            map["richPNImage"] = richPNUrl
        } else {
            // Always set so the key is reserved and the copy loop below cannot overwrite it with
            // the raw image name.
            map["richPNImage"] = ""
        }

        // All un-reserved Woz PN keys at top level of payload for queueNotificationFromRemote()
        // Adds keys the map doesn't already contain (excluding above defaults), with values converted to strings
        payload.forEach {
            // Keys already mapped win, so a payload key such as "titleText" cannot replace the
            // mapped title. The original "mer-*" keys are still copied through under their own
            // names.
            if (!map.containsKey(it.key)) {
                // Nested values become their toString form, for example a number 5 arrives as
                // "5.0" after Gson parsing.
                map[it.key] = it.value?.toString() ?: ""
            }
        }
        WozLocalNotifManager.queueNotificationFromRemote(map)
    }


    /*
    * Legacy method used for payloads that bundle the message in a single "payload" item
    * */
    private fun processMessageLegacy(json: String) {
        val message:MutableMap<String, Any?> = gson.fromJson(json, object : TypeToken<Map<String, Any?>?>() {}.type)
        // Missing or non-object "android" leaves messageValues null, giving empty alert and
        // subject instead of a failure.
        val messageValues = message["android"] as? Map<*, *>

        val alertMsg = messageValues?.get("alert") as? String ?: ""
        val subject = messageValues?.get("subject") as? String ?: ""
        message["mer-alert"] = alertMsg
        message["mer-subject"] = subject
        // The top-level "title" is taken as is, so a non-string title is dropped later by the
        // String cast in processMessage.
        message["mer-title"] = message["title"] ?: ""

        messageValues?.let { values ->
            values.forEach {
                val key = it.key
                // Entries from "android" never replace top-level keys or the mer-* values set just
                // above.
                if (key is String && !message.containsKey(key)) {
                    message[key] = it.value
                }
            }
        }
        processMessage(message)
    }


    override suspend fun doWork(): Result = try {

        // Both keys are checked independently, so input carrying both would queue two
        // notifications.
        inputData.getString(KEY_FCM_REMOTE_MESSAGE)?.let { handleFirebaseMessage(it) }
        inputData.getString(KEY_ADM_PAYLOAD)?.let { processMessageLegacy(it) }
        Result.success()
    } catch (t: Throwable) {
        android.util.Log.e(TAG, "Failed to process notification message in worker", t)
        Result.failure()
    }

    companion object {
        private const val TAG = "RemoteMessageWorker"
        const val KEY_FCM_REMOTE_MESSAGE = "fcm_remote_message"
        const val KEY_ADM_PAYLOAD = "adm_payload"
    }
}
