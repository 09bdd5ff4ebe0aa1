/*
 * Turns a launch intent into up to three actions (a notification open, an incentive and a
 * redirect) and passes each one to WozNativeHelper as soon as it is parsed. handleNotifications
 * clears the shown notifications and the badge first. It then parses the notification, the
 * incentive and the redirect in that order, and logs a click only when a notification was found.
 * The extractors consume what they read by removing or blanking extras and query parameters, so
 * handling the same intent again does not repeat those actions. Each step catches and logs its own
 * Throwable, so one failure does not stop the later steps.
 */
package com.meldelix.helper

import android.content.Intent
import android.net.Uri
import android.util.Log
import com.meldelix.notification.WozNotifChannelManager
import com.meldelix.utils.PrefUtils
import java.util.Locale
import me.leolin.shortcutbadger.ShortcutBadger

object WozDeeplinkHelper {
    private const val TAG = "WozDeeplink"
    private val isLiveBuild: Boolean = "live".lowercase(Locale.ROOT).contains("live")

    /**
     * Each variant maps to exactly one native call in executeAction.
     */
    sealed class DeeplinkAction {
        data class Notification(val hasSendKey: Boolean, val keyData: String, val genus: String) : DeeplinkAction()
        data class Incentive(val incentive: String) : DeeplinkAction()
        data class Redirect(val target: String) : DeeplinkAction()
        data class DeepLink(val link: String) : DeeplinkAction()
    }

    fun handleNotifications(intent: Intent, logClick: Boolean = true) {
        pnDebugLog(
            "handleNotifications | logClick=$logClick | " +
                "hasSendKey=${hasExtra(intent, "sendKey")} " +
                "hasNotifId=${hasExtra(intent, "notifId")}"
        )
        // This runs whether or not the intent carries notification data.
        clearNotifications()
        val notif = parseNotification(intent)
        val incentive = parseIncentive(intent)
        val redirect = parseRedirect(intent)
        if (logClick) logAnalytics(notif, incentive, redirect)
    }

    private fun clearNotifications() {
        try {
            WozNotifChannelManager.cancelAllShowingNotifications()
            ShortcutBadger.removeCount(WozContextHelper.applicationContext)
        } catch (e: Throwable) {
            Log.e(TAG, "Notification clearing failed", e)
        }
    }

    private fun parseNotification(intent: Intent): DeeplinkAction.Notification? {
        try {
            // sendKey counts only as a non-empty string, while notifId counts as soon as the key
            // is present.
            val sendKey = !intent.extras?.getString("sendKey").isNullOrEmpty()
            val notifId = hasExtra(intent, "notifId")
            if (!sendKey && !notifId) return null
            // This yields null when sendKey is blank and notifId is 0, even though a key was
            // present, and then no action runs.
            return extractNotificationKeyData(intent)?.let {
                val genus = intent.extras?.getString("genus") ?: ""
                DeeplinkAction.Notification(sendKey, it, genus).also { action ->
                    executeAction(action)
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "parseNotification failed", e)
            return null
        }
    }

    private fun parseIncentive(intent: Intent): DeeplinkAction.Incentive? {
        try {
            // Blank values and "undefined" in any letter case are rejected.
            return extractIncentiveData(intent)?.takeIf { it.isNotBlank() && it.lowercase(Locale.ROOT) != "undefined" }?.let {
                DeeplinkAction.Incentive(it).also { action ->
                    executeAction(action)
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "parseIncentive failed", e)
            return null
        }
    }

    private fun parseRedirect(intent: Intent): DeeplinkAction.Redirect? {
        try {
            // The query parameter takes precedence over the extra, and the extra is read only when
            // the parameter gives nothing.
            return (extractParam(intent, "redirect") ?: extractExtra(intent, "redirect"))?.takeIf { it.isNotBlank() }
                ?.let { DeeplinkAction.Redirect(it).also { action -> executeAction(action) } }
        } catch (e: Throwable) {
            Log.e(TAG, "parseRedirect failed", e)
            return null
        }
    }

    fun executeAction(action: DeeplinkAction) {
        when (action) {
            is DeeplinkAction.Notification -> {
                // The native call receives the inverse of hasSendKey, so a notification identified
                // only by notifId passes true.
                WozNativeHelper.safeNativeNotificationOpened(!action.hasSendKey, action.keyData, action.genus)
            }

            is DeeplinkAction.Incentive -> {
                WozNativeHelper.safeNativeIncentivizedLink(action.incentive)
            }

            is DeeplinkAction.Redirect -> {
                WozNativeHelper.safeNativeRedirectRequest(action.target)
            }

            is DeeplinkAction.DeepLink -> {
                WozNativeHelper.safeNativeDeepLink(action.link)
            }
        }
    }

    private fun hasExtra(intent: Intent?, key: String): Boolean =
        intent?.extras?.containsKey(key) == true

    private fun extractExtra(intent: Intent, key: String): String? {
        val ext = intent.extras ?: return null
        // The value is overwritten with "" instead of being removed, so a later read comes back
        // blank and takeIf turns it into null.
        return ext.getString(key)?.takeIf { it.isNotBlank() }?.also { intent.putExtra(key, "") }
    }

    private fun extractParam(intent: Intent, key: String): String? {
        val uri = intent.data ?: return null
        // Only this parameter is removed after a hit, so later extractors still read theirs and a
        // redelivered intent yields nothing the second time.
        return uri.getQueryParameter(key)?.takeIf { it.isNotBlank() }?.also {
            // encodedQuery cannot be null here because getQueryParameter just found the key. For
            // example, "incentive=abc&redirect=home" with key incentive leaves "redirect=home".
            val rest = uri.encodedQuery!!.split('&').filterNot { p -> p.substringBefore('=') == key }
            intent.data = uri.buildUpon().encodedQuery(rest.joinToString("&")).build()
        }
    }

    private fun extractNotificationKeyData(intent: Intent?): String? {
        try {
            intent?.extras?.let { extras ->
                val sendKey = if (extras.containsKey("sendKey")) {
                    extras.getString("sendKey", "")
                } else {
                    ""
                }
                val notifId = if (extras.containsKey("notifId")) {
                    extras.getInt("notifId", 0)
                } else {
                    0
                }
                intent.removeExtra("sendKey")
                intent.removeExtra("notifId")
                pnDebugLog("extractNotificationKeyData: removed both keys, sendKey=$sendKey notifId=$notifId")
                // sendKey takes precedence. For example, sendKey "" and notifId 42 give "42", and
                // both empty give null. Both keys are already removed, so a second call returns
                // null.
                return sendKey.ifBlank { if (notifId != 0) notifId.toString() else null }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "extractNotificationKeyData failed", e)
        }
        return null
    }

    private fun extractIncentiveData(intent: Intent): String? {
        try {
            // The stored referrer is used only while the incentive is unclaimed. The claim is
            // recorded before parsing, so a referrer that holds no incentive still uses it up.
            val referrer = PrefUtils.getReferrer().takeIf { PrefUtils.getIncentiveClaimed().not() && it.isNotEmpty() }?.also {
                PrefUtils.setIncentiveClaimed(true, true)
            }
            // The referrer value wins. The URL parameter and then the extra are read, and
            // consumed, only when the referrer gives nothing.
            return (referrer?.let { parseIncentiveReferrer(it).takeIf { v -> v.isNotBlank() } }
                ?: extractParam(intent, "incentive") ?: extractExtra(intent, "incentive"))
        } catch (e: Throwable) {
            Log.e(TAG, "Incentive extraction failed", e)
            return null
        }
    }

    private fun parseIncentiveReferrer(referrer: String): String {
        try {
            // Everything after the first '=' is URL-decoded and then split into pairs. For
            // example, "ref=incentive%3Dabc%26x%3D1" decodes to "incentive=abc&x=1", which gives
            // "abc". Pairs with more than one '=' are skipped.
            val value = Uri.decode(referrer.substringAfter('='))
            return value.split("&").map { it.split("=") }.firstOrNull { it.size == 2 && it[0].equals("incentive", true) }?.get(1) ?: ""
        } catch (_: Throwable) {
            return ""
        }
    }

    private fun logAnalytics(
        notif: DeeplinkAction.Notification?,
        inc: DeeplinkAction.Incentive?,
        redir: DeeplinkAction.Redirect?
    ) {
        try {
            notif?.let {
                // When several apply, incentive takes precedence over redirect, and "normal" means
                // neither was found.
                val type = when {
                    inc != null -> "incentive"
                    redir != null -> "redirect"
                    else -> "normal"
                }
                pnDebugLog("safeNativeMessageClick FIRED: type=$type")
                // Only the type argument varies, and nothing is logged unless a notification was
                // parsed.
                WozNativeHelper.safeNativeMessageClick("notif", "ok", "received", type, 0)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Notification Logged failed", e)
        }
    }

    internal fun pnDebugLog(msg: String) {
        if (!isLiveBuild) Log.w(TAG, "[PN_DEBUG] $msg")
    }
}
