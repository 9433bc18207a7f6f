/*
 * Optional on a BaseFragment subclass; it fires once permission is granted.
 */
package valmeto

interface CameraReadyListener {
    fun onCameraReady()
}
