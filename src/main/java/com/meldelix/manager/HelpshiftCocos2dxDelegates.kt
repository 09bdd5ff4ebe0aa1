/*
 * Receives Helpshift SDK events and forwards each one it recognizes to a matching WozNativeHelper
 * call, reading typed values out of the event's data map. onEventOccurred dispatches on the event
 * name. It either calls the helper directly or hands the map to a private handler, which checks
 * the fields and drops the event when a required field is missing or has the wrong type. The
 * companion holds the attachment extensions shared by every instance, and attachment messages are
 * forwarded only after that set has been filled.
 */
package com.meldelix.manager

import android.content.Context
import android.net.Uri
import com.helpshift.HelpshiftAuthenticationFailureReason
import com.helpshift.HelpshiftEventsListener
import com.helpshift.log.HSLogger
import com.meldelix.helper.WozNativeHelper
import com.meldelix.utils.FileUtils

class HelpshiftCocos2dxDelegates(
    private val context: Context
): HelpshiftEventsListener {

    companion object {
        private const val TAG = "HelpshiftCocos2dxDelegates"
        /**
         * Shared by all instances. It stays null until a non-empty array is set, and while it is
         * null every attachment message is dropped.
         */
        private var supportedFileFormats: Set<String>? = null

        /**
         * Sets the supported file formats from Cocos2d-x
         */
        fun setSupportedFileFormats(fileFormats: Array<String>?) {
            HSLogger.d(TAG, "Setting supported file formats to : ${fileFormats?.toList()}")
            // A null or empty array is ignored and the previously stored set is kept, so this
            // method cannot clear the formats.
            if (fileFormats != null && fileFormats.isNotEmpty()) {
                supportedFileFormats = fileFormats.toSet()
            }
        }
    }

    override fun onEventOccurred(eventName: String, data: Map<String, Any>) {
        // Any exception from a cast or a native call is caught and logged here, so one bad event
        // does not propagate back into the SDK.
        try {
            when (eventName) {
                "helpshiftSessionStarted" -> {
                    HSLogger.d(TAG, "Session started")
                    WozNativeHelper.safeHelpshiftSessionBegan()
                }

                "helpshiftSessionEnded" -> {
                    HSLogger.d(TAG, "Session ended")
                    WozNativeHelper.safeHelpshiftSessionEnded()
                }

                "conversationStart" -> {
                    val conversationPrefillText = data["message"] as? String
                    // A missing or non-String message is passed on as an empty string; the
                    // callback still fires.
                    WozNativeHelper.safeNewConversationStarted(conversationPrefillText ?: "")
                }

                "receivedUnreadMessageCount" -> {
                    handleUnreadMessageCount(data)
                }

                "csatSubmit" -> {
                    handleCSATSubmit(data)
                }

                "messageAdd" -> {
                    handleMessageAdd(data)
                }

                "conversationStatus" -> {
                    handleConversationStatus(data)
                }

                "widgetToggle" -> {
                    handleWidgetToggle(data)
                }

                "conversationResolved" -> {
                    WozNativeHelper.safeConversationResolved()
                }

                "conversationReopened" -> {
                    WozNativeHelper.safeConversationReopened()
                }

                "conversationRejected" -> {
                    WozNativeHelper.safeConversationRejected()
                }

                "conversationEnd" -> {
                    WozNativeHelper.safeConversationEnded()
                }

                else -> HSLogger.d(TAG, "Unhandled event: $eventName")
            }
        } catch (e: Exception) {
            HSLogger.e(TAG, "Failed to handle event $eventName: ${e.message}")
        }
    }

    override fun onUserAuthenticationFailure(reason: HelpshiftAuthenticationFailureReason) {
        // Passes the enum's ordinal, so the receiving side depends on the declaration order of
        // HelpshiftAuthenticationFailureReason.
        WozNativeHelper.safeAuthenticationFailed(reason.ordinal)
    }
    /*
     * Handle a newly added message
     */
    private fun handleMessageAdd(data: Map<String, Any>) {
        val messageType = data["type"] as? String
        val messageBody = data["body"] as? String

        // Without a String body nothing is forwarded, whatever the message type.
        if (messageBody != null) {
            HSLogger.d(TAG, "User new message received: $messageType")

            // Types other than text, attachment or null match no branch and are dropped without
            // logging.
            when (messageType) {
                "text" -> WozNativeHelper.safeUserRepliedToConversation(messageBody)

                "attachment" -> {
                    /*
                     * Check if the attachment comes in one of our supported types
                     */
                    val extension = FileUtils.getFileExtension(context, Uri.parse(messageBody))
                    // This is an exact set lookup. With formats {"png"}, an extension returned as
                    // "PNG" does not match, so the attachment is not displayed.
                    if (extension != null && supportedFileFormats?.contains(extension) == true) {
                        WozNativeHelper.safeDisplayAttachmentFile(messageBody)
                    }
                }

                null -> {
                    HSLogger.e(TAG, "Invalid message type")
                }
            }
        }
    }

    /*
     * Forwards chat screen visibility changes
     */
    private fun handleWidgetToggle(data: Map<String, Any>) {
        data["visible"]?.let {
            // A visible value that is not a Boolean is ignored without logging.
            val isChatScreenVisible = it as? Boolean
            if (isChatScreenVisible != null) {
                HSLogger.d(TAG, "Chat screen visibility changed")
                WozNativeHelper.safeChatScreenVisibilityChanged(isChatScreenVisible)
            }
        }
    }

    /*
     * Handle the received unread message count
     */
    private fun handleUnreadMessageCount(data: Map<String, Any>) {
        // The count must arrive boxed as an Int. A Long or any other numeric type fails the cast,
        // and the count is dropped.
        val count = data["count"] as? Int
        // fromCache only changes the log text; local and server counts are forwarded the same way.
        val isLocalData = data["fromCache"] as? Boolean ?: false

        if (count != null) {
            HSLogger.d(TAG, "Message count received ${if (isLocalData) "local" else "server"}: $count")
            WozNativeHelper.safeDidReceiveNotification(count)
        }
    }

    /*
     * User feedback submission
     */
    private fun handleCSATSubmit(data: Map<String, Any>) {
        val feedbackScore = data["rating"] as? Int
        // Only the rating is required. Missing additional feedback becomes an empty string.
        val feedbackMessage = data["additionalFeedback"] as? String ?: ""

        if (feedbackScore != null) {
            HSLogger.d(TAG, "Customer satisfaction submitted: $feedbackScore")
            WozNativeHelper.safeUserCompletedCustomerSatisfactionSurvey(feedbackScore, feedbackMessage)
        }
    }

    /*
     * Status for the current conversation in progress
     */
    private fun handleConversationStatus(data: Map<String, Any>) {
        // All three fields are required. If any is missing or has another type, the method returns
        // before logging or forwarding anything.
        val issueId = data["latestIssueId"] as? String ?: return
        val publishId = data["latestIssuePublishId"] as? String ?: return
        val conversationOpen = data["open"] as? Boolean ?: return

        HSLogger.d(TAG, "Conversation status received")
        WozNativeHelper.safeExistingConversationStatusChanged(issueId, publishId, conversationOpen)
    }
}
