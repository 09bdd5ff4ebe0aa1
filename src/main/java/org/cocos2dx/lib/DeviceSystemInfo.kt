/*
 * Copies Build constants, system properties and package and activity manager queries into
 * read-only properties when collectSystemInfo runs; until then they hold "NA", 0 or false. The
 * managers are taken from the game activity on first access and cached even when null, and then
 * their dependent values fall back to "NA", -1, false or "device". releaseMajorVersion,
 * minApiLevel, targetApiLevel and supportPhone are computed on each read instead.
 */
package org.cocos2dx.lib

import android.app.ActivityManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.IOException
import java.lang.reflect.Modifier

object DeviceSystemInfo {
    private val applicationInfo: ApplicationInfo? by lazy {
        Cocos2dxContextHelper.getGameActivity()?.applicationInfo
    }

    private val packageManager: PackageManager? by lazy {
        Cocos2dxContextHelper.getGameActivity()?.packageManager
    }

    private val activityManager: ActivityManager? by lazy {
        Cocos2dxContextHelper.getGameActivity()?.let { getActivityManager(it) }
    }

    var model = "NA"
        private set
    var product = "NA"
        private set
    var brand = "NA"
        private set
    var type = "NA"
        private set
    var manufacturer = "NA"
        private set
    var board = "NA"
        private set
    var hardware = "NA"
        private set
    var releaseVersion = "NA"
        private set
    var apiLevel: Int = 0
        private set
    var user = "NA"
        private set
    var host = "NA"
        private set
    var fingerprint = "NA"
        private set
    var bootloader = "NA"
        private set
    var arch = "NA"
        private set
    var kernelVersion = "NA"
        private set
    var codeName = "NA"
        private set
    var rootInfo = "NA"
        private set
    var isAndroidGo = false
        private set
    var playServiceVersion = "NA"
        private set
    var artVersion = "NA"
        private set

    /**
     * Keeps only the leading digits, e.g. "8.1.0" gives 8; an empty prefix or a number too large
     * for Int gives 0.
     */
    private fun getNumber(str: String): Int {
        var value = str
        for (i in value.indices) {
            if (!Character.isDigit(value[i])) {
                value = value.substring(0, i)
                break
            }
        }
        return value.toIntOrNull() ?: 0
    }

    fun collectSystemInfo() {
        this.model = Build.MODEL
        this.product = Build.PRODUCT
        this.brand = Build.BRAND
        this.type = Build.TYPE
        this.manufacturer = Build.MANUFACTURER
        this.board = Build.BOARD
        this.hardware = Build.HARDWARE

        this.releaseVersion = Build.VERSION.RELEASE
        this.apiLevel = Build.VERSION.SDK_INT

        this.user = Build.USER
        this.host = Build.HOST
        this.fingerprint = Build.FINGERPRINT
        this.bootloader = Build.BOOTLOADER

        // Null or empty system properties become "NA".
        this.arch = System.getProperty("os.arch").takeIf { !it.isNullOrEmpty() } ?: "NA"
        this.kernelVersion = System.getProperty("os.version").takeIf { !it.isNullOrEmpty() } ?: "NA"
        this.codeName = try {
            // The VERSION_CODES constant whose value is the API level. Any exception yields "NA".
            Build.VERSION_CODES::class.java.getFields().first { Modifier.isStatic(it.modifiers) && it.getInt(null) == apiLevel }.name
        } catch (_: Exception) {
            "NA"
        }

        // Only a failure to start su, signalled by IOException, counts as non-rooted; a process
        // that starts is destroyed at once and the device is reported rooted.
        this.rootInfo = try {
            Runtime.getRuntime().exec("su").destroy()
            "rooted"
        } catch (_: IOException) {
            "non-rooted"
        }

        // getPackageInfo throws when the package is not installed, which the catch turns into
        // "NA", as does a null manager or version name.
        this.playServiceVersion = try {
            packageManager?.getPackageInfo("com.google.android.gms", 0)?.versionName ?: "NA"
        } catch (_: Exception) {
            "NA"
        }

        this.artVersion = System.getProperty("java.vm.version") ?: "NA"

        // Either the low-RAM system feature or the activity manager's low-RAM flag marks the
        // device, and a missing manager counts as no.
        this.isAndroidGo = packageManager?.hasSystemFeature(PackageManager.FEATURE_RAM_LOW) == true
                || activityManager?.isLowRamDevice == true

    }

    /**
     * Derived from the stored release string, so it is 0 until collectSystemInfo runs.
     */
    val releaseMajorVersion: Int
        get() = getNumber(releaseVersion)

    /**
     * Get the minimum API level the target application is designed to support
     * Defined in the manifest as manifest > uses-sdk tag
     */
    val minApiLevel: Int
        get() = applicationInfo?.minSdkVersion ?: -1

    /**
     * Get the API level the application targets
     * Defined in the manifest as manifest > uses-sdk tag
     */
    val targetApiLevel: Int
        get() = applicationInfo?.targetSdkVersion ?: -1

    /**
     * Reports "phone" only when the telephony feature is present; a missing package manager reads
     * as "device".
     */
    val supportPhone: String
        get() = packageManager?.takeIf {
            it.hasSystemFeature("android.hardware.telephony")
        }?.let { "phone" } ?: "device"
}
