package com.meldelix.lh

import com.meldelix.TestSupport.nativeCalls
import com.meldelix.TestSupport.startApp
import com.meldelix.TestSupport.waitFor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The native side's Java HTTP request: it is sent through the request queue and curl, and its result comes back to native. */
@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {

    @Test
    fun submittedRequestGoesThroughCurlAndIsAnswered() {
        val app = startApp().get().applicationContext
        NetworkManager.initialize(app) // as the older host's start-up did
        // 7 is native's request id. The completion carries it back so native can match the answer.
        NetworkManager.submit(7, "http://localhost:8089/older", "GET", HashMap(), "")

        // The request reaches curl with its URL and method as given.
        assertTrue(waitFor { nativeCalls().any { it.startsWith("nativeHttpCurlRequest(0, false, http://localhost:8089/older, GET") } })
        // Only the id is checked on completion, so the test holds whatever the request's outcome.
        assertTrue(waitFor { nativeCalls().any { it.startsWith("nativeOnHttpRequestComplete(7, ") } })
    }

    @Test
    fun deleteWithABodyIsSentWithItsBody() {
        val app = startApp().get().applicationContext
        NetworkManager.initialize(app)
        // A DELETE keeps its body, which follows the method in the curl call.
        NetworkManager.submit(8, "http://localhost:8089/older/item", "DELETE", HashMap(), "id=5")

        assertTrue(waitFor { nativeCalls().any { it.startsWith("nativeHttpCurlRequest(0, false, http://localhost:8089/older/item, DELETE, id=5") } })
        assertTrue(waitFor { nativeCalls().any { it.startsWith("nativeOnHttpRequestComplete(8, ") } })
    }
}
