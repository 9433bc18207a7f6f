/*
 * Inflates a labelled input row and binds it to a text field component, its optional string output
 * and a validity check supplied by the caller. bind must run before textFieldValue or any state
 * change, since both read the lateinit component. Date fields are not typed into: the date dialog
 * or an ISO initial value fills a calendar, and the field shows that date in the short local
 * format. textFieldValue then reads the calendar back as ISO. Every text change re-runs the
 * validity check and restyles the background and icon.
 */
package app.ui.components

import android.app.DatePickerDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ImageViewCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.R
import app.verify.IconUtil
import com.bratavia.berbixverify.datatypes.Icon
import com.bratavia.berbixverify.datatypes.Output
import com.bratavia.berbixverify.datatypes.StringOutput
import com.bratavia.berbixverify.datatypes.TextFieldComponent
import com.bratavia.berbixverify.datatypes.TextFieldStyle
import com.bratavia.berbixverify.datatypes.V1Theme
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A labelled text field that can also act as a date picker and shows whether its value is valid.
 */
class TextFieldView : ConstraintLayout {
    /**
     * Set only by bind when the output is a StringOutput; otherwise any earlier value stays.
     */
    var stringOutput: StringOutput? = null

    /**
     * When using the date picker, this is a calendar where the date is set to.
     * @see TextFieldView.showDatePicker
     */
    private var calendar: Calendar? = null

    private val editText: EditText

    private val labelView: TextView

    private val iconView: ImageView

    private lateinit var component: TextFieldComponent

    /**
     * Format of the date shown to the user.
     */
    private val dateFormat: DateFormat

    /**
     * ISO 8601 date format (yyyy-MM-dd), used for initial values and the field's value.
     */
    private val isoDateFormat: DateFormat

    constructor(context: Context) : super(context) {
        ViewGroup.inflate(context, R.layout.text_field_view, this)
        setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.text_field_bottom_padding))

        editText = findViewById(R.id.text_field)
        labelView = findViewById(R.id.label)
        iconView = findViewById(R.id.icon_field)

        // The display format depends on the device locale. The ISO format is pinned to Locale.US
        // so that its digits and parsing do not change with the locale.
        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT)
        isoDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    }

    /**
     * Stores the given date in the calendar and shows it in the user's date format.
     * @param date ISO date (yyyy-MM-dd)
     */
    private fun setDateToEditText(date: String) {
        try {
            // Numeric fields parse without padding, so the "2024-3-5" built by onDateSet reads as
            // 5 March 2024. A string that fails to parse throws and is only logged, which leaves
            // the text and the calendar as they were.
            val parsedDate: Date? = isoDateFormat.parse(date)
            parsedDate?.let {
                if (calendar == null) {
                    calendar = Calendar.getInstance()
                    calendar?.timeInMillis = System.currentTimeMillis()
                }
                calendar?.time = parsedDate
                editText.text = Editable.Factory.getInstance().newEditable(dateFormat.format(it))
            }
        } catch (e: Exception) {
            Log.e("TextFieldView", "Unable to set date to edit text", e)
        }
    }

    private fun setupValidState(isValid: Boolean) {
        // Date fields always keep the calendar icon and only change its tint. Other fields hide
        // the icon while valid and show a red info icon while invalid.
        editText.setBackgroundResource(if (isValid) R.drawable.text_field_background else R.drawable.text_field_background_invalid)
        if (component.inputType == "date") {
            iconView.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_calendar, null))
            if (isValid) {
                ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(Color.BLACK))
            } else {
                ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(Color.RED))
            }
        } else if (isValid) {
            iconView.visibility = View.GONE
        } else {
            iconView.visibility = View.VISIBLE
            iconView.setImageDrawable(IconUtil.loadIcon(resources, Icon.INFO))
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(Color.RED))
        }
    }

    fun bind(component: TextFieldComponent,
             v1Theme: V1Theme?,
             typeface: Typeface?,
             output: Output?,
             validateOutputMethod: () -> Boolean) {
        this.component = component
        if (output is StringOutput) {
            this.stringOutput =  output
        }

        labelView.text = component.label
        labelView.setTypeface(typeface, Typeface.BOLD)
        editText.typeface = typeface

        if (component.inputType == "date") {
            // The field is not focusable in touch mode, so a tap goes to the click listener and
            // opens the date dialog instead of the keyboard.
            editText.isFocusableInTouchMode = false
            editText.isLongClickable = false
            if (stringOutput?.initialValue != null) {
                setDateToEditText(stringOutput?.initialValue!!)
            }

            editText.setOnClickListener { view -> showDatePicker(this, view) }
        } else {
            // The placeholder is written as real text, so textFieldValue returns it until the user
            // edits the field.
            editText.text = Editable.Factory.getInstance().newEditable(stringOutput?.initialValue ?: component.placeholder ?: "")
        }

        // A highlighted field always starts in the invalid state
        setupValidState(validateOutputMethod() && TextFieldStyle.HIGHLIGHT != component.style)
        // The watcher is added after the initial text is set, so that text does not trigger it.
        // The state from the line above holds until the first edit, which means a highlighted
        // field stays invalid until then.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                setupValidState(validateOutputMethod())
            }
            override fun afterTextChanged(e: Editable) {}
        })
    }

    val textFieldValue: String
        get() {
            // Date fields report the calendar, not the shown text: for 5 March 2024 this is
            // "2024-03-05", and it is "" when no date was ever set.
            if (component.inputType == "date") {
                calendar?.let {
                    return isoDateFormat.format(it.time)
                }
                return ""
            } else {
                return editText.text.toString()
            }
        }

    override fun setOnClickListener(l: View.OnClickListener?) {
        // Forwards to the inner field; on a date field this replaces the listener that opens the
        // date dialog.
        editText.setOnClickListener(l)
    }

    companion object {
        /**
         * Opens on the stored date, or on today when none was set; only a chosen date is stored.
         */
        private fun showDatePicker(textField: TextFieldView, view: View) {
            val calendar = textField.calendar ?: Calendar.getInstance()
            DatePickerDialog(textField.context,
                { datePicker, year: Int, month: Int, day: Int -> onDateSet(textField, datePicker, year, month, day) },
                calendar[Calendar.YEAR],
                calendar[Calendar.MONTH],
                calendar[Calendar.DAY_OF_MONTH]).show()
        }

        private fun onDateSet(textField: TextFieldView, datePicker: DatePicker, year: Int, month: Int, day: Int) {
            // The dialog's month is zero-based, hence month + 1: year 2024, month 2, day 5 gives
            // "2024-3-5".
            val date = String.format("%s-%s-%s", year, month + 1, day)
            textField.setDateToEditText(date)
        }
    }
}
