/*
 * Round-trips SnapshotCollector's output through Gson and checks three things. The snapshot must
 * have exactly ten named top-level sections. The CPU core count must match the JVM's.
 * ids.androidId must reflect the secure setting, showing "unknown" while it is unset.
 */
package technology.tilt.sdk

import android.provider.Settings
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SnapshotCollectorTest {
  private val ctx = RuntimeEnvironment.getApplication()

  private fun snapshot() = JsonParser.parseString(Gson().toJson(SnapshotCollector.collect(ctx))).asJsonObject

  @Test
  fun snapshotHoldsTheTenSectionsWithCpuAndAndroidId() {
    val json = snapshot()
    assertEquals(
      setOf("android", "hardware", "audio", "cameras", "storage", "mem", "locale", "power", "app", "ids"),
      json.keySet()
    )
    val cpu = json.getAsJsonObject("hardware").getAsJsonObject("cpu")
    assertEquals(Runtime.getRuntime().availableProcessors(), cpu.get("cores").asInt)
    assertNotNull(cpu.get("cpuinfoHead"))
    assertEquals("unknown", json.getAsJsonObject("ids").get("androidId").asString)

    // Setting ANDROID_ID and collecting again shows the value is read on each collect, not kept
    // from the earlier call.
    Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
    assertEquals("a1b2c3", snapshot().getAsJsonObject("ids").get("androidId").asString)
  }
}
