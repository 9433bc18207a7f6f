/*
 * Base class for the flow tests. Before each test it starts a fresh API server, builds intents
 * whose VerifyConfig points at it, and launches the activity through Robolectric. After each test
 * it stops the server and clears state kept in static fields, which would otherwise outlive the
 * test. waitUntil is the shared way to let the main looper, the server and worker threads make
 * progress. texts, views and shown search the view tree for assertions.
 */
package support

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.bratavia.berbixverify.activities.BrataviaActivity
import com.google.mlkit.vision.face.FaceDetection
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import sdk.VerifyConfig
import standin.api.VerifyApiServer
import standin.device.DeviceCamera
import java.time.Duration

/** Runs BrataviaActivity as a host app does, against the API stand-in on this machine. */
abstract class FlowHarness {
    protected lateinit var server: VerifyApiServer

    @Before
    fun startApi() {
        // Subclasses may replace server with one serving an edited flow, but must stop this one
        // first.
        server = VerifyApiServer(VerifyApiServer.defaultFlow(), TOKEN).start()
    }

    @After
    fun stopApi() {
        server.stop()
        // These static test settings would otherwise carry over into the next test.
        DeviceCamera.picture = null
        FaceDetection.facesInFrame = emptyList()
        // FileProvider caches its roots for the JVM, but each test has its own files directory.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
    }

    /**
     * A null step sets no starting step in the config, and the token defaults to the one the
     * server accepts.
     */
    protected fun intent(step: String? = null, token: String = TOKEN): Intent =
        Intent(RuntimeEnvironment.getApplication(), BrataviaActivity::class.java)
            .putExtra("config", VerifyConfig(server.baseUrl(), token, step))

    protected fun launch(step: String? = null): ActivityController<BrataviaActivity> =
        Robolectric.buildActivity(BrataviaActivity::class.java, intent(step)).setup()

    protected fun grantCamera() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

    /** Runs the main looper (and lets the API and worker threads run) until [done] holds. */
    protected fun waitUntil(what: String = "condition", done: () -> Boolean) {
        // Gives up after 20 seconds of real time.
        val end = System.nanoTime() + 20_000_000_000
        while (System.nanoTime() < end) {
            // Each turn advances the looper clock by 20 ms and then sleeps 5 ms of real time, so
            // threads outside the looper can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(5)
        }
        fail("timed out waiting for $what")
    }

    /** All texts shown under [root], in layout order. */
    protected fun texts(root: View): List<String> = when {
        // A view that is not VISIBLE hides its whole subtree.
        root.visibility != View.VISIBLE -> emptyList()
        root is TextView -> listOf(root.text.toString())
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** [root] and every view under it, in layout order. */
    protected fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The shown TextView (a Button too) of [activity] whose text is [text]. */
    protected fun shown(activity: Activity, text: String): TextView? =
        views(activity.window.decorView).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

    companion object {
        /**
         * The client token the server accepts; any other token makes it refuse the start request.
         */
        const val TOKEN = "standin-client-token"
    }
}
