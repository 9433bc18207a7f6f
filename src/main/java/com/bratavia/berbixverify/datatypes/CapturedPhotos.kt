/*
 * Plain holders for captured image bytes. Each photo is named and tagged with its optional
 * message, extractor, capture method and format, and CapturedPhotos groups them.
 */
package com.bratavia.berbixverify.datatypes

import com.bratavia.berbixverify.types.CaptureMethod

class CapturedPhoto(
    val name: String,
    val bytes: ByteArray,
    val message: String? = null,
    val extractor: Extractor?,
    val captureMethod: CaptureMethod?,
    val format: String?
)

class CapturedPhotos(val photos: List<CapturedPhoto>)
