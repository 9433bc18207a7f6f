/*
 * Turns camera failures into flow errors for the host activity and forwards resume and pause to
 * any optional listener interfaces the subclass implements. Each error path sends one FlowError.
 * Nothing is sent when the activity is not a FlowListener or the fragment is detached, since
 * activity is then null.
 */
package valmeto

import androidx.fragment.app.Fragment
import com.bratavia.berbixverify.fragments.CameraPermissionListener
import errors.CameraLaunchError
import errors.FlowError
import errors.InvalidCameraStateError
import errors.NoCameraPermissionsError
import flow.FlowListener

/**
 * Base of capture fragments: camera errors end the flow through the hosting [FlowListener], and a
 * subclass that is a [CameraReadyListener] / [CaptureStateListener] hears of the camera being ready
 * and of capture starting (resume) and stopping (pause).
 */
abstract class BaseFragment : Fragment(), CameraPermissionListener, CameraErrorListener {
    override fun onPermissionGranted() {
        (this as? CameraReadyListener)?.onCameraReady()
    }

    override fun onCameraError() = endFlow(CameraLaunchError)

    override fun onPhotoError() = endFlow(InvalidCameraStateError)

    /** Called when the camera permission is denied inside the capture fragment. */
    fun releaseV1() = endFlow(NoCameraPermissionsError)

    override fun onResume() {
        super.onResume()
        (this as? CaptureStateListener)?.notifyCaptureStarted()
    }

    /**
     * Capture is reported stopped before the base pause runs, the mirror of onResume, which
     * reports the start only after super.onResume.
     */
    override fun onPause() {
        (this as? CaptureStateListener)?.notifyCaptureStopped()
        super.onPause()
    }

    private fun endFlow(error: FlowError) {
        (activity as? FlowListener)?.onFlowError(error)
    }
}
