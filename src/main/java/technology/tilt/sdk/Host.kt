package technology.tilt.sdk

import android.content.Context

/**
 * Host callbacks invoked by native code.
 */
interface Host {
  /** Application context used by the SDK. */
  val appContext: Context

  /** Called when the native core emits a log event. */
  fun onLog(level: String, message: String)

  /**
   * Build a device snapshot and return its raw bytes.
   */
  fun collectDeviceSnapshot(): ByteArray

  /** Start platform device streams. */
  fun startDeviceStreams()

  /** Stop platform device streams. */
  fun stopDeviceStreams()
}
