/*
 * Streams device telemetry as JSON strings through a caller-supplied emit callback:
 * default-network connectivity changes, battery broadcasts, and CPU averages. start registers a
 * network callback and a battery receiver and launches a sampling coroutine, and keeps each in a
 * field so stop can unregister or cancel it. CPU percentages are deltas between consecutive calls,
 * so the previous counters are shared state and the first call returns null. Every event passes
 * through emitEvent, which adds a type and a wall-clock timestamp.
 */
package technology.tilt.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Interval at which averaged CPU samples are sent as JSON events
private const val SEND_EVERY_MS = 10_000L // 10 seconds

object StreamManager {
    /**
     * Doubles as the marker that start has run: stop returns early if this is null.
     */
    private var networkCb: ConnectivityManager.NetworkCallback? = null
    private var batteryRcvr: BroadcastReceiver? = null
    private var cpuJob: Job? = null

    // CPU counters
    private var prevTotalIdle: Pair<Long, Long>? = null       // total, idle+iowait
    /**
     * Each sampling method replaces its pair on every call, so the next result covers only the
     * time since the previous call.
     */
    private var prevProc: Pair<Long, Long>? = null            // (elapsedRealtimeMs, appCpuTimeMs)

    // ---- CPU helpers ----

    /** Parse /proc/stat and return (total, idleAll) jiffies. */
    private fun readCpuTotals(): Pair<Long, Long>? {
        val line = try {
            // Matches only the aggregate "cpu " line, with its trailing space, not the per-core
            // "cpu0" lines. Any read error becomes null.
            File("/proc/stat").useLines { seq -> seq.firstOrNull { it.startsWith("cpu ") } }
        } catch (e: Exception) {
            null
        } ?: return null

        // Drops the "cpu" label. Tokens that are not numbers are discarded silently.
        val p = line.split(Regex("\\s+")).drop(1).mapNotNull { it.toLongOrNull() }
        // Fewer than four counters means there is no idle field, so the line is rejected.
        if (p.size < 4) return null

        // Linux order: user nice system idle iowait irq softirq steal [guest] [guest_nice]
        val user    = p.getOrElse(0){0}
        val nice    = p.getOrElse(1){0}
        val system  = p.getOrElse(2){0}
        val idle    = p.getOrElse(3){0}
        val iowait  = p.getOrElse(4){0}
        val irq     = p.getOrElse(5){0}
        val softirq = p.getOrElse(6){0}
        val steal   = p.getOrElse(7){0}

        // The guest fields are not added, because Linux already counts guest time inside user.
        val total   = user+nice+system+idle+iowait+irq+softirq+steal
        val idleAll = idle+iowait
        return total to idleAll
    }

    /** Whole-system CPU utilization (0..100). */
    internal fun sampleCpuUsagePct(): Float? {
        val cur = readCpuTotals() ?: return null
        val prev = prevTotalIdle
        prevTotalIdle = cur
        // The first call only primes the baseline.
        if (prev == null) return null
        val dt = cur.first - prev.first
        val di = cur.second - prev.second
        // Counters that did not advance would cause a division by zero.
        if (dt <= 0) return null
        // Example: dt 400 and di 100 give (400-100)*100/400 = 75.
        return (dt - di) * 100f / dt
    }

    /** Our process CPU utilization (0..100). */
    internal fun sampleAppCpuPct(): Float? {
        val nowWall = android.os.SystemClock.elapsedRealtime()
        val nowProcMs = android.os.Process.getElapsedCpuTime()
        val prev = prevProc
        prevProc = nowWall to nowProcMs
        if (prev == null) return null

        // The wall delta is clamped to 1 ms so the divisor is never zero.
        val dWall = (nowWall - prev.first).coerceAtLeast(1L)
        val dProc = (nowProcMs - prev.second).coerceAtLeast(0L)
        val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
        // Dividing by the core count gives a share of the whole machine. For example, 2000 ms of
        // CPU over 1000 ms of wall time on 4 cores gives 2000/(1000*4)*100 = 50.
        return (dProc.toFloat() / (dWall.toFloat() * cores)) * 100f
    }

    /**
     * emit is called from the network callback, the broadcast receiver and a Default-dispatcher
     * coroutine, so it can run on several threads.
     */
    fun start(ctx: Context, emit: (String) -> Unit) {
        // Network
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                emitEvent("connectivity", mapOf("state" to "available"), emit)
            }
            override fun onLost(network: Network) {
                emitEvent("connectivity", mapOf("state" to "lost"), emit)
            }
            override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) {
                // Only Wi-Fi, cellular and ethernet are reported. Any other transport gives an
                // empty list.
                val transports = listOfNotNull(
                    "WIFI".takeIf { caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) },
                    "CELLULAR".takeIf { caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) },
                    "ETHERNET".takeIf { caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) }
                )
                emitEvent(
                    "connectivity",
                    mapOf(
                        "validated" to caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                        "metered" to !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
                        "transports" to transports
                    ),
                    emit
                )
            }
        }
        cm.registerDefaultNetworkCallback(cb)
        networkCb = cb

        // Battery
        val br = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) {
                if (i == null) return
                val status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                val plugged = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                // pct is null when level or scale is missing. For example, level 45 with scale 50
                // gives 90.0.
                val pct = if (level >= 0 && scale > 0) (level * 100f / scale) else null
                emitEvent("battery", mapOf("status" to status, "plugged" to plugged, "pct" to pct), emit)
            }
        }
        // ACTION_BATTERY_CHANGED is sticky, so the current state is delivered right after
        // registration.
        ctx.registerReceiver(br, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        batteryRcvr = br

        // CPU sampling every 1,000 ms; send accumulated every 10,000 ms
        cpuJob = CoroutineScope(Dispatchers.Default).launch {
            var windowStart = android.os.SystemClock.elapsedRealtime()
            var n = 0
            var sysSum = 0f
            var appSum = 0f
            while (isActive) {
                sampleCpuUsagePct()?.let { sysSum += it }
                sampleAppCpuPct()?.let { appSum += it }
                // n counts loop iterations, not successful samples, so a null sample counts as
                // zero in the averages.
                n++

                val now = android.os.SystemClock.elapsedRealtime()
                // With a one-second delay, the window closes on the first pass at or after ten
                // seconds, usually after about ten samples.
                if (now - windowStart >= SEND_EVERY_MS && n > 0) {
                    val payload = mapOf(
                        "cores" to Runtime.getRuntime().availableProcessors(),
                        "system_usage_pct_avg" to (sysSum / n),
                        "app_usage_pct_avg" to (appSum / n),
                        "samples" to n
                    )
                    emitEvent("cpu", payload, emit)
                    // reset window
                    windowStart = now
                    n = 0
                    sysSum = 0f
                    appSum = 0f
                }
                // delay is a suspension point, so cancel in stop ends the loop here.
                delay(1_000)
            }
        }
    }

    fun stop(ctx: Context) {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Nothing was started if no network callback is registered
        val cb = networkCb ?: return
        cm.unregisterNetworkCallback(cb)
        networkCb = null
        // The receiver is unregistered only if start stored one.
        batteryRcvr?.let { ctx.unregisterReceiver(it); batteryRcvr = null }
        cpuJob?.cancel(); cpuJob = null
    }

    internal fun emitEvent(type: String, data: Map<String, Any?>, emit: (String) -> Unit) {
        // ts is wall-clock milliseconds, unlike the elapsedRealtime clock used for the CPU
        // windows.
        val payload = mapOf("type" to type, "ts" to System.currentTimeMillis(), "data" to data)
        emit(Gson().toJson(payload))
    }
}
