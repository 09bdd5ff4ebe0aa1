/*
 * Follows the Helpshift support bridge through install, login and logout, settings, push handling,
 * the support screens and the SDK's events. HelpshiftStandIn records what the bridge hands the SDK
 * and can fire SDK events. It is reset first so the install done by WozGameFragment is seen fresh.
 * registerSupportDelegates is called before any event is fired. The test ends by checking that the
 * native calls caused by those events form one ordered list.
 */
package com.meldelix.manager

import com.helpshift.HelpshiftAuthenticationFailureReason
import com.helpshift.HelpshiftStandIn
import com.meldelix.TestSupport.nativeCalls
import com.meldelix.TestSupport.startApp
import com.meldelix.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpshiftManagerTest {

    @Test
    fun supportCallsReachTheSdkAndItsEventsReachTheNativeSide() {
        HelpshiftStandIn.reset()
        val controller = startApp()
        assertTrue(waitFor { HelpshiftStandIn.isInstalled() }) // WozGameFragment installs it
        // The install config carries exactly these three keys, with runtimeVersion empty.
        assertEquals(mapOf("sdkType" to "cocos2dx", "pluginVersion" to "5.5.1", "runtimeVersion" to ""),
            HelpshiftStandIn.getInstallConfig())
        HelpshiftManager.registerSupportDelegates()

        HelpshiftManager.login("", "Dorothy", "dorothy@example.com") // an empty id is passed on as given
        assertEquals(mapOf("userId" to "", "userName" to "Dorothy", "userEmail" to "dorothy@example.com"),
            HelpshiftStandIn.getLoginData())
        HelpshiftManager.logout()
        // Logout clears the login data the SDK holds.
        assertNull(HelpshiftStandIn.getLoginData())
        HelpshiftManager.setLanguage("fr")
        HelpshiftManager.leaveBreadCrumb("opened store")
        HelpshiftManager.registerDeviceToken("push-token")
        HelpshiftManager.handlePush(hashMapOf("origin" to "helpshift", "issue_id" to "7"))
        assertEquals("fr", HelpshiftStandIn.getLanguage())
        assertEquals(listOf("opened store"), HelpshiftStandIn.getBreadCrumbs())
        assertEquals("push-token", HelpshiftStandIn.getPushToken())
        assertEquals(listOf(mapOf("origin" to "helpshift", "issue_id" to "7")), HelpshiftStandIn.getHandledPushes())

        HelpshiftManager.showConversation()
        assertEquals("conversation", HelpshiftStandIn.getShownScreen())
        HelpshiftManager.showFAQs(hashMapOf("fullPrivacy" to true))
        // The map given to showFAQs reaches the SDK unchanged as the shown config.
        assertEquals(mapOf<String, Any>("fullPrivacy" to true), HelpshiftStandIn.getShownConfig())
        HelpshiftManager.showFAQSection("section-3")
        assertEquals("section-3", HelpshiftStandIn.getShownPublishId())
        HelpshiftManager.showSingleFAQ("faq-9", hashMapOf("tags" to "vip"))
        assertEquals("singleFaq", HelpshiftStandIn.getShownScreen())
        assertEquals("faq-9", HelpshiftStandIn.getShownPublishId())

        HelpshiftStandIn.setUnreadCount(3)
        // The unread count set above is reported to native as didReceiveNotification(3).
        HelpshiftManager.requestUnreadMessageCount()
        HelpshiftStandIn.fireEvent("messageAdd", mapOf("type" to "text", "body" to "Thanks!"))
        HelpshiftStandIn.fireEvent("conversationStatus",
            mapOf("latestIssueId" to "11", "latestIssuePublishId" to "22", "open" to true))
        // This reason is expected to reach native as authenticationFailed(1).
        HelpshiftStandIn.fireAuthenticationFailure(HelpshiftAuthenticationFailureReason.INVALID_AUTH_TOKEN)
        HelpshiftStandIn.closeSession()
        // The session end comes last, so the full list is compared only after it arrives.
        assertTrue(waitFor { "helpshiftSessionEnded()" in nativeCalls() })
        val told = listOf("helpshiftSessionBegan()", "didReceiveNotification(3)", "userRepliedToConversation(Thanks!)",
            "existingConversationStatusChanged(11, 22, true)", "authenticationFailed(1)", "helpshiftSessionEnded()")
        // Filtering by these call names keeps unrelated native calls out, while still catching
        // repeats or extra calls with the same names.
        val names = told.map { it.substringBefore("(") }
        assertEquals(told, nativeCalls().filter { it.substringBefore("(") in names })
        controller.pause().stop().destroy()
    }
}
