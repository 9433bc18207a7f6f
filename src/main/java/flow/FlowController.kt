package flow

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.verify.Result
import com.bratavia.berbixverify.datatypes.DirectiveResponse
import com.bratavia.berbixverify.datatypes.V1Theme
import errors.TransportError
import errors.UserExitError
import sdk.VerifyConfig

/** Starts (or restores) a flow and hands the resulting [V1Manager] to the listener. */
class FlowController(private val activity: Activity, private val listener: FlowListener, private val config: VerifyConfig) {
    private val api = ApiClient(config.baseUrl() ?: "")
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Calls v1/start off the main thread; the result reaches the listener on the main thread. */
    fun start() {
        api.execute {
            val result = api.start(config.clientToken, config.templateKey)
            mainHandler.post {
                if (activity.isFinishing || activity.isDestroyed) return@post
                when (result) {
                    is Result.Error -> listener.onFlowError(result.error ?: TransportError(null))
                    is Result.Value -> {
                        val token = result.value.accessToken
                        if (token == null) {
                            listener.onFlowError(TransportError("missing access token"))
                        } else {
                            api.authHeader = "Bearer $token"
                            load(DirectiveResponse(result.value.directive), result.value.theme)
                        }
                    }
                }
            }
        }
    }

    /** Resumes from saved state without a new start call when both directive and auth header were saved. */
    fun restore(directive: DirectiveResponse?, theme: V1Theme?, authHeader: String?) {
        if (directive == null || authHeader == null) {
            start()
            return
        }
        api.authHeader = authHeader
        load(directive, theme)
    }

    /** Ends the flow as a user exit (never calls onFlowCancelled, which calls this). */
    fun cancel() = listener.onFlowError(UserExitError)

    fun authHeader(): String? = api.authHeader

    private fun load(response: DirectiveResponse, theme: V1Theme?) {
        val manager = V1Manager(activity, listener, api, response, theme)
        listener.onV1Loaded(response, manager)
        listener.onDirectiveReceived(response, manager)
    }
}
