/*
 * Builds a themed text button with an optional leading icon and a loading spinner. bindButton
 * takes the label and icon from the normal or the alternate pair, depending on success. It then
 * sets padding and font and picks colours from the secondary theme colour for SECONDARY and the
 * primary colour for every other style. A click hides the text and icon, pins the current size and
 * shows the spinner. If the callback returns false, bindButton runs again with the same arguments
 * to restore the button, and the spinner is hidden.
 */
package app.ui.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat

import app.verify.ThemeColorUtil
import app.verify.IconUtil
import com.bratavia.berbixverify.datatypes.ButtonComponent
import com.bratavia.berbixverify.datatypes.ButtonStyle
import com.bratavia.berbixverify.datatypes.V1Theme

import app.R.dimen as DimenIds
import app.R.layout as LayoutIds
import app.R.id as ViewIds

class ButtonView(context: Context) : FrameLayout(context) {
    val button: Button
    val loadingProgressBar: ProgressBar

    init {
        inflate(context, LayoutIds.button, this)
        button = findViewById(ViewIds.button)
        loadingProgressBar = findViewById(ViewIds.loading_progress_bar)
        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER
        layoutParams = params
    }

    fun bindButton(
        component: ButtonComponent,
        theme: V1Theme?,
        typeface: Typeface?,
        success: Boolean,
        callback: (View) -> Boolean,
    ) {
        with(button) {
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            // this@ButtonView is needed because inside with(button) a bare resources would resolve
            // to the Button's own property.
            val paddingSize = this@ButtonView.resources.getDimensionPixelSize(DimenIds.button_padding)

            setPadding(paddingSize, paddingSize, paddingSize, paddingSize)
            isAllCaps = false
            if (success) {
                button.text = component.alternateLabel
            } else {
                button.text = component.label
            }
            // When loadIcon gives null, the safe call below skips the bounds and the button gets
            // no start drawable.
            val iconDrawable = if (success) IconUtil.loadIcon(
                this@ButtonView.resources,
                component.alternateIcon
            ) else IconUtil.loadIcon(this@ButtonView.resources, component.icon)
            val iconSize = button.resources.getDimensionPixelSize(DimenIds.button_icon_size)
            // setCompoundDrawables draws with the drawable's bounds as given, so the icon must
            // first be sized to a button_icon_size square.
            iconDrawable?.setBounds(0, 0, iconSize, iconSize)

            button.setCompoundDrawables(iconDrawable, null, null, null)
            button.compoundDrawablePadding = this@ButtonView.resources.getDimensionPixelSize(DimenIds.button_icon_padding)

            // Swap the label for a spinner; restore the button if the callback does not accept the click
            button.setOnClickListener {
                button.text = null
                button.setCompoundDrawables(null, null, null, null)
                // Fixing the width and height at their current pixel values keeps the button from
                // collapsing once its text and icon are removed.
                button.layoutParams.width = button.width
                button.layoutParams.height = button.height
                loadingProgressBar.visibility = View.VISIBLE
                if (!callback(it)) {
                    // Rebinding restores the text, icon and colours and installs a fresh listener
                    // with the same callback.
                    bindButton(component, theme, typeface, success, callback)
                    loadingProgressBar.visibility = View.GONE
                }
            }
        }
        var textColor: ColorStateList
        var bgColor: ColorStateList

        // Only SECONDARY uses the secondary colour; every other style falls through to the primary
        // colour.
        when (component.style) {
            ButtonStyle.SECONDARY -> {
                textColor =
                    ColorStateList.valueOf(
                        ThemeColorUtil.contrastColor(
                            ThemeColorUtil.secondaryColor(
                                theme, resources
                            )
                        )
                    )
                bgColor =
                    ColorStateList.valueOf(ThemeColorUtil.secondaryColor(theme, resources))
                // The spinner takes the contrast of the button colour so it shows on the button
                // background; below Lollipop it keeps its default tint.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    loadingProgressBar.setIndeterminateTintList(
                        ColorStateList.valueOf(
                            ThemeColorUtil.contrastColor(
                                ThemeColorUtil.secondaryColor(
                                    theme, resources
                                )
                            )
                        )
                    )
                }
            }

            else -> {
                textColor =
                    ColorStateList.valueOf(
                        ThemeColorUtil.contrastColor(
                            ThemeColorUtil.primaryColor(
                                theme, resources
                            )
                        )
                    )
                bgColor =
                    ColorStateList.valueOf(ThemeColorUtil.primaryColor(theme, resources))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    loadingProgressBar.setIndeterminateTintList(
                        ColorStateList.valueOf(
                            ThemeColorUtil.contrastColor(
                                ThemeColorUtil.primaryColor(
                                    theme, resources
                                )
                            )
                        )
                    )
                }
            }
        }
        button.typeface = typeface
        button.setTextColor(textColor)
        val icon = if (success) component.alternateIcon else component.icon
        // The shown icon is tinted unless keepOriginalColor is set; with no icon nothing is tinted.
        if (icon != null && !icon.keepOriginalColor) {
            // The icon reuses the text colour list, so icon and label always match.
            TextViewCompat.setCompoundDrawableTintList(button, textColor)
        }
        // Tinting keeps the button's own background drawable and replaces only its colour.
        ViewCompat.setBackgroundTintList(
            button,
            bgColor
        )
    }
}
