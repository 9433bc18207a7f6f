package errors

object UserExitError : FlowError("user exited flow")
