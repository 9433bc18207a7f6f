/*
 * Turns one captured bitmap into the encoded photos that a capture's extractors ask for, and looks
 * up captures and extractors. buildPhotos walks the extractors in order, crops and encodes each
 * one by its type through ImageUtil, and adds at most one CapturedPhoto per extractor. The find
 * methods pick by name or type, with fallbacks.
 */
package app.verify

import android.content.Context
import android.graphics.Bitmap
import com.bratavia.berbixverify.datatypes.Capture
import com.bratavia.berbixverify.datatypes.CaptureAction
import com.bratavia.berbixverify.datatypes.CapturedPhoto
import com.bratavia.berbixverify.datatypes.CapturedPhotos
import com.bratavia.berbixverify.datatypes.Extractor
import com.bratavia.berbixverify.datatypes.ExtractorType
import com.bratavia.berbixverify.datatypes.PickFileAction
import com.bratavia.berbixverify.types.CaptureMethod
import image.ImageUtil
import scanner.ScanCrop

abstract class CaptureUtil {

  companion object {
    /**
     * Falls back to 1.6 when the window or its ratio is missing.
     */
    fun windowRatio(capture: Capture): Double {
      return capture.window?.ratio?.toDouble() ?: 1.6
    }
    /**
     * Null or empty extractors give an empty CapturedPhotos. Only scanner extractors read cropped
     * and crop, and only overlay extractors read aspectRatio.
     */
    fun buildPhotos(context: Context, original: Bitmap, capture: Capture,
                    cropped: Bitmap? = null, crop: ScanCrop? = null,
                    captureMethod: CaptureMethod? = null,
                    aspectRatio: Double? = null): CapturedPhotos {
      val photos = mutableListOf<CapturedPhoto>()
      for (extractor in capture.extractors ?: emptyList()) {
        when (extractor.type) {
          ExtractorType.OVERLAY -> {
            // Overlay extractors are skipped for any other capture method, including null.
            if (captureMethod != CaptureMethod.BRATAVIA_OVERLAY) {
              continue
            }
            // overlay images are always encoded as jpeg
            val bytes = ImageUtil.encodeJpeg(
                context,
                ImageUtil.cropOverlay(original, windowRatio(capture), aspectRatio, extractor.pixels.toInt()))
            photos.add(CapturedPhoto(name = extractor.name ?: "card.jpg",
                bytes = bytes, extractor = extractor, captureMethod = captureMethod,
                format = extractor.format))
          }
          ExtractorType.SCANNER -> {
            var message: String? = null
            var bytes: ByteArray? = null
            val source = extractor.source
            // Only a pdf417_scanner source with a crop yields bytes, and crop.rect must then be
            // set. The cut is taken from cropped when it is given, else from original, using that
            // same bitmap's width and height.
            if (source == "pdf417_scanner" && crop != null) {
              val cropBitmap = ImageUtil.cropScanner(cropped ?: original,
                  crop.rect!!,
                  cropped?.width ?: original.width,
                  cropped?.height ?: original.height,
                  extractor.pixels.toInt(),
                  extractor.transforms?.contains("quantize") ?: false)
              // Formats starting with "png" are encoded as PNG, and any other or null format as
              // JPEG.
              bytes = if (extractor.format?.startsWith("png") == true) {
                ImageUtil.encodePng(context, cropBitmap)
              } else {
                ImageUtil.encodeJpeg(context, cropBitmap)
              }
              message = crop.label
            } else if ("document_scanner" == source) {
              // no image is extracted for the document scanner
            }
            // Scanner extractors that yielded no bytes add nothing, and those that did must have a
            // name.
            if (bytes != null) {
              photos.add(CapturedPhoto(name = extractor.name!!,
                  bytes = bytes, message = message, extractor = extractor, captureMethod = captureMethod,
                  format = extractor.format))
            }
          }
          else -> {
            // FULL, and any other type
            val bitmap = ImageUtil.cropFull(original, extractor.pixels)
            // Full images are always JPEG, whatever extractor.format says.
            photos.add(CapturedPhoto(name = extractor.name ?: "full.jpg",
                bytes = ImageUtil.encodeJpeg(context, bitmap), extractor = extractor,
                captureMethod = captureMethod, format = extractor.format))
          }
        }
      }
      return CapturedPhotos(photos)
    }

    /**
     * Returns the first capture named by the action, else the first capture in the list, else
     * null. A null action capture never matches, so it falls back to the first capture.
     */
    fun findCapture(captureAction: CaptureAction, captures: List<Capture>?): Capture? {
      return captures?.filter{ it.name != null && it.name == captureAction.capture }?.firstOrNull() ?:
          captures?.getOrNull(0)
    }

    fun findPickedCapture(pickFileAction: PickFileAction, captures: List<Capture>?): Capture? {
      return captures?.filter{ it.name != null && it.name == pickFileAction.capture }?.firstOrNull() ?:
          captures?.getOrNull(0)
    }

    /**
     * Returns the first extractor of the given type, or null when none matches or extractors is
     * null.
     */
    fun findExtractor(capture: Capture, type: ExtractorType): Extractor? {
      return capture.extractors?.filter { it.type == type }?.firstOrNull()
    }

  }
}
