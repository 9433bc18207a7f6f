// Stand-in for ML Kit's Face result, used because ML Kit does not run on the JVM that hosts the SDK here;
// tests build faces with the public constructor and hand them to FaceDetection.facesInFrame.
package com.google.mlkit.vision.face

import android.graphics.Rect

/** A face: its box in the analysed frame, its yaw ([headEulerAngleY]) and roll ([headEulerAngleZ]) in degrees. */
class Face(val boundingBox: Rect, val headEulerAngleY: Float, val headEulerAngleZ: Float)
