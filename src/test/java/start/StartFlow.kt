/*
 * Launches the flow once, waits for its first screen, and prints the API server's address. It then
 * prints the visible texts of the header, the screen container and the footer, dropping blanks and
 * joining the rest with bars.
 */
package start

import android.view.View
import app.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.fonts.FontProviderStandIn
import support.FlowHarness

/**
 * The README's start command (not part of `mvn test`): runs the API stand-in on localhost, launches
 * BrataviaActivity under Robolectric with a VerifyConfig pointing at it, and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartFlow : FlowHarness() {
    @Test
    fun run() {
        // Installed before launch so the flow's fonts can be fetched.
        FontProviderStandIn.install(RuntimeEnvironment.getApplication())
        val activity = launch().get()
        println("API stand-in: ${server.baseUrl()}")
        waitUntil("the first screen") { activity.findViewById<android.view.ViewGroup>(R.id.screenContainer).childCount > 0 }
        for ((name, id) in listOf("header" to R.id.header, "screen" to R.id.screenContainer, "footer" to R.id.footer)) {
            println("$name: " + texts(activity.findViewById<View>(id)).filter { it.isNotBlank() }.joinToString(" | "))
        }
    }
}
