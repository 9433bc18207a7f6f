/*
 * Reads and writes a SpacerComponent as a JSON object with optional "style" and "padding" keys,
 * handing each value to an adapter obtained from the Moshi instance passed in. fromJson accepts
 * the keys in any order and skips unknown ones, so a missing key leaves that field null. toJson
 * always writes both keys, even when a field is null.
 */
package com.bratavia.berbixverify.datatypes

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SpacerComponentJsonAdapter(moshi: Moshi) : JsonAdapter<SpacerComponent>() {
  /**
   * selectName returns the index of a key in this list: 0 for style, 1 for padding, or -1 for any
   * other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("style", "padding")

  private val nullableSpacerStyleAdapter: JsonAdapter<SpacerStyle?> = moshi.adapter(SpacerStyle::class.java, emptySet(), "style")

  private val nullableComponentScreenPaddingAdapter: JsonAdapter<ComponentScreenPadding?> =
      moshi.adapter(ComponentScreenPadding::class.java, emptySet(), "padding")

  override fun fromJson(reader: JsonReader): SpacerComponent {
    var style: SpacerStyle? = null
    var padding: ComponentScreenPadding? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, so the last occurrence wins.
      when (reader.selectName(options)) {
        0 -> style = nullableSpacerStyleAdapter.fromJson(reader)
        1 -> padding = nullableComponentScreenPaddingAdapter.fromJson(reader)
        -1 -> { // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return SpacerComponent(
        style = style,
        padding = padding
    )
  }

  /**
   * Only a null SpacerComponent is rejected here; its null fields are passed on to the nullable
   * adapters unchanged.
   */
  override fun toJson(writer: JsonWriter, value: SpacerComponent?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("style")
    nullableSpacerStyleAdapter.toJson(writer, value.style)
    writer.name("padding")
    nullableComponentScreenPaddingAdapter.toJson(writer, value.padding)
    writer.endObject()
  }

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("SpacerComponent").append(')')
  }
}
