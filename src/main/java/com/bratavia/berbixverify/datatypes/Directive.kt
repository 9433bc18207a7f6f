package com.bratavia.berbixverify.datatypes

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

class DirectiveResponse(val directive: Directive?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) = out.writeParcelable(directive, flags)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DirectiveResponse> = object : Parcelable.Creator<DirectiveResponse> {
            override fun createFromParcel(parcel: Parcel) =
                DirectiveResponse(parcel.readParcelable(Directive::class.java.classLoader))

            override fun newArray(size: Int): Array<DirectiveResponse?> = arrayOfNulls(size)
        }
    }
}

class Directive(
    val action: Action?,
    val screens: List<Screen>?,
    val captures: List<Capture>?,
    val outputs: List<Output>?,
    val messages: Messages?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(action, flags)
        out.writeTypedList(screens)
        out.writeTypedList(captures)
        out.writeList(outputs)
        out.writeParcelable(messages, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Directive> = object : Parcelable.Creator<Directive> {
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                Directive(
                    readParcelable(Action::class.java.classLoader),
                    createTypedArrayList(Screen.CREATOR),
                    createTypedArrayList(Capture.CREATOR),
                    readArrayList(Output::class.java.classLoader) as List<Output>?,
                    readParcelable(Messages::class.java.classLoader)
                )
            }

            override fun newArray(size: Int): Array<Directive?> = arrayOfNulls(size)
        }
    }
}

class Messages(
    val loading: String?,
    @Json(name = "just_a_moment") val justAMoment: String?,
    @Json(name = "file_processing_fail") val fileProcessingFail: String?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(loading)
        out.writeString(justAMoment)
        out.writeString(fileProcessingFail)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Messages> = object : Parcelable.Creator<Messages> {
            override fun createFromParcel(parcel: Parcel) = parcel.run { Messages(readString(), readString(), readString()) }

            override fun newArray(size: Int): Array<Messages?> = arrayOfNulls(size)
        }
    }
}
