/*
 * Checks that the flow's theme reaches the views: button and progress tints, link colours,
 * downloaded fonts on headers and buttons, and the header logo. Fonts come through
 * FontProviderStandIn, which is installed before launch. The tests wait on the activity's
 * v1Manager until its typefaces are loaded, then compare them by identity with the typefaces the
 * views hold.
 */
package flow

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import standin.api.VerifyApiServer
import standin.fonts.FontProviderStandIn
import support.FlowHarness

@RunWith(RobolectricTestRunner::class)
class ThemeTest : FlowHarness() {
    @Test
    fun themeColoursAndFontsReachTheViews() {
        FontProviderStandIn.install(RuntimeEnvironment.getApplication())
        val activity = launch().get()
        lateinit var button: TextView
        waitUntil("first screen") { shown(activity, "Continue")?.also { button = it } != null }
        assertEquals(0xFF2D6CDF.toInt(), button.backgroundTintList!!.defaultColor)
        assertEquals(0xFF1A73E8.toInt(), activity.findViewById<TextView>(R.id.footerCenter).linkTextColors.defaultColor)
        val manager = activity.v1Manager!!
        // Both fonts must be present and be different objects, so the identity checks below cannot
        // pass merely because the two are the same.
        waitUntil("fonts") { manager.typeface() != null && manager.buttonTypeface() !== manager.typeface() }
        openTerms(activity)
        assertSame(manager.typeface(), activity.findViewById<TextView>(R.id.headerCenter).typeface)
        assertSame(manager.buttonTypeface(), shown(activity, "Back")!!.typeface)
        activity.showLoading(null)
        assertEquals(0xFF2D6CDF.toInt(), activity.findViewById<ProgressBar>(R.id.progressBar).indeterminateTintList!!.defaultColor)
    }

    @Test
    fun unknownFontIsLoggedAndKeepsTheDefault() {
        server.stop()
        // The server is restarted with a flow whose font name the provider does not know, before
        // the activity launches.
        server = VerifyApiServer(VerifyApiServer.defaultFlow().replace("\"DejaVu Sans\"", "\"No Such Font\""), TOKEN).start()
        FontProviderStandIn.install(RuntimeEnvironment.getApplication())
        val manager = launch().get().also { activity -> waitUntil("flow") { activity.v1Manager != null } }.v1Manager!!
        waitUntil("title font") { manager.buttonTypeface() != null }
        waitUntil("failure log") { ShadowLog.getLogsForTag("FontDownloading").any { it.msg.contains("No Such Font") } }
        // The unknown font stays null while the other typeface still loads.
        assertNull(manager.typeface())
    }

    @Test
    fun headerLogoIsDownloadedAndCached() {
        val activity = launch().get()
        val left = activity.findViewById<TextView>(R.id.headerLeft)
        waitUntil("logo") { left.compoundDrawables[0] is BitmapDrawable }
        val logo = left.compoundDrawables[0] as BitmapDrawable
        assertEquals(96 to 32, logo.bitmap.width to logo.bitmap.height)
        openTerms(activity)
        shown(activity, "Back")!!.performClick()
        // Leaving for the terms screen and coming back reuses the same drawable object, so the
        // logo is not fetched or decoded again.
        assertSame(logo, left.compoundDrawables[0])
    }

    /**
     * Reaches the icon button through the parent of the Why we ask text, then waits for the terms
     * screen's Back button.
     */
    private fun openTerms(activity: Activity) {
        (shown(activity, "Why we ask")!!.parent as View).findViewById<View>(R.id.icon_button_icon).performClick()
        waitUntil("terms") { shown(activity, "Back") != null }
    }
}
