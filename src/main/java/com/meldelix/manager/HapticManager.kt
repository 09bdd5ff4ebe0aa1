/*
 * Plays vibrations from fixed presets and from custom patterns sent as JSON. A custom payload
 * passes through parseHapticSegments, toIntensityEvents and toVibrationPattern, which merge timed
 * segments that may overlap into one waveform of durations and amplitudes. The result is cached in
 * keyVibrationMap under the payload's key. Each play path checks the API level first, because
 * waveforms need API 26 and predefined effects need API 29, and then calls playHaptic.
 */
package com.meldelix.manager

import android.os.Build
import android.os.VibrationEffect
import com.meldelix.helper.WozContextHelper
import kotlin.jvm.JvmStatic
import org.cocos2dx.lib.getVibratorService
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object HapticManager {

    /**
     * Only playCustomHaptic fills this and only clearCache empties it. The first pattern stored
     * for a key is kept until the cache is cleared.
     */
    private val keyVibrationMap = mutableMapOf<String, VibrationPatternResult>()

    @JvmStatic
    fun clearCache() {
        keyVibrationMap.clear()
    }

    data class HapticSegment(
        val intensity: Int,          // 강도 (0~255)
        val durationMs: Long,        // 지속 시간(ms)
        val startOffsetMs: Long,     // 시작 시간(ms)
    )

    /**
     * Ordering compares only timeMs. Sorting is stable, so events at the same time keep their list
     * order.
     */
    data class IntensityEvent(
        val timeMs: Long,
        val intensityChange: Int
    ) : Comparable<IntensityEvent> {
        override fun compareTo(other: IntensityEvent) = timeMs.compareTo(other.timeMs)
    }

    data class VibrationPatternResult(
        val timing: LongArray,
        val amplitudes: IntArray,
    )

    private const val INTENSITY = "intensity"
    private const val DURATION = "duration"
    private const val RELATIVE_TIME = "relativeTime"
    private const val PATTERN = "pattern"
    private const val HAPTIC_KEY = "key"

    /**
     * 햅틱 세그먼트 파싱
     */
    @JvmStatic
    fun parseHapticSegments(patternArray: JSONArray): List<HapticSegment> {
        // Inputs are fractions and seconds. An item with intensity 0.5, duration 0.25 and
        // relativeTime 0.1 becomes intensity 127 (127.5 truncated), 250 ms long, starting at 100
        // ms. A missing key throws JSONException.
        return (0 until patternArray.length()).map { i ->
            val item = patternArray.getJSONObject(i)

            HapticSegment(
                intensity = (item.getDouble(INTENSITY) * 255).toInt(),
                durationMs = (item.getDouble(DURATION) * 1000).toLong(),
                startOffsetMs = (item.getDouble(RELATIVE_TIME) * 1000).toLong()
            )
        }
    }

    /**
     * 강도 시작/종료 이벤트 생성
     */
    private fun List<HapticSegment>.toIntensityEvents(): List<IntensityEvent> {
        // Each segment adds its intensity at its start and removes it at its end. Summing the
        // changes along the sorted list therefore gives the combined intensity at any moment.
        return flatMap { segment ->
            listOf(
                IntensityEvent(segment.startOffsetMs, segment.intensity),
                IntensityEvent(segment.startOffsetMs + segment.durationMs, -segment.intensity)
            )
        }.sorted()
    }

    /**
     * 진동 패턴 변환
     */
    private fun List<IntensityEvent>.toVibrationPattern(): VibrationPatternResult {
        // Each gap between two distinct event times becomes one step, using the intensity built up
        // before it and clamped to 255. Overlaps add up, and gaps between segments become
        // zero-amplitude steps. Example: 100 over 0–200 ms plus 200 over 100–300 ms gives timing
        // [100,100,100] and amplitudes [100,255,200]. Events at the same time produce no step.
        var currentIntensity = 0
        // Starting from the first event's time drops any silence before the earliest segment. An
        // empty list gives empty arrays.
        var lastTime = firstOrNull()?.timeMs ?: 0L

        val timing = mutableListOf<Long>()
        val amplitude = mutableListOf<Int>()

        forEach { event ->
            if (event.timeMs > lastTime) {
                timing.add(event.timeMs - lastTime)
                amplitude.add(currentIntensity.coerceAtMost(255))
            }
            currentIntensity += event.intensityChange
            lastTime = event.timeMs
        }

        return VibrationPatternResult(
            timing.toLongArray(),
            amplitude.toIntArray()
        )
    }


    /**
     * True on API 26 (O) and above, where VibrationEffect.createWaveform is available.
     */
    @JvmStatic
    fun isVersionGreaterThanO() =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    /**
     * True on API 29 (Q) and above, which VibrationEffect.createPredefined requires.
     */
    @JvmStatic
    fun isVersionGreaterThanQ() =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    @JvmStatic
    fun playAnticipationHaptic() {

        // Eleven 50 ms full-strength pulses separated by ten 5 ms off gaps, 600 ms in all. The
        // repeat index -1 plays it once.
        val timing = longArrayOf(
            50, 5, 50, 5, 50, 5, 50, 5, 50, 5,
            50, 5, 50, 5, 50, 5, 50, 5, 50, 5, 50
        )

        val amplitudes = intArrayOf(
            255, 0, 255, 0, 255, 0, 255, 0, 255, 0,
            255, 0, 255, 0, 255, 0, 255, 0, 255, 0, 255
        )

        if (isVersionGreaterThanO()) {
            val vibrationEffect = VibrationEffect.createWaveform(timing, amplitudes, -1)
            playHaptic(vibrationEffect)
        }
    }

    @JvmStatic
    fun heavyImpactOccurred() {
        if (isVersionGreaterThanQ()) {
            val vibrationEffect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK)
            playHaptic(vibrationEffect)
        }
    }

    @JvmStatic
    fun lightImpactOccurred() {
        if (isVersionGreaterThanQ()) {
            val vibrationEffect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)
            playHaptic(vibrationEffect)
        }
    }

    @JvmStatic
    fun mediumImpactOccurred() {
        if (isVersionGreaterThanQ()) {
            val vibrationEffect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
            playHaptic(vibrationEffect)
        }
    }

    @JvmStatic
    fun playDefaultHaptic() {

        // Ten 50 ms steps rising from amplitude 100 to 255, 500 ms in all.
        val timing = longArrayOf(
            50, 50, 50, 50, 50, 50, 50, 50, 50, 50
        )

        val amplitudes = intArrayOf(
            100, 105, 110, 120, 130, 140, 150, 180, 220, 255
        )

        if (isVersionGreaterThanO()) {
            val vibrationEffect = VibrationEffect.createWaveform(timing, amplitudes, -1)
            playHaptic(vibrationEffect)
        }
    }

    @JvmStatic
    fun generateCombinedHapticPattern(patternArray: JSONArray): VibrationPatternResult {
        return parseHapticSegments(patternArray)
            .toIntensityEvents()
            .toVibrationPattern()
    }

    @JvmStatic
    fun playCustomHapticWithHapticKey(hapticKey: String) {

        // Plays nothing unless playCustomHaptic has cached a pattern under this key since the last
        // clearCache.
        val pattern = keyVibrationMap[hapticKey]

        if (isVersionGreaterThanO() && pattern != null) {
            val vibrationEffect = VibrationEffect.createWaveform(
                pattern.timing, pattern.amplitudes, -1
            )
            playHaptic(vibrationEffect)
        }
    }

    @JvmStatic
    fun playCustomHaptic(payload: String) {

        try {
            val jsonObject = JSONObject(payload)
            // Both pattern and key are required, and the pattern array is read even when the key
            // is already cached.
            val patternArray = jsonObject.getJSONArray(PATTERN)
            val hapticKey = jsonObject.getString(HAPTIC_KEY)

            // 해당 키로 생성된 진동이 있는 경우, 재생성하지 않고 동일한 진동 플레이
            val pattern = keyVibrationMap.getOrPut(hapticKey) {
                // Runs only for a key that is not cached yet. A later payload with the same key
                // but a different pattern still plays the first one. The cache is filled even
                // below API 26.
                generateCombinedHapticPattern(patternArray)
            }

            if (isVersionGreaterThanO()) {
                val vibrationEffect = VibrationEffect.createWaveform(
                    pattern.timing, pattern.amplitudes, -1
                )
                playHaptic(vibrationEffect)
            }
        } catch (e: JSONException) {
            // JSON errors reach the caller as an unchecked RuntimeException.
            throw RuntimeException(e)
        }
    }


    private fun playHaptic(vibrationEffect: VibrationEffect) {
        if (isVersionGreaterThanO()) {
            // Does nothing when the context gives no vibrator service or the device has no
            // vibration hardware.
            val vibrator = WozContextHelper.getApplicationContext().getVibratorService()
            if (vibrator != null && vibrator.hasVibrator())
                vibrator.vibrate(vibrationEffect)
        }
    }

    @JvmStatic
    fun startVibration() {

        if (isVersionGreaterThanQ()) {
            // Plays the same predefined click as mediumImpactOccurred.
            val vibrationEffect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
            playHaptic(vibrationEffect)
        }
    }
}
