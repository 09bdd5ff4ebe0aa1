/*
 * Drives PatchManager end to end against a MockWebServer on loopback, the way the native side
 * would. Each test serves a table of contents and file bodies, calls setup and then patch, and
 * waits for the results. It then checks the native callback log and the client directory. The
 * dispatcher records every requested path and answers from the served map, so a test can replace a
 * route between patches and check exactly which files a later patch fetched. Network state is
 * faked by calling the registered ConnectivityManager callbacks directly.
 */
package com.meldelix.manager

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.meldelix.TestSupport.nativeCalls
import com.meldelix.TestSupport.startApp
import com.meldelix.TestSupport.waitFor
import com.meldelix.helper.WozContextHelper
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The asset updater as the native side drives it: setup, patch, cancel, against a local server. */
@RunWith(RobolectricTestRunner::class)
class PatchManagerTest {

    private val server = MockWebServer()
    /**
     * Maps each encoded path to a factory that is invoked on every request. This lets a response
     * block, or be replaced between patches. It is concurrent because the server's threads read it
     * while the test thread writes it.
     */
    private val served = ConcurrentHashMap<String, () -> MockResponse>()
    /**
     * Keeps every path in arrival order, including those answered with 404. The server's threads
     * append to it while the test reads and clears it.
     */
    private val requested = CopyOnWriteArrayList<String>()

    @Before
    fun startServerAndApp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.url.encodedPath
                requested += path
                // Unknown paths get a 404 instead of an exception, so an unexpected fetch fails
                // that download and still shows up in requested.
                return served[path]?.invoke() ?: MockResponse.Builder().code(404).build()
            }
        }
        // Port 0 lets the system pick a free port, and setUpPatch builds its URLs from
        // server.port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        startApp()
    }

    @After
    fun stopServer() {
        // Any running session is cancelled before the server goes away.
        PatchManager.cancel()
        server.close()
    }

    @Test
    fun tocWithTwoFilesIsDownloadedAndInstalled() {
        val dir = setUpPatch("job", "a.txt" to "first file", "dir/b.txt" to "second file")
        setNetwork(true)

        // The true result only means a session started; its outcome arrives later as native calls,
        // hence waitFor.
        assertTrue(PatchManager.patch())

        assertTrue(waitFor { "nativeOnPatchingComplete()" in nativeCalls() })
        assertEquals("first file", File(dir, "a.txt").readText())
        assertEquals("second file", File(dir, "dir/b.txt").readText())
        assertTrue(File(dir, "main.toc").exists())
        // The last progress report is three of three, one more than the two files listed in the
        // table of contents.
        assertEquals("nativeOnPatchingProgress(3, 3)", nativeCalls().last { it.startsWith("nativeOnPatchingProgress") })
        // After completion, no entry with the _zfp suffix is left anywhere under the client
        // directory.
        assertTrue(dir.walk().none { it.name.endsWith("_zfp") })
    }

    @Test
    fun laterPatchFetchesOnlyFilesWhoseMd5DiffersAndDropsObsoleteOnes() {
        // a.txt is served with other bytes of the same size than the table of contents names:
        // the download is installed as it is, and fetched again by every later patch
        val dir = setUpPatch("md5", "a.txt" to "aaaa", "b.txt" to "bbbb")
        // Replaces the route that setUpPatch registered. The bytes keep length 4, but their MD5 no
        // longer matches the one listed for a.txt.
        serve("/cdn/a.txt", "xxxx")
        setNetwork(true)
        assertTrue(PatchManager.patch())
        assertTrue(waitFor { nativeCalls().count { it == "nativeOnPatchingComplete()" } == 1 })
        assertEquals("xxxx", File(dir, "a.txt").readText())
        // old.txt is not named in the table of contents, so the next patch should remove it.
        File(dir, "old.txt").writeText("obsolete")
        // Clearing the list means only the second patch's fetches are compared below.
        requested.clear()

        assertTrue(PatchManager.patch())

        assertTrue(waitFor { nativeCalls().count { it == "nativeOnPatchingComplete()" } == 2 })
        // b.txt still matches its MD5 and is skipped. a.txt holds xxxx, whose MD5 differs from the
        // listed one, so it is fetched again.
        assertEquals(listOf("/cdn/main.toc", "/cdn/a.txt"), requested)
        assertEquals("bbbb", File(dir, "b.txt").readText())
        assertFalse(File(dir, "old.txt").exists())
    }

    @Test
    fun laterPatchKeepsTheFilesOfAnUnchangedNestedToc() {
        // The only top-level entry is a nested table of contents. Its one line names c.txt
        // relative to sub/, so the file is served under /cdn/sub/.
        val dir = setUpPatch("nested", "sub/n.toc" to "${md5("cccc")}\tc.txt\t4")
        serve("/cdn/sub/c.txt", "cccc")
        setNetwork(true)
        assertTrue(PatchManager.patch())
        assertTrue(waitFor { nativeCalls().count { it == "nativeOnPatchingComplete()" } == 1 })
        requested.clear()

        assertTrue(PatchManager.patch())

        assertTrue(waitFor { nativeCalls().count { it == "nativeOnPatchingComplete()" } == 2 })
        // The nested table is unchanged, so neither it nor c.txt is requested again.
        assertEquals(listOf("/cdn/main.toc"), requested)
        assertEquals("cccc", File(dir, "sub/c.txt").readText())
    }

    @Test
    fun httpErrorCancelsTheSessionAndALaterPatchInstalls() {
        val dir = setUpPatch("http", "a.txt" to "first file", "b.txt" to "second file")
        // Every request for b.txt fails with a server error.
        served["/cdn/b.txt"] = { MockResponse.Builder().code(500).build() }
        setNetwork(true)

        assertTrue(PatchManager.patch())

        assertTrue(waitFor { "nativeOnPatchingCancelled()" in nativeCalls() })
        // b.txt is asked for three times in total before the session gives up.
        assertEquals(3, requested.count { it == "/cdn/b.txt" })
        assertFalse("nativeOnPatchingComplete()" in nativeCalls())
        // Even a.txt, which downloaded fine, is not left installed after the cancel.
        assertTrue(dir.walk().none { it.isFile })

        // Repairs the route. The next patch is accepted because the failed session has ended.
        serve("/cdn/b.txt", "second file")
        assertTrue(PatchManager.patch())
        assertTrue(waitFor { "nativeOnPatchingComplete()" in nativeCalls() })
        assertEquals("second file", File(dir, "b.txt").readText())
    }

    @Test
    fun cancelInTheMiddleEndsTheSessionOnceAndANewPatchCompletes() {
        val dir = setUpPatch("cancel", "a.txt" to "first file", "slow.txt" to "slow file")
        val asked = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Signals when the slow file is requested, then holds this server thread for up to 10 s
        // until release.
        served["/cdn/slow.txt"] = {
            asked.countDown()
            release.await(10, TimeUnit.SECONDS)
            MockResponse.Builder().body("slow file").build()
        }
        setNetwork(true)
        assertTrue(PatchManager.patch())
        assertTrue(asked.await(10, TimeUnit.SECONDS))
        // While a download is still in flight, patch returns false.
        assertFalse("a second patch is refused while one runs", PatchManager.patch())

        PatchManager.cancel()
        // Cancel and a new patch happen before the slow response is released, so the new session
        // runs while the old request is still open.
        assertTrue(PatchManager.patch())
        release.countDown()

        assertTrue(waitFor { "nativeOnPatchingComplete()" in nativeCalls() })
        // The cancel is reported once, even with the old session's request still pending.
        assertEquals(1, nativeCalls().count { it == "nativeOnPatchingCancelled()" })
        assertEquals("slow file", File(dir, "slow.txt").readText())
    }

    @Test
    fun noNetworkCancelsAfterTheWaitAndALaterPatchWaitsForTheNetwork() {
        val dir = setUpPatch("offline", "a.txt" to "first file", "b.txt" to "second file")
        // Reports the network as lost, so no capabilities are set for it.
        setNetwork(false)

        assertTrue(PatchManager.patch())

        // ConnectionManager waits 90 seconds for a network
        assertTrue(waitUntil(100) { "nativeOnPatchingCancelled()" in nativeCalls() })
        // Nothing is fetched while offline, not even the table of contents.
        assertTrue(requested.isEmpty())
        // This patch is started while still offline; it proceeds once the network comes up.
        assertTrue(PatchManager.patch())
        setNetwork(true)
        assertTrue(waitFor { "nativeOnPatchingComplete()" in nativeCalls() })
        assertEquals("second file", File(dir, "b.txt").readText())
    }

    /** Serves a table of contents listing the files, and the files; calls setup; returns the client dir. */
    private fun setUpPatch(clientPath: String, vararg files: Pair<String, String>): File {
        // Each line is md5, path and length separated by tabs. text.length counts chars, which
        // equals the byte length only for the ASCII bodies used here.
        serve("/cdn/main.toc", files.joinToString("\n") { (path, text) -> "${md5(text)}\t$path\t${text.length}" })
        files.forEach { (path, text) -> serve("/cdn/$path", text) }
        val cdn = "http://127.0.0.1:${server.port}/cdn/"
        // The arguments are the table's URL, the client path under filesDir, and the base URL that
        // file paths are resolved against.
        PatchManager.setup(cdn + "main.toc", clientPath, cdn)
        return File(WozContextHelper.getApplicationContext().filesDir, clientPath)
    }

    private fun serve(path: String, body: String) {
        served[path] = { MockResponse.Builder().body(body).build() }
    }

    /**
     * Gives lowercase hex, two digits per byte, so 16 bytes become 32 characters.
     */
    private fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Sets ConnectionManager's view: a validated network comes up, or it is lost. */
    private fun setNetwork(up: Boolean) {
        val cm = WozContextHelper.getApplicationContext().getSystemService(ConnectivityManager::class.java)
        val network = ShadowNetwork.newInstance(7007)
        // Only a network coming up gets INTERNET and VALIDATED capabilities; a lost one is
        // reported without any.
        if (up) {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(cm).setNetworkCapabilities(network, caps)
        }
        // Only callbacks registered at this point are told, so this runs after setUpPatch in every
        // test.
        shadowOf(cm).networkCallbacks.forEach { if (up) it.onAvailable(network) else it.onLost(network) }
    }

    private fun waitUntil(seconds: Int, condition: () -> Boolean): Boolean {
        // The division is integer division, so any value below 10 makes zero attempts and returns
        // false.
        repeat(seconds / 10) { if (waitFor(condition)) return true }
        return false
    }
}
