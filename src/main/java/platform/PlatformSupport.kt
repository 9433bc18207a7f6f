/*
 * Gives an overridable way to keep a secondary throwable when the platform cannot record
 * suppressed exceptions, falling back to the cause slot instead.
 */
package platform

open class PlatformSupport {
    /**
     * Fallback for platforms without Throwable.addSuppressed (before API 19): [exception] becomes
     * the cause of [cause] when that slot is still free, so it is not lost; otherwise it is dropped.
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // Calling initCause on itself throws IllegalArgumentException.
        if (cause !== exception && cause.cause == null) {
            try {
                cause.initCause(exception)
            } catch (_: IllegalStateException) {
                // the cause was already set (possibly to null) by the constructor
            }
        }
    }
}
