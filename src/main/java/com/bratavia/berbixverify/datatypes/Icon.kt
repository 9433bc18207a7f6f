package com.bratavia.berbixverify.datatypes

import app.R
import com.squareup.moshi.Json

/** [keepOriginalColor] icons are drawn in their own colors instead of being tinted. */
enum class Icon(val drawable: Int?, val keepOriginalColor: Boolean) {
    @Json(name = "info") INFO(R.drawable.ic_info, false),
    @Json(name = "look_forward_small") LOOK_FORWARD_SMALL(R.drawable.ic_look_forward_small, true),
    @Json(name = "look_left_small") LOOK_LEFT_SMALL(R.drawable.ic_look_left_small, true),
    @Json(name = "look_right_small") LOOK_RIGHT_SMALL(R.drawable.ic_look_right_small, true),
}
