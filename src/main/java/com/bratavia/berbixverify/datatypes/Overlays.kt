package com.bratavia.berbixverify.datatypes

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

enum class OverlayType {
    @Json(name = "image") IMAGE,
    @Json(name = "icon") ICON,
    @Json(name = "face") FACE,
    @Json(name = "scanner") SCANNER,
}

enum class OverlayFaceDirection {
    @Json(name = "forward") FORWARD,
    @Json(name = "left") LEFT,
    @Json(name = "right") RIGHT,
}

/** Drawn over the camera window; JSON subtypes are told apart by "type". */
abstract class Overlay(val type: OverlayType) : Parcelable {
    override fun describeContents() = 0
}

class ImageOverlay(val source: String?) : Overlay(OverlayType.IMAGE) {
    override fun writeToParcel(out: Parcel, flags: Int) = out.writeString(source)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ImageOverlay> = object : Parcelable.Creator<ImageOverlay> {
            override fun createFromParcel(parcel: Parcel) = ImageOverlay(parcel.readString())

            override fun newArray(size: Int): Array<ImageOverlay?> = arrayOfNulls(size)
        }
    }
}

class IconOverlay(val icon: Icon?) : Overlay(OverlayType.ICON) {
    override fun writeToParcel(out: Parcel, flags: Int) = out.writeEnum(icon)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IconOverlay> = object : Parcelable.Creator<IconOverlay> {
            override fun createFromParcel(parcel: Parcel) = IconOverlay(parcel.readEnum<Icon>())

            override fun newArray(size: Int): Array<IconOverlay?> = arrayOfNulls(size)
        }
    }
}

class FaceOverlay(val direction: OverlayFaceDirection?) : Overlay(OverlayType.FACE) {
    override fun writeToParcel(out: Parcel, flags: Int) = out.writeEnum(direction)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FaceOverlay> = object : Parcelable.Creator<FaceOverlay> {
            override fun createFromParcel(parcel: Parcel) = FaceOverlay(parcel.readEnum<OverlayFaceDirection>())

            override fun newArray(size: Int): Array<FaceOverlay?> = arrayOfNulls(size)
        }
    }
}

class ScannerOverlay : Overlay(OverlayType.SCANNER) {
    override fun writeToParcel(out: Parcel, flags: Int) {}

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ScannerOverlay> = object : Parcelable.Creator<ScannerOverlay> {
            override fun createFromParcel(parcel: Parcel) = ScannerOverlay()

            override fun newArray(size: Int): Array<ScannerOverlay?> = arrayOfNulls(size)
        }
    }
}
