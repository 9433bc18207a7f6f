package errors

/** Why a verification flow ended without success; the activity maps it to an exit result. */
abstract class FlowError(open val message: String?)
