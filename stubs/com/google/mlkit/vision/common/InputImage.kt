// Stand-in for ML Kit's InputImage, used because ML Kit does not run on the JVM that hosts the SDK here:
// it only carries the bitmap and its rotation to the stand-in barcode scanner and face detector.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

/** A frame to analyse: [bitmap] seen upright after turning it [rotationDegrees] clockwise. */
class InputImage private constructor(internal val bitmap: Bitmap, internal val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            // Wraps 360 or -90; ML Kit accepts only 0, 90, 180 and 270.
            require(rotationDegrees % 90 == 0) { "rotationDegrees must be a multiple of 90" }
            return InputImage(bitmap, ((rotationDegrees % 360) + 360) % 360)
        }
    }
}
