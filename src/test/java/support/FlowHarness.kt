package support

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
        server = VerifyApiServer(VerifyApiServer.defaultFlow(), TOKEN).start()
    }

    @After
    fun stopApi() {
        server.stop()
        DeviceCamera.picture = null
        FaceDetection.facesInFrame = emptyList()
    }

    protected fun intent(step: String? = null, token: String = TOKEN): Intent =
        Intent(RuntimeEnvironment.getApplication(), BrataviaActivity::class.java)
            .putExtra("config", VerifyConfig(server.baseUrl(), token, step))

    protected fun launch(step: String? = null): ActivityController<BrataviaActivity> =
        Robolectric.buildActivity(BrataviaActivity::class.java, intent(step)).setup()

    protected fun grantCamera() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

    /** Runs the main looper (and lets the API and worker threads run) until [done] holds. */
    protected fun waitUntil(what: String = "condition", done: () -> Boolean) {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(5)
        }
        fail("timed out waiting for $what")
    }

    /** All texts shown under [root], in layout order. */
    protected fun texts(root: View): List<String> = when {
        root.visibility != View.VISIBLE -> emptyList()
        root is TextView -> listOf(root.text.toString())
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        const val TOKEN = "standin-client-token"
    }
}
