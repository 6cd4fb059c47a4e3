/*
 * Bridges the native core to Android. It sends core log lines to Logcat under one tag and
 * serializes a device snapshot to UTF-8 JSON bytes. It also passes each stream event string,
 * encoded as UTF-8, to Native.onDeviceEvent.
 */
package technology.tilt.sdk

import android.content.Context
import android.util.Log
import com.google.gson.Gson

private const val TAG = "tilt_sdk"

/**
 * The SDK's Host: answers the native core from the app's context.
 */
class AndroidHost(context: Context) : Host {
  override val appContext: Context = context.applicationContext

  override fun onLog(level: String, message: String) {
    // Any level name not matched here, such as "trace", falls back to INFO.
    val priority = when (level) {
      "debug" -> Log.DEBUG
      "warn" -> Log.WARN
      "error" -> Log.ERROR
      else -> Log.INFO
    }
    Log.println(priority, TAG, message)
  }

  override fun collectDeviceSnapshot(): ByteArray =
    Gson().toJson(SnapshotCollector.collect(appContext)).toByteArray(Charsets.UTF_8)

  override fun startDeviceStreams() {
    StreamManager.start(appContext) { Native.onDeviceEvent(it.toByteArray(Charsets.UTF_8)) }
  }

  override fun stopDeviceStreams() {
    StreamManager.stop(appContext)
  }
}
