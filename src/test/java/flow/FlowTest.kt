package flow

import android.view.ViewGroup
import app.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.FlowHarness

@RunWith(RobolectricTestRunner::class)
class FlowTest : FlowHarness() {
    @Test
    fun startShowsTheFirstScreen() {
        val activity = launch().get()
        val screen = activity.findViewById<ViewGroup>(R.id.screenContainer)
        waitUntil("first screen") { screen.childCount > 0 }
        println(texts(activity.window.decorView))
        assertTrue(texts(screen).contains("Continue"))
    }
}
