package errors

object NoCameraPermissionsError : FlowError("no camera permissions")
