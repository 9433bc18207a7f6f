package errors

/** The API answered with an error body; the message prefers its readable text, then its error code name. */
class StructuredError(val errorResponse: ErrorResponse) : FlowError(errorResponse.readable ?: errorResponse.error)
