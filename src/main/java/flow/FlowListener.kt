package flow

import com.bratavia.berbixverify.datatypes.CaptureAction
import com.bratavia.berbixverify.datatypes.CapturedPhotos
import com.bratavia.berbixverify.datatypes.DirectiveResponse
import com.bratavia.berbixverify.datatypes.PickFileAction
import com.bratavia.berbixverify.datatypes.ScreenAction
import errors.FlowError

/** Callbacks of the verification flow; all are called on the main thread. */
interface FlowListener {
    fun onV1Loaded(directiveResponse: DirectiveResponse, v1Manager: V1Manager)
    fun onDirectiveReceived(directiveResponse: DirectiveResponse, v1Manager: V1Manager)
    fun onDirectiveUpdated(directiveResponse: DirectiveResponse, v1Manager: V1Manager)
    fun onDirectiveAction(directiveResponse: DirectiveResponse, v1Manager: V1Manager)
    fun onScreenAction(screenAction: ScreenAction, capturedPhotos: CapturedPhotos?)
    fun showCapture(action: CaptureAction, response: DirectiveResponse, v1Manager: V1Manager)
    fun launchFilePicker(pickFileAction: PickFileAction, response: DirectiveResponse, v1Manager: V1Manager)
    fun showLoading(message: String?)
    fun showExitDialog(onExit: () -> Unit)
    fun removeCaptureFragment()
    fun onFlowSuccess()
    fun onFlowCancelled()
    fun onFlowError(error: FlowError)
}
