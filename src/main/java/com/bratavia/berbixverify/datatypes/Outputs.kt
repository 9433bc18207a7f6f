package com.bratavia.berbixverify.datatypes

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

enum class OutputType {
    @Json(name = "string") STRING,
    @Json(name = "string_array") STRING_ARRAY,
}

/** A value the client sends back under [name]; JSON subtypes are told apart by "type". */
abstract class Output(val type: OutputType) : Parcelable {
    abstract var name: String?

    override fun describeContents() = 0
}

/**
 * [type] "required": the value must be non-empty; "regex": the whole value must match [value];
 * "options": the value must be one of [values] (for a StringArrayOutput, its multi-choice items).
 */
class OutputConstraint(val type: String?, val value: String?, val values: List<String>?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(type)
        out.writeString(value)
        out.writeStringList(values)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OutputConstraint> = object : Parcelable.Creator<OutputConstraint> {
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                OutputConstraint(readString(), readString(), createStringArrayList())
            }

            override fun newArray(size: Int): Array<OutputConstraint?> = arrayOfNulls(size)
        }
    }
}
