/*
 * Starts WozMainActivity with the launcher intent and waits until the game fragment is shown and
 * the native side has received its context and game-stats counters. It then sends the game-ready
 * signal and checks that the activity reports the game as ready to show.
 */
package com.meldelix.ui

import android.content.Intent
import android.os.Looper
import com.meldelix.TestSupport.gameFragmentShown
import com.meldelix.TestSupport.nativeCalls
import com.meldelix.TestSupport.waitFor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, as Android starts it from the launcher: also the README's start command, which
 * runs this class with the log printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherStartReachesTheGameFragmentAndTheNativeSide() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // setup runs create, start and resume, as Android does for a launcher start.
        val controller = Robolectric.buildActivity(WozMainActivity::class.java, launch).setup()
        val activity = controller.get()

        assertTrue("the game fragment follows the loading fragment", waitFor { gameFragmentShown(activity) })
        assertTrue("start-up work reaches the native side", waitFor {
            nativeCalls().any { it.startsWith("nativeSetContext(") } &&
                nativeCalls().any { it.startsWith("nativeCounterStats(game_stats") }
        })

        // The ready signal only takes effect once the main looper runs its queued work, so the
        // looper is idled before the check.
        WozMainActivity.onGameReady()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isGameReadyToShow())
        controller.pause().stop().destroy()
    }
}
