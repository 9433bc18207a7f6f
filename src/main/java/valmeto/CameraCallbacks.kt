/*
 * Declares one callback, onCameraReady, for code waiting on the camera.
 */
package valmeto

interface CameraCallbacks {
    fun onCameraReady()
}
