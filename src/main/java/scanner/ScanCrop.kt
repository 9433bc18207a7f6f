package scanner

import android.graphics.Rect

/** A detected code's bounds (in the scanned bitmap's coordinates) and its decoded text. */
class ScanCrop(val rect: Rect?, val label: String?)
