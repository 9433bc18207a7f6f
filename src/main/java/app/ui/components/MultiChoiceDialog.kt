/*
 * Turns a spinner tap into a checkbox dialog, and keeps the checked indices in a shared set.
 * configure must run first: it supplies the items, the fallback label and the callback, and it
 * clears earlier choices. Each checkbox toggle updates the set at once. When the dialog closes, by
 * OK or by cancelling, the set becomes a comma-joined label and is passed to the callback.
 */
package app.ui.components

import android.content.Context
import android.content.DialogInterface
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSpinner

/**
 * A spinner that opens a multi-choice dialog and shows the chosen items, joined by commas,
 * as its label.
 */
class MultiChoiceDialog(context: Context, mode: Int) : AppCompatSpinner(context, mode),
    DialogInterface.OnCancelListener, DialogInterface.OnMultiChoiceClickListener {

    private var items: List<String>? = null

    private var defaultLabel: String? = null

    private var callback: ((Set<Int>) -> Unit)? = null

    var selected: MutableSet<Int> = mutableSetOf()


    private var adapter: ArrayAdapter<String?>? = null
    fun configure(items: List<String>,
                  defaultLabel: String?,
                  callback: (Set<Int>) -> Unit ) {
        this.items = items
        this.defaultLabel = defaultLabel
        this.callback = callback

        selected = mutableSetOf()

        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, arrayOf(defaultLabel))
        setAdapter(adapter)
    }

    /**
     * OK also cancels the dialog, so this runs on every close. The set keeps insertion order: with
     * items A, B, C, checking C then A gives "C, A". With nothing checked, the label is
     * defaultLabel.
     */
    override fun onCancel(dialog: DialogInterface) {
        val buf = StringBuffer()
        for (idx in selected) {
            if (buf.isNotEmpty()) {
                buf.append(", ")
            }
            buf.append(items!![idx])
        }

        val label = if (buf.isEmpty()) defaultLabel else buf.toString()
        setAdapter(ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, arrayOf(label)))

        callback!!.invoke(selected)
    }

    override fun onClick(dialog: DialogInterface, which: Int, isChecked: Boolean) {
        if (isChecked) {
            // which is the item's index in items.
            selected.add(which)
        } else {
            selected.remove(which)
        }
    }

    override fun performClick(): Boolean {
        val builder = AlertDialog.Builder(context)
        // The checked array mirrors selected, so reopening the dialog restores earlier choices.
        // Returning true keeps the spinner's own dropdown from opening.
        builder.setMultiChoiceItems(items!!.toTypedArray(), items!!.indices
            .map { i -> selected.contains(i) }
            .toBooleanArray(), this)
            .setPositiveButton(android.R.string.ok) { dialog: DialogInterface, which: Int ->
                cancelDialog(
                    dialog,
                    which
                )
            }
            .setOnCancelListener(this)
            .show()
        return true
    }

    private fun cancelDialog(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
