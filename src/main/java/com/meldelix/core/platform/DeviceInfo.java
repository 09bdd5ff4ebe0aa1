/*
 * Gathers device, hardware and OS facts on Android and returns them as plain strings, ints,
 * doubles or small integer codes. initialize must run first. It stores the application context
 * that many queries read, records the app's file directories, and sorts the connected input
 * devices into four id lists by source type. Most queries wrap platform calls in try/catch and
 * turn a failure into a sentinel such as -1, 0, an empty string or unknownValue. CPU details come
 * from /proc/cpuinfo, parsed once and cached, and from per-core sysfs frequency files; battery
 * values come from the sticky battery-changed broadcast. Audio queries find a primary input or
 * output device, from where a short-lived recorder or track is routed or else from a fixed ranking
 * of device types, and format its type and channel layout as readable text.
 */
package com.meldelix.core.platform;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.opengl.GLES20;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.meldelix.utils.DeviceInfoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceInfo {

    private static final String StorageInfoTotalSizeInBytesKey = "TotalSizeInBytes";

    private static final String StorageInfoFreeSizeInBytesKey = "FreeSizeInBytes";

    private static final String StorageInfoIsExternalKey = "IsExternal";

    private static final String CPUProcessorKey = "processor";

    /**
     * Key read from the parsed /proc/cpuinfo map by getCPUManufacturerName and
     * getCPUProcessorName.
     */
    private static final String CPUHardwareKey = "Hardware";

    /**
     * Fallback text returned by the CPU, GPU and audio queries when a value cannot be read.
     */
    private static final String unknownValue = "Unknown";

    /**
     * Application context set by initialize; before that it is null, so the queries that use it
     * throw inside their try blocks and return their failure sentinel, or throw to the caller
     * where there is no try.
     */
    private static Context context;

    private static DisplayMetrics metrics;
    /**
     * Absolute paths captured by initialize and returned unchanged by getWritablePath and
     * getExternalDirectory; both are null until initialize runs, and the external path stays unset
     * when the platform reports no external files directory.
     */
    private static String sFileDirectory;
    private static String sExternalDirectory;

    /**
     * Input device ids grouped by source type. They are filled once in initializeInputDeviceData
     * and not refreshed when devices are plugged in or removed, and they stay null until
     * initialize runs.
     */
    private static List<Integer> sKeyboardDeviceIds;
    private static List<Integer> sGameControllerDeviceIds;
    private static List<Integer> sMouseDeviceIds;

    private static List<Integer> sTouchDeviceIds;

    /**
     * Lazily built cache of /proc/cpuinfo key/value pairs; see getCpuInfoMap for how it is filled.
     */
    private static Map<String, String> cpuInfoMap = null;

    /**
     * Sentinel used both as the default when the battery intent lacks a temperature extra and as
     * the value returned for it, so callers compare against -1000 rather than a real reading.
     */
    private static final int INVALID_BATTERY_TEMPERATURE_VALUE = -1000;

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns 0 when TelephonyManager reports PHONE_TYPE_NONE (no phone radio), 1 for any other
     * phone type, and -1 if the service lookup or call throws, for example when context is still
     * null.
     */
    public static int getDeviceType() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getPhoneType() ==
                    TelephonyManager.PHONE_TYPE_NONE ? 0 : 1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns the registered network operator's name as reported by TelephonyManager, or an empty
     * string if the lookup throws.
     */
    public static String getCarrierName() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getNetworkOperatorName();
        }
        catch (Exception e) {
             return "";
        }
    }

    /**
     * Converts MemoryInfo.totalMem from bytes to megabytes by dividing by 1048576 (2^20); for
     * example 4294967296 bytes gives 4096.0. Returns -1 on failure.
     */
    public static double getDeviceMemoryMB() {
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            double totalMemory = Long.valueOf(mi.totalMem).doubleValue();
            double mb = totalMemory / 1048576;
            return mb;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reports memory in use as total minus available, in megabytes; for example totalMem of 4096
     * MB and availMem of 1536 MB give 2560.0. Returns -1 on failure.
     */
    public static double getCurrentMemoryMB() {
        try {
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            long availMem = mi.availMem;
            double totalMemory = Long.valueOf(mi.totalMem - availMem).doubleValue();
            double mb = totalMemory / 1048576;
            return mb;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns DisplayMetrics.density, the logical density scale factor such as 2.0 or 3.0, not
     * dots per inch; getDisplayDpi returns densityDpi instead. Returns 0 on failure.
     */
    public static double screenDpi() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            return metrics.density;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads widthPixels from getMetrics on the default display, which can differ from the full
     * physical width that getMainDisplaySize obtains through getRealSize. Returns 0 on failure.
     */
    public static int screenWidth() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            return metrics.widthPixels;
        } catch (Exception e) {
            return 0;
        }
    }

    public static int screenHeight() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            return metrics.heightPixels;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the content resolver; there is no try block, so a
     * null context throws to the caller.
     */
    public static String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Must be called before the other queries. It keeps the application context rather than the
     * passed context, so the static field does not hold on to an activity.
     */
    public static void initialize(Context appContext, Activity activity) {
        context = appContext.getApplicationContext();
        metrics = new DisplayMetrics();
        ((WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        // Both directories are taken from the activity, so an activity is required even though the
        // context is stored separately.
        sFileDirectory = activity.getFilesDir().getAbsolutePath();

        File externalFileDir = activity.getExternalFilesDir(null);
        if (externalFileDir != null) {
            sExternalDirectory = externalFileDir.getAbsolutePath();
        }
        // Runs last because it reads the context assigned above.
        initializeInputDeviceData();
    }

    /**
     * Builds fresh id lists from every input device the InputManager reports, testing each
     * device's source bitmask against four source types.
     */
    private static void initializeInputDeviceData() {
        InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        int sources;

        // New lists replace any from an earlier call, so calling initialize again rebuilds the
        // snapshot instead of appending duplicate ids.
        sKeyboardDeviceIds = new ArrayList<Integer>();
        sMouseDeviceIds = new ArrayList<Integer>();
        sTouchDeviceIds = new ArrayList<Integer>();
        sGameControllerDeviceIds = new ArrayList<Integer>();

        for (Integer deviceId : inputManager.getInputDeviceIds()) {
             InputDevice device = InputDevice.getDevice(deviceId);
             sources = device.getSources();
             String name = device.getName();

             // check to see if device id supports keboard
             if ((sources & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD &&
                 device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
                 // only handle alpha keyboards
                 sKeyboardDeviceIds.add(deviceId);
             }

             // The source tests are independent, so one device can land in several lists, for
             // example a device reporting both mouse and touchscreen sources appears in both
             // sMouseDeviceIds and sTouchDeviceIds. Each test requires every bit of the source
             // constant to be set.
             if ((sources & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
                 // this is a Mouse device
                 sMouseDeviceIds.add(deviceId);
             }

             if ((sources & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN) {
                 // this is a Touch device
                 sTouchDeviceIds.add(deviceId);
             }

             if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
                 // this is a game controller type
                 sGameControllerDeviceIds.add(deviceId);
             }
        }
    }

    public static String[] keyboardInfo() {
        return getDeviceNames(sKeyboardDeviceIds);
    }

    public static String[] gameControllerInfo() {
        return getDeviceNames(sGameControllerDeviceIds);
    }

    public static String[] mouseInfo() {
        return getDeviceNames(sMouseDeviceIds);
    }

    public static String[] touchInfo() {
        return getDeviceNames(sTouchDeviceIds);
    }

    /**
     * Resolves each stored id to its current name at call time; ids whose device has gone since
     * initialize make InputDevice.getDevice return null and are skipped, so the array can be
     * shorter than the list and is empty when no device matches.
     */
    private static String[] getDeviceNames(List<Integer> deviceIds) {
        List<String> deviceNameList = new ArrayList<String>();
        for (Integer deviceId : deviceIds) {
            InputDevice device = InputDevice.getDevice(deviceId);
            if (device != null) {
                deviceNameList.add(device.getName());
            }
        }
        return deviceNameList.toArray(new String[deviceNameList.size()]);
    }

    public static String getCurrentLocale() {
        // returns current locale as the string "en_US", "fr_FR" and etc.
        return Locale.getDefault().toString();
    }

    public static String getWritablePath() {
        return sFileDirectory;
    }

    public static String getExternalDirectory() {
        return sExternalDirectory;
    }

    /*
    Converts a list of maps to a JSON array string.
    - list:  list of maps to convert
    - return:  json array string, or an empty string for a null list
     */
    private static String convertListToJsonString(List<Map<String, Object>> list) {
        if (list == null) {
            return "";
        }

        List<JSONObject> jsonObjectList = new ArrayList();
        for (Map object : list) {
            jsonObjectList.add(new JSONObject(object));
        }
        return new JSONArray(jsonObjectList).toString();
    }

    public static String getDeviceStorageInfos() {
        return DeviceInfoUtils.getDeviceStorageInfos();
    }

    //Remaining storage size in megabytes
    public static double getRemainingStorageSizeMB() {
        return DeviceInfoUtils.getRemainingStorageSizeMB();
    }

    //get number of CPU core
    //e.g. #cores "2"
    public static int getGetCPUNumberOfLogicalCores() {
        // Returns the processor count the runtime reports; 0 only if the call throws.
        try {
            return Runtime.getRuntime().availableProcessors();
        } catch (Throwable e) {
            Log.e("CPUNumberOfLogicalCores", Log.getStackTraceString(e));
        }
        return 0;
    }

    //get CPU architecture from the "os.arch" system property
    public static String getCPUArchitectureName() {
        // System.getProperty returns null when the property is absent, so callers can receive null
        // here rather than unknownValue.
        try {
            return System.getProperty("os.arch");
        } catch (Throwable e) {
            Log.e("CPUArchitectureName", Log.getStackTraceString(e));

        }
        return unknownValue;
    }

    //get CPU manufacturer
    //e.g. "Qualcomm"
    public static String getCPUManufacturerName() {
        // Takes the first whitespace-separated word of the cpuinfo Hardware value; for example a
        // Hardware line of "Qualcomm Technologies, Inc SDM660" yields "Qualcomm".
        String cpuManufacturerName = unknownValue;
        try {
            Map<String, String> cpuInfoMap = getCpuInfoMap();
            String processorName = "";
            if (cpuInfoMap.containsKey(CPUHardwareKey)) {
                processorName = cpuInfoMap.get(CPUHardwareKey);
            }

            // With no Hardware key, processorName is "", and splitting "" yields one empty
            // element, so the method returns an empty string rather than unknownValue.
            String[] ary = processorName.trim().split("\\s+");
            if(ary.length > 0) {
               cpuManufacturerName = ary[0];
            }
        } catch (Throwable e) {
            Log.e("CPUProcessorName", Log.getStackTraceString(e));
        }
        return cpuManufacturerName;
    }

    //get CPU name
    //e.g. "SDM660 SDM670"
    public static String getCPUProcessorName() {
        // Returns the whole Hardware value from /proc/cpuinfo, or unknownValue when the key is
        // absent or reading fails.
        String cpuProcessorName = unknownValue;
        try {
            Map<String, String> cpuInfoMap = getCpuInfoMap();
            if (cpuInfoMap.containsKey(CPUHardwareKey)) {
                cpuProcessorName = cpuInfoMap.get(CPUHardwareKey);
            }
        } catch (Throwable e) {
            Log.e("CPUProcessorName", Log.getStackTraceString(e));

        }
        return cpuProcessorName;
    }

    //get CPU maximum frequency
    //e.g. 2000
    public static int getCPUMaxClockSpeedInMhz() {
        // Reads cpuinfo_max_freq for each core index from 0 up to the logical core count and keeps
        // the highest value. The file holds kilohertz, so dividing by 1000 gives megahertz; for
        // example 2208000 becomes 2208.
        int cpuMaxClockSpeedInMhz = 0;
        try {
            int numberOfCores = getGetCPUNumberOfLogicalCores();
            int clockSpeedInHz = -1;
            String scanResult = "";

            // A missing or unreadable file for any core throws, and the catch then returns 0,
            // dropping maxima already read for earlier cores because the result is assigned only
            // after the loop.
            for (int i = 0; i < numberOfCores; i++) {
                Scanner cpuMaxScanner = new Scanner(
                        new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq"));
                while (cpuMaxScanner.hasNextLine()) {
                    scanResult = cpuMaxScanner.nextLine().trim();
                    int maxScanResult = Integer.parseInt(scanResult) / 1000;
                    clockSpeedInHz = Math.max(clockSpeedInHz, maxScanResult);
                }
                cpuMaxScanner.close();
            }
            // If the core count is 0, the loop does not run and the initial -1 is returned.
            cpuMaxClockSpeedInMhz = clockSpeedInHz;
        } catch (Throwable e) {
            Log.e("CPUNumberOfLogicalCores", Log.getStackTraceString(e));
        }
        return cpuMaxClockSpeedInMhz;
    }

    //Key-value pairs parsed from /proc/cpuinfo, cached after the first call
    private static Map<String, String> getCpuInfoMap()  {
        // The map is created and stored before the file is read, so a failed or partial read is
        // cached too and later calls return it without retrying.
        if (cpuInfoMap == null) {
            cpuInfoMap = new HashMap<String, String>();
        } else {
            return cpuInfoMap;
        }
        try {
            Scanner s = new Scanner(new File("/proc/cpuinfo"));
            while (s.hasNextLine()) {
                // Splitting on ": " turns a line such as "Hardware\t: Qualcomm" into "Hardware\t"
                // and "Qualcomm", both trimmed below. Lines without the separator are skipped, and
                // a value that itself contains ": " keeps only its first segment.
                String[] vals = s.nextLine().split(": ");
                if (vals.length > 1) {
                    // /proc/cpuinfo repeats keys such as processor for each core, so the last
                    // occurrence of a key wins.
                    cpuInfoMap.put(vals[0].trim(), vals[1].trim());
                }
            }
            s.close();
        } catch (Exception e) {
            Log.e("getCpuInfoMap", Log.getStackTraceString(e));

        }
        return cpuInfoMap;
    }

    /**
     * Returns 1 when the status is charging or full, 0 for any other status, and -1 on failure,
     * including a null battery intent, which makes getIntExtra throw inside the try.
     */
    public static int getDeviceBatteryChargingMode() {
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent
            // without registering anything, so nothing needs unregistering.
            Intent batteryStatus = context.registerReceiver(null, ifilter);
            int chargeStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            return (chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING
                    || chargeStatus == BatteryManager.BATTERY_STATUS_FULL) ? 1 : 0;
        } catch (Throwable e) {
            Log.e("getDeviceBatteryChargingMode", Log.getStackTraceString(e));
        }
        return -1;
    }

    /**
     * Computes level over scale as a percentage and truncates it; for example level 45 with scale
     * 100 gives 45.0 and returns 45. A result below 0 or above 100 returns 0, as does any
     * exception.
     */
    public static int getRemainingBatteryPercentage() {
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, ifilter);
            int level = -1;
            if (batteryStatus != null) {
                level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            }
            int scale = -1;
            if (batteryStatus != null) {
                scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            }
            // A zero scale returns 0 here, before the division.
            if (scale == 0) {
                return 0;
            }
            double percentage = level / (double) scale * 100;
            if (percentage >= 0 && percentage <= 100) {
                return (int) percentage;
            }
            return 0;
        } catch (Throwable e) {
            Log.e("getRemainingBatteryPercentage", Log.getStackTraceString(e));
        }
        return 0;
    }

    /**
     * EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 becomes 31.2f. When the extra or
     * the intent is missing, or on failure, the sentinel -1000 is returned as -1000.0f.
     */
    public static float getBatteryTemperatureInCelsius() {
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, ifilter);

            int temperature = INVALID_BATTERY_TEMPERATURE_VALUE;
            if (batteryStatus != null) {
                temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, INVALID_BATTERY_TEMPERATURE_VALUE);
            }
            return temperature == INVALID_BATTERY_TEMPERATURE_VALUE ?
                    INVALID_BATTERY_TEMPERATURE_VALUE : (float) temperature / 10.0f;
        } catch (Throwable e) {
            Log.e("getTemperatureInCelsius", Log.getStackTraceString(e));
        }
        return INVALID_BATTERY_TEMPERATURE_VALUE;
    }

    public static int getThermalState() {
        // Thermal state is not reported; always returns -1
        return -1;
    }

    /**
     * Returns 1 when the user allows this app's notifications, 0 when they are blocked, and -1 if
     * the check throws.
     */
    public static int AreNotificationsDisplayed() {
        try {
            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                return 1;
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns 1 only when this app's package is among the packages enabled as notification
     * listeners, 0 otherwise, and -1 if the lookup throws.
     */
    public static int AreRemoteNotificationsEnabled() {
        try {
            Set<String> enabledSet = NotificationManagerCompat.getEnabledListenerPackages(context);
            if (enabledSet.contains(context.getPackageName())) {
                return 1;
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns 1 when battery saver is on, 0 when off, and -1 when PowerManager is unavailable or
     * the call throws.
     */
    public static int getPowerSaveMode() {
        try {
            PowerManager powerManager = (PowerManager)context.getSystemService(context.POWER_SERVICE);
            if (powerManager != null) {
            return powerManager.isPowerSaveMode() ? 1 : 0;
            }
            return -1;
        } catch (Throwable e) {
            Log.e("getPowerSaveMode", Log.getStackTraceString(e));
        }
        return -1;
    }

    /**
     * Counts every display the DisplayManager reports, the built-in screen included; 0 on failure.
     */
    public static int getDisplayCount() {
        try {
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            return displayManager.getDisplays().length;
        } catch (Throwable e) {
            Log.e("getDisplayCount", Log.getStackTraceString(e));
        }
        return 0;
    }

    /**
     * Returns densityDpi, the screen density bucket in dots per inch such as 420; 0 on failure.
     */
    public static int getDisplayDpi() {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE));
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.densityDpi;
        } catch (Throwable e) {
            Log.e("getDisplayDpi", Log.getStackTraceString(e));
        }
        return 0;
    }

    /**
     * Refresh rate of the default display in frames per second, for example 60.0 or 120.0; 0 on
     * failure.
     */
    public static float getDisplayRefreshRate() {
        try {
            WindowManager windowManager = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE));
            return windowManager.getDefaultDisplay().getRefreshRate();
        } catch (Throwable e) {
            Log.e("getDisplayRefreshRate", Log.getStackTraceString(e));
        }
        return 0;
    }

    /**
     * Formats the full physical size of the default display as "width:height", for example
     * "1080:2340"; the string stays empty when either dimension is not positive or the call
     * throws.
     */
    public static String getMainDisplaySize() {
        String displaySize = "";
        try {
            Point screenSize = new Point();
            WindowManager windowManager = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE));
            windowManager.getDefaultDisplay().getRealSize(screenSize);
            if (screenSize.x > 0 && screenSize.y > 0) {
                displaySize = screenSize.x + ":" + screenSize.y;
            }
        } catch (Throwable e) {
            Log.e("getMainDisplaySize", Log.getStackTraceString(e));
        }
        return displaySize;
    }

    public static String getMainDisplayNotchFrame() {
        // Display cutout frame is not reported; always returns an empty string
        String displayCutOutFrame = "";
        return displayCutOutFrame;
    }

    /**
     * glGetString needs a current OpenGL context on the calling thread; any exception, including
     * one from parseVersion, yields unknownValue.
     */
    public static String getOpenGLVersion() {
        try {
            String openGLVersion = GLES20.glGetString(GLES20.GL_VERSION);
            return parseVersion(openGLVersion);
        } catch (Throwable e) {
            Log.e("getGPUName", Log.getStackTraceString(e));
        }
        return unknownValue;
    }

    /**
     * Raw GL_RENDERER string; this also depends on a current OpenGL context on the calling thread.
     */
    public static String getGPUName() {
        try {
            return GLES20.glGetString(GLES20.GL_RENDERER);
        } catch (Throwable e) {
            Log.e("getGPUName", Log.getStackTraceString(e));
        }
        return unknownValue;
    }

    public static String getGPUManufacturer() {
        try {
            return GLES20.glGetString(GLES20.GL_VENDOR);
        } catch (Throwable e) {
            Log.e("getGPUManufacturer", Log.getStackTraceString(e));
        }
        return unknownValue;
    }

    private static String parseVersion(String version) {
        String[] split = version.split(" ");
        for (String item : split) {
            if (item.contains(".")) {
                return item;
            }
        }
        return version;
    }

    /**
     * Finds the input device through three fallbacks: where a temporary microphone recorder is
     * routed, then the first active recording configuration, then the highest-ranked input by
     * type. There is no try block, so exceptions from building the recorder reach the caller;
     * getPrimaryAudioInputDeviceName catches them.
     */
    public static AudioDeviceInfo getPrimaryAudioInputDeviceInfo() {
        // Without RECORD_AUDIO permission, no recorder is built and null is returned at once.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The recorder is built only to ask where the microphone source is routed; it is never
        // started.
        AudioRecord record = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.MIC)
                .setBufferSizeInBytes(1024).build();

        AudioDeviceInfo audioInDeviceInfo = record.getRoutedDevice();
        if (audioInDeviceInfo == null) {
            audioInDeviceInfo = record.getPreferredDevice();
        }
        // The recorder is released as soon as its device is read, whatever the outcome, so it does
        // not keep holding audio resources.
        record.release();
        if (audioInDeviceInfo != null) {
            return audioInDeviceInfo;
        }

        // Used only when the recorder reported neither a routed nor a preferred device.
        List<AudioRecordingConfiguration> recordingConfigurations =
                manager.getActiveRecordingConfigurations();
        if (recordingConfigurations.size() > 0) {
            return recordingConfigurations.get(0).getAudioDevice();
        }

        // Keeps the device with the lowest non-negative priority; the strict less-than keeps the
        // first device seen at a tied priority. Types absent from the priority list score -1 and
        // are skipped, so the result is null when no input matches a listed type.
        int prevPriority = -1;
        AudioDeviceInfo primaryDevice = null;
        for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            int priority = getPriorityForAudioDevice(device);
            if (priority >= 0 && (priority < prevPriority || prevPriority < 0)) {
                prevPriority = priority;
                primaryDevice = device;
            }
        }
        return primaryDevice;
    }

    /**
     * Returns a label such as "Wired Headset [in] (Mono)", or unknownValue when no device is found
     * or anything throws, permission refusal included.
     */
    public static String getPrimaryAudioInputDeviceName() {
        try {
            AudioDeviceInfo audioDeviceInfo = getPrimaryAudioInputDeviceInfo();
            if (audioDeviceInfo != null) {
                return generateAudioDeviceName(audioDeviceInfo);
            }
        } catch (Throwable e) {
            Log.e("PrimaryAudioInDevice", Log.getStackTraceString(e));
            return unknownValue;
        }
        return unknownValue;
    }

    /**
     * Mirrors the input lookup for media playback: a temporary stereo AudioTrack on a fresh
     * session reports its routed or preferred device, and otherwise outputs are ranked by type.
     * Exceptions propagate to the public callers, which catch them.
     */
    private static AudioDeviceInfo getPrimaryAudioOutputDeviceInfo() {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Create audio session id for Audio Track
        int sessionId = manager.generateAudioSessionId();
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();

        AudioFormat audioFormat = new AudioFormat.Builder()
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build();

        // The 1024-byte stream-mode track is never played; it is released right after its routing
        // is read.
        AudioTrack audioTrack = new AudioTrack(audioAttributes, audioFormat,
                1024, AudioTrack.MODE_STREAM, sessionId);
        AudioDeviceInfo primaryDevice = audioTrack.getRoutedDevice();
        if (primaryDevice == null) {
            primaryDevice = audioTrack.getPreferredDevice();
        }
        audioTrack.release();
        if (primaryDevice != null) {
            return primaryDevice;
        }
        // For example, with a built-in speaker and wired headphones present, the headphones win
        // because their index in the priority list is lower.
        int prevPriority = -1;
        primaryDevice = null;
        for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int priority = getPriorityForAudioDevice(device);
            if (priority >= 0 && (priority < prevPriority || prevPriority < 0)) {
                prevPriority = priority;
                primaryDevice = device;
            }
        }
        return primaryDevice;
    }

    public static String getPrimaryAudioOutputDeviceName() {
        try {
            AudioDeviceInfo audioDeviceInfo = getPrimaryAudioOutputDeviceInfo();
            if (audioDeviceInfo != null) {
                return generateAudioDeviceName(audioDeviceInfo);
            }
        } catch (Throwable e) {
            Log.e("PrimaryAudioOutDevice", Log.getStackTraceString(e));
            return unknownValue;
        }
        return unknownValue;
    }

    /**
     * Describes the combined channel layout of the primary output device. Returns unknownValue on
     * failure and an empty string when no output device is found.
     */
    public static String getPrimaryAudioOutputChannels() {
        try {
            AudioDeviceInfo deviceInfo = getPrimaryAudioOutputDeviceInfo();
            if (deviceInfo != null) {
                int outputChannelMask = 0;
                // ORs together every channel mask the device supports, so the exact-match cases in
                // convertAudioChannelMaskToString see the union rather than any single mask.
                for (int audioChannelMask : deviceInfo.getChannelMasks()) {
                    outputChannelMask |= audioChannelMask;
                }
                String audioChannelMaskString = convertAudioChannelMaskToString(outputChannelMask);
                if (audioChannelMaskString.length() > 0) {
                    return audioChannelMaskString;
                }
            }
        } catch (Throwable e) {
            Log.e("PrimaryAudioOutChannels", Log.getStackTraceString(e));
            return unknownValue;
        }
        return "";
    }

    /**
     * Ranks a device by the index of its type in a fixed list, where a lower index means a
     * preferred device, and returns -1 for types not listed. The USB headset entry exists only on
     * Android O and later, so on earlier versions the speaker and earpiece indices are one lower,
     * though their order is unchanged.
     */
    private static int getPriorityForAudioDevice(AudioDeviceInfo device) {
      List<Integer> deviceTypesInPriority = new ArrayList<Integer>();
      deviceTypesInPriority.add(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
      deviceTypesInPriority.add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
      deviceTypesInPriority.add(AudioDeviceInfo.TYPE_WIRED_HEADSET);
      deviceTypesInPriority.add(AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        deviceTypesInPriority.add(AudioDeviceInfo.TYPE_USB_HEADSET);
      }
      deviceTypesInPriority.add(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
      deviceTypesInPriority.add(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
      return deviceTypesInPriority.indexOf(device.getType());
    }

    /**
     * Builds "type [in|out] (layout)" from the device type, its source flag and the union of its
     * channel masks, for example "Wired Headphones [out] (Stereo)".
     */
    private static String generateAudioDeviceName(AudioDeviceInfo audioDeviceInfo) {
        StringBuilder audioDeviceNameBuilder = new StringBuilder();
        audioDeviceNameBuilder.append(convertAudioDeviceTypeToString(audioDeviceInfo.getType()));
        audioDeviceNameBuilder.append(audioDeviceInfo.isSource() ? " [in]" : " [out]");
        int audioChannelMask = 0;
        for (int mask : audioDeviceInfo.getChannelMasks()) {
            audioChannelMask |= mask;
        }
        String audioChannelString = convertAudioChannelMaskToString(audioChannelMask);
        if (audioChannelString.length() > 0) {
            audioDeviceNameBuilder.append(" (").append(audioChannelString).append(")");
        }
        return audioDeviceNameBuilder.toString();
    }

    /**
     * Matches the whole mask against known layouts and otherwise falls back to a count of set
     * bits.
     */
    private static String convertAudioChannelMaskToString(int mask) {
        String audioChannelString;
        switch (mask) {
            case AudioFormat.CHANNEL_OUT_MONO: {
                audioChannelString = "Mono";
                break;
            }
            // These literal masks, like the named constants, match only when the combined mask
            // equals them exactly.
            case 1052: {
                audioChannelString = "Surround";
                break;
            }
            case AudioFormat.CHANNEL_OUT_STEREO: {
                audioChannelString = "Stereo";
                break;
            }
            case AudioFormat.CHANNEL_OUT_QUAD: {
                audioChannelString = "Quad";
                break;
            }
            case AudioFormat.CHANNEL_OUT_5POINT1: {
                audioChannelString = "5.1";
                break;
            }
            case 1020: {
                audioChannelString = "7.1";
                break;
            }
            case 6396: {
                audioChannelString = "7.1 Surround";
                break;
            }
            // An unmatched mask is described by its channel count; for example mask 11 (binary
            // 1011) has three set bits and gives "3 Channels", and a mask of 0 gives "0 Channels",
            // so this method never returns an empty string.
            default: {
                audioChannelString = numberOfChannels(mask) + " Channels";
                break;
            }
        }
        return audioChannelString;
    }

    /**
     * Maps an AudioDeviceInfo type constant to a readable label.
     */
    private static String convertAudioDeviceTypeToString(int deviceType) {
        String audioDeviceString;
        switch (deviceType) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC: {
                audioDeviceString = "BuiltIn Mic";
                break;
            }
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: {
                audioDeviceString = "BuiltIn Speaker";
                break;
            }
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: {
                audioDeviceString = "Wired Headset";
                break;
            }
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: {
                audioDeviceString = "Wired Headphones";
                break;
            }
            case AudioDeviceInfo.TYPE_LINE_ANALOG: {
                audioDeviceString = "Line Analog";
                break;
            }
            case AudioDeviceInfo.TYPE_LINE_DIGITAL: {
                audioDeviceString = "Line Digital";
                break;
            }
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: {
                audioDeviceString = "Bluetooth SCO";
                break;
            }
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: {
                audioDeviceString = "Bluetooth A2DP";
                break;
            }
            case AudioDeviceInfo.TYPE_HDMI: {
                audioDeviceString = "HDMI";
                break;
            }
            case AudioDeviceInfo.TYPE_HDMI_ARC: {
                audioDeviceString = "HDMI ARC";
                break;
            }
            case AudioDeviceInfo.TYPE_USB_DEVICE: {
                audioDeviceString = "USB Device";
                break;
            }
            case AudioDeviceInfo.TYPE_USB_ACCESSORY: {
                audioDeviceString = "USB Accessory";
                break;
            }
            case AudioDeviceInfo.TYPE_DOCK: {
                audioDeviceString = "Dock";
                break;
            }
            case AudioDeviceInfo.TYPE_FM: {
                audioDeviceString = "FM";
                break;
            }
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: {
                audioDeviceString = "BuiltIn Ear Piece";
                break;
            }
            case AudioDeviceInfo.TYPE_FM_TUNER: {
                audioDeviceString = "FM Tuner";
                break;
            }
            case AudioDeviceInfo.TYPE_TV_TUNER: {
                audioDeviceString = "TV Tuner";
                break;
            }
            case AudioDeviceInfo.TYPE_TELEPHONY: {
                audioDeviceString = "Telephony";
                break;
            }
            case AudioDeviceInfo.TYPE_AUX_LINE: {
                audioDeviceString = "Aux Line";
                break;
            }
            case AudioDeviceInfo.TYPE_IP: {
                audioDeviceString = "IP";
                break;
            }
            case AudioDeviceInfo.TYPE_BUS: {
                audioDeviceString = "Bus";
                break;
            }
            case AudioDeviceInfo.TYPE_USB_HEADSET: {
                audioDeviceString = "USB Headset";
                break;
            }
            case AudioDeviceInfo.TYPE_HEARING_AID: {
                audioDeviceString = "Hearing Aid";
                break;
            }
            // Types without a case, including the built-in microphone's neighbours not listed here
            // and any future constants, get the generic label.
            default: {
                audioDeviceString = "Unknown Audio Device";
                break;
            }
        }
        return audioDeviceString;
    }

    /**
     * Counts the set bits by testing the lowest bit and shifting right until the value reaches 0;
     * for example 13 (binary 1101) gives 3. A negative argument fails the loop test at once and
     * yields 0.
     */
    private static int numberOfChannels(int volatileCache) {
        int cacheCount = 0;
        while (volatileCache > 0) {
            if ((volatileCache & 0x1) > 0) {
                ++cacheCount;
            }
            volatileCache >>= 1;
        }
        return cacheCount;
    }

    public static boolean isTablet() {
        return DeviceInfoUtils.isTablet();
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Lists every input and output device as a generated name followed by ";", including after the
     * last entry, for example "BuiltIn Mic [in] (Mono);BuiltIn Speaker [out] (Stereo);". No
     * devices give an empty string, as does a failure.
     */
    public static String getAudioDeviceNames() {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            AudioDeviceInfo[] deviceInfo = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            StringBuilder audioDeviceListString = new StringBuilder();
            for (AudioDeviceInfo audioDeviceInfo : deviceInfo) {
                 audioDeviceListString.append(generateAudioDeviceName(audioDeviceInfo)).append(";");
            }
            return audioDeviceListString.toString();
        } catch (Throwable e) {
            Log.e("AudioDeviceNames", Log.getStackTraceString(e));
            return "";
        }
    }

    /**
     * Returns the advertising id from DeviceInfoUtils when it is non-blank, and otherwise falls
     * back to the ANDROID_ID setting, the same value getDeviceId returns.
     */
    public static String getAdvertId() {
        // First check MAID and if unavailable ANID.
        String advertisingId = DeviceInfoUtils.getAdvertisingId();
        if (advertisingId.isBlank()) {
            String androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
            return androidId;
        }
        return advertisingId;
    }

    public static int isAdvertisingTrackingEnabled() {
        return DeviceInfoUtils.isAdvertisingTrackingEnabled();
    }
}
