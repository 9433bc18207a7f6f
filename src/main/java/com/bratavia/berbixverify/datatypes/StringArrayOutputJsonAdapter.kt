/*
 * Converts StringArrayOutput to and from a JSON object with "name", "initial_value" and
 * "constraints" keys, sharing one nullable string adapter for both text fields. fromJson uses a
 * bit mask to record whether "name" appeared, because name is the only constructor parameter with
 * a default. When it appeared, the ordinary constructor is called. Otherwise Kotlin's synthetic
 * defaults constructor is found once by reflection and cached. toJson always writes all three
 * keys.
 */
package com.bratavia.berbixverify.datatypes

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class StringArrayOutputJsonAdapter(moshi: Moshi) : JsonAdapter<StringArrayOutput>() {
  private val options: JsonReader.Options = JsonReader.Options.of("name", "initial_value",
      "constraints")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "name")

  private val nullableListOfOutputConstraintAdapter: JsonAdapter<List<OutputConstraint>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, OutputConstraint::class.java),
      emptySet(), "constraints")

  @Volatile
  private var constructorRef: Constructor<StringArrayOutput>? = null

  override fun fromJson(reader: JsonReader): StringArrayOutput {
    var name: String? = null
    var initialValue: String? = null
    var constraints: List<OutputConstraint>? = null
    reader.beginObject()
    // A set bit marks a parameter left to its default; starting from -1, all ones, treats every
    // parameter as missing.
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          name = nullableStringAdapter.fromJson(reader)
          // Clears bit 0, the name parameter, turning -1 into 0xfffffffe.
          mask0 = mask0 and 1.inv()
        }
        1 -> initialValue = nullableStringAdapter.fromJson(reader)
        2 -> constraints = nullableListOfOutputConstraintAdapter.fromJson(reader)
        -1 -> { // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Matches only when "name" was read. With no "name" key, mask0 stays -1 and the reflective
    // path runs.
    if (mask0 == 0xfffffffe.toInt()) {
      return StringArrayOutput(
          name = name,
          initialValue = initialValue,
          constraints = constraints
      )
    }
    var localConstructor: Constructor<StringArrayOutput>? = constructorRef
    if (localConstructor == null) {
      // Parameter types are the three fields, then the mask int and Moshi's marker type that
      // selects Kotlin's defaults constructor.
      localConstructor = StringArrayOutput::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
      constructorRef = localConstructor
    }
    // Bit 0 set in mask0 makes the constructor apply name's default in place of the null passed
    // here.
    return localConstructor.newInstance(
        name,
        initialValue,
        constraints,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: StringArrayOutput?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    nullableStringAdapter.toJson(writer, value.name)
    writer.name("initial_value")
    nullableStringAdapter.toJson(writer, value.initialValue)
    writer.name("constraints")
    nullableListOfOutputConstraintAdapter.toJson(writer, value.constraints)
    writer.endObject()
  }

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("StringArrayOutput").append(')')
  }
}
