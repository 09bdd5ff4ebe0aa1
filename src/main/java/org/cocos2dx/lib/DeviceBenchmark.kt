/*
 * Estimates how capable the device is by adding weighted system, hardware, memory and display
 * figures into a score. It then places that score between fixed minimum and maximum sums and maps
 * the fraction onto a named rating. collectDeviceInfo fills the info objects, and getDeviceScore,
 * getDeviceMinScore and getDeviceMaxScore turn them into numbers. getDeviceRatingEstimated
 * combines these numbers and caches the resulting name for the rest of the process.
 * collectDeviceRatingInfo runs the same path on a background coroutine and passes the results to a
 * native stat call on the main thread.
 */
package org.cocos2dx.lib

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DeviceBenchmark {
    const val DEVICE_BENCHMARK_PREF: String = "device_benchmark_pref"
    const val EMPTY_INFO: String = "NA"

    /**
     * Holds the first computed rating name; once it is set, later calls return it without
     * collecting or scoring again, so later changes to the info objects no longer move the rating.
     */
    private var cachedDeviceRating: String? = null
    /**
     * POOR's cap, 0.3, serves as both the whole score and the normalized fraction for Android Go
     * devices; 0.3 is not above POOR's cap but is above GARBAGE's 0.1, so these devices land on
     * Poor.
     */
    private var ANDROID_GO_DEVICE_RATING: Float = DeviceRatingEnum.POOR.capRating

    @JvmStatic
    fun collectDeviceRatingInfo() {
        // With no game fragment, the safe calls skip the launch, so nothing is collected or
        // logged; otherwise the coroutine follows the fragment's lifecycle and collects on the IO
        // dispatcher.
        Cocos2dxContextHelper.getGameFragment()?.lifecycleScope?.launch(Dispatchers.IO) {
            try {
                collectDeviceInfo()

                // The rating argument calls getDeviceRatingEstimated, which collects a second time
                // unless a rating is already cached.
                withContext(Dispatchers.Main) {
                    // Scores are formatted with Locale.US so the decimal separator stays a dot in
                    // the joined rating_score/min/max string.
                    logDeviceInfoStat(
                        DeviceSystemInfo.releaseMajorVersion,
                        DeviceDisplayInfo.aspectRatio + "_" + DeviceDisplayInfo.pixelDimensions,
                        DeviceMemoryInfo.totalRAMDisplayInGB + "_" +
                                DeviceMemoryInfo.availStorageDisplayInGB + ":" +
                                DeviceMemoryInfo.totalStorageDisplayInGB,
                        getDeviceRatingEstimated() + "_" +
                                "%.2f".format(Locale.US, getDeviceScore()) + "/" +
                                "%.2f".format(Locale.US, getDeviceMinScore()) + "/" +
                                "%.2f".format(Locale.US, getDeviceMaxScore()),
                        DeviceSystemInfo.brand + ":" + DeviceSystemInfo.model,
                        DeviceSystemInfo.supportPhone,
                    )
                }
            } catch (e: Throwable) {
                // Any Throwable from collection, scoring or the native call is caught and only its
                // message is logged; it is not rethrown.
                Log.e("DeviceBenchmark", "Failed to get device info: ${e.message}")
            }
        }
    }

    // Normalizes the device score between the min and max scores and maps it to a rating;
    // the result is cached after the first call
    @JvmStatic
    fun getDeviceRatingEstimated(): String {
        val deviceRating: String = if (cachedDeviceRating != null) {
            cachedDeviceRating as String

        } else {
            // Collection runs only on this uncached path, so the first call fills the info objects
            // before scoring.
            collectDeviceInfo()

            // The range works out to (targetApiLevel - minApiLevel) + 73.5, because the fixed
            // terms of the two bounds sum to 91.62 and 18.12.
            val ratingRangeDenominator: Float = getDeviceMaxScore() - getDeviceMinScore()
            val ratingRangeNumerator: Float = getDeviceScore() - getDeviceMinScore()
            // Example: with minApiLevel 21 and targetApiLevel 34 the bounds are 39.12 and 125.62,
            // so a score of 100 gives 60.88 / 86.5 ≈ 0.704.
            val deviceRatingFloat: Float = if (DeviceSystemInfo.isAndroidGo) ANDROID_GO_DEVICE_RATING
                else ratingRangeNumerator / ratingRangeDenominator

            // Each branch tests against the cap of the tier below the one it returns. So 0.704
            // exceeds GOOD's 0.7 and yields Excellent, while 0.6 yields Good. A score above the
            // maximum gives more than 1 and yields Excellent, and a fraction of zero or less
            // yields Unknown.
            when {
                // Good Device
                deviceRatingFloat > DeviceRatingEnum.GOOD.capRating -> DeviceRatingEnum.EXCELLENT.result

                deviceRatingFloat > DeviceRatingEnum.FAIR.capRating -> DeviceRatingEnum.GOOD.result

                deviceRatingFloat > DeviceRatingEnum.POOR.capRating -> DeviceRatingEnum.FAIR.result

                // Bad Device
                deviceRatingFloat > DeviceRatingEnum.GARBAGE.capRating -> DeviceRatingEnum.POOR.result

                deviceRatingFloat > 0F -> DeviceRatingEnum.GARBAGE.result

                else -> DeviceRatingEnum.UNKNOWN.result
            }.also {
                cachedDeviceRating = it
            }
        }

        return deviceRating
    }

    // Function to check if the current device is at or above a certain level i.e.
    // "Excellent, Good, Fair, Poor, Garbage"
    @JvmStatic
    fun isDeviceRatingGreaterThan(inputDeviceRating: String): Boolean {
        val estimatedDeviceRating: DeviceRatingEnum = DeviceRatingEnum.getDeviceRatingFromString(
            this.getDeviceRatingEstimated()
        )

        val inputDeviceRatingEnum: DeviceRatingEnum = DeviceRatingEnum.getDeviceRatingFromString(
            inputDeviceRating
        )

        // A lower ordinal means a better tier, so this is true when the estimate is at or above
        // the input tier; e.g. Good (1) against "Fair" (2) is true. An input matching no name maps
        // to UNKNOWN (5), which every estimate passes.
        return estimatedDeviceRating.ordinal <= inputDeviceRatingEnum.ordinal
    }

    /**
     * Declaration order is the rank that isDeviceRatingGreaterThan compares, best first, so
     * reordering the constants changes that check; the capRating values are the thresholds tested
     * by getDeviceRatingEstimated.
     */
    enum class DeviceRatingEnum(
        val result: String,
        val capRating: Float
    ) {
        EXCELLENT("Excellent", 0.9f),
        GOOD("Good", 0.7f),
        FAIR("Fair", 0.5f),
        POOR("Poor", 0.3f),
        GARBAGE("Garbage", 0.1f),
        UNKNOWN("Unknown", -1f);

        companion object {
            fun getDeviceRatingFromString(inputRating: String): DeviceRatingEnum {
                // Matching is exact and case-sensitive on the display name; any other string falls
                // back to UNKNOWN.
                return entries.firstOrNull { it.result == inputRating } ?:
                UNKNOWN
            }
        }
    }

    /**
     * Both score bounds use ARM64's 5, while the device's own weight comes from
     * getSupportedABIRating.
     */
    enum class SupportedABIEnum(
        val abi: String,
        val rating: Float
    ) {
        ARM64("arm64-v8a", 5f),
        ARME_ABI("armeabi", 4.5f),
        X86("x86", 1f),
        X86_64("x86_64", 1f),
        UNKNOWN("unknown", 1f);
    }

    /**
     * LARGE's 2 outweighs XLARGE's 1.5; the bounds use NORMAL and LARGE.
     */
    enum class ScreenSizeEnum(
        val raw: String,
        val rating: Float
    ) {
        XLARGE("xlarge", 1.5f),
        LARGE("large", 2f),
        NORMAL("normal", 1f);
    }

    /**
     * Ratings are weights added straight into the score and do not rise with density, e.g. HDPI's
     * 3 outweighs XHDPI's 2.5; the bounds use LDPI 0.1 and XXHDPI 6.
     */
    enum class DPIEnum(
        val raw: String,
        val rating: Float
    ) {
        LDPI("ldpi", 0.1f),
        MDPI("mdpi", 0.5f),
        HDPI("hdpi", 3f),
        XHDPI("xhdpi", 2.5f),
        XXHDPI("xxhdpi", 6f),
        XXXHDPI("xxxhdpi", 5.5f);
    }

    enum class CPUVendorEnum(
        val vendor: String,
        val rating: Float
    ) {
        ARM("ARM", 3f),
        INTEL("Intel", 1f),
        QUALCOMM("Qualcomm", 8f),
        SAMSUNG("Samsung", 10f),
        UNKNOWN("Unknown", 7f);

        /**
         * Lowercasing with Locale.US keeps the result independent of the device's default locale.
         */
        fun getVendorLC(): String {
            return this.vendor.lowercase(Locale.US)
        }
    }

    /**
     * The bounds use IMAGINATION 1 and SAMSUNG 20; UNKNOWN's 14 ranks above every named vendor
     * except Qualcomm and Samsung.
     */
    enum class GPUVendorEnum(
        val vendor: String,
        val rating: Float
    ) {
        ARM("ARM", 5f),
        IMAGINATION("Imagination", 1f),
        INTEL("Intel", 2f),
        QUALCOMM("Qualcomm", 16f),
        SAMSUNG("Samsung", 20f),
        UNKNOWN("Unknown", 14f);

        fun getVendorLC(): String {
            return this.vendor.lowercase(Locale.US)
        }
    }

    /**
     * The bounds use ALL_WINNER 1 and QTI 15.5, the lowest and highest weights here, while UNKNOWN
     * still scores 7.
     */
    enum class SystemOnChipEnum(
        val system: String,
        val rating: Float
    ) {
        ALL_WINNER("Allwinner", 1f),
        GOOGLE("Google", 14f),
        HISILICON("HiSilicon", 15f),
        INTEL("Intel", 10f),
        MEDIATEK("Mediatek", 6.5f),
        QTI("QTI", 15.5f),
        QUALCOMM("Qualcomm", 12.5f),
        SAMSUNG("Samsung", 13f),
        SPREADTRUM("Spreadtrum", 8.5f),
        UNKNOWN("Unknown", 7f);

        fun getSystemLC(): String {
            return this.system.lowercase(Locale.US)
        }
    }

    // Builds a human-readable summary of the collected device info
    fun getDeviceMetaData(): String {
        val deviceSystemInfo = DeviceSystemInfo
        val deviceDisplayInfo = DeviceDisplayInfo
        val deviceMemoryInfo = DeviceMemoryInfo
        val deviceHardwareInfo = DeviceHardwareInfo

        // Nothing is collected here, so call this after collectDeviceInfo or
        // getDeviceRatingEstimated; the frequency is formatted in the default locale, unlike the
        // Locale.US formatting of the logged stat.
        return "Brand: " + deviceSystemInfo.brand + ", " +
                "Model: " + deviceSystemInfo.model + ", " +
                "API: " + deviceSystemInfo.apiLevel + ", " +
                "AndroidVersion: " + deviceSystemInfo.releaseVersion + ", " +
                "DPI: " + deviceDisplayInfo.dpiRating.raw + ", " +
                "ScreenSize: " + deviceDisplayInfo.screenSizeRating.raw + ", " +
                "Memory: " + deviceMemoryInfo.totalRAMDisplay + ", " +
                "Storage: " + deviceMemoryInfo.totalStorageDisplay + ", " +
                "CPUVendor: " + deviceHardwareInfo.getCpuVendorRating().vendor + ", " +
                "GPUVendor: " + deviceHardwareInfo.getGpuVendor() + ", " +
                "SystemOnChip: " + deviceHardwareInfo.getSystemOnChipRaw()  + ", " +
                "NumOfCores: " + deviceHardwareInfo.numOfCores  + ", " +
                "AvgFreqCPU: ${"%.2f".format(deviceHardwareInfo.avgFreq)}."
    }

    /**
     * Called by both collectDeviceRatingInfo and the uncached path of getDeviceRatingEstimated, so
     * the first background run collects twice.
     */
    fun collectDeviceInfo() {
        DeviceSystemInfo.collectSystemInfo()
        DeviceHardwareInfo.collectHardwareInfo()
        DeviceMemoryInfo.collectMemoryInfo()
        DeviceDisplayInfo.collectDisplayInfo()
    }

    fun getDeviceScore(): Float {
        val deviceSystemInfo = DeviceSystemInfo
        val deviceDisplayInfo = DeviceDisplayInfo
        val deviceMemoryInfo = DeviceMemoryInfo
        val deviceHardwareInfo = DeviceHardwareInfo

        var moddedDeviceScore: Float =
            if (deviceSystemInfo.isAndroidGo) {
                // Android Go devices skip the whole score sum and return POOR's cap (0.3), which
                // the rating then takes as the normalized value itself.
                return ANDROID_GO_DEVICE_RATING

            } else {
                (deviceSystemInfo.apiLevel +
                        deviceHardwareInfo.getSupportedABIRating().rating +
                        deviceHardwareInfo.avgFreq * 10f)
            }

        // Storage is divided by 100 before it is added, while the enum weights are added as they
        // are; e.g. API 33, ABI 5 and avgFreq 2.0 start the sum at 58 before these terms.
        moddedDeviceScore += deviceMemoryInfo.memoryRatingInGB +
                deviceMemoryInfo.storageRatingInGB / 100f +
                deviceDisplayInfo.screenSizeRating.rating +
                deviceDisplayInfo.dpiRating.rating +
                deviceHardwareInfo.getCpuVendorRating().rating +
                deviceHardwareInfo.getGpuVendorRating().rating +
                deviceHardwareInfo.getSystemOnChipRating().rating

        return moddedDeviceScore
    }

    // Upper bound of the device score, used to normalize the rating
    fun getDeviceMaxScore(): Float {
        // Adds targetApiLevel to 91.62, the sum of the fixed terms, which take the highest weight
        // from every enum used.
        return (DeviceSystemInfo.targetApiLevel +
                SupportedABIEnum.ARM64.rating +
                18f +
                10f +
                5.12f +
                ScreenSizeEnum.LARGE.rating +
                DPIEnum.XXHDPI.rating +
                CPUVendorEnum.SAMSUNG.rating +
                GPUVendorEnum.SAMSUNG.rating +
                SystemOnChipEnum.QTI.rating)
    }

    // Lower bound of the device score, used to normalize the rating
    fun getDeviceMinScore(): Float {
        // Adds minApiLevel to 18.12, taking the lowest screen, DPI, CPU, GPU and system-on-chip
        // weights but ARM64's 5 rather than the lowest ABI weight.
        return (DeviceSystemInfo.minApiLevel +
                SupportedABIEnum.ARM64.rating +
                8f +
                0.7f +
                0.32f +
                ScreenSizeEnum.NORMAL.rating +
                DPIEnum.LDPI.rating +
                CPUVendorEnum.INTEL.rating +
                GPUVendorEnum.IMAGINATION.rating +
                SystemOnChipEnum.ALL_WINNER.rating)
    }

    fun getSharedPref(context: Context): SharedPreferences {
        return context.getSharedPreferences(DEVICE_BENCHMARK_PREF, Context.MODE_PRIVATE)
    }

    /**
     * Implemented in native code through JNI; if its library is not loaded the call throws
     * UnsatisfiedLinkError, which the catch in collectDeviceRatingInfo logs.
     */
    external fun logDeviceInfoStat(
        majorOSVersion: Int,
        phylum: String,
        clazz: String,
        family: String,
        genus: String,
        milestone: String,
    )
}
