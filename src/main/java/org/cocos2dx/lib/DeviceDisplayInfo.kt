/*
 * Reads the display's pixel size, density, DPI and refresh rate into read-only properties when
 * collectDisplayInfo runs, and derives aspect ratio, pixel dimensions and the DPI and screen-size
 * ratings on each read. Until that call the properties keep their initial values, so the ratings
 * report the lowest buckets. Pixel size comes from window bounds, while densities and DPI come
 * from the display's real metrics; the inch estimates combine the two.
 */
package org.cocos2dx.lib

import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import kotlin.math.sqrt

object DeviceDisplayInfo {

    /**
     * Resolved on first access and then cached, even when null; in that case refreshRate is -1 and
     * the pixel size is -1 on API 30 and above or 0 below it.
     */
    private val windowManager: WindowManager? by lazy {
        Cocos2dxContextHelper.getGameActivity()?.windowManager
    }

    private val displayMetrics = DisplayMetrics().apply { setToDefaults() }

    /**
     * Euclid's algorithm, e.g. gcd(2400, 1080) goes to gcd(1080, 240), then gcd(240, 120), then
     * gcd(120, 0), giving 120.
     */
    private fun gcd(a: Int, b: Int): Int {
        return if (b == 0) a else gcd(b, a % b)
    }

    private fun getDiagonalInches(x: Float, y: Float): Double {
        return sqrt((x * x + y * y).toDouble())
    }

    var display: String = "NA"
        private set
    var density = 0f
        private set
    var densityDPI = 0
        private set
    var scaledDensity = 0f
        private set
    var widthPixels = 0
        private set
    var heightPixels = 0
        private set
    var xDPI = 0f
        private set
    var yDPI = 0f
        private set

    /**
     * Kind of approximation. Simply math of dimensions.
     */
    private var widthInches = 0f
    private var heightInches = 0f

    // Display refresh rate
    var refreshRate = 0f
        private set

    fun collectDisplayInfo() {
        // API 30 and above use the maximum window bounds; older levels fill a throwaway
        // DisplayMetrics from the default display, which stays zero-sized when there is no window
        // manager.
        val rect: Rect? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowManager = this.windowManager
            windowManager?.maximumWindowMetrics?.bounds
        } else {
            val dummyMetrics = DisplayMetrics()
            val windowManager = this.windowManager
            windowManager?.defaultDisplay?.getMetrics(dummyMetrics)
            Rect(0, 0, dummyMetrics.widthPixels, dummyMetrics.heightPixels)
        }
        val display = windowManager?.defaultDisplay
        display?.getRealMetrics(displayMetrics)
        this.display = if (Build.DISPLAY.isNullOrEmpty()) "NA" else Build.DISPLAY
        density = displayMetrics.density
        densityDPI = displayMetrics.densityDpi
        scaledDensity = displayMetrics.scaledDensity
        widthPixels = rect?.width() ?: -1
        heightPixels = rect?.height() ?: -1
        xDPI = displayMetrics.xdpi
        yDPI = displayMetrics.ydpi
        this.refreshRate = display?.refreshRate ?: -1f
        // Skipped when DPI is not positive, which leaves the inch estimates at their earlier
        // values (zero at first), so screenSizeRating reads NORMAL.
        if (xDPI > 0 && yDPI > 0) {
            widthInches = widthPixels / xDPI
            heightInches = heightPixels / yDPI
        }
    }

    val aspectRatio: String
        get() {
            // Reduces by the GCD with the longer side first, e.g. 1080x2400 gives 20:9; a size
            // that is not positive yields the raw values, such as -1:-1.
            if (widthPixels > 0 && heightPixels > 0) {
                val devisor = gcd(widthPixels, heightPixels)
                return if (widthPixels > heightPixels) {
                    "${widthPixels / devisor}:${heightPixels / devisor}"
                } else {
                    "${heightPixels / devisor}:${widthPixels / devisor}"
                }
            }
            return "$widthPixels:$heightPixels"
        }

    // Logical definition with int values of enum in DeviceBenchmark class
    val dpiRating: DeviceBenchmark.DPIEnum
        get() = if (densityDPI >= DisplayMetrics.DENSITY_XXXHIGH) DeviceBenchmark.DPIEnum.XXXHDPI else {
            // Thresholds are tested from the highest down, so a densityDpi of 420 first passes at
            // XHIGH (320) and rates XHDPI; 0 before collection rates LDPI.
            if (densityDPI >= DisplayMetrics.DENSITY_XXHIGH) DeviceBenchmark.DPIEnum.XXHDPI else {
                if (densityDPI >= DisplayMetrics.DENSITY_XHIGH) DeviceBenchmark.DPIEnum.XHDPI else {
                    if (densityDPI >= DisplayMetrics.DENSITY_HIGH) DeviceBenchmark.DPIEnum.HDPI else {
                        if (densityDPI >= DisplayMetrics.DENSITY_MEDIUM) DeviceBenchmark.DPIEnum.MDPI else DeviceBenchmark.DPIEnum.LDPI
                    }
                }
            }
        }


    val pixelDimensions: String
        get() = if (widthPixels > heightPixels) {
            "${widthPixels}x$heightPixels"
        } else {
            "${heightPixels}x$widthPixels"
        }

    // Logical definition with int values of enum in DeviceBenchmark class
    val screenSizeRating: DeviceBenchmark.ScreenSizeEnum
        get() {
            // For example, 1080x2400 px at 400 dpi is 2.7 by 6.0 inches, about 6.58 inches
            // diagonal.
            val diagonalSize = getDiagonalInches(widthInches, heightInches)

            // Cutoffs are 7.5 inches (6 by 4.5) and 5 inches (4 by 3), so the 6.58-inch example
            // rates LARGE.
            val xLarge = getDiagonalInches((6.0f), (4.5f))
            val large = getDiagonalInches((4.0f), (3.0f))

            return when {
                diagonalSize >= xLarge -> DeviceBenchmark.ScreenSizeEnum.XLARGE
                diagonalSize >= large -> DeviceBenchmark.ScreenSizeEnum.LARGE
                else -> DeviceBenchmark.ScreenSizeEnum.NORMAL
            }
        }
}
