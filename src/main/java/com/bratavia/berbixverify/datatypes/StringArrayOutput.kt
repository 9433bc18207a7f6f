/*
 * Holds a string-array output with an optional name, initial value and list of constraints, typed
 * as OutputType.STRING_ARRAY through the Output base. It is read from JSON by its generated
 * adapter and parcelled by hand. writeToParcel and CREATOR.createFromParcel must keep the same
 * order: name, initial value, a null flag, then the size and each constraint.
 */
package com.bratavia.berbixverify.datatypes

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StringArrayOutput(
    @Json(name = "name") override var name: String? = null,
    @Json(name = "initial_value") val initialValue: String?,
    val constraints: List<OutputConstraint>?
) : Output(type=OutputType.STRING_ARRAY) {
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeString(initialValue)
        // A leading 0/1 flag marks a null or present constraint list.
        if (constraints == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // Example: two constraints write 1 and 2, then each constraint's own fields, which
            // OutputConstraint.CREATOR must read back in that order.
            out.writeInt(constraints.size)
            for (constraint in constraints) {
                constraint.writeToParcel(out, flags)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StringArrayOutput> = object : Parcelable.Creator<StringArrayOutput> {
            override fun createFromParcel(parcel: Parcel): StringArrayOutput = parcel.run {
                val name = readString()
                val initialValue = readString()
                // A flag of 0 restores null, so a null list and an empty list stay distinct after
                // a round trip; an empty list writes 1 then 0.
                val constraints = if (readInt() == 0) {
                    null
                } else {
                    val size = readInt()
                    // The size read from the parcel sets the initial capacity, so the list does
                    // not grow while it is filled.
                    val list = ArrayList<OutputConstraint>(size)
                    for (i in 0 until size) {
                        list.add(OutputConstraint.CREATOR.createFromParcel(this))
                    }
                    list
                }
                StringArrayOutput(name, initialValue, constraints)
            }
            override fun newArray(size: Int): Array<StringArrayOutput?> {
                return arrayOfNulls(size)
            }
        }
    }

}
