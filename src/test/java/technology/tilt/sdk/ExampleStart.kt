package technology.tilt.sdk

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork

/** The host app's part: starts the SDK, lets the device act for 10 s, and stops it. */
@RunWith(RobolectricTestRunner::class)
class ExampleStart {
  @Test
  fun run() {
    // Prints log output to stdout so the run can be followed.
    ShadowLog.stream = System.out
    val app = RuntimeEnvironment.getApplication()
    Native.start(AndroidHost(app), "pk_example_0001")

    // What the system would do: a battery broadcast and a network coming up.
    app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Calling onAvailable on each registered callback acts as a network coming up.
    shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }

    // 10 s pass, on Android's clock and in real time, so the CPU loop sends its window.
    repeat(11) {
      // The CPU loop needs both Android's clock and real time to move; eleven steps take both past
      // the 10 s mark.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
      Thread.sleep(1_000)
    }
    Native.stop()
  }
}
