package com.meldelix

import android.content.Intent
import android.os.Looper
import com.meldelix.ui.WozGameFragment
import com.meldelix.ui.WozMainActivity
import com.meldelix.wizardofoz.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** What the tests share: the app started from the launcher, and what reached the native side. */
object TestSupport {

    /** The calls the stand-in native library logged, as "method(arg, ...)". */
    fun nativeCalls(): List<String> = ShadowLog.getLogsForTag("NativeGame").map { it.msg }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    fun waitFor(condition: () -> Boolean): Boolean {
        // 400 rounds with a 25 ms sleep make up the ten seconds. The sleep gives other threads
        // time to post their results.
        repeat(400) {
            // Results from other threads arrive as main-looper tasks, so those tasks are run
            // before each check.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(25)
        }
        return false
    }

    /** Launches WozMainActivity from the launcher and waits until the game fragment is shown. */
    fun startApp(): ActivityController<WozMainActivity> {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(WozMainActivity::class.java, launch).setup()
        // Fails with a message instead of letting a test act on a half-started activity.
        check(waitFor { gameFragmentShown(controller.get()) }) { "the game fragment was not shown" }
        return controller
    }

    fun gameFragmentShown(activity: WozMainActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is WozGameFragment
}
