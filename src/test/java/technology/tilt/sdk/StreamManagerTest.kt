/*
 * Exercises StreamManager directly, capturing each emitted JSON event string and filtering events
 * by their "type" field. One test walks battery, connectivity and CPU events through a start/stop
 * cycle. The other clears the CPU sampler's stored reading by reflection, checking that a
 * percentage comes only from the second read.
 */
package technology.tilt.sdk

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class StreamManagerTest {
  private val ctx = RuntimeEnvironment.getApplication()
  private val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  private val events = CopyOnWriteArrayList<String>()

  private fun of(type: String): List<JsonObject> =
    events.map { JsonParser.parseString(it).asJsonObject }.filter { it.get("type").asString == type }

  private fun battery(vararg extras: Pair<String, Int>) {
    val intent = Intent(Intent.ACTION_BATTERY_CHANGED)
    extras.forEach { (k, v) -> intent.putExtra(k, v) }
    ctx.sendBroadcast(intent)
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun streamsEmitBatteryConnectivityAndCpuEventsUntilStopped() {
    StreamManager.stop(ctx) // before start: nothing happens
    StreamManager.start(ctx) { events.add(it) }

    battery(BatteryManager.EXTRA_LEVEL to 45, BatteryManager.EXTRA_SCALE to 50, BatteryManager.EXTRA_STATUS to 2)
    battery(BatteryManager.EXTRA_SCALE to 50)
    // These are the last two battery events. The first has level 45 of scale 50, which gives pct
    // 90. The broadcast without EXTRA_LEVEL yields no pct key at all.
    val (full, noLevel) = of("battery").takeLast(2).map { it.getAsJsonObject("data") }
    assertEquals(90f, full.get("pct").asFloat, 0f)
    assertEquals(2, full.get("status").asInt)
    assertFalse(noLevel.has("pct"))

    shadowOf(cm).networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(1))
    assertEquals("available", of("connectivity").single().getAsJsonObject("data").get("state").asString)

    // The CPU loop ticks each real second and sends once Android's clock has moved on 10 s.
    for (i in 0 until 20) {
      // Bounded at 20 rounds, so a silent CPU stream fails the assertion below instead of hanging
      // the test.
      if (of("cpu").isNotEmpty()) break
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
      Thread.sleep(500)
    }
    val cpu = of("cpu").first().getAsJsonObject("data")
    assertEquals(Runtime.getRuntime().availableProcessors(), cpu.get("cores").asInt)
    assertTrue(cpu.get("samples").asInt > 0)

    StreamManager.stop(ctx)
    assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    // Stop must also drop the battery receiver, so a later broadcast leaves the count unchanged.
    val count = events.size
    battery(BatteryManager.EXTRA_LEVEL to 10, BatteryManager.EXTRA_SCALE to 100)
    assertEquals(count, events.size)
  }

  @Test
  fun systemCpuUsageNeedsTwoReadsAndStaysWithinAPercent() {
    // Clears the stored previous reading so the next call counts as the first. The null receiver
    // works because the field is static.
    StreamManager::class.java.getDeclaredField("prevTotalIdle").apply { isAccessible = true }.set(null, null)
    assertNull(StreamManager.sampleCpuUsagePct())
    // The pause lets the counters advance between the two reads the percentage is computed from.
    Thread.sleep(100)
    assertTrue(StreamManager.sampleCpuUsagePct()!! in 0f..100f)
  }
}
