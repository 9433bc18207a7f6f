// Stand-in for ML Kit's BarcodeScanning entry point, used because ML Kit does not run on the JVM that hosts the SDK here.
package com.google.mlkit.vision.barcode

object BarcodeScanning {
    /**
     * ML Kit also offers getClient() without options.
     */
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}
