package errors

/** The API's error body, e.g. `{"code":401,"error":"invalid_client_token","readable":"..."}`. */
data class ErrorResponse(val code: Int?, val error: String?, val readable: String?)
