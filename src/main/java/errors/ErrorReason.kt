package errors

class ErrorReason(val reason: String) : FlowError(reason)
