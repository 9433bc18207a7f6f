/*
 * Describes one capture step from the API and its nested settings. All of them are parsed by
 * Moshi, with snake_case keys mapped through @Json, and all are Parcelable. Capture ties together
 * the camera window, extractors, scanners, camera settings, header, button, instruction and two
 * follow-up actions. Each writeToParcel writes fields in exactly the order its CREATOR reads them.
 * Nested objects go through writeParcelable so nulls and Action subclasses survive, and lists go
 * through typed or plain list writes. Adding or reordering a field therefore means changing both
 * sides together.
 */
package com.bratavia.berbixverify.datatypes

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

/** [timeout] is the action performed when a scanner's timeout expires. */
class Capture(
    val name: String?,
    val window: Window?,
    val extractors: List<Extractor>?,
    val scanners: List<Scanner>?,
    val camera: CameraSettings?,
    val header: Header?,
    val button: CaptureButton?,
    val instruction: Instruction?,
    @Json(name = "pick_file") val pickFile: Action?,
    val timeout: Action?
) : Parcelable {
    override fun describeContents() = 0

    /**
     * This order is the contract with createFromParcel below: name, window, extractors, scanners,
     * camera, header, button, instruction, pickFile, timeout.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeParcelable(window, flags)
        // writeTypedList writes -1 for a null list, and createTypedArrayList reads that back as
        // null, so absent extractors or scanners stay absent rather than becoming empty.
        out.writeTypedList(extractors)
        out.writeTypedList(scanners)
        out.writeParcelable(camera, flags)
        out.writeParcelable(header, flags)
        out.writeParcelable(button, flags)
        out.writeParcelable(instruction, flags)
        // writeParcelable records each action's concrete class, so a ScreenAction or CaptureAction
        // comes back as that subclass.
        out.writeParcelable(pickFile, flags)
        out.writeParcelable(timeout, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Capture> = object : Parcelable.Creator<Capture> {
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                Capture(
                    readString(),
                    readParcelable(Window::class.java.classLoader),
                    createTypedArrayList(Extractor.CREATOR),
                    createTypedArrayList(Scanner.CREATOR),
                    readParcelable(CameraSettings::class.java.classLoader),
                    readParcelable(Header::class.java.classLoader),
                    readParcelable(CaptureButton::class.java.classLoader),
                    readParcelable(Instruction::class.java.classLoader),
                    readParcelable(Action::class.java.classLoader),
                    readParcelable(Action::class.java.classLoader)
                )
            }

            override fun newArray(size: Int): Array<Capture?> = arrayOfNulls(size)
        }
    }
}

/**
 * Maps the API's user and environment directions. Unknown is a listed value of its own, not a
 * fallback; an unlisted string fails parsing.
 */
enum class CameraDirection {
    @Json(name = "user") USER,
    @Json(name = "environment") ENVIRONMENT,
    @Json(name = "unknown") UNKNOWN,
}

class CameraSettings(
    val direction: CameraDirection?,
    @Json(name = "video_configuration") val videoConfiguration: VideoConfiguration?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeEnum(direction)
        out.writeParcelable(videoConfiguration, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CameraSettings> = object : Parcelable.Creator<CameraSettings> {
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                CameraSettings(readEnum<CameraDirection>(), readParcelable(VideoConfiguration::class.java.classLoader))
            }

            override fun newArray(size: Int): Array<CameraSettings?> = arrayOfNulls(size)
        }
    }
}

/**
 * These defaults apply when the JSON omits a key, because the reflective Kotlin adapter uses
 * constructor defaults. They match the camera builder's own 1280 x 720 at 30 fps.
 */
data class VideoConfiguration(
    val width: Int = 1280,
    val height: Int = 720,
    @Json(name = "frame_rate") val frameRate: Int = 30
) : Parcelable {
    override fun describeContents() = 0

    /**
     * Three plain ints, so the parcel always holds a full configuration.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(width)
        out.writeInt(height)
        out.writeInt(frameRate)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VideoConfiguration> = object : Parcelable.Creator<VideoConfiguration> {
            // Reads the three ints positionally as width, height and frameRate, so the constructor
            // defaults are never used on this path.
            override fun createFromParcel(parcel: Parcel) = parcel.run { VideoConfiguration(readInt(), readInt(), readInt()) }

            override fun newArray(size: Int): Array<VideoConfiguration?> = arrayOfNulls(size)
        }
    }
}

class CaptureButton(val label: String?, val icon: Icon?, val target: Action?) : Parcelable {
    override fun describeContents() = 0

    /**
     * Writes label, icon and target in the order the CREATOR reads them; target keeps its Action
     * subclass through writeParcelable.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(label)
        out.writeEnum(icon)
        out.writeParcelable(target, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CaptureButton> = object : Parcelable.Creator<CaptureButton> {
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                CaptureButton(readString(), readEnum<Icon>(), readParcelable(Action::class.java.classLoader))
            }

            override fun newArray(size: Int): Array<CaptureButton?> = arrayOfNulls(size)
        }
    }
}

class Instruction(val text: String?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) = out.writeString(text)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Instruction> = object : Parcelable.Creator<Instruction> {
            override fun createFromParcel(parcel: Parcel) = Instruction(parcel.readString())

            override fun newArray(size: Int): Array<Instruction?> = arrayOfNulls(size)
        }
    }
}

enum class ExtractorType {
    @Json(name = "full") FULL,
    @Json(name = "overlay") OVERLAY,
    @Json(name = "scanner") SCANNER,
}

/**
 * [pixels] is the maximum pixel count of the produced image, 0 keeps the size; [source] names the scanner
 * (e.g. "pdf417_scanner"), [format] the encoding (e.g. "jpeg", "png"), [transforms] e.g. ["quantize"].
 */
class Extractor(
    val name: String?,
    val type: ExtractorType?,
    val source: String?,
    val pixels: Long = 0,
    val format: String?,
    val transforms: List<String>?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeEnum(type)
        out.writeString(source)
        // pixels is never null, so a plain long suffices, unlike the nullable scanner timings,
        // which need writeValue.
        out.writeLong(pixels)
        out.writeString(format)
        // writeStringList writes -1 for a null list, and createStringArrayList turns that back
        // into null, so missing transforms stay null.
        out.writeStringList(transforms)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Extractor> = object : Parcelable.Creator<Extractor> {
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                Extractor(readString(), readEnum<ExtractorType>(), readString(), readLong(), readString(), createStringArrayList())
            }

            override fun newArray(size: Int): Array<Extractor?> = arrayOfNulls(size)
        }
    }
}

enum class ScanType {
    @Json(name = "document") DOCUMENT,
    @Json(name = "pdf417") PDF_417,
    @Json(name = "face") FACE,
}

/** [delay], [frequency] and [timeout] are in milliseconds. */
class Scanner(
    val name: String?,
    val type: ScanType?,
    val detect: Action?,
    val delay: Long?,
    val frequency: Long?,
    val timeout: Long?,
    @Json(name = "hide_button") val hideButton: Boolean = false,
    val messages: ScannerMessages?
) : Parcelable {
    override fun describeContents() = 0

    /**
     * Written in constructor order; the three timing fields and hideButton go through writeValue,
     * which tags each value with its type.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeEnum(type)
        out.writeParcelable(detect, flags)
        // writeValue keeps a null delay distinct from 0: null writes a null tag and reads back as
        // null, while 500 reads back as the boxed Long 500.
        out.writeValue(delay)
        out.writeValue(frequency)
        out.writeValue(timeout)
        // hideButton is never null, but it is also boxed through writeValue, so the CREATOR casts
        // readValue straight to Boolean.
        out.writeValue(hideButton)
        out.writeParcelable(messages, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Scanner> = object : Parcelable.Creator<Scanner> {
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                Scanner(
                    readString(),
                    readEnum<ScanType>(),
                    readParcelable(Action::class.java.classLoader),
                    readValue(null) as Long?,
                    readValue(null) as Long?,
                    readValue(null) as Long?,
                    readValue(null) as Boolean,
                    readParcelable(ScannerMessages::class.java.classLoader)
                )
            }

            override fun newArray(size: Int): Array<Scanner?> = arrayOfNulls(size)
        }
    }
}

/**
 * Eleven optional message strings, each keyed by its snake_case JSON name.
 */
class ScannerMessages(
    @Json(name = "no_face") val noFace: String?,
    @Json(name = "multiple_faces") val multipleFaces: String?,
    @Json(name = "dont_turn") val dontTurn: String?,
    @Json(name = "out_of_circle") val outOfCircle: String?,
    @Json(name = "switch_direction") val switchDirection: String?,
    @Json(name = "turn_less") val turnLess: String?,
    @Json(name = "turn_more") val turnMore: String?,
    @Json(name = "dont_tilt") val dontTilt: String?,
    @Json(name = "take_photo") val takePhoto: String?,
    val focus: String?,
    @Json(name = "move_card") val moveCard: String?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // One loop over a fixed list keeps the eleven strings in constructor order. The CREATOR
        // reads them back by position, so a new message must be added at the same place in both.
        for (message in listOf(noFace, multipleFaces, dontTurn, outOfCircle, switchDirection, turnLess, turnMore,
                dontTilt, takePhoto, focus, moveCard)) {
            out.writeString(message)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ScannerMessages> = object : Parcelable.Creator<ScannerMessages> {
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                ScannerMessages(readString(), readString(), readString(), readString(), readString(), readString(),
                    readString(), readString(), readString(), readString(), readString())
            }

            override fun newArray(size: Int): Array<ScannerMessages?> = arrayOfNulls(size)
        }
    }
}

enum class WindowStyle {
    @Json(name = "rectangle") RECTANGLE,
    @Json(name = "circle") CIRCLE,
    @Json(name = "unknown") UNKNOWN,
}

/** [ratio] is the window's width / height, e.g. 1.586 for an ID card. */
class Window(val style: WindowStyle?, val ratio: Float?, val overlays: List<Overlay>?) : Parcelable {
    override fun describeContents() = 0

    /**
     * style goes through writeEnum, then ratio goes through writeValue so a null ratio stays null,
     * then the overlay list follows.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeEnum(style)
        out.writeValue(ratio)
        // writeList writes each element with a type tag. readArrayList below reads them back with
        // Overlay's loader, and the unchecked cast assumes every element is an Overlay.
        out.writeList(overlays)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Window> = object : Parcelable.Creator<Window> {
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                Window(readEnum<WindowStyle>(), readValue(null) as Float?, readArrayList(Overlay::class.java.classLoader) as List<Overlay>?)
            }

            override fun newArray(size: Int): Array<Window?> = arrayOfNulls(size)
        }
    }
}
