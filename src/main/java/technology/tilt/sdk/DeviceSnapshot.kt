package technology.tilt.sdk

/**
 * Each section is a loosely typed map whose values may be null; Gson leaves null values out of the
 * JSON.
 */
data class DeviceSnapshot(
    val android: Map<String, Any?>,
    val hardware: Map<String, Any?>,
    val audio: Map<String, Any?>,
    val cameras: List<Map<String, Any?>>,
    val storage: Map<String, Any?>,
    val mem: Map<String, Any?>,
    val locale: Map<String, Any?>,
    val power: Map<String, Any?>,
    val app: Map<String, Any?>,
    val ids: Map<String, Any?>
)
