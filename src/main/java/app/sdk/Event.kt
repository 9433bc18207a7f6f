/*
 * Two diagnostic event kinds: the camera preview resolution and a barcode scan system failure.
 */
package app.sdk

/** Diagnostic events sent to the API; the API name is the lower-case constant name. */
enum class Event {
    CAMERA_PREVIEW_RESOLUTION,
    BARCODE_SCAN_SYSTEM_FAILURE,
}
