/*
 * Collects device hardware data into a single shared object: core count and frequency range from
 * the cpuN folders under /sys, chip and ABI strings from Build, the OpenGL ES version, and
 * per-core records parsed from /proc/cpuinfo. It then maps these to DeviceBenchmark rating enums.
 * collectHardwareInfo must run before the rating helpers read the fields; until then they hold
 * "NA", 0, -1.0 or null. GPU strings come from a live GL10 context and are kept in DeviceBenchmark
 * shared preferences behind a saved flag, so they can be read on later launches. When no game
 * activity is available, reads return "NA" or false and writes do nothing.
 */
package org.cocos2dx.lib

import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.Locale
import java.util.regex.Pattern
import javax.microedition.khronos.opengles.GL10

object DeviceHardwareInfo {
    /**
     * Lazy resolves this once, on first access, from whatever game activity exists then; a null
     * result is cached too and is not looked up again.
     */
    private val activityManager by lazy { Cocos2dxContextHelper.getGameActivity()?.activityManager }
    //SOC
    var chipManufacturer: String = "NA" // Build.SOC_MANUFACTURER safe version
        private set
    var chipModel: String = "NA" // Build.SOC_MODEL safe version
        private set

    // Supported ABIs
    var supportedABIs: String = "NA" // Build.SUPPORTED_ABIS limited to the first 3 values
        private set
    var supportedABIsRaw: Array<String>? = null  // Build.SUPPORTED_ABIS raw values
        private set

    // CPU
    var numOfCores = 0
        private set
    /**
     * Filled once by getCPUs; if listFiles returns null the field stays null and the scan is
     * retried on the next call.
     */
    private var cachedCPUs: Array<File>? = null
    /**
     * Mean of per-core (min+max)/2 midpoints, scaled down by 1,000,000 from the sysfs values,
     * which are in kHz, so the result is in GHz.
     */
    var avgFreq = 0F
        private set
    var minFreq = 0
        private set
    var maxFreq = 0
        private set

    // GPU
    var glESVersion = -1.0 // android.app.ConfigurationInfo#getGlEsVersion
        private set
    fun setGpuVendor(value: String) = saveValue(GPU_VENDOR, value)
    fun setGpuModel(value: String) = saveValue(GPU_MODEL, value)
    fun setGpuVersion(value: String) = saveValue(GPU_VERSION, value)
    fun getGpuVendor(): String = getStringValue(GPU_VENDOR)
    fun getGpuModel(): String = getStringValue(GPU_MODEL)
    fun getGpuVersion(): String = getStringValue(GPU_VERSION)

    fun setGpuInfoSaved() = saveValue(HAS_GPU_INFO_SAVED, true)

    fun isGpuInfoSaved(): Boolean = getBooleanValue(HAS_GPU_INFO_SAVED)

    /**
     * The flag is set only after all three strings are stored, so an exception partway through
     * leaves it unset and the query is retried on the next call, keeping any strings already
     * written.
     */
    fun saveGpuInfoIfNeeded(gl10: GL10) {
        if (!isGpuInfoSaved()){
            try {
                // GL_VENDOR
                setGpuVendor(gl10.glGetString(GL10.GL_VENDOR))
                // GL_RENDERER
                setGpuModel(gl10.glGetString(GL10.GL_RENDERER))
                //GL_VERSION
                setGpuVersion(gl10.glGetString(GL10.GL_VERSION))
                setGpuInfoSaved()
            } catch (t: Throwable){
                //Do nothing
            }
        }
    }

    /**
     * Each call overwrites every field it reaches.
     */
    fun collectHardwareInfo(){
        numOfCores = Runtime.getRuntime().availableProcessors()
        collectMinMaxFreq()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            chipManufacturer = Build.SOC_MANUFACTURER
            chipModel = Build.SOC_MODEL
        }
        (Build.SUPPORTED_ABIS)?.let { rawABIs ->
            supportedABIsRaw = rawABIs
            supportedABIs = rawABIs.take(3).joinToString(",")
        }

        try {
            // The version arrives as a string such as "3.2", which parses to 3.2; a parse failure
            // leaves the previous value.
            glESVersion = activityManager?.deviceConfigurationInfo?.glEsVersion?.toDouble() ?: -1.0
        } catch (ex: Exception){
            //ignore
        }
        // Parse falls back to an all-default CPUInfo, with no processors, when reading or matching
        // fails.
        cpuInfo = CPUInfo.parse()
    }

    private fun collectMinMaxFreq(){
        var min = 0
        var max = 0
        var avg = 0.0F

        // With no cpu directories, min, max and average keep their previous values.
        val cpuDirs = getCPUs() ?: return

        cpuDirs.forEach { cpu ->
            val cpuMinFreq = cat("${cpu.absolutePath}/cpufreq/cpuinfo_min_freq").let { parseCPUFreqValue(it) }
            val cpuMaxFreq = cat("${cpu.absolutePath}/cpufreq/cpuinfo_max_freq").let { parseCPUFreqValue(it) }
            // Zero also means "not set yet", so an unreadable core, which parses as 0, is replaced
            // by the next readable one. E.g. core minimums of 300000 and 500000 give 300000, and
            // maximums of 1800000 and 2400000 give 2400000.
            if (cpuMinFreq < min || min == 0){
                min = cpuMinFreq
            }
            if (cpuMaxFreq > max || max == 0){
                max = cpuMaxFreq
            }
            // Example: midpoints of 1050000 and 1450000 average to 1250000, which becomes avgFreq
            // 1.25.
            avg += ((cpuMaxFreq.toFloat() + cpuMinFreq.toFloat()) / 2)
        }
        avg /= cpuDirs.size

        minFreq = min
        maxFreq = max
        avgFreq = avg / 1000000
    }

    private fun getCPUs(): Array<File>? {
        if (cachedCPUs == null) {
            // The match must cover the whole name, so entries such as "cpufreq" or "cpuidle" are
            // left out.
            cachedCPUs = File("/sys/devices/system/cpu/").listFiles { pathname -> Pattern.matches("cpu[0-9]+", pathname.name) }
        }
        return cachedCPUs
    }

    private fun parseCPUFreqValue(cpuFreq: String): Int {
        // "NA", empty or non-numeric text yields 0.
        return cpuFreq.trim().replace("\n", "").toIntOrNull()?: 0
    }

    private fun getBooleanValue(key: String): Boolean{
        return Cocos2dxContextHelper.getGameActivity()?.let {
            DeviceBenchmark.getSharedPref(it).getBoolean(key, false)
        } ?: false
    }

    /**
     * Returns "NA" when there is no activity or no stored value.
     */
    private fun getStringValue(key: String): String {
        return Cocos2dxContextHelper.getGameActivity()?.let {
            DeviceBenchmark.getSharedPref(it).getString(key, "NA") ?: "NA"
        } ?: "NA"
    }

    /**
     * Starts an external cat process and joins its output lines; empty output or any throwable
     * gives "NA".
     */
    private fun cat(path: String): String {
        try {
            val process = ProcessBuilder("cat", path).start()
            return BufferedReader(InputStreamReader(process.inputStream)).use { it.readLines() }.joinToString(System.lineSeparator()).ifEmpty { "NA" }
        } catch (t: Throwable){
        //ignore
        }
        return "NA"
    }

    /**
     * Returns null when there is no activity and Unit otherwise; apply commits the edit
     * asynchronously.
     */
    private fun saveValue(key: String, value: Boolean) : Unit? {
        return Cocos2dxContextHelper.getGameActivity()?.let {
            DeviceBenchmark.getSharedPref(it).edit().putBoolean(key, value).apply()
        }
    }

    private fun saveValue(key: String, value: String) : Unit? {
        return Cocos2dxContextHelper.getGameActivity()?.let {
            DeviceBenchmark.getSharedPref(it).edit().putString(key, value).apply()
        }
    }

    ///////////////////
    // Rating helpers
    ///////////////////

    fun getSupportedABIRating(): DeviceBenchmark.SupportedABIEnum {
        // Only the first, primary ABI is examined, and the check order decides the result when
        // that string contains more than one enum abi value.
        supportedABIsRaw?.let { rawABIs ->
            if (rawABIs.isEmpty()){
                return DeviceBenchmark.SupportedABIEnum.UNKNOWN
            }
            val rawABI = rawABIs[0].lowercase(Locale.US)
            if (rawABI.contains(DeviceBenchmark.SupportedABIEnum.ARME_ABI.abi)){
                return DeviceBenchmark.SupportedABIEnum.ARME_ABI
            }
            if (rawABI.contains(DeviceBenchmark.SupportedABIEnum.ARM64.abi)){
                return DeviceBenchmark.SupportedABIEnum.ARM64
            }
            if (rawABI.contains(DeviceBenchmark.SupportedABIEnum.X86_64.abi)){
                return DeviceBenchmark.SupportedABIEnum.X86_64
            }
            if (rawABI.contains(DeviceBenchmark.SupportedABIEnum.X86.abi)){
                return DeviceBenchmark.SupportedABIEnum.X86
            }
        }

        return DeviceBenchmark.SupportedABIEnum.UNKNOWN
    }

    fun getSystemOnChipRaw(): String {
        // Separated by a space, e.g. "NA NA" before collection or below API level S.
        return "$chipManufacturer $chipModel"
    }

    fun getSystemOnChipRating(): DeviceBenchmark.SystemOnChipEnum {
        // Joined without a separator; the first enum entry, in declaration order, whose lowercase
        // system name is a substring wins.
        val systemOnChipRaw = (chipManufacturer + chipModel).lowercase(Locale.US)
        return DeviceBenchmark.SystemOnChipEnum.entries.toTypedArray().firstOrNull { systemOnChipRaw.contains(it.getSystemLC()) } ?: DeviceBenchmark.SystemOnChipEnum.UNKNOWN
    }

    fun getGpuVendorRating(): DeviceBenchmark.GPUVendorEnum {
        // A vendor that was never saved reads as "NA", which normally maps to UNKNOWN unless an
        // entry's vendor text appears inside it.
        val vendor = getGpuVendor().lowercase(Locale.US)
        return DeviceBenchmark.GPUVendorEnum.entries.toTypedArray().firstOrNull { vendor.contains(it.getVendorLC()) } ?: DeviceBenchmark.GPUVendorEnum.UNKNOWN
    }

    fun getCpuVendorRating(): DeviceBenchmark.CPUVendorEnum {
        // Uses the last parsed cpuInfo; the default before collection has no processors and so
        // returns UNKNOWN.
        return cpuInfo.getCpuVendorRating()
    }

    fun supportArmv7Only(): Boolean {
        // True if any listed ABI contains "armeabi" and no listed ABI is arm64; a null
        // list before collection also returns true.
        if (supportedABIsRaw?.any { it.lowercase(Locale.US).contains("arm64") } == true) return false
        supportedABIsRaw?.forEach {
            if (it.lowercase(Locale.US).contains("armeabi")){
                return true
            }
        } ?: return true
        // Reached for a non-null list with no "armeabi" entry, including an empty list.
        return false
    }

    ///////////////////
    // CPUInfo classes
    ///////////////////

    private var cpuInfo = CPUInfo()

    /**
     * Holds the global name and hardware lines plus one Processor per "processor" block of
     * /proc/cpuinfo.
     */
    data class CPUInfo(val name: String = "NA", val processors: List<Processor> = listOf(), val hardware: String = "NA"){
        fun getCpuVendorRating(): DeviceBenchmark.CPUVendorEnum{
            var cpuVendor: DeviceBenchmark.CPUVendorEnum? = null

            // The first processor with a known implementer decides the vendor
            for (processor in processors) {
                when(processor.implementer){
                    0x41 -> cpuVendor = DeviceBenchmark.CPUVendorEnum.ARM
                    0x51 -> cpuVendor = DeviceBenchmark.CPUVendorEnum.QUALCOMM
                    0x53 -> cpuVendor = DeviceBenchmark.CPUVendorEnum.SAMSUNG
                    0x69 -> cpuVendor = DeviceBenchmark.CPUVendorEnum.INTEL
                }
                if (cpuVendor != null){
                    break
                }
            }

            // UNKNOWN when there are no processors or none reports a listed implementer.
            return cpuVendor ?: DeviceBenchmark.CPUVendorEnum.UNKNOWN
        }

        companion object {
            fun parse(): CPUInfo{
                try {
                    // Matches "key : value" lines of /proc/cpuinfo
                    val regExpression = "(.*)\\b\\s?:\\s\\b(.*)"
                    // Reads the whole file at once; any exception drops to the default CPUInfo
                    // below.
                    val reader = File("/proc/cpuinfo").readText()
                    val matcher = Pattern.compile(regExpression).matcher(reader)

                    var name = "NA"
                    var hardware = "NA"
                    var processor = Processor()
                    val processors = mutableListOf<Processor>()
                    // -1 means no "processor" line has been seen yet.
                    var core = -1

                    while (matcher.find()){
                        val key = matcher.group(1)?.lowercase(Locale.ROOT) ?: continue
                        val value = matcher.group(2) ?: continue

                        when(key){
                            "processor" -> {
                                // A new "processor : N" line closes the previous block. For
                                // "processor : 1", the record built under core 0 is stored;
                                // "processor : 0" stores nothing, since no block came before it.
                                value.toIntOrNull()?.let{
                                    if (it > 0){
                                        processors.add(processor.copy(core = core))
                                    }
                                    processor = Processor()
                                    core = it
                                }
                            }
                            "cpu architecture" -> value.toIntOrNull().let{
                                // Non-numeric values are stored as -1.
                                processor = processor.copy(architecture = it ?: -1)
                            }
                            "cpu implementer" -> value.trim().removePrefix("0x").toIntOrNull(16).let{
                                processor = processor.copy(implementer = it ?: -1)
                            }
                            "features" -> value.let{
                                processor = processor.copy(features = it)
                            }
                            "hardware" -> hardware = value
                            "cpu part" -> value.trim().removePrefix("0x").toIntOrNull(16).let{
                                processor = processor.copy(part = it ?: -1)
                            }
                            "cpu revision" -> value.toIntOrNull().let{
                                processor = processor.copy(revision = it ?: -1)
                            }
                            "cpu variant" -> value.trim().removePrefix("0x").toIntOrNull(16).let{
                                processor = processor.copy(variant = it ?: -1)
                            }
                            "processor name" -> name = value
                            "bogomips" -> value.toDoubleOrNull().let{
                                processor = processor.copy(bogoMIPS = it ?: -1.0)
                            }
                        }
                    }

                    // Stores the final open block; if no processor line was ever seen, fields
                    // parsed so far are dropped.
                    if (core >= 0){
                        processors.add(processor.copy(core = core))
                    }

                    return CPUInfo(name = name, processors = processors, hardware = hardware)
                } catch (ex: Exception){
                    //ignore
                }
                return CPUInfo()
            }
        }
    }

    /**
     * -1 and "NA" mark values that were absent or failed to parse.
     */
    data class Processor(val core: Int = -1, val bogoMIPS: Double = -1.0, val features: String = "NA",
                         val implementer: Int = -1, val architecture: Int = -1, val variant: Int = -1,
                         val part: Int = -1, val revision: Int = -1)

    /**
     * Shared-preference keys that the GPU getters and setters read and write.
     */
    const val HAS_GPU_INFO_SAVED: String = "has_gpu_info_saved"
    const val GPU_VENDOR: String = "gpu_vendor"
    const val GPU_MODEL: String = "gpu_model"
    const val GPU_VERSION: String = "gpu_version"
}
