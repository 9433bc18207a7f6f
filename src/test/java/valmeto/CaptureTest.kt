/*
 * Tests the capture step fragment and its CameraFragment child under a shadowed camera, covering
 * the capture button, barcode and face scanning, timers, scanner cleanup and the camera
 * permission. open launches at a step, records when the capture fragment resumes, and waits for
 * the camera view, after which showSurface fires the surface callbacks so the preview starts.
 * Frames are white bitmaps at the camera's preview size, drawn on, converted to NV21 and fed
 * through the shadow camera's preview callback. Timer tests advance the looper relative to the
 * resume time with at. settle advances it 1 ms a turn so background work completes before later
 * timers fire.
 */
@file:Suppress("DEPRECATION")

package valmeto

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.hardware.Camera
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks
import app.R
import app.verify.CameraWrapper
import com.bratavia.berbixverify.activities.BrataviaActivity
import com.bratavia.berbixverify.fragments.CameraFragment
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.zxing.BarcodeFormat
import com.google.zxing.pdf417.PDF417Writer
import image.ImageUtil
import valmeto.ValmeToFragment.ScanState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import sdk.ExitResult
import standin.api.VerifyApiServer
import standin.device.DeviceCamera
import support.FlowHarness
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceCamera::class])
class CaptureTest : FlowHarness() {
    private lateinit var controller: ActivityController<BrataviaActivity>
    private lateinit var activity: BrataviaActivity
    /**
     * Main-looper uptime at the capture fragment's last resume, the zero point that at() measures
     * from.
     */
    private var resumedAt = 0L

    private fun open(step: String, granted: Boolean = true) {
        if (granted) grantCamera()
        controller = launch(step)
        activity = controller.get()
        // Records when the capture fragment resumes, since its timers count from that moment.
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentLifecycleCallbacks() {
            override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                if (f is ValmeToFragment) resumedAt = SystemClock.uptimeMillis()
            }
        }, false)
        waitUntil("capture fragment") { cameraFragment()?.view != null }
    }

    private fun capture() = activity.supportFragmentManager.findFragmentByTag("ValmeToFragment") as? ValmeToFragment

    private fun cameraFragment() =
        capture()?.childFragmentManager?.findFragmentById(R.id.cameraFragment) as? CameraFragment

    private fun wrapper() = cameraFragment()?.camera

    /**
     * The shadowed Camera lives in CameraWrapper's private camera field and is read through
     * reflection.
     */
    private fun camera() = CameraWrapper::class.java.getDeclaredField("camera")
        .apply { isAccessible = true }.get(wrapper()) as Camera

    private fun button() = capture()!!.requireView().findViewById<Button>(R.id.captureButton)

    /** Creates the preview surface, as the window does once the view is shown. */
    private fun showSurface(): SurfaceView {
        // Calls surfaceCreated on every registered callback, which lets the camera start its
        // preview on this holder.
        val view = cameraFragment()!!.requireView().findViewById<SurfaceView>(R.id.preview_surface)
        val holder = shadowOf(view).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        return view
    }

    /** An NV21 preview frame of [bitmap] (grey), sized like the camera's preview. */
    private fun nv21(bitmap: Bitmap): ByteArray {
        val w = bitmap.width
        val h = bitmap.height
        // Holds w*h luma bytes plus w*h/2 chroma bytes. The chroma stays at the neutral value 128,
        // so the frame is grey.
        val out = ByteArray(w * h * 3 / 2) { 128.toByte() }
        val px = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        // Luma uses the integer weights 299, 587 and 114 per thousand, so white gives 255 and
        // black gives 0.
        for (i in px.indices) out[i] = ((Color.red(px[i]) * 299 + Color.green(px[i]) * 587 + Color.blue(px[i]) * 114) / 1000).toByte()
        return out
    }

    private fun frame(draw: (Bitmap) -> Unit = {}): ByteArray {
        val size = wrapper()!!.previewSize()!!
        return nv21(Bitmap.createBitmap(size.width(), size.height(), Bitmap.Config.ARGB_8888)
            .apply { eraseColor(Color.WHITE); draw(this) })
    }

    private fun feed(frame: ByteArray) = shadowOf(camera()).invokePreviewCallback(frame)

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun startedAction() = shadowOf(activity).peekNextStartedActivity()?.action

    /** Runs the main looper up to [ms] after the capture fragment resumed and started its timers. */
    private fun at(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(resumedAt + ms - SystemClock.uptimeMillis()))

    /** Runs the main looper with the clock 1 ms a turn (slower than the API and worker threads) until [done] holds. */
    private fun settle(what: String, done: () -> Boolean) {
        val end = System.nanoTime() + 20_000_000_000
        // Unlike waitUntil, this checks the condition before idling, and on timeout it throws
        // IllegalStateException through check.
        while (!done()) {
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            Thread.sleep(5)
        }
    }

    @Test
    fun captureButtonSubmitsThePhotos() {
        open("id_front")
        val surface = showSurface()
        assertTrue(shadowOf(camera()).isPreviewing)
        assertEquals(surface.holder, shadowOf(camera()).previewDisplay)
        // The shadow camera returns this 1600x1200 JPEG when a picture is taken.
        DeviceCamera.picture = ByteArrayOutputStream().also {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        assertEquals(View.VISIBLE, button().visibility)
        button().performClick()
        settle("upload") { server.uploads.isNotEmpty() }
        // The overlay crop comes first, with a width to height of about 1.586. The full picture
        // follows at its original 1600 width.
        assertEquals(listOf("overlay", "full"), server.uploads.map { it.name })
        assertTrue(server.uploads.all { it.action == "id_upload" && it.captureMethod == "bratavia_overlay" })
        assertEquals(1600, server.uploads[1].width)
        assertEquals(1.586, server.uploads[0].width / server.uploads[0].height.toDouble(), 0.01)
        // After the uploads, the flow moves on and starts an image-capture intent.
        settle("next directive") { startedAction() == MediaStore.ACTION_IMAGE_CAPTURE }
    }

    @Test
    fun barcodeInTheFrameIsSubmitted() {
        open("id_barcode")
        showSurface()
        assertEquals(View.GONE, button().visibility)
        val text = "DAQ D1234567\nDCS DOE\nDAC JANE"
        val blank = frame()
        // Draws the PDF417 code inside the scanner window, keeping a 20-pixel margin on every
        // side.
        val barcode = frame { bitmap ->
            val window = ImageUtil.windowRect(bitmap.width, bitmap.height, 1.586)
            val matrix = PDF417Writer().encode(text, BarcodeFormat.PDF_417, window.width() - 40, window.height() - 40)
            for (y in 0 until matrix.height) for (x in 0 until matrix.width)
                if (matrix[x, y]) bitmap.setPixel(window.left + 20 + x, window.top + 20 + y, Color.BLACK)
        }
        var frames = 0
        // A hundred blank frames must not produce any upload.
        waitUntil("blank frames") { feed(blank); ++frames == 100 }
        assertTrue(server.uploads.isEmpty())
        waitUntil("barcode upload") { feed(barcode); server.uploads.isNotEmpty() }
        assertEquals(listOf("overlay", "barcode", "full"), server.uploads.map { it.name })
        assertEquals(text, server.uploads[1].message)
        // The barcode upload carries the decoded text and the next action, selfie, whose prompt
        // then appears.
        assertEquals("selfie", server.uploads[1].action)
        settle("selfie capture") { texts(activity.window.decorView).contains("Look straight at the camera") }
    }

    @Test
    fun barcodeScannersAreClosedWhenReplacedAndOnDestroy() {
        open("id_barcode")
        // The private barcodeScanner field is read through reflection to compare scanner
        // instances.
        val field = ValmeToFragment::class.java.getDeclaredField("barcodeScanner").apply { isAccessible = true }
        // A scan on a closed scanner fails, so a failed task counts as closed.
        fun closed(scanner: Any?): Boolean {
            val task = (scanner as BarcodeScanner).process(InputImage.fromBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 0))
            waitUntil("scan") { task.isComplete }
            return !task.isSuccessful
        }
        val first = field.get(capture())
        // A pause and resume must close the first scanner and create a second one, which destroy
        // then closes.
        controller.pause().resume()
        val second = field.get(capture())
        assertNotSame(first, second)
        assertTrue(closed(first))
        assertFalse(closed(second))
        controller.pause().stop().destroy()
        assertTrue(closed(second))
    }

    @Test
    fun barcodeTimeoutShowsTheButtonAndPromptsAlternate() {
        open("id_barcode")
        showSurface()
        // The button appears exactly 5000 ms after resume, the timeout in the default flow, and a
        // barcode_scan_system_failure event follows.
        at(4990)
        assertEquals(View.GONE, button().visibility)
        at(5000)
        assertEquals(View.VISIBLE, button().visibility)
        settle("failure event") { server.events.any { it.event == "barcode_scan_system_failure" } }
        // The focus hint shows at 6000 ms and the frame hint at 12000 ms.
        at(6000)
        assertEquals("Hold still so the camera can focus", toast())
        at(12000)
        assertEquals("Move the barcode into the frame", toast())
    }

    @Test
    fun faceRulesSetTheHintAndAMatchingFaceIsSubmitted() {
        open("selfie")
        showSurface()
        val blank = frame()
        // scanState is private and is read through reflection after each fed frame.
        val state = ValmeToFragment::class.java.getDeclaredField("scanState").apply { isAccessible = true }
        fun expect(rule: ScanState, vararg faces: Face) {
            FaceDetection.facesInFrame = faces.toList()
            // Keeps feeding blank frames until the fragment reports the rule expected for the
            // faces set on the static detector.
            waitUntil("$rule") { feed(blank); state.get(capture()) == rule }
        }
        // Each face below breaks one rule. There are two faces, one box running past the left
        // edge, a third argument of 35 for TILTED, and a second argument of 12 for DIRECT_TURNED.
        val inside = Rect(100, 50, 300, 300)
        expect(ScanState.NO_FACE)
        expect(ScanState.TOO_MANY_FACES, Face(inside, 0f, 0f), Face(Rect(320, 50, 500, 300), 0f, 0f))
        expect(ScanState.OUT_OF_CIRCLE, Face(Rect(-10, 50, 200, 300), 0f, 0f))
        expect(ScanState.TILTED, Face(inside, 0f, 35f))
        expect(ScanState.DIRECT_TURNED, Face(inside, 12f, 0f))
        // With the turned face still set, the hint toast becomes Look straight at the camera.
        waitUntil("hint") { feed(blank); toast() == "Look straight at the camera" }
        // Values of 5 and -5 pass every rule, so the face is uploaded under the next action,
        // id_front.
        FaceDetection.facesInFrame = listOf(Face(inside, 5f, -5f))
        waitUntil("face upload") { feed(blank); server.uploads.isNotEmpty() }
        assertEquals("id_front", server.uploads.single().action)
        assertEquals("face", server.uploads.single().name)
        settle("next capture") { texts(activity.window.decorView).contains("Fit the front of your ID inside the frame") }
    }

    @Test
    fun documentScannerPromptsToFocus() {
        server.stop()
        // Removing the timeout key from the default flow leaves only the focus prompt. Nothing
        // shows at 11990 ms, the prompt shows at 12000, and no action is sent.
        server = VerifyApiServer(VerifyApiServer.defaultFlow().replace("\"timeout\": 5000,", ""), TOKEN).start()
        open("id_front")
        showSurface()
        at(11990)
        assertNull(toast())
        at(12000)
        assertEquals("Hold still so the camera can focus", toast())
        assertTrue(server.actions.isEmpty())
    }

    @Test
    fun captureTimeoutPerformsTheTimeoutAction() {
        open("id_front")
        showSurface()
        // Nothing is sent before 5000 ms. At 5000 the timeout action id_upload is sent without
        // uploads, and an image-capture intent starts.
        at(4990)
        assertTrue(server.actions.isEmpty())
        at(5000)
        settle("timeout action") { startedAction() == MediaStore.ACTION_IMAGE_CAPTURE }
        assertEquals("id_upload", server.actions.single().name)
        assertTrue(server.uploads.isEmpty())
    }

    @Test
    fun grantedPermissionOpensTheCamera() {
        open("selfie", granted = false)
        // Launching without the permission makes the fragment request CAMERA and leaves no camera
        // wrapper.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        assertNull(wrapper())
        grantCamera()
        // Delivering a granted result opens the camera, and its preview starts once the surface
        // exists.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        showSurface()
        assertTrue(shadowOf(camera()).isPreviewing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun deniedPermissionEndsTheFlow() {
        open("selfie", granted = false)
        val request = shadowOf(activity).lastRequestedPermission
        // A denial finishes the flow at once with NO_CAMERA_PERMISSIONS.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
        assertEquals(ExitResult.NO_CAMERA_PERMISSIONS.code(), shadowOf(activity).resultCode)
        // Denied before (a rationale is due): the capture fragment ends the flow without asking again.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        // A fresh launch replaces controller and activity. No permission is requested this time,
        // yet the result is still NO_CAMERA_PERMISSIONS.
        open("selfie", granted = false)
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(ExitResult.NO_CAMERA_PERMISSIONS.code(), shadowOf(activity).resultCode)
    }
}
