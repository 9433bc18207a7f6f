// Stand-in for ML Kit's BarcodeScannerOptions, used because ML Kit does not run on the JVM that hosts the SDK here.
package com.google.mlkit.vision.barcode

/** The barcode formats (Barcode.FORMAT_* bits) that a scanner looks for. */
class BarcodeScannerOptions private constructor(internal val formats: Int) {
    class Builder {
        /**
         * Left unset, nothing is scanned; ML Kit's default scans all formats.
         */
        private var formats = 0

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats = moreFormats.fold(format) { all, f -> all or f }
            return this
        }

        fun build(): BarcodeScannerOptions = BarcodeScannerOptions(formats)
    }
}
