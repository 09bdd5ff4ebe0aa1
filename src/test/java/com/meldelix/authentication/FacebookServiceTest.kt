/*
 * Starts the app so WozGameFragment brings up both Facebook services, then drives login, logout
 * and requests. It checks the token values returned and the calls logged for the native side.
 * FacebookStandIn sets what the next login or request yields; where nothing was set, the test
 * expects a cancel.
 */
package com.meldelix.authentication

import com.facebook.AccessToken
import com.facebook.FacebookStandIn
import com.meldelix.TestSupport.nativeCalls
import com.meldelix.TestSupport.startApp
import com.meldelix.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.concurrent.TimeUnit

/** Both Facebook services as WozGameFragment starts them: this one and com.meldelix.service.FacebookService. */
@RunWith(RobolectricTestRunner::class)
class FacebookServiceTest {

    private val permissions = arrayOf("public_profile", "user_friends")

    @Test
    fun loginLogoutAndRequestsReachTheNativeSideThroughBothServices() {
        val controller = startApp()
        assertTrue(waitFor { FacebookService.getInstance() != null })
        // Logging out first drops any token left from start-up, so the next login runs as a real
        // login rather than a refresh.
        FacebookService.logout()

        FacebookService.login(permissions) // the player cancels
        assertTrue(waitFor { "nativeOnFBConnectionLoginCancel()" in nativeCalls() })
        assertTrue("nativeOnLoginCancel()" in nativeCalls())
        assertEquals("", FacebookService.getToken())

        FacebookStandIn.setNextLoginUser("token-1", "fb-user-1", null)
        FacebookService.login(permissions)
        assertTrue(waitFor { "nativeOnFBConnectionLoginSuccess()" in nativeCalls() })
        assertTrue("nativeOnLoginSuccess()" in nativeCalls())
        assertTrue("nativeOnFBAccessTokenChanged()" in nativeCalls())
        assertEquals("token-1", FacebookService.getToken())
        assertEquals("fb-user-1", FacebookService.getUid())
        assertEquals(permissions.toList(), FacebookService.getGrantedPermissions().toList())
        // The login is expected to carry an expiry 60 days from now, in seconds, and the check
        // allows up to 5 seconds of difference.
        val expectedExpiry = (System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)) / 1000
        assertTrue(Math.abs(FacebookService.getExpires() - expectedExpiry) < 5)

        // Earlier token-change reports are counted so the check can show that logout adds exactly
        // one.
        val tokenChanges = nativeCalls().count { it == "nativeOnFBAccessTokenChanged()" }
        FacebookService.logout()
        assertEquals("", FacebookService.getToken())
        assertEquals(0L, FacebookService.getExpires())
        assertEquals(tokenChanges + 1, nativeCalls().count { it == "nativeOnFBAccessTokenChanged()" })

        // Only the app request is primed to succeed, and its success report carries 3, the number
        // of ids passed. The invite request that follows has nothing primed and is expected to
        // report a cancel.
        FacebookStandIn.setNextRequestSent()
        com.meldelix.service.FacebookService.sendAppRequest(arrayOf("f1", "f2", "f3"), "Come play", "Help")
        assertTrue(waitFor { "nativeOnFBConnectionRequestSuccess(3)" in nativeCalls() })
        com.meldelix.service.FacebookService.sendAppInviteRequest("Join us", "Invite") // the player cancels
        assertTrue(waitFor { "nativeOnFBConnectionRequestCancel()" in nativeCalls() })
        controller.pause().stop().destroy()
    }

    @Test
    fun anExpiredTokenFallsBackToAFreshLoginWhileAValidOneIsOnlyRefreshed() {
        val controller = startApp()
        assertTrue(waitFor { FacebookService.getInstance() != null })
        val past = Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))
        // The current token expired a day ago, so the next login must go through and take the
        // primed token-2.
        AccessToken.setCurrentAccessToken(AccessToken("stale", "fb-user-0", listOf("public_profile"), past, past))

        FacebookStandIn.setNextLoginUser("token-2", "fb-user-2", null)
        FacebookService.login(permissions)
        assertTrue(waitFor { FacebookService.getToken() == "token-2" })
        assertTrue(waitFor { "nativeOnLoginSuccess()" in nativeCalls() })

        val successes = nativeCalls().count { it == "nativeOnLoginSuccess()" }
        FacebookService.login(permissions) // a valid token: refreshed, no new login
        // With a valid token, no login is left pending, yet the native side must still receive
        // another success report.
        assertFalse(FacebookStandIn.hasPendingLogin())
        assertTrue(waitFor { nativeCalls().count { it == "nativeOnLoginSuccess()" } > successes })
        assertEquals("fb-user-2", FacebookService.getUid())
        FacebookService.logout()
        controller.pause().stop().destroy()
    }
}
