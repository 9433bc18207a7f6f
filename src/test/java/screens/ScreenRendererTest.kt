/*
 * Exercises the details screen rendered into the screen container. It covers the order of its
 * components, typed, date-picked and multi-choice values, validation of empty required values, and
 * the header, footer and icon-button links. Helpers find components by type and position under the
 * container, and drive the platform date picker and the multi-choice AlertDialog. They idle the
 * main looper after each step so results reach the fields. Sent values are read from the server's
 * recorded actions, and the header's step counter shows which screen is current.
 */
package screens

import android.app.DatePickerDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.Color
import android.os.Looper.getMainLooper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import app.R
import app.ui.components.ButtonView
import app.ui.components.IconButtonView
import app.ui.components.MultiChoiceDialog
import app.ui.components.TextFieldView
import com.bratavia.berbixverify.activities.BrataviaActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.api.VerifyApiServer.ReceivedAction
import support.FlowHarness
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ScreenRendererTest : FlowHarness() {
    private lateinit var activity: BrataviaActivity
    private lateinit var screen: ViewGroup

    /**
     * Every test calls this first, because it sets activity and screen for the helpers.
     */
    private fun open() {
        activity = launch().get()
        screen = activity.findViewById(R.id.screenContainer)
        waitUntil("details screen") { screen.childCount > 0 }
    }

    /**
     * Index 0 is the name field and index 1 the date field, following the rendered order.
     */
    private fun field(i: Int) = views(screen).filterIsInstance<TextFieldView>()[i]
    private fun input(i: Int) = field(i).findViewById<EditText>(R.id.text_field)
    private fun button(label: String) = views(screen).filterIsInstance<ButtonView>().single { it.button.text == label }

    /**
     * The month is zero-based as in DatePickerDialog, so (1990, 0, 5) means 5 January.
     */
    private fun pickDate(year: Int, month: Int, day: Int) {
        input(1).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(year, month, day); getButton(BUTTON_POSITIVE).performClick() }
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Items are toggled by list position, so toggling the same item twice clears it again.
     */
    private fun toggle(vararg items: Int) {
        views(screen).filterIsInstance<MultiChoiceDialog>().single().performClick()
        shadowOf(getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).run {
            // Each click goes through the dialog's list view by position, as a tap would, before
            // OK confirms the choices.
            items.forEach { listView.performItemClick(null, it, it.toLong()) }
            getButton(BUTTON_POSITIVE).performClick()
        }
        shadowOf(getMainLooper()).idle()
    }

    @Test
    fun detailsScreenSendsTypedPickedAndChosenValues() {
        open()
        assertEquals(
            listOf("BreadcrumbView", "TextFieldView", "TextFieldView", "MultiChoiceDialog", "View", "IconButtonView", "ButtonView", "ButtonView"),
            (0 until screen.childCount).map { screen.getChildAt(it).javaClass.simpleName })
        assertTrue(texts(screen).containsAll(listOf("Details", "Selfie", "Full name", "Date of birth", "Why we ask", "Continue")))
        input(0).setText("Ada Lovelace")
        pickDate(1990, 0, 5)
        toggle(2, 0)
        button("Continue").button.performClick()
        waitUntil("id_barcode capture") { activity.supportFragmentManager.findFragmentByTag("ValmeToFragment") != null }
        // Exactly one action is sent, named for the next step. It carries the date in ISO form and
        // the two chosen documents in this order.
        assertEquals(
            listOf(ReceivedAction("id_barcode", mapOf(
                "full_name" to "Ada Lovelace", "date_of_birth" to "1990-01-05", "documents" to listOf("Passport", "ID card")))),
            server.actions)
        // The step counter reads 1/5 on the details screen and 2/5 once the next step shows.
        assertEquals("2/5", activity.findViewById<TextView>(R.id.headerCenter).text.toString())
    }

    @Test
    fun emptyRequiredValueKeepsTheScreenAndRestoresTheButton() {
        open()
        pickDate(1990, 11, 24)
        toggle(0)
        // Clearing the name marks the field invalid with a visible red icon and the invalid
        // background.
        input(0).setText("")
        val icon = field(0).findViewById<ImageView>(R.id.icon_field)
        assertEquals(View.VISIBLE, icon.visibility)
        assertEquals(Color.RED, ImageViewCompat.getImageTintList(icon)!!.defaultColor)
        assertSame(ContextCompat.getDrawable(activity, R.drawable.text_field_background_invalid)!!.constantState,
            input(0).background.constantState)
        val go = button("Continue")
        // With an empty required value, Continue sends nothing and goes back to its label with the
        // spinner hidden.
        go.button.performClick()
        assertEquals("Continue", go.button.text.toString())
        assertEquals(View.GONE, go.loadingProgressBar.visibility)
        input(0).setText("Ada")
        assertEquals(View.GONE, icon.visibility)
        // This clears the only chosen item again, so the screen stays blocked even though a name
        // is typed.
        toggle(0)
        go.button.performClick()
        assertEquals("Continue", go.button.text.toString())
        assertTrue(server.actions.isEmpty())
        // The same button object is still there, which shows the screen was not rebuilt.
        assertSame(go, button("Continue"))
    }

    @Test
    fun dateFieldHasNoValueUntilPickedAndSendsIsoDigitsInAnyLocale() {
        val locale = Locale.getDefault()
        // This locale's default digits are not ASCII, yet the date must still be sent as
        // 1990-01-05. The finally block restores the JVM-wide default for later tests.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            open()
            input(0).setText("Ada")
            toggle(0)
            input(1).performClick()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(BUTTON_NEGATIVE).performClick()
            button("Continue").button.performClick()
            assertEquals("Continue", button("Continue").button.text.toString())
            pickDate(1990, 0, 5)
            button("Continue").button.performClick()
            waitUntil("details sent") { server.actions.isNotEmpty() }
            assertEquals("1990-01-05", server.actions.single().outputs["date_of_birth"])
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun headerAndFooterLinksAndTheIconButtonPerformTheirActions() {
        open()
        val title = activity.findViewById<TextView>(R.id.headerCenter)
        fun shows(text: String) = waitUntil(text) { title.text.toString() == text }
        // Each link text holds exactly one ClickableSpan, whose onClick is called directly as a
        // tap on the link would.
        fun clickLink(id: Int) = activity.findViewById<TextView>(id).let { v ->
            (v.text as Spanned).getSpans(0, v.text.length, ClickableSpan::class.java).single().onClick(v)
        }
        clickLink(R.id.footerCenter)
        shows("Terms")
        button("Back").button.performClick()
        shows("1/5")
        clickLink(R.id.headerRight)
        shows("Terms")
        button("Back").button.performClick()
        shows("1/5")
        // All three links lead to Terms, and Back returns to 1/5. None of them sends an action.
        views(screen).filterIsInstance<IconButtonView>().single().iconButtonIcon.performClick()
        shows("Terms")
        assertTrue(server.actions.isEmpty())
    }
}
