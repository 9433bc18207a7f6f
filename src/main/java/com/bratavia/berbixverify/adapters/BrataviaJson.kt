/*
 * Builds one shared Moshi instance for the API's JSON. Moshi consults factories in the order they
 * are added, so the action factory runs first and claims Action and every subclass. The three
 * polymorphic factories then choose Component, Output and Overlay subtypes from their "type"
 * field, and the reflective Kotlin factory comes last to handle everything else.
 */
package com.bratavia.berbixverify.adapters

import com.bratavia.berbixverify.datatypes.Action
import com.bratavia.berbixverify.datatypes.BreadcrumbComponent
import com.bratavia.berbixverify.datatypes.ButtonComponent
import com.bratavia.berbixverify.datatypes.Component
import com.bratavia.berbixverify.datatypes.FaceOverlay
import com.bratavia.berbixverify.datatypes.HexColorAdapter
import com.bratavia.berbixverify.datatypes.IconButtonComponent
import com.bratavia.berbixverify.datatypes.IconOverlay
import com.bratavia.berbixverify.datatypes.ImageOverlay
import com.bratavia.berbixverify.datatypes.Output
import com.bratavia.berbixverify.datatypes.Overlay
import com.bratavia.berbixverify.datatypes.ScannerOverlay
import com.bratavia.berbixverify.datatypes.SpacerComponent
import com.bratavia.berbixverify.datatypes.StringArrayOutput
import com.bratavia.berbixverify.datatypes.StringOutput
import com.bratavia.berbixverify.datatypes.TextFieldComponent
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/** The API's Moshi: Action and its subclasses go through [BrataviaActionAdapter]. */
object BrataviaJson {
    val moshi: Moshi = Moshi.Builder()
        .add(JsonAdapter.Factory { type, annotations, _ ->
            if (annotations.isEmpty() && Action::class.java.isAssignableFrom(Types.getRawType(type))) {
                BrataviaActionAdapter()
            } else {
                null
            }
        })
        .add(PolymorphicJsonAdapterFactory.of(Component::class.java, "type")
            .withSubtype(BreadcrumbComponent::class.java, "breadcrumb")
            .withSubtype(ButtonComponent::class.java, "button")
            .withSubtype(IconButtonComponent::class.java, "icon_button")
            .withSubtype(TextFieldComponent::class.java, "text_field")
            .withSubtype(SpacerComponent::class.java, "spacer"))
        .add(PolymorphicJsonAdapterFactory.of(Output::class.java, "type")
            .withSubtype(StringOutput::class.java, "string")
            .withSubtype(StringArrayOutput::class.java, "string_array"))
        .add(PolymorphicJsonAdapterFactory.of(Overlay::class.java, "type")
            .withSubtype(ImageOverlay::class.java, "image")
            .withSubtype(IconOverlay::class.java, "icon")
            .withSubtype(FaceOverlay::class.java, "face")
            .withSubtype(ScannerOverlay::class.java, "scanner"))
        .add(HexColorAdapter)
        .add(KotlinJsonAdapterFactory())
        .build()
}
