/*
 * Checks two social channels the native side drives, under Robolectric. After the app starts,
 * ConfigManager and then SocialNetworkManager are initialized by hand with the activity's context.
 * A Facebook game request must reach native as a success, and anonymous session data written
 * through AnonymousChannel must be readable both from the channel and from UserSessionManager's
 * anonymous session.
 */
package com.meldelix.game

import com.facebook.FacebookStandIn
import com.meldelix.TestSupport.nativeCalls
import com.meldelix.TestSupport.startApp
import com.meldelix.TestSupport.waitFor
import com.meldelix.core.usersession.UserSessionManager
import com.meldelix.core.util.SocialUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The older social channels the native side drives: a Facebook game request, the anonymous account. */
@RunWith(RobolectricTestRunner::class)
class SocialNetworkManagerTest {

    @Test
    fun channelsReachNativeAndKeepTheAccount() {
        val activity = startApp().get()
        ConfigManager.initialize(activity.applicationContext) // as the older host's start-up did
        SocialNetworkManager.initialize(activity.applicationContext, activity)

        FacebookStandIn.setNextRequestSent()
        FacebookChannel.sendAppRequest(arrayOf("u1", "u2"), "Come play", "Invite")
        // The 2 matches the two recipient ids passed to sendAppRequest above.
        assertTrue(waitFor { "nativeOnRequestSuccess(2)" in nativeCalls() })

        AnonymousChannel.updateSessionData("zid-9", "uid-9", "pw", "tok-9", "1999999999")
        assertEquals("zid-9", AnonymousChannel.getZid())
        val session = UserSessionManager.getInstance(activity).getSession(SocialUtil.SNID.Anonymous)
        // The fourth argument of updateSessionData ends up as the session's mToken, so the channel
        // writes through to UserSessionManager.
        assertEquals("tok-9", session.mToken)
    }
}
