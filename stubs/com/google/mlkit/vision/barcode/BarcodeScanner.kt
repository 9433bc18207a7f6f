// Stand-in for ML Kit's BarcodeScanner, used because ML Kit does not run on the JVM that hosts the SDK here.
// It hands PDF417 decoding on to ZXing (com.google.zxing:core) and answers with a real play-services Task.
package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.ResultMetadataType
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.pdf417.PDF417Reader
import java.io.Closeable
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.math.ceil
import kotlin.math.floor

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) : Closeable {
    @Volatile private var closed = false

    /**
     * Decodes on a background thread (never the main looper), so callers may Tasks.await the result
     * off the main thread. No barcode, or no requested format that ZXing handles, gives an empty list;
     * a closed scanner's task fails.
     */
    fun process(image: InputImage): Task<List<Barcode>> {
        val result = TaskCompletionSource<List<Barcode>>()
        worker.execute {
            try {
                check(!closed) { "This scanner is already closed" }
                // Only PDF417 is decoded here, so a scanner set for other formats such as QR codes
                // gets an empty list, where ML Kit would decode them.
                result.setResult(if (options.formats and Barcode.FORMAT_PDF417 == 0) emptyList() else decodePdf417(image))
            } catch (e: Exception) {
                result.setException(e)
            }
        }
        return result.task
    }

    private fun decodePdf417(image: InputImage): List<Barcode> {
        val bitmap = image.bitmap
        var w = bitmap.width
        var h = bitmap.height
        var pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        // Turn the pixels upright so that the boxes are in the upright frame's coordinates.
        repeat(image.rotationDegrees / 90) {
            pixels = rotateClockwise(pixels, w, h)
            w = h.also { h = w }
        }
        val binary = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, h, pixels)))
        // ZXing's PDF417 detector itself tries the 90/180/270 degree turns of the frame.
        val results = try {
            PDF417Reader().decodeMultiple(binary, mapOf(DecodeHintType.TRY_HARDER to true))
        } catch (e: ReaderException) { // not found, or a damaged code
            return emptyList()
        }
        return results.filter { it.text != null }.map { result ->
            // ZXing gives the points in the frame it turned counter-clockwise by ORIENTATION degrees: turn them back.
            val turn = result.resultMetadata?.get(ResultMetadataType.ORIENTATION) as? Int ?: 0
            val points = result.resultPoints?.filterNotNull().orEmpty().map { p ->
                when ((turn % 360 + 360) % 360) {
                    90 -> w - p.y to p.x
                    180 -> w - p.x to h - p.y
                    270 -> p.y to h - p.x
                    else -> p.x to p.y
                }
            }
            val box = if (points.isEmpty()) null else Rect(
                floor(points.minOf { it.first }).toInt(), floor(points.minOf { it.second }).toInt(),
                ceil(points.maxOf { it.first }).toInt(), ceil(points.maxOf { it.second }).toInt()
            )
            // Only the value type marks a licence; ML Kit's Barcode also parses the licence fields
            // into an object of their own, which this one has no counterpart for.
            val type = if (AAMVA_HEADER.containsMatchIn(result.text)) Barcode.TYPE_DRIVER_LICENSE else Barcode.TYPE_TEXT
            Barcode(Barcode.FORMAT_PDF417, type, box, result.text)
        }
    }

    override fun close() {
        closed = true
    }

    private fun rotateClockwise(src: IntArray, w: Int, h: Int): IntArray {
        val dst = IntArray(src.size)
        for (y in 0 until h) for (x in 0 until w) dst[x * h + (h - 1 - y)] = src[y * w + x]
        return dst
    }

    private companion object {
        /** An AAMVA licence starts with "@", line feed / record separator / carriage return, then "ANSI ". */
        val AAMVA_HEADER = Regex("^@[\\n\\r\\u001e]+ANSI ")

        val worker: Executor = Executors.newCachedThreadPool { r ->
            Thread(r, "barcode-standin").apply { isDaemon = true }
        }
    }
}
