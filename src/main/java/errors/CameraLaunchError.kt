package errors

object CameraLaunchError : FlowError("unable to launch camera")
