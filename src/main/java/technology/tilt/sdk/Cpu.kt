/*
 * Builds a one-shot CPU description as a flat map. It holds the core count, the SoC model and
 * maker on API S and above, the head of /proc/cpuinfo, and three frequencies from one cpufreq
 * policy directory. Every file read turns failure into null, so an unreadable source leaves only
 * its key null.
 */
package technology.tilt.sdk

import android.os.Build
import java.io.File
import java.io.FileInputStream

/**
 * Keeps at most max bytes, so a longer file yields only its head; any I/O failure returns null
 * instead of throwing.
 */
private fun readTextSafe(path: String, max: Int = 4096): String? = try {
    // The whole file is read before the cut, and trimming happens after it.
    FileInputStream(File(path)).use { it.readBytes().let { b -> String(b, 0, minOf(b.size, max)) }.trim() }
} catch (_: Exception) { null }

/**
 * A missing file, an unreadable file or non-numeric text yields null.
 */
private fun readLongSafe(path: String): Long? = try {
    File(path).readText().trim().toLong()
} catch (_: Exception) { null }

private fun readPolicyDir(): File? {
    val d = File("/sys/devices/system/cpu/cpufreq")
    // listFiles order is unspecified, so this may not be policy0.
    return d.listFiles()?.firstOrNull { it.name.startsWith("policy") }
}

fun cpuSnapshot(): Map<String, Any?> {
    val cores = Runtime.getRuntime().availableProcessors()
    val socModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else null
    val socMfr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MANUFACTURER else null
    val cpuinfo = readTextSafe("/proc/cpuinfo", 4096)
    val policy = readPolicyDir()
    // With no policy directory, all three frequency values are null.
    val max = policy?.let { readLongSafe("${it.path}/cpuinfo_max_freq") }
    val min = policy?.let { readLongSafe("${it.path}/cpuinfo_min_freq") }
    val cur = policy?.let { readLongSafe("${it.path}/scaling_cur_freq") }
    return mapOf(
        "cores" to cores,
        "socModel" to socModel,
        "socManufacturer" to socMfr,
        "cpuinfoHead" to cpuinfo,
        "freqMaxKHz" to max,
        "freqMinKHz" to min,
        "freqCurKHz" to cur
    )
}
