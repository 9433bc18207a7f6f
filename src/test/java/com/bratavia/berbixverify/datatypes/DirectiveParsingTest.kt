/*
 * Parses the test server's default flow into generic maps and re-wraps each step as a
 * DirectiveResponse. It checks that parsing keeps every sent field, that Parcel round trips change
 * nothing, and that polymorphic types reach the right adapters.
 */
package com.bratavia.berbixverify.datatypes

import android.os.Parcel
import android.os.Parcelable
import com.bratavia.berbixverify.adapters.BrataviaActionAdapter
import com.bratavia.berbixverify.adapters.BrataviaJson
import com.squareup.moshi.JsonAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.api.VerifyApiServer

@RunWith(RobolectricTestRunner::class)
class DirectiveParsingTest {
    private val moshi = BrataviaJson.moshi
    private val json = moshi.adapter(Any::class.java)
    private val flow = json.fromJson(VerifyApiServer.defaultFlow()) as Map<*, *>
    private val responses = moshi.adapter(DirectiveResponse::class.java)
    /**
     * Built when the test instance is created. Each step is wrapped as {"directive": step}, and
     * the !! fails every test if any step lacks a directive.
     */
    private val steps = (flow["steps"] as Map<*, *>).mapValues { (_, step) ->
        responses.fromJson("{\"directive\":${json.toJson(step)}}")!!.directive!!
    }

    private fun <T : Parcelable> survivesParcel(adapter: JsonAdapter<T>, value: T): Any? {
        // The bytes are taken before recycle. The reading parcel must be rewound with
        // setDataPosition(0) after unmarshall, or reading would start at its end.
        val bytes = Parcel.obtain().run { writeParcelable(value, 0); marshall().also { recycle() } }
        val back = Parcel.obtain().run {
            unmarshall(bytes, 0, bytes.size)
            setDataPosition(0)
            readParcelable<T>(javaClass.classLoader).also { recycle() }
        }
        // Returns the round-tripped value as generic JSON so holds can compare it with the source
        // step.
        assertEquals(adapter.toJson(value), adapter.toJson(back))
        return json.fromJson(adapter.toJson(back))
    }

    /** Every field of [sent] is in [read] with its value (types included, so this checks the subtype dispatch too). */
    private fun holds(read: Any?, sent: Any?): Boolean = when (sent) {
        is Map<*, *> -> read is Map<*, *> && sent.all { (k, v) -> holds(read[k], v) }
        is List<*> -> read is List<*> && read.size == sent.size && sent.indices.all { holds(read[it], sent[it]) }
        else -> read == sent
    }

    @Test
    fun wholeFlowParsesAndSurvivesParcel() {
        (flow["steps"] as Map<*, *>).forEach { (k, step) ->
            assertTrue("$k", holds(survivesParcel(responses, DirectiveResponse(steps.getValue(k))), mapOf("directive" to step)))
        }
        // Every capture of every step must also survive a Parcel on its own.
        steps.values.flatMap { it.captures.orEmpty() }.forEach { survivesParcel(moshi.adapter(Capture::class.java), it) }
        val theme = moshi.adapter(V1Theme::class.java).fromJsonValue(flow["theme"])!!
        // The theme's secondary colour arrives as an ARGB Int, not a string.
        assertEquals(0xFF5F6B7A.toInt(), theme.colors!!.secondary)
        assertEquals("DejaVu Sans Bold", theme.fonts!!.title)
        survivesParcel(moshi.adapter(V1Theme::class.java), theme)
    }

    @Test
    fun typesDispatchThroughTheFirstCommitsAdapters() {
        assertEquals(
            listOf(BreadcrumbComponent::class, TextFieldComponent::class, TextFieldComponent::class, TextFieldComponent::class,
                SpacerComponent::class, IconButtonComponent::class, ButtonComponent::class, ButtonComponent::class),
            steps.getValue("details").screens!![0].components!!.map { it::class })
        // The toString check proves these three classes use generated Moshi adapters wrapped in
        // nullSafe.
        listOf(SpacerComponent::class.java, StringOutput::class.java, StringArrayOutput::class.java)
            .forEach { assertEquals("GeneratedJsonAdapter(${it.simpleName}).nullSafe()", moshi.adapter(it).toString()) }
        val outputs = moshi.adapter(Output::class.java)
        // The type field picks the Output subtype, and fields absent from the JSON stay null.
        assertEquals(StringOutput(null, "x", null), outputs.fromJson("""{"type":"string","initial_value":"x"}"""))
        assertEquals(StringArrayOutput(null, "y", null), outputs.fromJson("""{"type":"string_array","initial_value":"y"}"""))
        val link = BrataviaActionAdapter().fromJson("""{"type":"screen","screen":"terms"}""") as ScreenAction
        assertEquals(null to "terms", link.name to link.screenName)
        assertEquals(ActionType.SUBMIT, BrataviaActionAdapter().fromJson("""{"type":"submit","name":"done"}""")!!.actionType)
        // An unknown action type yields null instead of throwing.
        assertNull(BrataviaActionAdapter().fromJson("""{"type":"teleport"}"""))
    }
}
