/*
 * Checks the pixel arithmetic of ImageUtil's crops, rotation and NV21 decoding on small synthetic
 * bitmaps. Each image is filled with one colour and may carry a window of another. A crop is
 * therefore right exactly when its size matches and it holds only the window's colour.
 */
package image

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import app.camera.Resolution
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageUtilTest {
    /**
     * Paints an optional rectangle in a second colour over a one-colour bitmap. colors() returns
     * the distinct pixel values, so a set with one colour shows that a crop contains nothing else.
     */
    private fun bitmap(w: Int, h: Int, color: Int = Color.BLUE, window: Rect? = null, inside: Int = Color.RED) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            eraseColor(color)
            window?.let { setPixels(IntArray(it.width() * it.height()) { inside }, 0, it.width(), it.left, it.top, it.width(), it.height()) }
        }

    private fun Bitmap.size() = width to height
    private fun Bitmap.colors() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }.toSet()

    @Test
    fun overlayCropCutsTheWindowWithAndWithoutThePreviewAspect() {
        // The window is centred: (400-270)/2 = 65 and (300-270)/2 = 15. An aspect of 1.0 with no
        // preview aspect must therefore cut exactly this 270x270 square.
        val whole = ImageUtil.cropOverlay(bitmap(400, 300, window = Rect(65, 15, 335, 285)), 1.0, null, 0)
        assertEquals(270 to 270, whole.size())
        assertEquals(setOf(Color.RED), whole.colors())
        val seen = bitmap(400, 300, window = Rect(110, 60, 290, 240))
        val cropped = ImageUtil.cropOverlay(seen, 1.0, 0.5, 0)
        assertEquals(180 to 180, cropped.size())
        assertEquals(setOf(Color.RED), cropped.colors())
        // With 8100 as the last argument, the same crop comes back 90x90, which is 8100 pixels
        // with the square shape kept.
        assertEquals(90 to 90, ImageUtil.cropOverlay(seen, 1.0, 0.5, 8100).size())
    }

    @Test
    fun scannerCropClampsAndQuantizes() {
        val b = bitmap(400, 300, 0xFF808080.toInt(), Rect(350, 250, 400, 300), 0xFF7F7F7F.toInt())
        // The rect overhangs the 400x300 image and is clamped to 300..400 by 200..300, a 100x100
        // crop. With quantizing on, grey 0x80 turns white and 0x7F turns black, so the threshold
        // lies between those levels.
        val q = ImageUtil.cropScanner(b, Rect(300, 200, 500, 400), 400, 300, 0, true)
        assertEquals(100 to 100, q.size())
        assertEquals(listOf(Color.WHITE, Color.BLACK), listOf(q.getPixel(49, 49), q.getPixel(50, 50)))
        // A width of 350 moves the clamped right edge to 350, which leaves 50 columns.
        assertEquals(50 to 100, ImageUtil.cropScanner(b, Rect(300, 200, 500, 400), 350, 300, 0, false).size())
        // A rect wholly outside the image returns the input bitmap itself.
        assertSame(b, ImageUtil.cropScanner(b, Rect(500, 400, 600, 500), 400, 300, 0, false))
    }

    @Test
    fun fullCropKeepsWithinPixels() {
        val b = bitmap(400, 300)
        // A limit of zero, or one equal to 400x300 = 120000 pixels, leaves the image as it is. A
        // limit of 30000 halves each side to 200x150.
        assertSame(b, ImageUtil.cropFull(b, 0))
        assertSame(b, ImageUtil.cropFull(b, 120000))
        assertEquals(200 to 150, ImageUtil.cropFull(b, 30000).size())
    }

    @Test
    fun rotateTurnsClockwise() {
        val b = bitmap(4, 3).apply { setPixel(0, 0, Color.RED); setPixel(3, 2, Color.GREEN) }
        // Checks the size plus the top-right, bottom-left and top-left pixels. After 90 degrees
        // the red top-left corner lands top-right, and after -90 it lands bottom-left.
        fun marks(r: Bitmap) = listOf(r.size(), r.getPixel(r.width - 1, 0), r.getPixel(0, r.height - 1), r.getPixel(0, 0))
        assertEquals(listOf(3 to 4, Color.RED, Color.GREEN, Color.BLUE), marks(ImageUtil.rotate(b, 90)))
        assertEquals(listOf(4 to 3, Color.BLUE, Color.BLUE, Color.GREEN), marks(ImageUtil.rotate(b, 180)))
        assertEquals(listOf(3 to 4, Color.GREEN, Color.RED, Color.BLUE), marks(ImageUtil.rotate(b, -90)))
        assertSame(b, ImageUtil.rotate(b, 360))
    }

    @Test
    fun nv21FrameDecodesAndTurns() {
        // A 4x2 luma plane is followed by one interleaved chroma row, as NV21 lays out. The left
        // 2x2 block gets strong chroma and luma 76, and the right block gets neutral 128 chroma
        // and luma 200.
        val y = byteArrayOf(76, 76, 200.toByte(), 200.toByte())
        val frame = y + y + byteArrayOf(255.toByte(), 85, 128.toByte(), 128.toByte())
        val b = ImageUtil.yuvToBitmap(frame, Resolution(4, 2), 90)
        // Turning by 90 makes 4x2 into 2x4. Pixel (0,0) comes from the left block and (1,3) from
        // the right one, a grey of 200 = 0xC8.
        assertEquals(2 to 4, b.size())
        val red = b.getPixel(0, 0)
        assertTrue(Color.red(red) >= 250 && Color.green(red) <= 3 && Color.blue(red) <= 3)
        assertEquals(0xFFC8C8C8.toInt(), b.getPixel(1, 3))
    }
}
