/*
 * Builds a vector drawable from an icon's drawable resource, and returns null when the icon or its
 * drawable is missing.
 */
package app.verify

import android.content.res.Resources
import android.util.Log
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.bratavia.berbixverify.datatypes.Icon

abstract class IconUtil {
  companion object {
    private const val TAG = "IconUtil"
    fun loadIcon(resources: Resources, icon: Icon? ): VectorDrawableCompat? {
      val drawable = icon?.drawable
      return if (drawable != null) {
        VectorDrawableCompat.create(resources, drawable, null)
      } else {
        // Only an icon without a drawable is logged; a null icon returns null silently.
        if (icon != null) {
          Log.e(TAG, "UNKNOWN DRAWABLE $icon")
        }
        null
      }
    }
  }
}
