package com.bratavia.berbixverify.datatypes

import android.os.Parcel
import android.os.Parcelable

class Screen(
    val name: String?,
    val header: Header?,
    val footer: Footer?,
    val components: List<Component>?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeParcelable(header, flags)
        out.writeParcelable(footer, flags)
        out.writeList(components)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Screen> = object : Parcelable.Creator<Screen> {
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                Screen(
                    readString(),
                    readParcelable(Header::class.java.classLoader),
                    readParcelable(Footer::class.java.classLoader),
                    readArrayList(Component::class.java.classLoader) as List<Component>?
                )
            }

            override fun newArray(size: Int): Array<Screen?> = arrayOfNulls(size)
        }
    }
}

class Header(val left: HeaderContent?, val center: HeaderContent?, val right: HeaderContent?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(left, flags)
        out.writeParcelable(center, flags)
        out.writeParcelable(right, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Header> = object : Parcelable.Creator<Header> {
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                val loader = HeaderContent::class.java.classLoader
                Header(readParcelable(loader), readParcelable(loader), readParcelable(loader))
            }

            override fun newArray(size: Int): Array<Header?> = arrayOfNulls(size)
        }
    }
}

/** A non-blank [badge] is shown instead of [text]; [logo] is an image URL, possibly relative. */
class HeaderContent(val text: String?, val badge: String?, val icon: Icon?, val logo: String?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(text)
        out.writeString(badge)
        out.writeEnum(icon)
        out.writeString(logo)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HeaderContent> = object : Parcelable.Creator<HeaderContent> {
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                HeaderContent(readString(), readString(), readEnum<Icon>(), readString())
            }

            override fun newArray(size: Int): Array<HeaderContent?> = arrayOfNulls(size)
        }
    }
}

class Footer(val left: String?, val center: String?, val right: String?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(left)
        out.writeString(center)
        out.writeString(right)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Footer> = object : Parcelable.Creator<Footer> {
            override fun createFromParcel(parcel: Parcel) = parcel.run { Footer(readString(), readString(), readString()) }

            override fun newArray(size: Int): Array<Footer?> = arrayOfNulls(size)
        }
    }
}
