package flow

import com.bratavia.berbixverify.adapters.BrataviaActionAdapter
import com.bratavia.berbixverify.adapters.BrataviaJson
import com.bratavia.berbixverify.datatypes.Action
import com.bratavia.berbixverify.datatypes.CapturedPhotos
import com.bratavia.berbixverify.datatypes.Directive
import com.bratavia.berbixverify.datatypes.DirectiveResponse
import com.bratavia.berbixverify.datatypes.V1Theme
import com.squareup.moshi.Json
import com.squareup.moshi.JsonWriter
import app.verify.Result
import errors.ErrorResponse
import errors.FlowError
import errors.StructuredError
import errors.TransportError
import okio.Buffer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Body of a successful v1/start call. */
internal class StartResponse(
    @Json(name = "access_token") val accessToken: String?,
    val theme: V1Theme?,
    val directive: Directive?
)

/** Blocking JSON client of the verification API; run its calls through [execute]. */
internal class ApiClient(private val baseUrl: String) {
    /** Whole "Bearer <token>" header value, null until start succeeded or a restore set it. */
    @Volatile var authHeader: String? = null

    /** Single daemon worker that ends when idle, so a dropped client leaks no thread. */
    private val executor = ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, LinkedBlockingQueue()) { r ->
        Thread(r, "bratavia-api").apply { isDaemon = true }
    }.apply { allowCoreThreadTimeOut(true) }

    fun execute(task: () -> Unit) = executor.execute(task)

    fun start(clientToken: String, templateKey: String?): Result<FlowError, StartResponse> =
        post("v1/start") {
            it.name("client_token").value(clientToken)
            it.serializeNulls = true
            it.name("template_key").value(templateKey)
        }.parse(StartResponse::class.java)

    fun action(action: Action, outputs: Map<String, Any>): Result<FlowError, DirectiveResponse> =
        post("v1/action") { w ->
            w.name("action")
            actionAdapter.toJson(w, action)
            w.name("outputs").beginObject()
            outputs.forEach { (name, value) ->
                w.name(name)
                when (value) {
                    is Collection<*> -> w.beginArray().also { value.forEach { w.value(it?.toString()) } }.endArray()
                    is Array<*> -> w.beginArray().also { value.forEach { w.value(it?.toString()) } }.endArray()
                    else -> w.value(value.toString())
                }
            }
            w.endObject()
        }.parse(DirectiveResponse::class.java)

    fun photos(action: Action, photos: CapturedPhotos): Result<FlowError, DirectiveResponse> =
        post("v1/photos") { w ->
            w.name("action")
            actionAdapter.toJson(w, action)
            w.name("photos").beginArray()
            photos.photos.forEach { p ->
                w.beginObject()
                    .name("name").value(p.name)
                    .name("format").value(p.format)
                    .name("capture_method").value(p.captureMethod?.name?.lowercase())
                    .name("message").value(p.message)
                    .name("image").value(Base64.getEncoder().encodeToString(p.bytes))
                    .endObject()
            }
            w.endArray()
        }.parse(DirectiveResponse::class.java)

    fun event(name: String, details: String?): Result<FlowError, String> =
        post("v1/events") { it.name("event").value(name).name("details").value(details) }

    /** POSTs a JSON object (fields written by [fields]); 2xx gives the body text, anything else an error. */
    private fun post(path: String, fields: (JsonWriter) -> Unit): Result<FlowError, String> = try {
        val buffer = Buffer()
        JsonWriter.of(buffer).use { w -> w.beginObject(); fields(w); w.endObject() }
        val bytes = buffer.readByteArray()
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            authHeader?.let { conn.setRequestProperty("Authorization", it) }
            conn.outputStream.use { it.write(bytes) }
            val code = conn.responseCode
            val text = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            if (code in 200..299) Result.ofValue(text) else Result.ofError(apiError(code, text))
        } finally {
            conn.disconnect()
        }
    } catch (e: IOException) {
        Result.ofError(TransportError(e.message ?: e.toString()))
    }

    /** The API's error JSON gives a StructuredError; a body that is not one gives a TransportError. */
    private fun apiError(code: Int, text: String): FlowError {
        val parsed = try {
            BrataviaJson.moshi.adapter(ErrorResponse::class.java).fromJson(text)
        } catch (e: Exception) {
            null
        }
        return if (parsed != null && (parsed.code != null || parsed.error != null || parsed.readable != null)) {
            StructuredError(parsed)
        } else {
            TransportError("HTTP $code")
        }
    }

    private fun <T : Any> Result<FlowError, String>.parse(type: Class<T>): Result<FlowError, T> {
        val text = when (this) {
            is Result.Error -> return this
            is Result.Value -> value
        }
        val parsed: T? = try {
            BrataviaJson.moshi.adapter(type).fromJson(text)
        } catch (e: Exception) {
            return Result.ofError(TransportError("invalid response: ${e.message}"))
        }
        return if (parsed != null) Result.ofValue(parsed) else Result.ofError(TransportError("empty response"))
    }

    private companion object {
        val actionAdapter = BrataviaActionAdapter()
    }
}
