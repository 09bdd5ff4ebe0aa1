package com.meldelix.ui

import android.content.Intent
import android.os.Looper
import com.meldelix.wizardofoz.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The app's start, as Android starts it from the launcher: also the README's start command, which
 * runs this class with the log printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherStartReachesTheGameFragmentAndTheNativeSide() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(WozMainActivity::class.java, launch).setup()
        val activity = controller.get()

        val shown = waitFor { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is WozGameFragment }
        assertTrue("the game fragment follows the loading fragment", shown)
        assertTrue("start-up work reaches the native side", waitFor {
            nativeCalls().any { it.startsWith("nativeSetContext(") } &&
                nativeCalls().any { it.startsWith("nativeCounterStats(game_stats") }
        })

        WozMainActivity.onGameReady()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isGameReadyToShow())
        controller.pause().stop().destroy()
    }

    private fun nativeCalls() = ShadowLog.getLogsForTag("NativeGame").map { it.msg }

    private fun waitFor(condition: () -> Boolean): Boolean {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(25)
        }
        return false
    }
}
