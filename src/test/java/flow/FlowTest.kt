/*
 * Drives the verification activity end to end through the shared harness and checks how each flow
 * ends. It covers the first screen, refused or malformed configs, success, the back-button exit
 * dialog, camera errors, recreation with a photo-pick upload, and capture events. Each test
 * launches against a freshly started API server, optionally at a named step. It then spins the
 * main looper with waitUntil until the UI, or the uploads and events the server recorded, reach
 * the expected state. Results are read through Robolectric's shadow of the activity: the result
 * code plus the error_reason extra.
 */
package flow

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.R
import com.bratavia.berbixverify.activities.BrataviaActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sdk.ExitResult
import sdk.VerifyConfig
import support.FlowHarness
import valmeto.ValmeToFragment
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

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

    @Test
    fun refusedStartOrBadConfigEndsTheFlow() {
        // A token other than the accepted TOKEN makes the start request fail with 401, so the
        // activity finishes with ERROR and carries the server's message as the reason.
        val refused = Robolectric.buildActivity(BrataviaActivity::class.java, intent(token = "wrong")).setup().get()
        assertResult(refused, ExitResult.ERROR, "Structured Error: code: 401, message: The client token is not valid")
        val bare = Intent(RuntimeEnvironment.getApplication(), BrataviaActivity::class.java)
        // Neither a missing config extra nor a String in its place yields a VerifyConfig, so
        // create() throws ClassCastException rather than finishing with a result.
        for (bad in listOf(bare, Intent(bare).putExtra("config", "not a config"))) {
            assertThrows(ClassCastException::class.java) { Robolectric.buildActivity(BrataviaActivity::class.java, bad).create() }
        }
    }

    @Test
    fun flowEndsWithSuccessOrUserExit() {
        // Starting at the done step finishes with RESULT_OK without any user action.
        val done = launch("done").get()
        waitUntil("success") { done.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(done).resultCode)
        val activity = launch().get()
        waitUntil("first screen") { shown(activity, "Continue") != null }
        // Back opens an exit dialog. Its negative button keeps the flow running, and its positive
        // button finishes with USER_EXIT.
        activity.onBackPressed()
        exitDialogButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        exitDialogButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertResult(activity, ExitResult.USER_EXIT, "user exited flow")
    }

    @Test
    fun cameraErrorsEndTheFlowWithTheirResults() {
        val activity = launch("id_front").get()
        lateinit var capture: ValmeToFragment
        waitUntil("capture") {
            (activity.supportFragmentManager.findFragmentByTag("ValmeToFragment") as? ValmeToFragment)?.also { capture = it } != null
        }
        // Each error callback finishes the activity. Later calls still replace the result code and
        // reason, which is why each assert below sees its own reason.
        capture.onCameraError()
        assertResult(activity, ExitResult.UNABLE_TO_LAUNCH_CAMERA, "unable to launch camera")
        capture.onPhotoError()
        assertResult(activity, ExitResult.UNABLE_TO_LAUNCH_CAMERA, "invalid camera state")
        capture.releaseV1()
        assertResult(activity, ExitResult.NO_CAMERA_PERMISSIONS, "no camera permissions")
    }

    @Test
    fun recreatedActivityCarriesOnWithItsFlow() {
        val controller = launch()
        waitUntil("first screen") { shown(controller.get(), "Continue") != null }
        // The intent now carries a config the server would refuse. The recreated activity still
        // shows its screen, so it carries on with the running flow instead of starting again from
        // the intent.
        controller.intent.putExtra("config", VerifyConfig(server.baseUrl(), "refused now", null))
        controller.recreate()
        val activity = controller.get()
        lateinit var button: TextView
        waitUntil("screen again") { shown(activity, "Continue")?.also { button = it } != null }
        assertEquals(0xFF2D6CDF.toInt(), button.backgroundTintList!!.defaultColor)
        // A 64x48 JPEG is served for this content Uri, so the pick result hands the activity a
        // readable image whose size the server then records.
        val uri = Uri.parse("content://media/external/images/1")
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(jpeg))
        shown(activity, "Upload a photo instead")!!.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // Delivering the Uri in the pick result's data starts the upload, after which the flow
        // finishes with RESULT_OK.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil("upload accepted") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(listOf(64 to 48), server.uploads.map { it.width to it.height })
    }

    @Test
    fun captureStepSendsItsEvents() {
        // Permission is granted before launch so the capture step can open the camera and send its
        // events.
        grantCamera()
        val controller = launch("id_barcode")
        val names = { server.events.map { it.event } }
        waitUntil("capture events") { names().containsAll(listOf("capture_started", "camera_preview_resolution")) }
        val resolution = server.events.first { it.event == "camera_preview_resolution" }.details!!
        assertTrue(resolution, resolution.contains("\"preview_resolution\""))
        // Pausing the activity stops capture, and the server sees this as capture_stopped.
        controller.pause()
        waitUntil("capture stopped") { "capture_stopped" in names() }
    }

    private fun exitDialogButton(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which)

    /**
     * Waits until the activity is finishing, then compares the result code with the ExitResult's
     * code() and the reason with the error_reason extra.
     */
    private fun assertResult(activity: Activity, result: ExitResult, reason: String) {
        waitUntil("finish") { activity.isFinishing }
        assertEquals(result.code(), shadowOf(activity).resultCode)
        assertEquals(reason, shadowOf(activity).resultIntent.getStringExtra("error_reason"))
    }
}
