package com.meldelix.manager

import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.LaunchCrashTracker
import com.meldelix.TestSupport.startApp
import com.meldelix.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Crash-report calls native makes before Bugsnag starts, and how they are handed on once it does.
 */
@RunWith(RobolectricTestRunner::class)
class CrashReportManagerTest {

    @Test
    fun queuedContextReachesBugsnagInOrderOnceTheGameFragmentStartedIt() {
        // The tests share one process: forget a Bugsnag client an earlier test started, so this
        // run starts from "not started yet" as a fresh app does.
        Bugsnag::class.java.getDeclaredField("client").apply { isAccessible = true }.set(null, null)

        // The native side reports before the crash reporter is up: all of this is queued...
        CrashReportManager.leaveBreadcrumb("crash-A")
        // Passing false keeps this crumb out, so it never reaches Bugsnag.
        CrashReportManager.leaveBreadcrumb("crash-dropped", false)
        CrashReportManager.leaveBreadcrumb("crash-B")
        CrashReportManager.setMetadata("game", "level", "2")
        // A second value for the same section and key replaces the first, so 3 is expected.
        CrashReportManager.setMetadata("game", "level", "3")
        CrashReportManager.setUserName("player-1")
        // Queued too: once handed on, it must end Bugsnag's launch period.
        CrashReportManager.setLoadComplete()

        // ...until WozGameFragment starts Bugsnag; the next call hands the queue on first.
        val controller = startApp()
        assertTrue(waitFor { Bugsnag.isStarted() })
        // Still launching here, since the queue is handed on only with the next call.
        assertTrue(launchTracker().isLaunching())
        CrashReportManager.leaveBreadcrumb("crash-C")

        val crumbs = Bugsnag.getBreadcrumbs()
            .filter { it.type == BreadcrumbType.MANUAL && it.message.startsWith("crash-") }
            .map { it.message }
        assertEquals(listOf("crash-A", "crash-B", "crash-C"), crumbs)
        assertEquals("3", Bugsnag.getMetadata("game", "level"))
        assertEquals("player-1", Bugsnag.getUser().id)
        // The handed-on setLoadComplete has ended the launch period.
        assertFalse(launchTracker().isLaunching())
        controller.pause().stop().destroy()
    }

    /**
     * The client keeps its launch tracker private, so it is read by reflection.
     */
    private fun launchTracker() = Bugsnag.getClient().javaClass.getDeclaredField("launchCrashTracker")
        .apply { isAccessible = true }.get(Bugsnag.getClient()) as LaunchCrashTracker
}
