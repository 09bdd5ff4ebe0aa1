/*
 * Exposes the Helpshift SDK to the game as static calls, mostly thin pass-throughs to
 * com.helpshift.Helpshift. initialize goes through install, which writes SDK identification fields
 * into the config and moves any supportedFileFormats entry out of it into
 * HelpshiftCocos2dxDelegates. install then installs the SDK on WozContextHelper.application.
 * registerSupportDelegates attaches a new HelpshiftCocos2dxDelegates as the event listener. Every
 * show call needs WozContextHelper.mainActivity; while it is null, the call only logs an error and
 * no screen opens.
 */
package com.meldelix.manager

import com.helpshift.Helpshift
import com.helpshift.log.HSLogger
import com.meldelix.helper.WozContextHelper
import com.meldelix.helper.WozNativeHelper

object HelpshiftManager {
    private const val TAG = "HelpshiftManager"

    private const val pluginVersion = "5.5.1"

    @JvmStatic
    fun clearAnonymousUser() {
        Helpshift.clearAnonymousUserOnLogin(true)
    }

    @JvmStatic
    fun clearBreadCrumbs() {
        Helpshift.clearBreadCrumbs()
    }

    /**
     * The key is removed whenever it is present, even when its value is neither an ArrayList nor
     * an Array, so the SDK never receives it. Only a convertible value updates the delegates'
     * formats.
     */
    private fun checkAndFilterSupportedFileFormats(config: MutableMap<String, Any>?) {
        config?.get("supportedFileFormats")?.let { formats ->
            formats.convertToStringArray()?.let {
                HelpshiftCocos2dxDelegates.setSupportedFileFormats(it)
            }
            config.remove("supportedFileFormats")
        }
    }

    /**
     * Non-String elements are skipped, so an ArrayList of "png", 3, "jpg" becomes ["png", "jpg"].
     * Any other receiver type yields null.
     */
    private fun Any.convertToStringArray(): Array<String>? {
        return when (this) {
                is ArrayList<*> ->  mapNotNull { it as? String }.toTypedArray()
                is Array<*> ->  mapNotNull { it as? String }.toTypedArray()
                else -> null
            }
    }

    @JvmStatic
    fun handlePush(notification: HashMap<String, String>) {
        HSLogger.d(TAG, "handlePush - notification : $notification")
        Helpshift.handlePush(notification)
    }

    private fun install(applicationKey: String, applicationDomain: String, config: MutableMap<String, Any> = mutableMapOf()) {
        // These three keys overwrite any values already in config under the same names.
        config["sdkType"] = "cocos2dx"
        config["pluginVersion"] = pluginVersion
        config["runtimeVersion"] = WozNativeHelper.safeGetRuntimeVersion()

        // This log runs before filtering, so it still shows supportedFileFormats when that key was
        // present.
        HSLogger.d(TAG, "install - config : $config")

        // Must run before Helpshift.install so that the formats key is stripped from the map the
        // SDK receives.
        checkAndFilterSupportedFileFormats(config)

        Helpshift.install(WozContextHelper.application, applicationKey, applicationDomain, config)
    }

    fun initialize() {
        // Any exception from install is caught and logged with android.util.Log, so a failed setup
        // does not crash the app.
        try {
            val domain = "helpdesk-domain.example"
            val apiKey = "YOUR_HELPSHIFT_APP_ID"

            install(
                applicationKey = apiKey,
                applicationDomain = domain
            )

            android.util.Log.d(TAG, "Initialized Helpshift with Domain: $domain, App Id: $apiKey")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to initialize Helpshift SDK: ${e.message}")
        }
    }

    @JvmStatic
    fun leaveBreadCrumb(breadCrumb: String) {
        Helpshift.leaveBreadCrumb(breadCrumb)
    }

    @JvmStatic
    fun login(identifier: String, name: String, email: String) {
        // Maps the three arguments onto the userId, userEmail and userName keys passed to
        // Helpshift.login.
        val config = mapOf(
            "userId" to identifier,
            "userEmail" to email,
            "userName" to name
        )
        Helpshift.login(config)
    }

    @JvmStatic
    fun logout() {
        Helpshift.logout()
    }

    @JvmStatic
    fun registerDeviceToken(deviceToken: String) {
        Helpshift.registerPushToken(deviceToken)
    }

    @JvmStatic
    fun registerSupportDelegates() {
        // Each call creates a new listener instance. The supported formats live in its companion
        // object, so they survive the replacement.
        Helpshift.setHelpshiftEventsListener(HelpshiftCocos2dxDelegates(WozContextHelper.application))
    }

    @JvmStatic
    fun requestUnreadMessageCount() {
        Helpshift.requestUnreadMessageCount(true)
    }

    @JvmStatic
    fun setLanguage(locale: String) {
        Helpshift.setLanguage(locale)
    }

    @JvmStatic
    fun showConversation() {
        // The no-config overloads delegate with an empty map, so they go through the same activity
        // check as the full versions.
        showConversation(hashMapOf())
    }

    @JvmStatic
    fun showConversation(config: HashMap<String, Any>) {
        // Only the mainActivity check gates the call; the config map is passed to the SDK
        // unchanged.
        WozContextHelper.mainActivity?.let {
            HSLogger.d(TAG, "showConversation - config : $config")
            Helpshift.showConversation(it, config)
        } ?: run {
            HSLogger.e(TAG, "showConversation before activity is ready")
        }
    }

    @JvmStatic
    fun showFAQSection(sectionPublishId: String) {
        showFAQSection(sectionPublishId, hashMapOf())
    }

    @JvmStatic
    fun showFAQSection(sectionPublishId: String, config: HashMap<String, Any>) {
        WozContextHelper.mainActivity?.let {
            HSLogger.d(TAG, "showFAQSection - sectionPublishId : $sectionPublishId config : $config")
            Helpshift.showFAQSection(it, sectionPublishId, config)
        } ?: run {
            HSLogger.e(TAG, "showFAQSection before activity is ready")
        }
    }

    @JvmStatic
    fun showFAQs() {
        showFAQs(hashMapOf())
    }

    @JvmStatic
    fun showFAQs(config: HashMap<String, Any>) {
        WozContextHelper.mainActivity?.let {
            HSLogger.d(TAG, "showFAQs - config : $config")
            Helpshift.showFAQs(it, config)
        } ?: run {
            HSLogger.e(TAG, "showFAQs before activity is ready")
        }
    }

    @JvmStatic
    fun showSingleFAQ(questionPublishId: String) {
        showSingleFAQ(questionPublishId, hashMapOf())
    }

    @JvmStatic
    fun showSingleFAQ(questionPublishId: String, config: HashMap<String, Any>) {
        WozContextHelper.mainActivity?.let {
            HSLogger.d(TAG, "showSingleFAQ - questionPublishId : $questionPublishId config : $config")
            Helpshift.showSingleFAQ(it, questionPublishId, config)
        } ?: run {
            HSLogger.e(TAG, "showSingleFAQ before activity is ready")
        }
    }
}
