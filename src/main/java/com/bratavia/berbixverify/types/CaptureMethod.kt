package com.bratavia.berbixverify.types

import com.squareup.moshi.Json

enum class CaptureMethod {
    @Json(name = "bratavia_overlay") BRATAVIA_OVERLAY,
    @Json(name = "file_upload") FILE_UPLOAD,
}
