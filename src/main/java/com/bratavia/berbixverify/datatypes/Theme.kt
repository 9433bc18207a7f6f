package com.bratavia.berbixverify.datatypes

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonQualifier
import com.squareup.moshi.ToJson

class V1Theme(val colors: ThemeColors?, val fonts: ThemeFonts?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(colors, flags)
        out.writeParcelable(fonts, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<V1Theme> = object : Parcelable.Creator<V1Theme> {
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                V1Theme(readParcelable(ThemeColors::class.java.classLoader), readParcelable(ThemeFonts::class.java.classLoader))
            }

            override fun newArray(size: Int): Array<V1Theme?> = arrayOfNulls(size)
        }
    }
}

/** Colors are ARGB ints, given in JSON as "#RRGGBB" or "#AARRGGBB". */
class ThemeColors(
    @HexColor val primary: Int?,
    @HexColor val secondary: Int?,
    @HexColor val breadcrumb: Int?,
    @HexColor val link: Int?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeValue(primary)
        out.writeValue(secondary)
        out.writeValue(breadcrumb)
        out.writeValue(link)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ThemeColors> = object : Parcelable.Creator<ThemeColors> {
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                ThemeColors(readValue(null) as Int?, readValue(null) as Int?, readValue(null) as Int?, readValue(null) as Int?)
            }

            override fun newArray(size: Int): Array<ThemeColors?> = arrayOfNulls(size)
        }
    }
}

class ThemeFonts(val primary: String?, val title: String?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(primary)
        out.writeString(title)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ThemeFonts> = object : Parcelable.Creator<ThemeFonts> {
            override fun createFromParcel(parcel: Parcel) = parcel.run { ThemeFonts(readString(), readString()) }

            override fun newArray(size: Int): Array<ThemeFonts?> = arrayOfNulls(size)
        }
    }
}

@Retention(AnnotationRetention.RUNTIME)
@JsonQualifier
annotation class HexColor

object HexColorAdapter {
    @FromJson
    @HexColor
    fun fromJson(hex: String): Int? = Color.parseColor(hex)

    @ToJson
    fun toJson(@HexColor color: Int?): String? = color?.let { "#%08X".format(it) }
}
