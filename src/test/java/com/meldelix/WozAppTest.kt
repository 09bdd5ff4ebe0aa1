package com.meldelix

import com.google.firebase.remoteconfig.RemoteConfigStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WozAppTest {

    /**
     * Runs WozApp's own remote-config step again on the application Robolectric created (its
     * onCreate already ran it before the test, when nothing was staged). The step is private, so it
     * is reached by reflection rather than by creating a second WozApp.
     */
    private fun runRemoteConfigStep() {
        WozApp::class.java.getDeclaredMethod("initFirebaseRemoteConfig").apply { isAccessible = true }
            .invoke(RuntimeEnvironment.getApplication())
    }

    @After
    fun forgetRemoteConfig() {
        // Reset and re-run, so the next test sees the flag as onCreate left it with nothing
        // staged.
        RemoteConfigStandIn.reset()
        runRemoteConfigStep()
    }

    @Test
    fun nativeLoadV2FlagAnswersFromTheActivatedLiveValueElseTheDefault() {
        RemoteConfigStandIn.reset()
        runRemoteConfigStep()
        // With no defaults and nothing fetched, the flag answers false.
        assertFalse(WozApp.isEnableNativeLoadV2())
        // The step applies a one-hour minimum fetch interval.
        assertEquals(3600L, RemoteConfigStandIn.getConfigSettings().minimumFetchIntervalInSeconds)

        // Only the live key counts: its default turns the flag on, and the staged staging key is
        // ignored.
        RemoteConfigStandIn.setDefault("enable_native_load_v6_live", true)
        RemoteConfigStandIn.stageFetchedValue("enable_native_load_v2_staging", false) // not this build's key
        runRemoteConfigStep()
        assertTrue(WozApp.isEnableNativeLoadV2())

        // A fetched value takes precedence over the default.
        RemoteConfigStandIn.stageFetchedValue("enable_native_load_v6_live", false)
        runRemoteConfigStep()
        assertFalse(WozApp.isEnableNativeLoadV2())
    }
}
