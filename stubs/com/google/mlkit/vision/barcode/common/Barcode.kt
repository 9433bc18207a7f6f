// Stand-in for ML Kit's Barcode result, used because ML Kit does not run on the JVM that hosts the SDK here;
// the stand-in BarcodeScanner fills it from a ZXing decode.
package com.google.mlkit.vision.barcode.common

import android.graphics.Rect

/** One decoded barcode: its format, its content type, where it lies in the upright frame, and its text. */
class Barcode(val format: Int, val valueType: Int, val boundingBox: Rect?, val rawValue: String?) {
    /**
     * ML Kit defines many more formats and value types.
     */
    companion object {
        const val FORMAT_PDF417 = 2048
        const val TYPE_TEXT = 7
        const val TYPE_DRIVER_LICENSE = 12
    }
}
