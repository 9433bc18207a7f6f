/*
 * Checks that SuppressionHelper attaches the closing exception to a throwable made with a message
 * only. That exception must be the sole suppressed entry, and the cause must stay empty.
 */
package app.compat

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class SuppressionHelperTest {
    @Test
    fun addSuppressedAttachesTheException() {
        val cause = IllegalStateException("close failed")
        val closing = IOException("write failed")
        SuppressionHelper().addSuppressed(cause, closing)
        assertArrayEquals(arrayOf<Throwable>(closing), cause.suppressed)
        assertNull(cause.cause)
    }
}
