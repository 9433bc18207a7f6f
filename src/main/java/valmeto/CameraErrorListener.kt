/*
 * Two failure callbacks, which BaseFragment maps to different flow errors.
 */
package valmeto

interface CameraErrorListener {
    fun onCameraError()

    fun onPhotoError()
}
