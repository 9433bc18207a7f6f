/*
 * Converts actions between JSON and the Action class family. Reading collects the four known keys
 * as strings, skips all other keys, and picks the subclass from type. Writing emits type and name,
 * plus the one extra field that the subclass carries.
 */
package com.bratavia.berbixverify.adapters

import com.bratavia.berbixverify.datatypes.Action
import com.bratavia.berbixverify.datatypes.ActionType
import com.bratavia.berbixverify.datatypes.CaptureAction
import com.bratavia.berbixverify.datatypes.PickFileAction
import com.bratavia.berbixverify.datatypes.ScreenAction
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

/**
 * Reads an action object such as `{"type":"screen","name":"x","screen":"terms"}` into the matching Action
 * subclass; an unknown or absent type reads as null.
 */
class BrataviaActionAdapter : JsonAdapter<Action>() {
    /**
     * Key indexes 0 to 3 match the destructuring order below: type, name, screen, capture.
     */
    private val options = JsonReader.Options.of("type", "name", "screen", "capture")

    override fun fromJson(reader: JsonReader): Action? {
        // A JSON null reads as a null action without opening an object.
        if (reader.peek() == JsonReader.Token.NULL) return reader.nextNull()
        val values = arrayOfNulls<String>(options.strings().size)
        reader.beginObject()
        while (reader.hasNext()) {
            val index = reader.selectName(options)
            if (index == -1) {
                reader.skipName()
                reader.skipValue()
            } else {
                // Non-string values such as numbers or objects are read fully and stored as null;
                // a repeated key keeps its last value.
                values[index] = reader.readJsonValue() as? String
            }
        }
        reader.endObject()
        val (type, name, screen, capture) = values
        // Other types fall back to a plain Action for the remaining ActionType constants, so
        // "submit" gives Action(SUBMIT, name). A missing or unknown type gives null.
        return when (type) {
            "screen" -> ScreenAction(name, screen)
            "capture" -> CaptureAction(name, capture)
            "pick_file" -> PickFileAction(name, capture)
            else -> ActionType.values().firstOrNull { it.name.lowercase() == type }?.let { Action(it, name) }
        }
    }

    override fun toJson(writer: JsonWriter, value: Action?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("type").value(value.actionType.name.lowercase())
        writer.name("name").value(value.name)
        // A plain Action writes no third key. Pick-file actions reuse the capture key, matching
        // how they are read.
        when (value) {
            is ScreenAction -> writer.name("screen").value(value.screenName)
            is CaptureAction -> writer.name("capture").value(value.capture)
            is PickFileAction -> writer.name("capture").value(value.capture)
        }
        writer.endObject()
    }
}
