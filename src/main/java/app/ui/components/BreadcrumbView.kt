/*
 * Lays out a row of breadcrumb steps. It builds one BreadcrumbItemView per item in one container
 * and puts separator images in a second container. bind walks the component's items in order and
 * adds a separator before every item except the first one this view ever received. isFirst carries
 * that state across calls, so a second bind appends to the existing row instead of replacing it.
 */
package app.ui.components

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.res.ResourcesCompat

import com.bratavia.berbixverify.datatypes.BreadcrumbComponent
import com.bratavia.berbixverify.datatypes.V1Theme

import app.R.dimen as DimenIds
import app.R.drawable as DrawableIds
import app.R.layout as LayoutIds
import app.R.id as ViewIds

class BreadcrumbView(context: Context) : FrameLayout(context) {
    private var itemContainer: LinearLayoutCompat? = null
    private var separatorContainer: LinearLayoutCompat? = null
    var isFirst: Boolean = true
    init {
        inflate(context, LayoutIds.breadcrumb, this)
        itemContainer = findViewById(ViewIds.item_container)
        separatorContainer = findViewById(ViewIds.separator_container)
        // These LinearLayout params fill the parent's width with weight 1 and centre the view
        // horizontally, so they only take effect inside a LinearLayout parent.
        val params = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER_HORIZONTAL
        params.weight = 1f
        layoutParams = params
        isFirst = true
    }

    private fun addSeparator() {
        val separator = ImageView(context)
        val width = resources.getDimensionPixelSize(DimenIds.breadcrumb_size)
        // Separator width is one badge width plus separator_length minus both insets. For example,
        // a badge of 40, length 24 and inset 8 gives 40 + 24 - 16 = 48px.
        separator.layoutParams = LinearLayout.LayoutParams(
            (width + resources.getDimensionPixelSize(DimenIds.separator_length) - (2 * resources.getDimensionPixelSize(DimenIds.separator_inset))),
            LayoutParams.WRAP_CONTENT
        )
        // Half a badge of padding on each side leaves the drawable only the remaining width, which
        // is 48 - 40 = 8px in that example.
        separator.setPadding(width / 2, 0, width / 2, 0)
        separator.minimumHeight = resources.getDimensionPixelSize(DimenIds.breadcrumb_size)
        separator.setImageDrawable(
            ResourcesCompat.getDrawable(
                resources,
                DrawableIds.breadcrumb_separator,
                null
            )
        )
        separator.setLayerType(LAYER_TYPE_SOFTWARE, null)
        separatorContainer?.addView(separator)
    }


    fun bind(
        component: BreadcrumbComponent,
        theme: V1Theme?,
        typeface: Typeface?,
    ) {
        for (item in component.items) {
            if (!isFirst) {
                addSeparator()
            }

            // Each item gets a new view, so items from earlier binds stay in the container.
            val breadcrumbItemView = BreadcrumbItemView(context)
            breadcrumbItemView.bind(item, theme, typeface)

            itemContainer?.addView(breadcrumbItemView)
            isFirst = false
        }
    }
}
