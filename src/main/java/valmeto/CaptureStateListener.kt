/*
 * Optional on a BaseFragment subclass: started on resume, stopped on pause.
 */
package valmeto

interface CaptureStateListener {
    fun notifyCaptureStarted()

    fun notifyCaptureStopped()
}
