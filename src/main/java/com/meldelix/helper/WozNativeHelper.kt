/*
 * Gates every call from Kotlin into native code behind one readiness flag, so a caller that
 * arrives before markReady has run gets a logged skip instead of a call into an unbound native
 * method. Each public safe* method passes its arguments unchanged to one private external
 * declaration. It does so through safe, or through safeReturn when the call returns a value, and
 * in that case a fixed default is returned while the flag is false. The flag is the only shared
 * state: it starts false, markReady turns it true, and no code sets it back. Calls made before
 * markReady are dropped, not queued, so any event fired earlier is lost.
 */
package com.meldelix.helper

import android.app.Activity
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

object WozNativeHelper {
    /**
     * Tag for the Android log lines written here, separate from the tag arguments passed through
     * to the native log calls.
     */
    private const val TAG = "WozNativeManager"
    /**
     * Read on every wrapper call and written only by markReady. AtomicBoolean makes a true written
     * on one thread visible to wrappers running on any other thread, and because it never returns
     * to false, a check that saw true stays valid while the block runs.
     */
    private val isReady = AtomicBoolean(false)

    /**
     * Must be called once the native methods are bound; until then every wrapper skips. Calling it
     * again only sets true again and writes another info line.
     */
    fun markReady() {
        isReady.set(true)
        Log.i(TAG, "Native libraries ready")
    }

    // Runs the native call only once the native libraries have been loaded
    private inline fun safe(block: () -> Unit) {
        // Being inline, this helper and safeReturn copy the block into each wrapper, so no lambda
        // object is made per call and the block may call the private externals directly.
        if (isReady.get()) {
            block()
        } else {
            // The skipped call is discarded after this debug line; nothing replays it after
            // markReady, so a caller that needs the event delivered must call after the flag is
            // set.
            Log.d(TAG, "Native call skipped - libs not ready")
        }
    }

    // Like safe(), but returns the given default while the native libraries are not loaded
    private inline fun <T> safeReturn(default: T, block: () -> T): T {
        return if (isReady.get()) {
            block()
        } else {
            // The default has the same type T as the native result, so the caller gets an ordinary
            // value without any native call having happened.
            Log.d(TAG, "Native call skipped - returning default")
            default
        }
    }

    /**
     * The externals below have no Kotlin body, and calling one before its native implementation is
     * bound throws UnsatisfiedLinkError. That is why all are private and reached only through the
     * gated wrappers. JNI finds each by class, name and parameter types, so renaming one or
     * changing its parameters breaks that link.
     */
    @JvmStatic
    private external fun nativeRequestStore(host: String, path: String, query: String)

    @JvmStatic
    private external fun nativeGetZid(): String

    @JvmStatic
    private external fun nativeGetDid(): String

    @JvmStatic
    private external fun nativeLogInfo(tag: String, message: String)

    @JvmStatic
    private external fun nativeLogWarning(tag: String, message: String)

    @JvmStatic
    private external fun nativeLogError(tag: String, message: String)

    /**
     * Takes seven strings and one int in this exact order. The wrapper passes them in the same
     * order, so any reordering must be made in both places and in the native signature.
     */
    @JvmStatic
    private external fun nativeCounterStats(counter: String, value: Int, kingdom: String,
                                    phylum: String, clazz: String, family: String, genus: String, attribute: String)

    @JvmStatic
    private external fun nativeDeepLink(link: String)

    @JvmStatic
    private external fun nativeIncentivizedLink(incentive: String)

    @JvmStatic
    private external fun nativeRedirectRequest(redirect: String)

    @JvmStatic
    private external fun nativePushNotificationReceived(pushNotification: String)

    @JvmStatic
    private external fun nativePushTokenFailure(error: String)

    @JvmStatic
    private external fun nativePushTokenReceived(pushToken: String)

    @JvmStatic
    private external fun nativeCampaignDataReceived(campaign: String)

    /**
     * Nine arguments: seven strings followed by two ints, value2 then value3.
     */
    @JvmStatic
    private external fun nativeAssociateStats(attribute: String, value: String, kingdom: String,
                                      phylum: String, clazz: String, family: String, genus: String,
                                      value2: Int, value3: Int)

    @JvmStatic
    private external fun nativeMilestoneStats(milestone: String, value: String)

    @JvmStatic
    private external fun nativeSetProxyInfo(proxy: String)

    @JvmStatic
    private external fun nativeGetDeviceTypeID(): Int

    /**
     * Unlike most externals here it has no native prefix, but JNI still binds by this exact name,
     * as it does for the other unprefixed externals further down.
     */
    @JvmStatic
    private external fun getRuntimeVersion(): String

    @JvmStatic
    private external fun nativeOnInitialized(success: Boolean)

    @JvmStatic
    private external fun nativeOnPatchingComplete()

    @JvmStatic
    private external fun nativeOnPatchingCancelled()

    @JvmStatic
    private external fun nativeOnPatchingProgress(processedFiles: Int, totalFiles: Int)

    @JvmStatic
    private external fun nativeOnPatchingError(code: Int, message: String)

    @JvmStatic
    private external fun nativeApplicationDidReceiveLowMemoryWarning()

    @JvmStatic
    private external fun nativeOnFBAccessTokenChanged()

    @JvmStatic
    private external fun nativeForceEndPurchase(success: Boolean)

    @JvmStatic
    private external fun nativeOnFBConnectionLoginSuccess()

    @JvmStatic
    private external fun nativeOnFBConnectionLoginCancel()

    @JvmStatic
    private external fun nativeOnFBConnectionLoginError(message: String)

    @JvmStatic
    private external fun nativeOnFBConnectionRequestSuccess(requestsSent: Int)

    @JvmStatic
    private external fun nativeOnFBConnectionRequestCancel()

    @JvmStatic
    private external fun nativeOnFBConnectionRequestError(message: String)

    @JvmStatic
    private external fun nativeSetApkPath(apkPath: String)

    @JvmStatic
    private external fun nativeIsAppsFlyerEnabled(): Boolean

    @JvmStatic
    private external fun nativeRequestPermissionsResult(permission: Int, granted: Boolean)

    @JvmStatic
    private external fun nativeOnAdReady(placementId: String)

    @JvmStatic
    private external fun nativeOnAdRewarded(placementId: String)

    @JvmStatic
    private external fun nativeOnAdClosed(placementId: String)

    @JvmStatic
    private external fun nativeOnAdShown(placementId: String)

    @JvmStatic
    private external fun nativeOnConnectionChanged(isConnected: Boolean)

    /**
     * The only external taking an object rather than a string, int or boolean; the Activity
     * reference is handed to native code as is.
     */
    @JvmStatic
    private external fun nativeSetContext(activity: Activity)

    @JvmStatic
    private external fun nativeOnMessageBoxDismissed(buttonIndex: Int)

    @JvmStatic
    private external fun onNotifsFetched(json: String)

    @JvmStatic
    private external fun nativeNotificationOpened(isLocal: Boolean, notifId: String, genusData: String)

    @JvmStatic
    private external fun nativeMessageClick(channel: String, kingdom: String, family: String,
                                    clickType: String, value: Int)

    @JvmStatic
    private external fun newConversationStarted(newConversationMessage: String)

    @JvmStatic
    private external fun userRepliedToConversation(newMessage: String)

    @JvmStatic
    private external fun conversationResolved()

    @JvmStatic
    private external fun conversationRejected()

    @JvmStatic
    private external fun conversationEnded()

    @JvmStatic
    private external fun conversationReopened()

    @JvmStatic
    private external fun didReceiveNotification(newMessageCount: Int)

    @JvmStatic
    private external fun didReceiveNotificationCount(result: Int)

    @JvmStatic
    private external fun showNextNativeDialog()

    @JvmStatic
    private external fun alertToRateAppAction(result: Int)

    @JvmStatic
    private external fun chatScreenVisibilityChanged(isVisible: Boolean)

    @JvmStatic
    private external fun helpshiftSessionBegan()

    @JvmStatic
    private external fun helpshiftSessionEnded()

    @JvmStatic
    private external fun displayAttachmentFile(filePath: String)

    @JvmStatic
    private external fun authenticationFailed(reason: Int)

    @JvmStatic
    private external fun userCompletedCustomerSatisfactionSurvey(rating: Int, feedback: String)

    @JvmStatic
    private external fun existingConversationStatusChanged(issueId: String, issuePublishId: String, isOpen: Boolean)

    // Safe wrappers
    @JvmStatic
    fun safeNativeRequestStore(host: String, path: String, query: String) {
        // Every wrapper follows this shape: the same parameters as its external, forwarded in the
        // same order, with nothing done before or after.
        safe { nativeRequestStore(host, path, query) }
    }

    /**
     * Returns an empty string while not ready, the same default safeNativeGetDid and
     * safeGetRuntimeVersion use.
     */
    @JvmStatic
    fun safeNativeGetZid(): String = safeReturn("") { nativeGetZid() }

    @JvmStatic
    fun safeNativeGetDid(): String = safeReturn("") { nativeGetDid() }

    @JvmStatic
    fun safeNativeLogInfo(tag: String, message: String) {
        safe { nativeLogInfo(tag, message) }
    }

    @JvmStatic
    fun safeNativeLogWarning(tag: String, message: String) {
        safe { nativeLogWarning(tag, message) }
    }

    @JvmStatic
    fun safeNativeLogError(tag: String, message: String) {
        safe { nativeLogError(tag, message) }
    }

    @JvmStatic
    fun safeNativeCounterStats(counter: String, value: Int, kingdom: String,
                               phylum: String, clazz: String, family: String, genus: String, attribute: String) {
        safe { nativeCounterStats(counter, value, kingdom, phylum, clazz, family, genus, attribute) }
    }

    @JvmStatic
    fun safeNativeDeepLink(link: String) {
        safe { nativeDeepLink(link) }
    }

    @JvmStatic
    fun safeNativeIncentivizedLink(incentive: String) {
        safe { nativeIncentivizedLink(incentive) }
    }

    @JvmStatic
    fun safeNativeRedirectRequest(redirect: String) {
        safe { nativeRedirectRequest(redirect) }
    }

    @JvmStatic
    fun safeNativePushNotificationReceived(pushNotification: String) {
        safe { nativePushNotificationReceived(pushNotification) }
    }

    @JvmStatic
    fun safeNativePushTokenFailure(error: String) {
        safe { nativePushTokenFailure(error) }
    }

    @JvmStatic
    fun safeNativePushTokenReceived(pushToken: String) {
        safe { nativePushTokenReceived(pushToken) }
    }

    @JvmStatic
    fun safeNativeCampaignDataReceived(campaign: String) {
        safe { nativeCampaignDataReceived(campaign) }
    }

    @JvmStatic
    fun safeNativeAssociateStats(attribute: String, value: String, kingdom: String,
                                 phylum: String, clazz: String, family: String, genus: String,
                                 value2: Int, value3: Int) {
        safe { nativeAssociateStats(attribute, value, kingdom, phylum, clazz, family, genus, value2, value3) }
    }

    @JvmStatic
    fun safeNativeMilestoneStats(milestone: String, value: String) {
        safe { nativeMilestoneStats(milestone, value) }
    }

    @JvmStatic
    fun safeNativeSetProxyInfo(proxy: String) {
        safe { nativeSetProxyInfo(proxy) }
    }

    /**
     * Returns -1 while the flag is false. For example, a call made before markReady logs the skip
     * message and yields -1 without touching native code.
     */
    @JvmStatic
    fun safeNativeGetDeviceTypeID(): Int = safeReturn(-1) { nativeGetDeviceTypeID() }

    @JvmStatic
    fun safeGetRuntimeVersion(): String = safeReturn("") { getRuntimeVersion() }

    @JvmStatic
    fun safeNativeOnInitialized(success: Boolean) {
        // If this runs before markReady, the initialization result, true or false, is dropped, so
        // its order relative to markReady decides whether native code receives it.
        safe { nativeOnInitialized(success) }
    }

    @JvmStatic
    fun safeNativeOnPatchingComplete() {
        safe { nativeOnPatchingComplete() }
    }

    @JvmStatic
    fun safeNativeOnPatchingCancelled() {
        safe { nativeOnPatchingCancelled() }
    }

    @JvmStatic
    fun safeNativeOnPatchingProgress(processedFiles: Int, totalFiles: Int) {
        // Both counts pass through untouched, so 3 processed of 10 total arrives as 3 and 10. No
        // range check or ratio is computed here.
        safe { nativeOnPatchingProgress(processedFiles, totalFiles) }
    }

    @JvmStatic
    fun safeNativeOnPatchingError(code: Int, message: String) {
        safe { nativeOnPatchingError(code, message) }
    }

    @JvmStatic
    fun safeNativeApplicationDidReceiveLowMemoryWarning() {
        safe { nativeApplicationDidReceiveLowMemoryWarning() }
    }

    @JvmStatic
    fun safeNativeOnFBAccessTokenChanged() {
        safe { nativeOnFBAccessTokenChanged() }
    }

    @JvmStatic
    fun safeNativeForceEndPurchase(success: Boolean) {
        safe { nativeForceEndPurchase(success) }
    }

    @JvmStatic
    fun safeNativeOnFBConnectionLoginSuccess() {
        safe { nativeOnFBConnectionLoginSuccess() }
    }

    @JvmStatic
    fun safeNativeOnFBConnectionLoginCancel() {
        safe { nativeOnFBConnectionLoginCancel() }
    }

    @JvmStatic
    fun safeNativeOnFBConnectionLoginError(message: String) {
        safe { nativeOnFBConnectionLoginError(message) }
    }

    @JvmStatic
    fun safeNativeOnFBConnectionRequestSuccess(requestsSent: Int) {
        safe { nativeOnFBConnectionRequestSuccess(requestsSent) }
    }

    @JvmStatic
    fun safeNativeOnFBConnectionRequestCancel() {
        safe { nativeOnFBConnectionRequestCancel() }
    }

    @JvmStatic
    fun safeNativeOnFBConnectionRequestError(message: String) {
        safe { nativeOnFBConnectionRequestError(message) }
    }

    @JvmStatic
    fun safeNativeSetApkPath(apkPath: String) {
        safe { nativeSetApkPath(apkPath) }
    }

    /**
     * Answers false until the flag is set, so a caller checking early sees false rather than the
     * native answer.
     */
    @JvmStatic
    fun safeNativeIsAppsFlyerEnabled(): Boolean = safeReturn(false) { nativeIsAppsFlyerEnabled() }

    @JvmStatic
    fun safeNativeRequestPermissionsResult(permission: Int, granted: Boolean) {
        safe { nativeRequestPermissionsResult(permission, granted) }
    }

    @JvmStatic
    fun safeNativeOnAdReady(placementId: String) {
        safe { nativeOnAdReady(placementId) }
    }

    @JvmStatic
    fun safeNativeOnAdRewarded(placementId: String) {
        safe { nativeOnAdRewarded(placementId) }
    }

    @JvmStatic
    fun safeNativeOnAdClosed(placementId: String) {
        safe { nativeOnAdClosed(placementId) }
    }

    @JvmStatic
    fun safeNativeOnAdShown(placementId: String) {
        safe { nativeOnAdShown(placementId) }
    }

    @JvmStatic
    fun safeNativeOnConnectionChanged(isConnected: Boolean) {
        safe { nativeOnConnectionChanged(isConnected) }
    }

    @JvmStatic
    fun safeNativeSetContext(activity: Activity) {
        // Skipped like any other call when not ready, in which case native code never receives
        // this Activity.
        safe { nativeSetContext(activity) }
    }

    @JvmStatic
    fun safeNativeOnMessageBoxDismissed(buttonIndex: Int) {
        safe { nativeOnMessageBoxDismissed(buttonIndex) }
    }

    @JvmStatic
    fun safeOnNotifsFetched(json: String) {
        // Forwards to the unprefixed external onNotifsFetched. The JSON string is passed through
        // without parsing or validation here.
        safe { onNotifsFetched(json) }
    }

    @JvmStatic
    fun safeNativeNotificationOpened(isLocal: Boolean, notifId: String, genusData: String) {
        safe { nativeNotificationOpened(isLocal, notifId, genusData) }
    }

    @JvmStatic
    fun safeNativeMessageClick(channel: String, kingdom: String, family: String,
                               clickType: String, value: Int) {
        // The argument order channel, kingdom, family, clickType, value matches the external
        // exactly.
        safe { nativeMessageClick(channel, kingdom, family, clickType, value) }
    }

    @JvmStatic
    fun safeNewConversationStarted(newConversationMessage: String) {
        safe { newConversationStarted(newConversationMessage) }
    }

    @JvmStatic
    fun safeShowNextNativeDialog() {
        safe { showNextNativeDialog() }
    }

    @JvmStatic
    fun safeAlertToRateAppAction(result: Int) {
        safe { alertToRateAppAction(result) }
    }

    @JvmStatic
    fun safeChatScreenVisibilityChanged(isVisible: Boolean) {
        safe { chatScreenVisibilityChanged(isVisible) }
    }

    @JvmStatic
    fun safeHelpshiftSessionBegan() {
        safe { helpshiftSessionBegan() }
    }

    @JvmStatic
    fun safeHelpshiftSessionEnded() {
        safe { helpshiftSessionEnded() }
    }

    @JvmStatic
    fun safeAuthenticationFailed(reason: Int) {
        safe { authenticationFailed(reason) }
    }

    @JvmStatic
    fun safeDisplayAttachmentFile(filePath: String) {
        safe { displayAttachmentFile(filePath) }
    }

    @JvmStatic
    fun safeUserCompletedCustomerSatisfactionSurvey(rating: Int, feedback: String) {
        safe { userCompletedCustomerSatisfactionSurvey(rating, feedback) }
    }

    @JvmStatic
    fun safeExistingConversationStatusChanged(issueId: String, issuePublishId: String, isOpen: Boolean) {
        safe { existingConversationStatusChanged(issueId, issuePublishId, isOpen) }
    }

    /**
     * The wrappers appear in a different order from the external declarations above, which has no
     * effect because each wrapper names its external directly.
     */
    @JvmStatic
    fun safeConversationRejected() {
        safe { conversationRejected() }
    }

    @JvmStatic
    fun safeDidReceiveNotification(newMessageCount: Int) {
        safe { didReceiveNotification(newMessageCount) }
    }

    @JvmStatic
    fun safeDidReceiveNotificationCount(result: Int) {
        safe { didReceiveNotificationCount(result) }
    }

    @JvmStatic
    fun safeConversationEnded() {
        safe { conversationEnded() }
    }

    @JvmStatic
    fun safeConversationResolved() {
        safe { conversationResolved() }
    }

    @JvmStatic
    fun safeUserRepliedToConversation(newMessage: String) {
        safe { userRepliedToConversation(newMessage) }
    }

    /**
     * As with the other zero-argument wrappers, the only effect when not ready is the debug log
     * line.
     */
    @JvmStatic
    fun safeConversationReopened() {
        safe { conversationReopened() }
    }

}
