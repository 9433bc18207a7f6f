/*
 * Lists the spacer styles, each mapped to a lowercase JSON string through its @Json name. Each
 * style is parcelled as its constant name.
 */
package com.bratavia.berbixverify.datatypes

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class SpacerStyle() : Parcelable {
  @Json(name = "plain") PLAIN,
  @Json(name = "hidden") HIDDEN,
  @Json(name = "unknown") UNKNOWN,
  ;

  override fun describeContents() = 0

  /**
   * Writes the Kotlin constant name, such as "PLAIN", not the JSON name, so createFromParcel reads
   * it back with valueOf, and renaming a constant makes existing parcels unreadable.
   */
  override fun writeToParcel(out: Parcel, flags: Int) = out.run { writeString(name) }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<SpacerStyle> = object: Parcelable.Creator<SpacerStyle> {
      // A name matching no constant makes valueOf throw IllegalArgumentException, and a null
      // string fails at the !! check.
      override fun createFromParcel(parcel: Parcel): SpacerStyle = parcel.run { SpacerStyle.valueOf(readString()!!) }

      override fun newArray(size: Int): Array<SpacerStyle?> = arrayOfNulls(size)
    }
  }
}
