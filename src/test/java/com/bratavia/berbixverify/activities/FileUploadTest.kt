/*
 * Drives the upload flow end to end through FlowHarness. Each test launches the activity and
 * answers the pick or capture intent it started with a Robolectric result. It then checks the
 * toast, the rebuilt buttons or what the test server received.
 */
package com.bratavia.berbixverify.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import app.R
import app.ui.components.ButtonView
import com.google.zxing.BarcodeFormat
import com.google.zxing.pdf417.PDF417Writer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.api.VerifyApiServer.ReceivedUpload
import support.FlowHarness
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class FileUploadTest : FlowHarness() {
    /**
     * Collects the ButtonViews among the screen container's views.
     */
    private fun buttons(activity: Activity) = views(activity.findViewById(R.id.screenContainer)).filterIsInstance<ButtonView>()

    private fun pickFromDetails(activity: BrataviaActivity): Intent {
        // Waits for the details screen to show buttons, taps the upload button by its label, then
        // returns the intent that the tap started.
        waitUntil("details screen") { buttons(activity).isNotEmpty() }
        buttons(activity).single { it.button.text == "Upload a photo instead" }.button.performClick()
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    private fun image(width: Int, height: Int, format: Bitmap.CompressFormat, draw: (Bitmap) -> Unit = {}): ByteArray {
        // The white background makes the drawn black modules stand out. Quality 100 is the best
        // JPEG setting, and PNG ignores it.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        draw(bitmap)
        return ByteArrayOutputStream().also { bitmap.compress(format, 100, it) }.toByteArray()
    }

    @Test
    fun cameraPhotoIsUploadedTurnedByItsExifOrientation() {
        // With camera permission granted, the upload button opens the camera, which writes to a
        // FileProvider URI for currentPhotoFile.
        grantCamera()
        val activity = launch().get()
        val intent = pickFromDetails(activity)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        assertEquals(FileProvider.getUriForFile(activity, "${activity.packageName}.bratavia.fileprovider", activity.currentPhotoFile),
            intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))
        activity.currentPhotoFile.writeBytes(image(320, 200, Bitmap.CompressFormat.JPEG))
        // Tags the 320 x 200 JPEG as needing a quarter turn; the expected upload's 200 and 320 are
        // those sides swapped.
        ExifInterface(activity.currentPhotoFile).run {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null)
        waitUntil("upload") { activity.isFinishing }
        assertEquals(listOf(ReceivedUpload("done", "upload", "file_upload", null, 200, 320)), server.uploads)
    }

    @Test
    fun galleryImageHoldingAPdf417GoesThroughTheScannerDetectAction() {
        val text = "DAQ D1234567 DCS DOE DAC JANE"
        // The 400 x 140 code drawn at (40, 80) ends at (440, 220), inside the 480 x 300 picture
        // with a white margin on every side.
        val barcode = PDF417Writer().encode(text, BarcodeFormat.PDF_417, 400, 140)
        val picked = image(480, 300, Bitmap.CompressFormat.PNG) { b ->
            for (y in 0 until barcode.height) for (x in 0 until barcode.width) if (barcode[x, y]) b.setPixel(40 + x, 80 + y, Color.BLACK)
        }
        // The id_upload flow opens the gallery by itself, so no button is tapped.
        val activity = launch("id_upload").get()
        waitUntil("gallery pick") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, intent.action)
        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(picked))
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil("upload") { activity.isFinishing }
        // Every upload carries the same action and capture method. The picture comes first with no
        // message, then a barcode entry holding the decoded text.
        assertEquals(listOf("done" to "bratavia_overlay"), server.uploads.map { it.action to it.captureMethod }.distinct())
        assertEquals(listOf("upload" to null, "barcode" to text), server.uploads.map { it.name to it.message })
    }

    @Test
    fun cancelledPickShowsTheToastAndRestoresTheButtons() {
        // Without camera permission, the same button starts a gallery pick instead.
        val activity = launch().get()
        val intent = pickFromDetails(activity)
        assertEquals(Intent.ACTION_PICK, intent.action)
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
        // A cancelled pick is treated as an unreadable file: the toast appears and both buttons
        // return without spinners. Nothing is uploaded, and the flow stays open.
        assertEquals("That file could not be read. Please try another one.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Continue", "Upload a photo instead"), buttons(activity).map { it.button.text.toString() })
        assertTrue(buttons(activity).all { it.loadingProgressBar.visibility == View.GONE })
        assertTrue(server.uploads.isEmpty() && !activity.isFinishing)
    }
}
