// Stand-in for ML Kit's FaceDetectorOptions, used because ML Kit does not run on the JVM that hosts the SDK here.
// The stand-in detector does not look at frames, so the settings have nothing to act on and are not kept.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setMinFaceSize(minFaceSize: Float): Builder = this
        fun setClassificationMode(mode: Int): Builder = this
        fun setContourMode(mode: Int): Builder = this
        fun setLandmarkMode(mode: Int): Builder = this
        fun setPerformanceMode(mode: Int): Builder = this

        fun build(): FaceDetectorOptions = FaceDetectorOptions()
    }

    /**
     * ML Kit also defines the ALL modes and PERFORMANCE_MODE_ACCURATE.
     */
    companion object {
        const val CLASSIFICATION_MODE_NONE = 1
        const val CONTOUR_MODE_NONE = 1
        const val LANDMARK_MODE_NONE = 1
        const val PERFORMANCE_MODE_FAST = 1
    }
}
