// Stand-in for ML Kit's FaceDetectorOptions, used because ML Kit does not run on the JVM that hosts the SDK here.
// The settings are kept but the stand-in detector does not act on them.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(
    internal val minFaceSize: Float,
    internal val classificationMode: Int,
    internal val contourMode: Int,
    internal val landmarkMode: Int,
    internal val performanceMode: Int
) {
    class Builder {
        private var minFaceSize = 0.1f
        private var classificationMode = CLASSIFICATION_MODE_NONE
        private var contourMode = CONTOUR_MODE_NONE
        private var landmarkMode = LANDMARK_MODE_NONE
        private var performanceMode = PERFORMANCE_MODE_FAST

        fun setMinFaceSize(minFaceSize: Float): Builder = apply { this.minFaceSize = minFaceSize }
        fun setClassificationMode(mode: Int): Builder = apply { classificationMode = mode }
        fun setContourMode(mode: Int): Builder = apply { contourMode = mode }
        fun setLandmarkMode(mode: Int): Builder = apply { landmarkMode = mode }
        fun setPerformanceMode(mode: Int): Builder = apply { performanceMode = mode }

        fun build(): FaceDetectorOptions =
            FaceDetectorOptions(minFaceSize, classificationMode, contourMode, landmarkMode, performanceMode)
    }

    companion object {
        const val CLASSIFICATION_MODE_NONE = 1
        const val CONTOUR_MODE_NONE = 1
        const val LANDMARK_MODE_NONE = 1
        const val PERFORMANCE_MODE_FAST = 1
    }
}
