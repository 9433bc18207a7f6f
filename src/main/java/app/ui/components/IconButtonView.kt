/*
 * Shows an image button with a text label and a spinner that replaces the icon while a click is
 * handled. bind loads the icon and colours the background: the primary theme colour when pressed,
 * the secondary when enabled. It tints the icon with the matching contrast colours and wires the
 * click. If the callback returns false, the spinner is hidden and the icon shown again. Otherwise
 * the spinner stays until the views are changed elsewhere.
 */
package app.ui.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat

import app.verify.ThemeColorUtil
import app.verify.IconUtil
import com.bratavia.berbixverify.datatypes.IconButtonComponent
import com.bratavia.berbixverify.datatypes.V1Theme

import app.R.color as ColorIds
import app.R.dimen as DimenIds
import app.R.layout as LayoutIds
import app.R.id as ViewIds

class IconButtonView(context: Context) : LinearLayoutCompat(context) {
    val iconButtonIcon: AppCompatImageButton
    val iconButtonText: TextView
    val iconButtonLoadingProgressBar: ProgressBar

    init {
        inflate(context, LayoutIds.icon_button, this)
        iconButtonIcon = findViewById(ViewIds.icon_button_icon)
        iconButtonText = findViewById(ViewIds.icon_button_text)
        iconButtonLoadingProgressBar = findViewById(ViewIds.loading_progress_bar)
        val params = LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER
        gravity = Gravity.CENTER
        orientation = LinearLayoutCompat.VERTICAL
        layoutParams = params
    }

    fun bind(component: IconButtonComponent, theme: V1Theme?, typeface: Typeface?, callback: (View) -> Boolean) {
        iconButtonIcon.scaleType = ImageView.ScaleType.FIT_CENTER
        iconButtonIcon.setImageDrawable(IconUtil.loadIcon(iconButtonIcon.resources, component.icon))
        // A state list matches the first row that fits, so a pressed, enabled button takes the
        // pressed colour.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf(android.R.attr.state_enabled)
        )

        // Index 0 pairs with state_pressed and index 1 with state_enabled.
        val iconColors = intArrayOf(
            ThemeColorUtil.primaryColor(theme, resources), ThemeColorUtil.secondaryColor(
                theme, resources
            )
        )

        // The tint is set for every SDK level; the GradientDrawable branch below may replace it.
        ViewCompat.setBackgroundTintList(
            iconButtonIcon,
            ColorStateList(states, iconColors)
        )

        val backgroundDrawable = iconButtonIcon.background
        // Only a GradientDrawable background gets the stroke and a direct colour; any other
        // background keeps just the tint set above.
        if (backgroundDrawable is GradientDrawable) {
            backgroundDrawable.setStroke(
                resources.getDimensionPixelSize(DimenIds.icon_button_stroke_width),
                resources.getColor(ColorIds.icon_button_stroke)
            )
            // From Lollipop the drawable is coloured directly instead of tinted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The tint is cleared first so it does not recolour the drawable's own colour list
                // set next.
                ViewCompat.setBackgroundTintList(iconButtonIcon, null)
                backgroundDrawable.setColor(
                    ColorStateList(
                        states,
                        intArrayOf(
                            ThemeColorUtil.primaryColor(theme, resources),
                            ThemeColorUtil.secondaryColor(theme, resources)
                        )
                    )
                )
            }
        }

        val icon = component.icon
        // The icon is tinted per state with the contrast of that state's background, so the glyph
        // stays readable when pressed; keepOriginalColor or no icon skips this.
        if (icon != null && !icon.keepOriginalColor) {
            ImageViewCompat.setImageTintList(
                iconButtonIcon,
                ColorStateList(
                    states,
                    intArrayOf(
                        ThemeColorUtil.contrastColor(ThemeColorUtil.primaryColor(theme, resources)),
                        ThemeColorUtil.contrastColor(ThemeColorUtil.secondaryColor(theme, resources))
                    )
                )
            )
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The spinner appears in place of the hidden icon and its coloured background, so it
            // uses the primary colour directly rather than a contrast colour.
            iconButtonLoadingProgressBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeColorUtil.primaryColor(theme, resources)))
        }

        iconButtonText.text = component.label
        iconButtonText.typeface = typeface
        // Each bind replaces the listener, so only the most recent callback is invoked.
        iconButtonIcon.setOnClickListener {
            iconButtonLoadingProgressBar.visibility = View.VISIBLE
            iconButtonIcon.visibility = View.GONE
            if (!callback(it)) {
                iconButtonLoadingProgressBar.visibility = View.GONE
                iconButtonIcon.visibility = View.VISIBLE
            }
        }
    }
}
