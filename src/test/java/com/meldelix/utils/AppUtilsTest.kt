/*
 * Calls AppUtils from a worker thread, as the native side does, and reads the results through
 * Robolectric's shadows. Results are the started intents, the window flags, the package manager
 * and the WebViewActivity that is built. Each test starts the app through the lazy app property in
 * setUp, and tearDown turns activity checking back off before destroying it. Tests that need
 * intent resolution call handled first to register a VIEW handler for a scheme. The exit test
 * swaps in a security manager for one call and restores it.
 */
package com.meldelix.utils

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import com.meldelix.TestSupport
import com.meldelix.TestSupport.nativeCalls
import com.meldelix.core.activity.WebViewActivity
import com.meldelix.ui.WozMainActivity
import java.io.File
import java.security.Permission
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class AppUtilsTest {

    /**
     * Lazy so that setUp decides when the app starts. Each test gets its own instance because
     * JUnit creates a new test object for every test.
     */
    private val app by lazy { TestSupport.startApp() }
    private val activity: WozMainActivity get() = app.get()

    @Before
    fun setUp() {
        app
    }

    @After
    fun tearDown() {
        // handled may have turned activity checking on. It is turned off before teardown so that
        // the destroy calls are not affected.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        app.pause().stop().destroy()
    }

    /**
     * Returns whatever the call returned, once its posted UI work has run. The unchecked cast
     * returns null when the call never set a result.
     */
    private fun <T> fromNative(call: () -> T): T {
        var result: T? = null
        Thread { result = call() }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /**
     * Robolectric removes the intent it returns, so each call sees the next started activity or
     * null.
     */
    private fun nextStarted(): Intent? = shadowOf(activity).nextStartedActivity

    /** Lets another app's activity answer VIEW links of the [scheme] (Robolectric then refuses the rest). */
    private fun handled(scheme: String) {
        // With activity checking on, starting an intent that no activity resolves fails, and
        // AppUtils sees the failure.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val handler = ComponentName("com.example.$scheme", "com.example.$scheme.Open")
        shadowOf(activity.packageManager).addActivityIfNotPresent(handler)
        shadowOf(activity.packageManager).addIntentFilterForActivity(handler, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    @Test
    fun clipboardLinksOtherAppsAutoLockAndSharing() {
        // An empty clipboard pastes as an empty string, not null.
        assertEquals("", fromNative { AppUtils.pasteFromClipboard() })
        fromNative { AppUtils.copyToClipboard("invite-42") }
        assertEquals("invite-42", fromNative { AppUtils.pasteFromClipboard() })

        // Activity checking is off here, so any URL starts an activity.
        assertTrue(fromNative { AppUtils.openURL("https://example.com/news") })
        assertEquals(Uri.parse("https://example.com/news"), nextStarted()!!.data)

        assertFalse(fromNative { AppUtils.isAppInstalled("com.example.other") })
        assertFalse(fromNative { AppUtils.openApp("com.example.other") })
        val other = ComponentName("com.example.other", "com.example.other.Main")
        // openApp needs an installed package with a MAIN/LAUNCHER activity. Both checks below
        // return false until all three steps are done.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = other.packageName })
        shadowOf(activity.packageManager).addActivityIfNotPresent(other)
        shadowOf(activity.packageManager).addIntentFilterForActivity(
            other, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertTrue(fromNative { AppUtils.isAppInstalled("com.example.other") })
        assertTrue(fromNative { AppUtils.openApp("com.example.other") })
        assertEquals(other, nextStarted()!!.component)

        // false keeps the screen on by setting FLAG_KEEP_SCREEN_ON, and true clears it.
        fromNative { AppUtils.setAutoLockActive(false) }
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        fromNative { AppUtils.setAutoLockActive(true) }
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // With an empty image name, the share is a chooser wrapping a text/plain ACTION_SEND, read
        // from EXTRA_INTENT.
        fromNative { AppUtils.shareContent("join me", "", "") }
        val text = nextStarted()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", text.action to text.type)
        assertEquals("join me", text.getStringExtra(Intent.EXTRA_TEXT))

        File(activity.filesDir, "trophy.png").outputStream().use {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        fromNative { AppUtils.shareContent("my trophy", "trophy.png", "") }
        val image = nextStarted()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/*", image.type)
        val stream = image.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.meldelix.wizardofoz.provider", stream.authority)
        assertTrue(stream.path!!.endsWith("/trophy.png"))
        assertEquals("my trophy", image.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun theStoreOpensInItsAppOrElseOnTheWebAndAnEmptyUrlOpensNothing() {
        // Only https links resolve now, so an intent with any other scheme fails to start.
        handled("https")
        // An empty URL returns false and starts nothing.
        assertFalse(fromNative { AppUtils.openURL("") })
        assertNull(nextStarted())

        // With no market handler, the store opens as the Play web page for the package id.
        assertTrue(fromNative { AppUtils.openAppStore("com.example.game") })
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.game"), nextStarted()!!.data)

        handled("market")
        assertTrue(fromNative { AppUtils.openAppStore("com.example.game") })
        assertEquals(Uri.parse("market://details?id=com.example.game"), nextStarted()!!.data)
    }

    @Test
    fun theWebViewShowsTheUrlAsGivenAndItsCloseTellsTheNativeSide() {
        // An 8x4 PNG is written to the cache directory and passed as the last argument.
        val screenshot = File(activity.cacheDir, "shot.png")
        screenshot.outputStream().use {
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        assertTrue(fromNative { AppUtils.openWebviewForURL("https://example.com/offer", true, false, 0.1f, screenshot.path) })
        val intent = nextStarted()!!
        assertEquals(ComponentName(activity, WebViewActivity::class.java), intent.component)

        // The intent captured from openWebviewForURL is used to build WebViewActivity, as Android
        // would.
        val web = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup()
        val root = web.get().findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, web.get().requestedOrientation)
        assertTrue(root.getChildAt(0) is ImageView)
        val container = root.getChildAt(1) as android.view.ViewGroup
        val metrics = web.get().resources.displayMetrics
        // The web container is 80% of the screen width and truncated to an int. A 1000 px wide
        // screen, for example, gives 800.
        assertEquals((metrics.widthPixels * 0.8f).toInt(), container.layoutParams.width)
        val webView = (0 until container.childCount).map { container.getChildAt(it) }.single { it is WebView } as WebView
        // The URL is loaded exactly as given, with nothing added.
        assertEquals("https://example.com/offer", shadowOf(webView).lastLoadedUrl)

        val close = (0 until container.childCount).map { container.getChildAt(it) }.single { it is ImageView }
        // The close button finishes the activity and tells the native side through
        // nativeForceEndPurchase(false).
        close.performClick()
        assertTrue(web.get().isFinishing)
        assertTrue(nativeCalls().contains("nativeForceEndPurchase(false)"))
        web.pause().stop().destroy()
        // Destroying the web activity deletes the screenshot file it was given.
        assertFalse(screenshot.exists())
    }

    @Test
    fun exitAppFinishesTheTaskAndEndsTheProcess() {
        // The JVM running the tests must not exit: a security manager records and refuses the exit.
        val exits = mutableListOf<Int>()
        val previous = System.getSecurityManager()
        // Every permission check passes, so only the exit is refused.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            // Throwing here stops the JVM from exiting. The exception ends the worker thread
            // inside fromNative, and join still returns.
            override fun checkExit(status: Int) {
                exits += status
                throw SecurityException("exit $status")
            }
        })
        try {
            fromNative { AppUtils.exitApp() }
        } finally {
            // Restored in finally, so later tests run under the previous security manager even if
            // this call throws.
            System.setSecurityManager(previous)
        }
        assertTrue(activity.isFinishing)
        // ShadowProcess records a kill of the app's own process id.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        // Exactly one exit was attempted, with status 0.
        assertEquals(listOf(0), exits)
    }
}
