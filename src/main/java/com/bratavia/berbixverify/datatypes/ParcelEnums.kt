package com.bratavia.berbixverify.datatypes

import android.os.Parcel

/** Writes a nullable enum as its name (null stays null). */
internal fun Parcel.writeEnum(value: Enum<*>?) = writeString(value?.name)

internal inline fun <reified T : Enum<T>> Parcel.readEnum(): T? = readString()?.let { enumValueOf<T>(it) }
