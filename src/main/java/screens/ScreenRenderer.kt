/*
 * Builds a server-defined screen out of views and turns button clicks into manager actions.
 * showScreen clears the container and the field list, then adds one view per component in order.
 * Text and multi-choice components also register a Field whose closure reads the live input.
 * onClick later walks that list, first to validate SUBMIT actions through satisfies and then to
 * collect values by output name. The last arguments are remembered so handleFileError can draw the
 * same screen again.
 */
package screens

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.Spinner
import androidx.appcompat.widget.LinearLayoutCompat
import app.R
import app.manager.V1ThemedManager
import app.ui.components.BreadcrumbView
import app.ui.components.ButtonView
import app.ui.components.IconButtonView
import app.ui.components.MultiChoiceDialog
import app.ui.components.TextFieldView
import com.bratavia.berbixverify.activities.BrataviaActivity
import com.bratavia.berbixverify.datatypes.Action
import com.bratavia.berbixverify.datatypes.ActionType
import com.bratavia.berbixverify.datatypes.BreadcrumbComponent
import com.bratavia.berbixverify.datatypes.ButtonComponent
import com.bratavia.berbixverify.datatypes.CapturedPhotos
import com.bratavia.berbixverify.datatypes.DirectiveResponse
import com.bratavia.berbixverify.datatypes.IconButtonComponent
import com.bratavia.berbixverify.datatypes.OutputConstraint
import com.bratavia.berbixverify.datatypes.PickFileAction
import com.bratavia.berbixverify.datatypes.Screen
import com.bratavia.berbixverify.datatypes.SpacerComponent
import com.bratavia.berbixverify.datatypes.SpacerStyle
import com.bratavia.berbixverify.datatypes.StringArrayOutput
import com.bratavia.berbixverify.datatypes.StringOutput
import com.bratavia.berbixverify.datatypes.TextFieldComponent
import flow.V1Manager

/**
 * Draws a screen's components into the activity's `screenContainer`; header and footer stay the
 * activity's. Field values are read from the views when a button is clicked.
 */
class ScreenRenderer(
    private val activity: BrataviaActivity,
    private val manager: V1Manager,
    private val themedManager: V1ThemedManager
) {
    /** A field on the current screen: the output it writes, its constraints and its current value. */
    private class Field(val name: String?, val constraints: List<OutputConstraint>?, val value: () -> Any)

    /**
     * Filled only by showScreen, in component order. It is emptied before each redraw so a click
     * never validates or sends the fields of a screen that is no longer shown.
     */
    private val fields = mutableListOf<Field>()
    private var lastScreen: Screen? = null
    private var lastPhotos: CapturedPhotos? = null
    private var lastResponse: DirectiveResponse? = null

    fun showScreen(screen: Screen?, capturedPhotos: CapturedPhotos?, directiveResponse: DirectiveResponse?) {
        lastScreen = screen
        lastPhotos = capturedPhotos
        lastResponse = directiveResponse
        val container = activity.findViewById<LinearLayoutCompat>(R.id.screenContainer)
        container.removeAllViews()
        fields.clear()
        (container.parent as? ScrollView)?.visibility = View.VISIBLE
        container.visibility = View.VISIBLE
        activity.findViewById<View>(R.id.fragmentContainer)?.visibility = View.GONE
        val theme = themedManager.theme()
        val outputs = directiveResponse?.directive?.outputs.orEmpty()
        for (component in screen?.components.orEmpty()) when (component) {
            is BreadcrumbComponent ->
                container.addView(BreadcrumbView(activity).apply { bind(component, theme, themedManager.textTypeface()) })
            is ButtonComponent -> {
                // A file-pick button gets the success flag once at least one photo has been
                // captured; null photos count as none.
                val success = component.action is PickFileAction && !capturedPhotos?.photos.isNullOrEmpty()
                val view = ButtonView(activity)
                view.bindButton(component, theme, themedManager.buttonTypeface(), success) { onClick(component.action) }
                container.addView(view, centered())
            }
            is IconButtonComponent -> {
                val view = IconButtonView(activity)
                view.bind(component, theme, themedManager.buttonTypeface()) { onClick(component.action) }
                container.addView(view, centered())
            }
            is TextFieldComponent -> {
                // If there is no output name, or the name is not among the directive's outputs,
                // output stays null and the component falls to a plain text field with no
                // constraints.
                val output = component.output?.let { name -> outputs.firstOrNull { it.name == name } }
                if (output is StringArrayOutput) {
                    // Choices come from the first "options" constraint only; without one the
                    // dialog has no items.
                    val items = output.constraints.orEmpty().firstOrNull { it.type == "options" }?.values.orEmpty()
                    var chosen: List<String> = emptyList()
                    val dialog = MultiChoiceDialog(activity, Spinner.MODE_DIALOG)
                    // Selections are stored as item text ordered by index, not by tap order:
                    // picking indexes 2 then 0 of [a, b, c] gives [a, c].
                    dialog.configure(items, component.label ?: component.placeholder) { selected ->
                        chosen = selected.sorted().map { items[it] }
                    }
                    // The closure reads chosen when it is called, so onClick sees the latest
                    // selection rather than the empty list present at registration.
                    fields += Field(component.output, output.constraints) { chosen }
                    container.addView(dialog, matchWidth())
                } else {
                    val constraints = (output as? StringOutput)?.constraints
                    val view = TextFieldView(activity)
                    // Hands the view a check on its current text that uses the same satisfies
                    // rules as SUBMIT.
                    view.bind(component, theme, themedManager.textTypeface(), output) {
                        satisfies(view.textFieldValue, constraints)
                    }
                    fields += Field(component.output, constraints) { view.textFieldValue }
                    container.addView(view, matchWidth())
                }
            }
            is SpacerComponent -> {
                // Height is top plus bottom padding in dp converted to pixels, e.g. 8 + 8 = 16 dp
                // at density 2 gives 32 px. Missing padding counts as 0.
                val dp = (component.padding?.top ?: 0) + (component.padding?.bottom ?: 0)
                val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), activity.resources.displayMetrics)
                val spacer = View(activity)
                // A HIDDEN spacer is GONE, so it takes no room despite its height.
                spacer.visibility = if (component.style == SpacerStyle.HIDDEN) View.GONE else View.VISIBLE
                container.addView(spacer, LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px.toInt()))
            }
        }
    }

    /** Re-renders the screen as it was before the file pick, so its buttons are restored. */
    fun handleFileError() {
        showScreen(lastScreen, lastPhotos, lastResponse)
    }

    /** Button callback: false keeps the screen (null action, or a SUBMIT with an invalid field). */
    private fun onClick(action: Action?): Boolean {
        if (action == null) return false
        // Only SUBMIT is validated; any other action is performed with the current values even
        // when fields are invalid. A false result leaves the screen as it is.
        if (action.actionType == ActionType.SUBMIT && fields.any { !satisfies(it.value(), it.constraints) }) return false
        // Insertion order follows the screen. Unnamed fields are skipped, and a repeated name
        // keeps the later field's value.
        val values = LinkedHashMap<String, Any>()
        for (field in fields) field.name?.let { values[it] = field.value() }
        manager.performAction(action, false, values)
        return true
    }

    /**
     * [value] is a String or a List<String>. "required": non-empty (a list: at least one item);
     * "regex": every value matches the whole pattern; "options": every value is one of the allowed.
     */
    private fun satisfies(value: Any, constraints: List<OutputConstraint>?): Boolean {
        val items = if (value is List<*>) value.map { it.toString() } else listOf(value.toString())
        // A list value passes required with any item, even a blank one. A null regex passes. An
        // empty options list rejects every item but lets an empty list through. Unknown types
        // always pass. For example, "12345" fails regex \d{4} because the whole text must match.
        return constraints.orEmpty().all { c ->
            when (c.type) {
                "required" -> if (value is List<*>) items.isNotEmpty() else items.all { it.isNotEmpty() }
                "regex" -> c.value?.let { p -> Regex(p).let { r -> items.all { r.matches(it) } } } ?: true
                "options" -> items.all { it in c.values.orEmpty() }
                else -> true
            }
        }
    }

    private fun centered() = LinearLayoutCompat.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { gravity = Gravity.CENTER_HORIZONTAL }

    private fun matchWidth() = LinearLayoutCompat.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    )
}
