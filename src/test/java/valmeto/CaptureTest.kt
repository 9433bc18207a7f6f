@file:Suppress("DEPRECATION")

package valmeto

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.hardware.Camera
import android.provider.MediaStore
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import app.R
import app.verify.CameraWrapper
import com.bratavia.berbixverify.activities.BrataviaActivity
import com.bratavia.berbixverify.fragments.CameraFragment
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.zxing.BarcodeFormat
import com.google.zxing.pdf417.PDF417Writer
import image.ImageUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import sdk.ExitResult
import standin.api.VerifyApiServer
import standin.device.DeviceCamera
import support.FlowHarness
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceCamera::class])
class CaptureTest : FlowHarness() {
    private lateinit var activity: BrataviaActivity

    private fun open(step: String, granted: Boolean = true) {
        if (granted) grantCamera()
        activity = launch(step).get()
        waitUntil("capture fragment") { cameraFragment()?.view != null }
    }

    private fun capture() = activity.supportFragmentManager.findFragmentByTag("ValmeToFragment") as? ValmeToFragment

    private fun cameraFragment() =
        capture()?.childFragmentManager?.findFragmentById(R.id.cameraFragment) as? CameraFragment

    private fun wrapper() = cameraFragment()?.camera

    private fun camera() = CameraWrapper::class.java.getDeclaredField("camera")
        .apply { isAccessible = true }.get(wrapper()) as Camera

    private fun button() = capture()!!.requireView().findViewById<Button>(R.id.captureButton)

    /** Creates the preview surface, as the window does once the view is shown. */
    private fun showSurface(): SurfaceView {
        val view = cameraFragment()!!.requireView().findViewById<SurfaceView>(R.id.preview_surface)
        val holder = shadowOf(view).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        return view
    }

    /** An NV21 preview frame of [bitmap] (grey), sized like the camera's preview. */
    private fun nv21(bitmap: Bitmap): ByteArray {
        val w = bitmap.width
        val h = bitmap.height
        val out = ByteArray(w * h * 3 / 2) { 128.toByte() }
        val px = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        for (i in px.indices) out[i] = ((Color.red(px[i]) * 299 + Color.green(px[i]) * 587 + Color.blue(px[i]) * 114) / 1000).toByte()
        return out
    }

    private fun frame(draw: (Bitmap) -> Unit = {}): ByteArray {
        val size = wrapper()!!.previewSize()!!
        return nv21(Bitmap.createBitmap(size.width(), size.height(), Bitmap.Config.ARGB_8888)
            .apply { eraseColor(Color.WHITE); draw(this) })
    }

    private fun feed(frame: ByteArray) = shadowOf(camera()).invokePreviewCallback(frame.copyOf())

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun startedAction() = shadowOf(activity).peekNextStartedActivity()?.action

    @Test
    fun captureButtonSubmitsThePhotos() {
        open("id_front")
        val surface = showSurface()
        assertTrue(shadowOf(camera()).isPreviewing)
        assertEquals(surface.holder, shadowOf(camera()).previewDisplay)
        DeviceCamera.picture = ByteArrayOutputStream().also {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        assertEquals(View.VISIBLE, button().visibility)
        button().performClick()
        waitUntil("upload") { server.uploads.isNotEmpty() }
        assertEquals(listOf("overlay", "full"), server.uploads.map { it.name })
        assertTrue(server.uploads.all { it.action == "id_upload" && it.captureMethod == "bratavia_overlay" })
        assertEquals(1600, server.uploads[1].width)
        waitUntil("next directive") { startedAction() == MediaStore.ACTION_IMAGE_CAPTURE }
    }

    @Test
    fun barcodeInTheFrameIsSubmitted() {
        open("id_barcode")
        showSurface()
        assertEquals(View.GONE, button().visibility)
        val text = "DAQ D1234567\nDCS DOE\nDAC JANE"
        val blank = frame()
        val barcode = frame { bitmap ->
            val window = ImageUtil.windowRect(bitmap.width, bitmap.height, 1.586)
            val matrix = PDF417Writer().encode(text, BarcodeFormat.PDF_417, window.width() - 40, window.height() - 40)
            for (y in 0 until matrix.height) for (x in 0 until matrix.width)
                if (matrix[x, y]) bitmap.setPixel(window.left + 20 + x, window.top + 20 + y, Color.BLACK)
        }
        repeat(100) { feed(blank); waitUntil { true } }
        assertTrue(server.uploads.isEmpty())
        waitUntil("barcode upload") { feed(barcode); server.uploads.isNotEmpty() }
        val photo = server.uploads.single { it.name == "barcode" }
        assertEquals(text, photo.message)
        assertEquals("selfie", photo.action)
        waitUntil("selfie capture") { texts(activity.window.decorView).contains("Look straight at the camera") }
    }

    @Test
    fun barcodeTimeoutShowsTheButton() {
        open("id_barcode")
        showSurface()
        waitUntil("barcode timeout") { button().visibility == View.VISIBLE }
        waitUntil("failure event") { server.events.any { it.event == "barcode_scan_system_failure" } }
    }

    @Test
    fun faceRulesGiveTheirHints() {
        open("selfie")
        showSurface()
        val blank = frame()
        fun expect(hint: String, vararg faces: Face) {
            FaceDetection.facesInFrame = faces.toList()
            waitUntil(hint) { feed(blank); toast() == hint }
        }
        val inside = Rect(100, 50, 300, 300)
        expect("We can't see your face")
        expect("Only one face, please", Face(inside, 0f, 0f), Face(Rect(320, 50, 500, 300), 0f, 0f))
        expect("Move your face into the circle", Face(Rect(-10, 50, 200, 300), 0f, 0f))
        expect("Keep your head straight", Face(inside, 0f, 35f))
        expect("Look straight at the camera", Face(inside, 12f, 0f))
        FaceDetection.facesInFrame = listOf(Face(inside, 5f, -5f))
        waitUntil("face upload") { feed(blank); server.uploads.isNotEmpty() }
        assertEquals("id_front", server.uploads.single().action)
        assertEquals("face", server.uploads.single().name)
    }

    @Test
    fun documentScannerPromptsToFocus() {
        server.stop()
        server = VerifyApiServer(VerifyApiServer.defaultFlow().replace("\"timeout\": 5000,", ""), TOKEN).start()
        open("id_front")
        showSurface()
        waitUntil("focus prompt") { toast() == "Hold still so the camera can focus" }
        assertTrue(server.actions.isEmpty())
    }

    @Test
    fun captureTimeoutPerformsTheTimeoutAction() {
        open("id_front")
        showSurface()
        waitUntil("timeout action") { startedAction() == MediaStore.ACTION_IMAGE_CAPTURE }
        assertEquals("id_upload", server.actions.single().name)
        assertTrue(server.uploads.isEmpty())
    }

    @Test
    fun grantedPermissionOpensTheCamera() {
        open("selfie", granted = false)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        assertNull(wrapper())
        grantCamera()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        showSurface()
        assertTrue(shadowOf(camera()).isPreviewing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun deniedPermissionEndsTheFlow() {
        open("selfie", granted = false)
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
        assertEquals(ExitResult.NO_CAMERA_PERMISSIONS.code(), shadowOf(activity).resultCode)
    }
}
