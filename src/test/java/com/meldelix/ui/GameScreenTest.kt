/*
 * Covers WozMainActivity's screen handling. One test checks that the font scale is forced to 1,
 * that the splash blocks drawing until the game-ready signal, that the game fragment survives a
 * stop and restart, and that back goes to the GL view without finishing the activity. The other
 * test checks that a second launcher copy that is not task root finishes itself, while the first
 * copy keeps serving native calls such as auto-lock.
 */
package com.meldelix.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager
import com.meldelix.TestSupport
import com.meldelix.TestSupport.gameFragmentShown
import com.meldelix.utils.AppUtils
import com.meldelix.wizardofoz.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GameScreenTest {

    @Test
    fun splashHoldsUntilGameReadyAndTheGameFragmentOutlivesAResume() {
        // The system font scale is set to 1.5 before start, yet the activity's configuration must
        // show 1, so the app overrides it.
        RuntimeEnvironment.setFontScale(1.5f)
        val controller = TestSupport.startApp()
        val activity = controller.get()
        assertEquals(1f, activity.resources.configuration.fontScale)

        // The splash screen cancels each draw until the native side says the game is ready.
        val content = activity.findViewById<View>(android.R.id.content)
        // dispatchOnPreDraw returns true when a listener cancels the draw.
        assertTrue(content.viewTreeObserver.dispatchOnPreDraw())
        // The ready signal comes from a plain thread, as a native call would, and it only lands
        // once the main looper is idled.
        Thread { WozMainActivity.onGameReady() }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(content.viewTreeObserver.dispatchOnPreDraw())

        val game = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        // A full trip to the background and back must keep the same fragment instance, not a
        // recreated one.
        controller.pause().stop().restart().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(gameFragmentShown(activity))
        assertSame(game, activity.supportFragmentManager.findFragmentById(R.id.fragment_container))

        // Back is handed to the GL view as a key-down and key-up pair, seen in its log, and it
        // must not finish the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        val glLog = ShadowLog.getLogsForTag("Cocos2dxGLSurfaceView").map { it.msg }
        assertEquals(listOf("back key down", "back key up"), glLog)
        assertFalse(activity.isFinishing)
        controller.pause().stop().destroy()
    }

    @Test
    fun aSecondCopyFromTheLauncherFinishesItself() {
        val first = TestSupport.startApp()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val second = Robolectric.buildActivity(WozMainActivity::class.java, launch)
        // Task root is set to false before create, so the check inside onCreate sees a second copy
        // and finishes it.
        shadowOf(second.get()).setIsTaskRoot(false)
        second.create()
        assertTrue(second.get().isFinishing)
        second.destroy()

        // The first copy still serves the native side: auto-lock reaches its window.
        Thread { AppUtils.setAutoLockActive(true) }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        // A cleared FLAG_KEEP_SCREEN_ON means auto-lock is active on the first copy's window.
        assertEquals(0, first.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        first.pause().stop().destroy()
    }
}
