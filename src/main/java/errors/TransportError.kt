package errors

/** The API could not be reached or answered with something that is not a structured error. */
class TransportError(override val message: String?) : FlowError(message)
