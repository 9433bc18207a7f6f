/*
 * Supplies the running flow's theme plus its button and text typefaces, any of which may be null.
 */
package app.manager

import android.graphics.Typeface
import com.bratavia.berbixverify.datatypes.V1Theme

/** Theme and fonts of the running flow, for views that style themselves. */
interface V1ThemedManager {
    fun theme(): V1Theme?

    fun buttonTypeface(): Typeface?

    fun textTypeface(): Typeface?
}
