/*
 * Renders one breadcrumb step as a circular counter badge, a label and an icon, styled by the
 * step's state. bind copies the label and counter text, then picks one of three looks. ACTIVE
 * draws a thick ring in the theme's breadcrumb colour. DONE fills the circle with that colour and
 * shows a tinted icon in place of the counter. Any other state gets a thin black ring. The layout
 * is inflated once in init, and each bind builds a fresh badge drawable.
 */
package app.ui.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.verify.ThemeColorUtil
import com.bratavia.berbixverify.datatypes.BreadcrumbItems
import com.bratavia.berbixverify.datatypes.BreadcrumbState
import com.bratavia.berbixverify.datatypes.V1Theme

import app.R.color as ColorIds
import app.R.dimen as DimenIds
import app.R.layout as LayoutIds
import app.R.id as ViewIds

class BreadcrumbItemView(
    context: Context,
) : ConstraintLayout(context) {

    private var counterView: TextView
    private var labelView: TextView
    private var iconView: ImageView

    /**
     * Inflates breadcrumb_item into this view and caches the counter, icon and label children that
     * bind styles.
     */
    init {
        inflate(context, LayoutIds.breadcrumb_item, this)
        counterView = findViewById(ViewIds.counter)
        iconView = findViewById(ViewIds.icon)
        labelView = findViewById(ViewIds.label)
    }

    fun bind(breadcrumbItem: BreadcrumbItems, theme: V1Theme?, typeface: Typeface?) {
        labelView.text = breadcrumbItem.label
        counterView.text = breadcrumbItem.counter
        labelView.setTypeface(typeface, Typeface.BOLD)
        counterView.setTypeface(typeface, Typeface.BOLD)

        // The badge diameter in pixels, used as the oval's intrinsic size in every branch.
        val viewSize = resources.getDimensionPixelSize(DimenIds.breadcrumb_size)

        when (breadcrumbItem.state) {
            BreadcrumbState.ACTIVE -> {
                // The counter sits on the plain breadcrumb_background fill, so its text contrasts
                // with that colour rather than the theme colour.
                counterView.setTextColor(
                    ThemeColorUtil.contrastColor(resources.getColor(ColorIds.breadcrumb_background))
                )

                val bg = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setSize(viewSize, viewSize)
                    setColor(resources.getColor(ColorIds.breadcrumb_background))
                    // An 8px ring in the theme's breadcrumb colour marks this step; the other
                    // branches use 4px black rings.
                    setStroke(8, ThemeColorUtil.breadcrumbColor(theme, resources))
                }
                // The label takes the theme colour only when white is readable on it
                labelView.setTextColor(
                    ColorStateList.valueOf(
                        if (Color.WHITE == ThemeColorUtil.contrastColor(
                                ThemeColorUtil.breadcrumbColor(
                                    theme,
                                    resources
                                )
                            )
                        ) {
                            ThemeColorUtil.breadcrumbColor(theme, resources)
                        } else {
                            Color.BLACK
                        }
                    )
                )
                counterView.background = bg
            }

            BreadcrumbState.DONE -> {
                // The icon is tinted with the colour that contrasts with the badge fill set below,
                // so it stays readable on it.
                val iconColor = ThemeColorUtil.contrastColor(
                    ThemeColorUtil.breadcrumbColor(
                        theme,
                        resources
                    )
                )
                iconView.visibility = View.VISIBLE
                // Below Lollipop this tint call is skipped and the icon keeps its own colours.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    iconView.setImageTintList(ColorStateList.valueOf(iconColor))
                }
                // The counter text is cleared so only the icon appears over the filled circle.
                counterView.text = ""

                val bg = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setSize(viewSize, viewSize)
                    setColor(ThemeColorUtil.breadcrumbColor(theme, resources))
                    setStroke(4, Color.BLACK)
                }
                labelView.setTextColor(ColorStateList.valueOf(Color.BLACK))
                counterView.background = bg
            }

            else -> {
                // Every state other than ACTIVE and DONE gets the ACTIVE fill and counter colour,
                // but with a thin black ring and a black label.
                counterView.setTextColor(
                    ThemeColorUtil.contrastColor(resources.getColor(ColorIds.breadcrumb_background))
                )

                val bg = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setSize(viewSize, viewSize)
                    setColor(resources.getColor(ColorIds.breadcrumb_background))
                    setStroke(4, Color.BLACK)
                }
                labelView.setTextColor(ColorStateList.valueOf(Color.BLACK))
                counterView.background = bg
            }
        }
    }
}
