package flow

import android.app.Activity
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.events.CaptureEvent
import app.manager.V1ThemedManager
import app.sdk.Event
import app.verify.Result
import com.bratavia.berbixverify.datatypes.Action
import com.bratavia.berbixverify.datatypes.ActionType
import com.bratavia.berbixverify.datatypes.CaptureAction
import com.bratavia.berbixverify.datatypes.CapturedPhotos
import com.bratavia.berbixverify.datatypes.DirectiveResponse
import com.bratavia.berbixverify.datatypes.PickFileAction
import com.bratavia.berbixverify.datatypes.ScreenAction
import com.bratavia.berbixverify.datatypes.V1Theme
import errors.FlowError
import errors.TransportError

/** Drives one started flow: turns directive actions into listener calls and talks to the API. */
class V1Manager internal constructor(
    private val activity: Activity,
    private val listener: FlowListener,
    private val api: ApiClient,
    response: DirectiveResponse,
    private val theme: V1Theme?
) : V1ThemedManager {
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var response: DirectiveResponse = response
    @Volatile private var primaryTypeface: Typeface? = null
    @Volatile private var titleTypeface: Typeface? = null
    /** Last non-null action given to [sendAction]; main thread only. */
    private var lastAction: Action? = null

    override fun theme(): V1Theme? = theme
    fun typeface(): Typeface? = primaryTypeface
    override fun textTypeface(): Typeface? = primaryTypeface
    override fun buttonTypeface(): Typeface? = titleTypeface ?: primaryTypeface
    fun setPrimaryTypeface(typeface: Typeface) { primaryTypeface = typeface }
    fun setTitleTypeface(typeface: Typeface) { titleTypeface = typeface }
    fun directiveResponse(): DirectiveResponse? = response

    fun sendAction(action: Action?, capturedPhotos: CapturedPhotos?) {
        if (action == null) return
        lastAction = action
        when (action.actionType) {
            ActionType.SCREEN -> {
                listener.removeCaptureFragment()
                (action as? ScreenAction)?.let { listener.onScreenAction(it, capturedPhotos) }
            }
            ActionType.CAPTURE -> (action as? CaptureAction)?.let { listener.showCapture(it, response, this) }
            ActionType.PICK_FILE -> (action as? PickFileAction)?.let { listener.launchFilePicker(it, response, this) }
            ActionType.SUBMIT -> performAction(action, true, emptyMap())
            ActionType.COMPLETE -> listener.onFlowSuccess()
            ActionType.EXIT -> listener.showExitDialog { listener.onFlowCancelled() }
        }
    }

    /** Only SUBMIT calls the API (outputs values: String or List<String>); other actions go to [sendAction]. */
    fun performAction(action: Action?, showLoading: Boolean, outputs: Map<String, Any>) {
        if (action?.actionType != ActionType.SUBMIT) {
            sendAction(action, null)
            return
        }
        if (showLoading) listener.showLoading(response.directive?.messages?.loading)
        api.execute {
            val result = api.action(action, outputs)
            onMain(result) {
                response = it
                listener.onDirectiveUpdated(it, this)
            }
        }
    }

    /** Uploads photos, then runs the returned directive's action with them (a following screen sees the photos). */
    fun submitPhotos(action: Action?, photos: CapturedPhotos) {
        if (action == null) return
        val messages = response.directive?.messages
        listener.showLoading(messages?.justAMoment ?: messages?.loading)
        api.execute {
            val result = api.photos(action, photos)
            onMain(result) {
                response = it
                sendAction(it.directive?.action, photos)
            }
        }
    }

    fun logEvent(event: Event, details: String? = null) = postEvent(event.name.lowercase(), details)

    fun dispatch(event: CaptureEvent) = postEvent(event.name, null)

    fun handleTimeout(timeout: Action?) = performAction(timeout, true, emptyMap())

    /** Shows the current capture again if the last action sent was a capture. */
    fun bindPreview() {
        (lastAction as? CaptureAction)?.let { listener.showCapture(it, response, this) }
    }

    private fun postEvent(name: String, details: String?) = api.execute {
        val result = api.event(name, details)
        if (result is Result.Error) Log.w(TAG, "event $name not sent: ${result.error?.message}")
    }

    /** Delivers [result] on the main thread unless the activity is already gone. */
    private fun onMain(result: Result<FlowError, DirectiveResponse>, onValue: (DirectiveResponse) -> Unit) {
        mainHandler.post {
            if (activity.isFinishing || activity.isDestroyed) return@post
            when (result) {
                is Result.Value -> onValue(result.value)
                is Result.Error -> listener.onFlowError(result.error ?: TransportError(null))
            }
        }
    }

    private companion object {
        const val TAG = "V1Manager"
    }
}
