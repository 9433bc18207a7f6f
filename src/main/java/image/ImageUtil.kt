/*
 * Prepares capture bitmaps for upload by cropping, downscaling to a pixel budget, thresholding to
 * black and white, turning by quarter turns, decoding NV21 and encoding to JPEG or PNG. The crop
 * paths chain cropToAspect, crop and scaleToPixels. Each of these steps may return the very bitmap
 * it received when it has nothing to change, so a result can be the caller's own input. windowRect
 * is the one piece of window geometry that the overlay crop and its view both use.
 */
package image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import app.camera.Resolution
import java.io.ByteArrayOutputStream
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Bitmap work for captures: encoding, the extractors' crops, rotation and preview-frame decoding. */
object ImageUtil {
    private const val JPEG_QUALITY = 90
    private const val WINDOW_FRACTION = 0.9
    private const val DEFAULT_WINDOW_RATIO = 1.6
    private const val QUANTIZE_THRESHOLD = 128
    /**
     * Opaque ARGB colours; yuvToBitmap ORs BLACK in only to set the alpha byte to FF.
     */
    private const val BLACK = 0xFF000000.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()

    fun encodeJpeg(context: Context, bitmap: Bitmap): ByteArray = encode(bitmap, Bitmap.CompressFormat.JPEG, JPEG_QUALITY)

    fun encodePng(context: Context, bitmap: Bitmap): ByteArray = encode(bitmap, Bitmap.CompressFormat.PNG, 100)

    /** The whole picture, scaled down so width * height <= [pixels] (0 = unchanged). */
    fun cropFull(bitmap: Bitmap, pixels: Long): Bitmap = scaleToPixels(bitmap, pixels)

    /**
     * The capture window the user saw: when [aspectRatio] (preview height / width) is > 0 the picture
     * is first centre-cropped to the preview's aspect, then the [windowRect] of [windowRatio] is cut
     * out and scaled to at most [pixels] (0 = unchanged).
     */
    fun cropOverlay(bitmap: Bitmap, windowRatio: Double, aspectRatio: Double?, pixels: Int): Bitmap {
        // A null or non-positive aspect skips the aspect crop, so the window is placed on the
        // whole picture.
        val seen = if (aspectRatio != null && aspectRatio > 0) cropToAspect(bitmap, aspectRatio) else bitmap
        return scaleToPixels(crop(seen, windowRect(seen.width, seen.height, windowRatio)), pixels.toLong())
    }

    /**
     * The capture window on a [width] x [height] area, shared by the overlay view and the overlay crop:
     * centred, 90% of the width wide and width / [ratio] high, shrunk (same ratio) to 90% of the height
     * when it does not fit. A [ratio] <= 0 means the default 1.6.
     */
    fun windowRect(width: Int, height: Int, ratio: Double): Rect {
        val r = if (ratio > 0) ratio else DEFAULT_WINDOW_RATIO
        var w = width * WINDOW_FRACTION
        var h = w / r
        // Example: 1000 x 500 at ratio 1.6 first gives 900 x 562.5. Since 562.5 exceeds 450, the
        // window becomes 720 x 450 and the rect is (140, 25, 860, 475).
        if (h > height * WINDOW_FRACTION) {
            h = height * WINDOW_FRACTION
            w = h * r
        }
        val left = ((width - w) / 2).roundToInt()
        val top = ((height - h) / 2).roundToInt()
        return Rect(left, top, left + w.roundToInt(), top + h.roundToInt())
    }

    /**
     * [rect] clamped to [width] x [height] (the whole bitmap when nothing is left), scaled to at most
     * [pixels], and with [quantize] made pure black/white: luminance >= 128 is white.
     */
    fun cropScanner(bitmap: Bitmap, rect: Rect, width: Int, height: Int, pixels: Int, quantize: Boolean): Bitmap {
        val clamped = Rect(rect)
        // The bounds are the smaller of the given size and the bitmap's own. intersect shrinks
        // clamped in place, and a rect that lies wholly outside or ends up empty sends the whole
        // bitmap on.
        val inside = clamped.intersect(0, 0, min(width, bitmap.width), min(height, bitmap.height)) && !clamped.isEmpty
        val scaled = scaleToPixels(if (inside) crop(bitmap, clamped) else bitmap, pixels.toLong())
        return if (quantize) quantize(scaled) else scaled
    }

    /** [bitmap] turned clockwise by [degrees]; 0 (mod 360) returns the same bitmap. */
    fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
        // Negative angles are normalised too: -90 gives ((-90 % 360) + 360) % 360 = 270.
        val d = ((degrees % 360) + 360) % 360
        if (d == 0) return bitmap
        if (d % 90 != 0) {
            val matrix = Matrix().apply { postRotate(d.toFloat()) }
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        // Quarter turns move pixels exactly, one source row at a time to keep memory low.
        val w = bitmap.width
        val h = bitmap.height
        // Quarter turns swap the sides, so a 320 x 200 source gives a 200 x 320 output; a half
        // turn keeps them.
        val out = if (d == 180) Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) else Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888)
        val row = IntArray(w)
        for (y in 0 until h) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1)
            when (d) {
                // Stride 1 with width 1 writes the row down one column, so (x, y) lands at (h - 1
                // - y, x) and the top row becomes the rightmost column.
                90 -> out.setPixels(row, 0, 1, h - 1 - y, 0, 1, w)
                // A half turn stores each reversed row at the mirrored row. 270 writes the
                // reversed row down column y, so (x, y) goes to (y, w - 1 - x).
                180 -> out.setPixels(row.reversedArray(), 0, w, 0, h - 1 - y, w, 1)
                else -> out.setPixels(row.reversedArray(), 0, 1, y, 0, 1, w)
            }
        }
        return out
    }

    /**
     * Decodes an NV21 camera preview frame of [size] (full-range BT.601, as camera frames are) to an
     * ARGB bitmap, turned clockwise by [orientation] degrees.
     */
    fun yuvToBitmap(nv21: ByteArray, size: Resolution?, orientation: Int): Bitmap {
        requireNotNull(size) { "unknown preview size" }
        val w = size.width()
        val h = size.height()
        val frame = w * h
        // The buffer must hold the Y plane plus the V,U pairs at half resolution rounded up: 5 x 3
        // needs 15 + 2 * 3 * 2 = 27 bytes.
        require(w > 0 && h > 0 && nv21.size >= frame + 2 * ((w + 1) / 2) * ((h + 1) / 2)) { "NV21 frame too small for ${w}x$h" }
        val argb = IntArray(frame)
        for (y in 0 until h) {
            // Two luma rows share one chroma row of ceil(w / 2) pairs. For 5 x 3, row y = 2 reads
            // its chroma from offset 15 + 1 * 6 = 21.
            val uvRow = frame + (y shr 1) * 2 * ((w + 1) / 2)
            for (x in 0 until w) {
                val luma = (nv21[y * w + x].toInt() and 0xFF) shl 10
                val uv = uvRow + (x shr 1) * 2
                // NV21 puts V before U in each pair, and both are centred on zero.
                val v = (nv21[uv].toInt() and 0xFF) - 128
                val u = (nv21[uv + 1].toInt() and 0xFF) - 128
                // This is fixed point: luma is pre-shifted by 10 bits and each coefficient is
                // scaled by 1024, e.g. 1436 / 1024 ≈ 1.402. Luma 255 with v = 127 gives red 433,
                // which clamp brings down to 255.
                val r = clamp((luma + 1436 * v) shr 10)
                val g = clamp((luma - 352 * u - 731 * v) shr 10)
                val b = clamp((luma + 1815 * u) shr 10)
                argb[y * w + x] = BLACK or (r shl 16) or (g shl 8) or b
            }
        }
        return rotate(Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888), orientation)
    }

    private fun clamp(c: Int): Int = if (c < 0) 0 else if (c > 255) 255 else c

    private fun encode(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int): ByteArray =
        ByteArrayOutputStream().use { out ->
            bitmap.compress(format, quality, out)
            out.toByteArray()
        }

    /** Centre-crops to the short/long side ratio of [aspectRatio], whatever way either is turned. */
    private fun cropToAspect(bitmap: Bitmap, aspectRatio: Double): Bitmap {
        // Example: a 4000 x 3000 photo with aspect 1920 / 1080 gives target 0.5625. Its own ratio
        // of 0.75 is wider, so the short side becomes 2250 and the crop is 4000 x 2250 at top 375.
        val target = min(aspectRatio, 1 / aspectRatio)
        val short = min(bitmap.width, bitmap.height)
        val long = max(bitmap.width, bitmap.height)
        var newShort = short
        var newLong = long
        if (short.toDouble() / long > target) {
            newShort = (long * target).roundToInt().coerceIn(1, short)
        } else {
            newLong = (short / target).roundToInt().coerceIn(1, long)
        }
        val w = if (bitmap.width <= bitmap.height) newShort else newLong
        val h = if (bitmap.width <= bitmap.height) newLong else newShort
        val left = (bitmap.width - w) / 2
        val top = (bitmap.height - h) / 2
        return crop(bitmap, Rect(left, top, left + w, top + h))
    }

    private fun crop(bitmap: Bitmap, rect: Rect): Bitmap {
        val r = Rect(rect)
        if (!r.intersect(0, 0, bitmap.width, bitmap.height) || r.isEmpty) return bitmap
        if (r.width() == bitmap.width && r.height() == bitmap.height) return bitmap
        return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height())
    }

    private fun scaleToPixels(bitmap: Bitmap, pixels: Long): Bitmap {
        val area = bitmap.width.toLong() * bitmap.height
        if (pixels <= 0 || area <= pixels) return bitmap
        // Both sides scale by sqrt(limit / area), which keeps the aspect: 4000 x 3000 with limit
        // 3000000 gives 2000 x 1500. If a side forced up to 1 still leaves too many pixels, the
        // other side is cut: 1 x 100 with limit 10 gives 1 x 31, then 1 x 10.
        val scale = sqrt(pixels.toDouble() / area)
        var w = max(1, floor(bitmap.width * scale).toInt())
        var h = max(1, floor(bitmap.height * scale).toInt())
        if (w.toLong() * h > pixels) {
            if (w == 1) h = pixels.toInt() else w = (pixels / h).toInt()
        }
        return Bitmap.createScaledBitmap(bitmap, w, h, true)
    }

    private fun quantize(bitmap: Bitmap): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val px = IntArray(w * h)
        bitmap.getPixels(px, 0, w, 0, 0, w, h)
        for (i in px.indices) {
            val c = px[i]
            // Integer luma uses weights of 299, 587 and 114 per thousand. Grey 128 gives exactly
            // 128 and turns white; pure red gives 76 and turns black.
            val luma = (299 * ((c shr 16) and 0xFF) + 587 * ((c shr 8) and 0xFF) + 114 * (c and 0xFF)) / 1000
            px[i] = if (luma >= QUANTIZE_THRESHOLD) WHITE else BLACK
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }
}
