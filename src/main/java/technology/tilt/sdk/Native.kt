package technology.tilt.sdk

/**
 * Minimal JNI bridge matching native symbol names.
 */
object Native {
  /**
   * Loading the library on first access to Native keeps every external call below bound to its
   * symbols.
   */
  init {
    System.loadLibrary("tilt_sdk") // -> libtilt_sdk.so
  }

  /** Start the native pipeline. */
  @JvmStatic external fun start(host: Host, publicKey: String, environment: String = "production"): Boolean

  /** Stop the native pipeline. */
  @JvmStatic external fun stop()

  /** Push a device event payload to the native core. */
  @JvmStatic external fun onDeviceEvent(payload: ByteArray)
}
