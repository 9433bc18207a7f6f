/*
 * Attaches one exception to another as suppressed. It uses the platform Throwable.addSuppressed
 * when the runtime SDK level is at least KITKAT or cannot be read, and the PlatformSupport
 * fallback otherwise. The level is read once by reflection and then reused.
 */
package app.compat

import android.os.Build
import platform.PlatformSupport

open class SuppressionHelper : PlatformSupport() {
    private object SdkVersionHolder {
        // Build.VERSION.SDK_INT read by reflection; null when unavailable or not positive
        @JvmField
        val sdkInt: Int? = try {
            val clazz = Class.forName("android.os.Build\$VERSION")
            val field = clazz.getField("SDK_INT")
            (field.get(null) as? Int)
        } catch (_: Throwable) {
            null
        }.takeIf { it != null && it > 0 }
    }

    private fun isAtLeast(sdk: Int): Boolean {
        val v = SdkVersionHolder.sdkInt
        // An unreadable level (null) counts as new enough, so the native call is tried rather than
        // the fallback.
        return v == null || v >= sdk
    }

    override fun addSuppressed(
        cause: Throwable,
        exception: Throwable,
    ) {
        if (isAtLeast(Build.VERSION_CODES.KITKAT)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }
}
