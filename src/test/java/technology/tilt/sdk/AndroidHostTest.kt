/*
 * Robolectric tests that drive AndroidHost through Native. A blank key is refused before any
 * network callback is registered. A valid key logs a ten-section snapshot and relays battery
 * broadcasts as device events. Stop unregisters the callbacks, and a second stop adds no log line.
 * A second test checks how level names map to Logcat priorities.
 */
package technology.tilt.sdk

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Looper
import android.util.Log
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AndroidHostTest {
  private val ctx = RuntimeEnvironment.getApplication()
  private val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  private fun logs() = ShadowLog.getLogsForTag("tilt_sdk").map { it.msg }

  @Test
  fun startSendsTheSnapshotAndDeviceEventsToTheCoreAndStopEndsTheStreams() {
    val host = AndroidHost(ctx)
    assertFalse(Native.start(host, "  "))
    assertTrue(shadowOf(cm).networkCallbacks.isEmpty())

    assertTrue(Native.start(host, "pk_test_123"))
    assertTrue(logs().first().contains("production"))
    // The snapshot is read back from the logged line, keeping the JSON after the first ": ".
    val snapshot = JsonParser.parseString(logs().single { it.startsWith("device snapshot: ") }.substringAfter(": "))
    assertEquals(10, snapshot.asJsonObject.size())

    ctx.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50))
    // The broadcast is only delivered once the main looper is idled, so the event can't be seen
    // before this.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(logs().any { it.startsWith("device event: ") && it.contains("\"battery\"") })

    Native.stop()
    assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    // The second stop must log nothing, so the count taken here must not change.
    val count = logs().size
    Native.stop()
    assertEquals(count, logs().size)
  }

  @Test
  fun logLevelsLandAtTheirAndroidPriority() {
    val host = AndroidHost(ctx)
    listOf("debug", "info", "warn", "error", "trace").forEach { host.onLog(it, it) }
    assertEquals(
      listOf(Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.INFO),
      ShadowLog.getLogsForTag("tilt_sdk").map { it.type }
    )
  }
}
