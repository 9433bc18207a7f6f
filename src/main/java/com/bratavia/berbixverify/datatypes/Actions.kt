/*
 * Models API actions and makes them Parcelable. The base Action carries an ActionType and a name,
 * and the screen, capture and pick-file actions each add one string. Each subclass writes only its
 * own two strings and has its own CREATOR. This relies on writeParcelable recording the concrete
 * class, so the matching CREATOR rebuilds it.
 */
package com.bratavia.berbixverify.datatypes

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

/**
 * The JSON names equal the lower-cased constant names, which is what BrataviaActionAdapter
 * compares against and writes.
 */
enum class ActionType {
    @Json(name = "screen") SCREEN,
    @Json(name = "capture") CAPTURE,
    @Json(name = "pick_file") PICK_FILE,
    @Json(name = "submit") SUBMIT,
    @Json(name = "complete") COMPLETE,
    @Json(name = "exit") EXIT,
}

/** [name] is the API's name for the action; the client sends it back with outputs and photos. */
open class Action(val actionType: ActionType, val name: String?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Written in the order the base CREATOR reads them: the constant name, then the action
        // name.
        out.writeString(actionType.name)
        out.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Action> = object : Parcelable.Creator<Action> {
            override fun createFromParcel(parcel: Parcel) = parcel.run { Action(ActionType.valueOf(readString()!!), readString()) }

            override fun newArray(size: Int): Array<Action?> = arrayOfNulls(size)
        }
    }
}

class ScreenAction(name: String?, val screenName: String?) : Action(ActionType.SCREEN, name) {
    /**
     * The type is not written; ScreenAction.CREATOR supplies SCREEN through the constructor, which
     * is why the subclass needs its own CREATOR.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeString(screenName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ScreenAction> = object : Parcelable.Creator<ScreenAction> {
            override fun createFromParcel(parcel: Parcel) = parcel.run { ScreenAction(readString(), readString()) }

            override fun newArray(size: Int): Array<ScreenAction?> = arrayOfNulls(size)
        }
    }
}

class CaptureAction(name: String?, val capture: String?) : Action(ActionType.CAPTURE, name) {
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeString(capture)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CaptureAction> = object : Parcelable.Creator<CaptureAction> {
            override fun createFromParcel(parcel: Parcel) = parcel.run { CaptureAction(readString(), readString()) }

            override fun newArray(size: Int): Array<CaptureAction?> = arrayOfNulls(size)
        }
    }
}

class PickFileAction(name: String?, val capture: String?) : Action(ActionType.PICK_FILE, name) {
    /**
     * Same layout as CaptureAction; the PICK_FILE type comes from the class, not from the parcel.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeString(capture)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PickFileAction> = object : Parcelable.Creator<PickFileAction> {
            override fun createFromParcel(parcel: Parcel) = parcel.run { PickFileAction(readString(), readString()) }

            override fun newArray(size: Int): Array<PickFileAction?> = arrayOfNulls(size)
        }
    }
}
