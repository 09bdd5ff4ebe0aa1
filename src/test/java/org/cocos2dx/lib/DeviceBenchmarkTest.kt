/*
 * Checks the device rating reported to the native side, built from hardware facts the test plants
 * through Robolectric shadows and a fake GL10. The estimate is cached in a static field, so
 * forgetEstimate clears it by reflection before each rating and again after the second test. The
 * first test follows the full report through the recorded native calls. The second checks a
 * low-RAM device and the rank comparison.
 */
package org.cocos2dx.lib

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import com.meldelix.TestSupport.nativeCalls
import com.meldelix.TestSupport.startApp
import com.meldelix.TestSupport.waitFor
import java.lang.reflect.Proxy
import javax.microedition.khronos.opengles.GL10
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowStatFs

/** The device rating the native game asks for, from the facts of a device the test describes. */
@RunWith(RobolectricTestRunner::class)
class DeviceBenchmarkTest {

    /**
     * The proxy answers any call by its first argument: GL_VENDOR gives the vendor, GL_RENDERER
     * gives the renderer, and anything else, or no argument, gives a fixed version string.
     */
    private fun gl(vendor: String, renderer: String) = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, args ->
        when (args?.get(0)) { GL10.GL_VENDOR -> vendor; GL10.GL_RENDERER -> renderer; else -> "OpenGL ES 3.2" }
    } as GL10

    private fun activityManager() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)

    /** The estimate is kept for the process; each test rates its own device. */
    private fun forgetEstimate() = DeviceBenchmark::class.java.getDeclaredField("cachedDeviceRating").run {
        // The receiver is null because the field is static. Writing null drops the cached rating.
        isAccessible = true
        set(null, null)
    }

    @Test
    fun collectDeviceRatingInfoSendsTheFactsAndTheRating() {
        startApp()
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a", "armeabi-v7a"))
        ShadowBuild.setSystemOnChipManufacturer("QTI")
        ShadowBuild.setSystemOnChipModel("SM8550")
        activityManager().setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 24L shl 30; availMem = 10L shl 30 })
        // The block count is 256 GiB divided by the shadow's block size, with no blocks free or
        // available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (256L shl 30).div(ShadowStatFs.BLOCK_SIZE).toInt(), 0, 0)
        // The first surface saves the GPU strings; a later one does not replace them.
        val fragment = Cocos2dxContextHelper.getGameFragment()!!
        fragment.onSurfaceCreated(gl("Samsung", "Xclipse 920"))
        fragment.onSurfaceCreated(gl("ARM", "Mali-G78"))
        assertEquals("Xclipse 920", DeviceBenchmark.getSharedPref(fragment.requireContext()).getString(DeviceHardwareInfo.GPU_MODEL, null))
        forgetEstimate()

        // The report arrives later, so waitFor polls the recorded native calls until it appears.
        DeviceBenchmark.collectDeviceRatingInfo()

        assertTrue(waitFor { nativeCalls().any { it.startsWith("logDeviceInfoStat(") } })
        val stat = nativeCalls().single { it.startsWith("logDeviceInfoStat(") }
        assertTrue(stat, stat.startsWith("logDeviceInfoStat(15, "))
        assertTrue(stat, stat.contains(", 24.00GB_0.00GB:256.00GB, Excellent_"))
        assertTrue(stat, stat.endsWith(", robolectric:robolectric, device)"))
        assertEquals("Samsung", DeviceHardwareInfo.getGpuVendor())
        assertEquals("VANILLA_ICE_CREAM", DeviceSystemInfo.codeName)
        // True for the device's own rating, so equal ranks pass.
        assertTrue(DeviceBenchmark.isDeviceRatingGreaterThan("Excellent"))
    }

    @Test
    fun androidGoIsRatedPoorAndComparedByRank() {
        startApp()
        activityManager().setIsLowRamDevice(true)
        forgetEstimate()

        assertEquals("Poor", DeviceBenchmark.getDeviceRatingEstimated())
        // Garbage ranks below Poor. Poor passes against itself, and Fair, which ranks above it,
        // does not.
        assertTrue(DeviceBenchmark.isDeviceRatingGreaterThan("Garbage"))
        assertTrue(DeviceBenchmark.isDeviceRatingGreaterThan("Poor"))
        assertFalse(DeviceBenchmark.isDeviceRatingGreaterThan("Fair"))
        // A label that is not one of the ratings counts as Unknown, which every known rating passes.
        assertTrue(DeviceBenchmark.isDeviceRatingGreaterThan("excellent"))
        // Cleared so the cached Poor does not carry into other tests in the same process.
        forgetEstimate()
    }
}
