/*
 * Builds a one-shot description of the device and the host app as a DeviceSnapshot. collect reads
 * build constants, package info, system services for memory, storage, audio, locale and power, CPU
 * data from cpuSnapshot, and the Android ID, and groups each area into a string-keyed map. The
 * device's first API level comes from deviceInitialSdk, which tries a Build field and then a
 * system property through reflection. apiToYearApprox turns that level into a rough launch year.
 */
package technology.tilt.sdk

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.media.MediaCodecList
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import android.provider.Settings
import android.text.format.DateFormat
import android.view.Display
import java.util.TimeZone

internal object SnapshotCollector {

    fun collect(ctx: Context): DeviceSnapshot {
        val pm = ctx.packageManager
        val packageInfo = pm.getPackageInfo(ctx.packageName, 0)

        // Android metadata
        val firstApi = deviceInitialSdk()
        // firstApi is 0 when both lookups fail, and that gives null rather than a year; for
        // example, 33 (TIRAMISU) gives 2022, and a level missing from the table also gives null.
        val shipYearApprox = if (firstApi > 0) apiToYearApprox(firstApi) else null
        // Values are of mixed types, and first_ship_year_approx may be null.
        val android = mapOf(
            "sdkInt" to Build.VERSION.SDK_INT,
            "release" to Build.VERSION.RELEASE,
            "securityPatch" to Build.VERSION.SECURITY_PATCH,
            "fingerprint" to Build.FINGERPRINT,
            "manufacturer" to Build.MANUFACTURER,
            "brand" to Build.BRAND,
            "model" to Build.MODEL,
            "product" to Build.PRODUCT,
            "device" to Build.DEVICE,
            "hardware" to Build.HARDWARE,
            "supportedAbis" to Build.SUPPORTED_ABIS.toList(),
            "first_api_level" to firstApi,
            "first_ship_year_approx" to shipYearApprox
        )

        // Features
        val features = pm.systemAvailableFeatures
            ?.mapNotNull { it.name }
            ?.sorted()
            ?: emptyList()

        // Display
        val dm = ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // getDisplay can return null, so each display field uses safe calls and hdr falls back to
        // false.
        val d = dm.getDisplay(Display.DEFAULT_DISPLAY)
        val display = mapOf(
            "width" to d?.mode?.physicalWidth,
            "height" to d?.mode?.physicalHeight,
            "refreshRate" to d?.mode?.refreshRate,
            "hdr" to (d?.isHdr ?: false)
        )

        // Memory
        val mi = ActivityManager.MemoryInfo()
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
        // MemoryInfo stays empty until getMemoryInfo fills it on the line above; avail and total
        // are in bytes.
        val memory = mapOf(
            "avail" to mi.availMem,
            "total" to mi.totalMem,
            "lowMemory" to mi.lowMemory
        )

        // Storage
        val sf = StatFs(ctx.filesDir.absolutePath)
        // StatFs on the app's files directory reports the size and free space of the partition
        // that holds it, in bytes.
        val storage = mapOf(
            "dataTotal" to sf.totalBytes,
            "dataAvail" to sf.availableBytes
        )

        // Audio
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // getProperty returns a string, or null where the property is not supported.
        val audio = mapOf(
            "outputSampleRates" to am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE),
            "outputFramesPerBuffer" to am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
        )

        // Codecs
        val codecs = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.map {
            // Builds one map per codec, listing the MIME types it supports.
            mapOf(
                "name" to it.name,
                "encoder" to it.isEncoder,
                "types" to it.supportedTypes.toList()
            )
        }

        // CPU
        val cpu = cpuSnapshot()

        // IDs
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        // A null Android ID is recorded as "unknown".
        val identifiers = mapOf("androidId" to androidId)

        // Locale / TZ / 24h
        val cfg = ctx.resources.configuration
        // toLanguageTags gives comma-separated BCP 47 tags in the user's order of preference.
        val locale = mapOf(
            "locales" to cfg.locales.toLanguageTags(),
            "timeFormat24h" to DateFormat.is24HourFormat(ctx),
            "timezone" to TimeZone.getDefault().id
        )

        // Power
        val pwr = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val power = mapOf("powerSave" to pwr.isPowerSaveMode)

        // longVersionCode combines versionCode and versionCodeMajor into a Long; versionName may
        // be null.
        val app = mapOf(
            "package" to ctx.packageName,
            "versionName" to packageInfo.versionName,
            "versionCode" to packageInfo.longVersionCode
        )

        // The display map and the codec list are built above but not passed in; cameras is sent as
        // an empty list.
        return DeviceSnapshot(
            android = android,
            hardware = mapOf("cpu" to cpu),
            audio = audio,
            cameras = emptyList(),
            storage = storage,
            mem = memory,
            locale = locale,
            power = power,
            app = app,
            ids = identifiers
        )
    }

    /**
     * Several levels share a year, and both LOLLIPOP_MR1 and M give 2015. Any level not listed,
     * newer ones included, gives null.
     */
    private fun apiToYearApprox(api: Int): Int? = when (api) {
        Build.VERSION_CODES.LOLLIPOP        -> 2014
        Build.VERSION_CODES.LOLLIPOP_MR1    -> 2015
        Build.VERSION_CODES.M               -> 2015
        Build.VERSION_CODES.N               -> 2016
        Build.VERSION_CODES.N_MR1           -> 2016
        Build.VERSION_CODES.O               -> 2017
        Build.VERSION_CODES.O_MR1           -> 2017
        Build.VERSION_CODES.P               -> 2018
        Build.VERSION_CODES.Q               -> 2019
        Build.VERSION_CODES.R               -> 2020
        Build.VERSION_CODES.S               -> 2021
        Build.VERSION_CODES.S_V2            -> 2022
        Build.VERSION_CODES.TIRAMISU        -> 2022
        Build.VERSION_CODES.UPSIDE_DOWN_CAKE-> 2023
        Build.VERSION_CODES.VANILLA_ICE_CREAM -> 2024
        else -> null
    }

    /**
     * Returns 0 when neither source has a positive value, and collect treats that as unknown.
     */
    private fun deviceInitialSdk(): Int {
        val viaField = try {
            // getInt(null) reads the static field. Where the field is absent, the lookup throws,
            // and the catch turns that into 0.
            Build.VERSION::class.java.getField("DEVICE_INITIAL_SDK_INT").getInt(null)
        } catch (_: Throwable) {
            0
        }
        // A value of 0 from the field is handled the same way as a missing field.
        if (viaField > 0) return viaField

        // Fall back to the hidden SystemProperties API
        return try {
            val sp = Class.forName("android.os.SystemProperties")
            // The parameter types must be String and the primitive int, because the boxed Integer
            // class would not match getInt(String, int).
            val getInt = sp.getMethod("getInt", String::class.java, Int::class.javaPrimitiveType)
            // The 0 is the default that is returned when the property is not set.
            getInt.invoke(null, "ro.product.first_api_level", 0) as Int
        } catch (_: Throwable) {
            0
        }
    }
}
