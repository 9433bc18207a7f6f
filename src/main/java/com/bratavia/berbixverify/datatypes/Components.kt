/*
 * Models the parts of a screen that the API sends. BrataviaJson picks the Component subclass from
 * each object's "type" field. Every class is Parcelable, so a parsed screen can be written to a
 * Parcel and rebuilt. Each writeToParcel must write fields in exactly the order its CREATOR reads
 * them, and nested actions go through writeParcelable so their Action subclass is kept.
 */
package com.bratavia.berbixverify.datatypes

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** One element of a screen; JSON subtypes are told apart by "type". */
abstract class Component : Parcelable {
    /**
     * Shared by every subclass, since none of them holds file descriptors.
     */
    override fun describeContents() = 0
}

enum class BreadcrumbState {
    @Json(name = "active") ACTIVE,
    @Json(name = "done") DONE,
    @Json(name = "pending") PENDING,
}

/**
 * items defaults to empty when the JSON omits it, so the list is never null.
 */
class BreadcrumbComponent(val items: List<BreadcrumbItems> = emptyList()) : Component() {
    override fun writeToParcel(out: Parcel, flags: Int) = out.writeTypedList(items)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BreadcrumbComponent> = object : Parcelable.Creator<BreadcrumbComponent> {
            override fun createFromParcel(parcel: Parcel) =
                BreadcrumbComponent(parcel.createTypedArrayList(BreadcrumbItems.CREATOR)!!)

            override fun newArray(size: Int): Array<BreadcrumbComponent?> = arrayOfNulls(size)
        }
    }
}

class BreadcrumbItems(val label: String?, val counter: String?, val state: BreadcrumbState?) : Parcelable {
    override fun describeContents() = 0

    /**
     * Writes label, counter and state, matching the CREATOR's reads.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(label)
        out.writeString(counter)
        out.writeEnum(state)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BreadcrumbItems> = object : Parcelable.Creator<BreadcrumbItems> {
            override fun createFromParcel(parcel: Parcel) = parcel.run { BreadcrumbItems(readString(), readString(), readEnum<BreadcrumbState>()) }

            override fun newArray(size: Int): Array<BreadcrumbItems?> = arrayOfNulls(size)
        }
    }
}

enum class ButtonStyle {
    @Json(name = "primary") PRIMARY,
    @Json(name = "secondary") SECONDARY,
}

class ButtonComponent(
    val label: String?,
    @Json(name = "alternate_label") val alternateLabel: String?,
    val icon: Icon?,
    @Json(name = "alternate_icon") val alternateIcon: Icon?,
    val style: ButtonStyle?,
    val action: Action?
) : Component() {
    /**
     * Icon, alternate icon and style occupy three separate enum slots. The CREATOR reads two Icons
     * and then a ButtonStyle in the same order, so swapping the writes would mix up the values.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(label)
        out.writeString(alternateLabel)
        out.writeEnum(icon)
        out.writeEnum(alternateIcon)
        out.writeEnum(style)
        // The action is written last with its concrete class recorded, so it is rebuilt as the
        // same Action subclass.
        out.writeParcelable(action, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ButtonComponent> = object : Parcelable.Creator<ButtonComponent> {
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                ButtonComponent(readString(), readString(), readEnum<Icon>(), readEnum<Icon>(), readEnum<ButtonStyle>(),
                    readParcelable(Action::class.java.classLoader))
            }

            override fun newArray(size: Int): Array<ButtonComponent?> = arrayOfNulls(size)
        }
    }
}

class IconButtonComponent(val label: String?, val icon: Icon?, val action: Action?) : Component() {
    override fun writeToParcel(out: Parcel, flags: Int) {
        // Uses the same label, icon and action layout that the CREATOR reads back.
        out.writeString(label)
        out.writeEnum(icon)
        out.writeParcelable(action, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IconButtonComponent> = object : Parcelable.Creator<IconButtonComponent> {
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                IconButtonComponent(readString(), readEnum<Icon>(), readParcelable(Action::class.java.classLoader))
            }

            override fun newArray(size: Int): Array<IconButtonComponent?> = arrayOfNulls(size)
        }
    }
}

enum class TextFieldStyle {
    @Json(name = "plain") PLAIN,
    @Json(name = "highlight") HIGHLIGHT,
}

/** [inputType] is "text" or "date"; [output] names the directive output the field writes. */
class TextFieldComponent(
    val label: String?,
    val placeholder: String?,
    @Json(name = "input_type") val inputType: String?,
    val style: TextFieldStyle?,
    val output: String?
) : Component() {
    /**
     * Five values in constructor order; inputType travels as a raw string, so values other than
     * text or date pass through unchanged.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(label)
        out.writeString(placeholder)
        out.writeString(inputType)
        out.writeEnum(style)
        out.writeString(output)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TextFieldComponent> = object : Parcelable.Creator<TextFieldComponent> {
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                TextFieldComponent(readString(), readString(), readString(), readEnum<TextFieldStyle>(), readString())
            }

            override fun newArray(size: Int): Array<TextFieldComponent?> = arrayOfNulls(size)
        }
    }
}

/** Parsed by SpacerComponentJsonAdapter. */
@JsonClass(generateAdapter = true)
data class SpacerComponent(val style: SpacerStyle?, val padding: ComponentScreenPadding?) : Component() {
    /**
     * The style slot comes first, then the padding, which writeParcelable writes as null when it
     * is absent.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeEnum(style)
        out.writeParcelable(padding, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SpacerComponent> = object : Parcelable.Creator<SpacerComponent> {
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                // Reads in write order; the padding class's loader finds its CREATOR.
                SpacerComponent(readEnum<SpacerStyle>(), readParcelable(ComponentScreenPadding::class.java.classLoader))
            }

            override fun newArray(size: Int): Array<SpacerComponent?> = arrayOfNulls(size)
        }
    }
}

/** Padding in dp. */
class ComponentScreenPadding(val top: Int?, val bottom: Int?) : Parcelable {
    override fun describeContents() = 0

    /**
     * writeValue keeps a missing top or bottom padding null rather than turning it into 0;
     * readValue returns the boxed Int or null.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeValue(top)
        out.writeValue(bottom)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ComponentScreenPadding> = object : Parcelable.Creator<ComponentScreenPadding> {
            override fun createFromParcel(parcel: Parcel) = parcel.run { ComponentScreenPadding(readValue(null) as Int?, readValue(null) as Int?) }

            override fun newArray(size: Int): Array<ComponentScreenPadding?> = arrayOfNulls(size)
        }
    }
}
