// Stand-in for ML Kit's FaceDetection entry point, used because ML Kit does not run on the JVM that hosts the SDK
// here and no face detector is served: the detector reports the faces that a test put in [facesInFrame].
package com.google.mlkit.vision.face

object FaceDetection {
    /** The faces every stand-in detector reports for any frame; set by a test, empty by default. */
    @JvmStatic
    @Volatile
    var facesInFrame: List<Face> = emptyList()

    /**
     * ML Kit also has getClient() without options.
     */
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}
