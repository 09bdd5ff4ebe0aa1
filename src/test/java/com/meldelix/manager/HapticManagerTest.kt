/*
 * Checks the vibrations the haptic bridge plays. The three impact levels map to predefined
 * effects, and default and anticipation haptics map to fixed patterns. Custom haptics are built
 * from JSON segments giving intensity, duration and relative time in seconds. A custom payload is
 * kept under its key so it can be replayed by key alone, and a payload that fails is neither
 * played nor kept. The last test calls the pattern builder directly to check timings and
 * amplitudes together.
 */
package com.meldelix.manager

import android.os.VibrationEffect
import android.os.Vibrator
import android.os.vibrator.PrebakedSegment
import com.meldelix.TestSupport.startApp
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator

/** Haptics the native game plays, as they reach the vibrator. */
@RunWith(RobolectricTestRunner::class)
class HapticManagerTest {

    /** The vibrator shadow keeps the segments of the last effect played; a predefined one has a single segment. */
    private fun lastPredefinedEffect() = ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments")
        .apply { isAccessible = true }.get(null).let { (it as List<*>).single() as PrebakedSegment }.effectId

    @Test
    fun hapticsReachTheVibrator() {
        startApp()
        val vibrator = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator::class.java))

        HapticManager.lightImpactOccurred()
        assertEquals(VibrationEffect.EFFECT_TICK, lastPredefinedEffect())
        HapticManager.mediumImpactOccurred()
        assertEquals(VibrationEffect.EFFECT_CLICK, lastPredefinedEffect())
        HapticManager.heavyImpactOccurred()
        assertEquals(VibrationEffect.EFFECT_HEAVY_CLICK, lastPredefinedEffect())
        HapticManager.playDefaultHaptic()
        // Default haptic: ten entries of 50 ms.
        assertArrayEquals(LongArray(10) { 50 }, vibrator.pattern)
        HapticManager.playAnticipationHaptic()
        // Anticipation: 21 entries alternating 50 and 5 ms, starting and ending on 50.
        assertArrayEquals(LongArray(21) { if (it % 2 == 0) 50 else 5 }, vibrator.pattern)

        HapticManager.playCustomHaptic("""{"key":"test_swell","pattern":[
            {"intensity":0.4,"duration":0.3,"relativeTime":0},{"intensity":0.8,"duration":0.1,"relativeTime":0.1}]}""")
        // Timings are in ms. test_swell spans 0–300 ms and 100–200 ms, which split at 100 and 200
        // into three 100 ms slices.
        assertArrayEquals(longArrayOf(100, 100, 100), vibrator.pattern)
        HapticManager.playCustomHaptic("""{"key":"test_knock","pattern":[
            {"intensity":1.0,"duration":0.05,"relativeTime":0},{"intensity":0.5,"duration":0.2,"relativeTime":0.1}]}""")
        // test_knock runs 0–50 ms, then a 50 ms gap, then 100–300 ms, giving 50, 50 and 200.
        assertArrayEquals(longArrayOf(50, 50, 200), vibrator.pattern)
        HapticManager.playCustomHapticWithHapticKey("test_swell")
        assertArrayEquals(longArrayOf(100, 100, 100), vibrator.pattern)

        // A segment without a duration fails the payload: nothing plays and nothing is kept under its key.
        assertThrows(RuntimeException::class.java) {
            HapticManager.playCustomHaptic("""{"key":"test_broken","pattern":[{"intensity":0.5,"relativeTime":0}]}""")
        }
        HapticManager.playCustomHapticWithHapticKey("test_broken")
        // The pattern is still test_swell's, because test_broken was never stored.
        assertArrayEquals(longArrayOf(100, 100, 100), vibrator.pattern)
    }

    @Test
    fun overlappingSegmentsAddUpToFullStrengthAfterTheFirstStart() {
        val pattern = HapticManager.generateCombinedHapticPattern(JSONArray(
            """[{"intensity":0.8,"duration":0.3,"relativeTime":0.1},{"intensity":0.6,"duration":0.1,"relativeTime":0.2}]"""))

        assertArrayEquals(longArrayOf(100, 100, 100), pattern.timing)
        // Timing starts at the first segment (0.1 s). From 0.1 to 0.2 s only 0.8 plays, so 0.8 ×
        // 255 = 204. From 0.2 to 0.3 s, 0.8 + 0.6 is capped at 255. From 0.3 to 0.4 s only 0.8
        // plays again, giving 204.
        assertArrayEquals(intArrayOf(204, 255, 204), pattern.amplitudes)
    }
}
