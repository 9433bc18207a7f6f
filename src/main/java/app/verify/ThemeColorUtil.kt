/*
 * Resolves theme colors with fallbacks. Breadcrumb and link colors fall back to the primary color,
 * and primary and secondary fall back to color resources when the theme or the color is missing.
 * contrastColor picks black or white to draw over a given color.
 */
package app.verify

import android.content.res.Resources
import android.graphics.Color
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import com.bratavia.berbixverify.datatypes.V1Theme
import app.R.color as ColorIds

abstract class ThemeColorUtil {
  companion object {
    fun breadcrumbColor(theme: V1Theme?, resources: Resources): Int {
      return theme?.colors?.breadcrumb ?: primaryColor(theme, resources)
    }
    fun linkColor(theme: V1Theme?, resources: Resources): Int {
      return theme?.colors?.link ?: primaryColor(theme, resources)
    }
    fun primaryColor(theme: V1Theme?, resources: Resources): Int {
      return theme?.colors?.primary ?: ResourcesCompat.getColor(resources, ColorIds.PRIMARY, null)
    }
    fun contrastColor(color: Int): Int {
      // Counting the perceptive luminance - human eye favors green color...
      val luminance = ColorUtils.calculateLuminance(color)
      // Luminance runs from 0 to 1, so white (1.0) gets black and pure blue (about 0.07) gets
      // white.
      return if (luminance > 0.5) Color.BLACK else Color.WHITE
    }
    fun secondaryColor(theme: V1Theme?, resources: Resources): Int {
      return theme?.colors?.secondary ?: ResourcesCompat.getColor(resources, ColorIds.SECONDARY, null)
    }
  }
}
