/*
 * Drives Cocos2dxContextHelper's static calls against a started activity and checks their effect
 * on insets, system bars, threads, the GL surface view and the soft keyboard. Calls the engine
 * makes off the UI thread go through fromNative. The focus, layout and keyboard calls run directly
 * on the test thread. The activity is taken down at the end.
 */
package org.cocos2dx.lib

import android.graphics.Insets
import android.graphics.Rect
import android.os.Looper
import android.view.DisplayCutout
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.meldelix.TestSupport
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Cocos2dxContextHelperTest {

    /**
     * Runs the call on a new thread and joins it, then idles the main looper so that anything the
     * call posted to the UI thread has run before the next assertion.
     */
    private fun fromNative(call: () -> Unit) {
        Thread(call).apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theEngineReachesTheWindowAndTheGlSurfaceView() {
        val controller = TestSupport.startApp()
        val activity = controller.get()
        val content = activity.findViewById<View>(android.R.id.content)

        // Safe insets follow the window's cutout, and fall back to zero without one.
        val cutout = DisplayCutout(Insets.of(0, 48, 0, 12), null, Rect(0, 0, 100, 48), null, null)
        content.dispatchApplyWindowInsets(WindowInsets.Builder().setDisplayCutout(cutout).build())
        // Insets.of takes left, top, right, bottom, so the four getters should return 0, 48, 0,
        // 12.
        assertEquals(listOf(0, 48, 0, 12), listOf(Cocos2dxContextHelper.getSafeInsetLeft(), Cocos2dxContextHelper.getSafeInsetTop(),
            Cocos2dxContextHelper.getSafeInsetRight(), Cocos2dxContextHelper.getSafeInsetBottom()))
        content.dispatchApplyWindowInsets(WindowInsets.Builder().build())
        assertEquals(0, Cocos2dxContextHelper.getSafeInsetTop())

        val bars = activity.window.insetsController!!
        fromNative { Cocos2dxContextHelper.hideVirtualButton() }
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.systemBarsBehavior)

        val threads = mutableListOf<String>()
        // There is one count for each runnable. Idling the main looper does not drive the GL
        // thread, so the test waits on the latch for up to 5 seconds.
        val ran = CountDownLatch(2)
        fromNative {
            Cocos2dxContextHelper.runOnUiThread(Runnable { threads += Thread.currentThread().name; ran.countDown() })
            Cocos2dxContextHelper.runOnGLThread(Runnable { threads += Thread.currentThread().name; ran.countDown() })
        }
        assertTrue(ran.await(5, TimeUnit.SECONDS))
        assertTrue(threads.contains(Looper.getMainLooper().thread.name))
        // GLSurfaceView names its render thread starting with "GLThread".
        assertTrue(threads.any { it.startsWith("GLThread") })

        val surface = activity.findViewById<Cocos2dxGLSurfaceView>(com.meldelix.wizardofoz.R.id.cocos2dxGLSurfaceView)
        val editBox = activity.findViewById<EditText>(com.meldelix.wizardofoz.R.id.cocos2dxEditBox)
        // The engine makes these calls on the UI thread.
        editBox.requestFocus()
        Cocos2dxContextHelper.requestFocusForSurfaceView()
        assertTrue(surface.isFocused)
        // Checked false first, so the true below comes from requestLayoutForSurfaceView.
        assertFalse(surface.isLayoutRequested)
        Cocos2dxContextHelper.requestLayoutForSurfaceView()
        assertTrue(surface.isLayoutRequested)

        val imm = shadowOf(activity.getSystemService(InputMethodManager::class.java))
        // Showing the keyboard is expected to leave focus on the edit box rather than on the
        // surface.
        Cocos2dxContextHelper.setSoftKeyboardShownForSurfaceView(true)
        assertTrue(imm.isSoftInputVisible)
        assertTrue(editBox.isFocused)
        Cocos2dxContextHelper.setSoftKeyboardShownForSurfaceView(false)
        assertFalse(imm.isSoftInputVisible)
        controller.pause().stop().destroy()
    }
}
