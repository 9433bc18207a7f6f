/*
 * Two fixed capture lifecycle events, start and stop, each carrying its API event name.
 */
package app.events

/** Capture lifecycle events; [name] is the API's event name. */
sealed class CaptureEvent(val name: String)

object CaptureStarted : CaptureEvent("capture_started")

object CaptureStopped : CaptureEvent("capture_stopped")
