package errors

object InvalidCameraStateError : FlowError("invalid camera state")
