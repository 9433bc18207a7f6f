// Stand-in for the verification API (SPEC section 4), used because the SDK needs a server to drive its flow and
// none is reachable from here: a small HTTP server on this machine that serves the steps of a flow file
// (flow.json beside this file) and answers every request from what was sent.
package standin.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/**
 * Serves `POST api/v1/start|action|photos|events` and `GET verify/logo.png` on localhost, on a port the system picks.
 * Each access token has a current step; an accepted action or upload moves it to the step named by the action's
 * `name` and answers with that step's directive. Errors are `{"code","error","readable"}`.
 *
 * @param flowJson `{"client_token", "theme", "start": "<step id>", "steps": {"<step id>": {directive}}}`
 * @param clientToken the only client token that start accepts
 */
class VerifyApiServer(flowJson: String, private val clientToken: String) {
    data class ReceivedEvent(val event: String, val details: String?)
    data class ReceivedAction(val name: String?, val outputs: Map<String, Any?>)
    data class ReceivedUpload(
        val action: String?, val name: String?, val captureMethod: String?, val message: String?,
        val width: Int, val height: Int
    )

    private class ApiError(val code: Int, val error: String, val readable: String) : Exception(readable)

    private val json: JsonAdapter<Any> = Moshi.Builder().build().adapter(Any::class.java)
    private val theme: Any?
    private val startStep: String
    private val steps: Map<String, Map<String, Any?>>
    private val stepOf = ConcurrentHashMap<String, String>()
    private val eventLog = CopyOnWriteArrayList<ReceivedEvent>()
    private val actionLog = CopyOnWriteArrayList<ReceivedAction>()
    private val uploadLog = CopyOnWriteArrayList<ReceivedUpload>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Events received with a valid token, in order. */
    val events: List<ReceivedEvent> = Collections.unmodifiableList(eventLog)

    /** Actions received with a valid token (accepted or not), in order: the action's name and the outputs sent. */
    val actions: List<ReceivedAction> = Collections.unmodifiableList(actionLog)

    /** Photos of accepted uploads, with their decoded size. */
    val uploads: List<ReceivedUpload> = Collections.unmodifiableList(uploadLog)

    init {
        val flow = json.fromJson(flowJson) as? Map<*, *> ?: throw IllegalArgumentException("flow is not a JSON object")
        theme = flow["theme"]
        startStep = flow["start"] as? String ?: throw IllegalArgumentException("flow has no start step")
        steps = (flow["steps"] as? Map<*, *>).orEmpty().entries.associate { (id, step) ->
            id as String to (step as? Map<*, *> ?: throw IllegalArgumentException("step $id is not an object"))
                .entries.associate { it.key as String to it.value }
        }
        require(startStep in steps) { "start step $startStep is not in steps" }
    }

    fun start(): VerifyApiServer {
        check(server == null) { "already started" }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "verify-api-standin").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("localhost"), 0), 0).apply {
            createContext("/api/v1/") { handle(it) { api(it) } }
            createContext("/verify/") { handle(it) { logo(it) } }
            createContext("/") { handle(it) { throw ApiError(404, "not_found", "No such resource") } }
            setExecutor(pool)
            start()
        }
        executor = pool
        return this
    }

    /** "http://localhost:<port>/api/" */
    fun baseUrl(): String = "http://localhost:${checkNotNull(server) { "not started" }.address.port}/api/"

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private class Reply(val status: Int, val type: String? = null, val body: ByteArray = ByteArray(0))

    private fun handle(exchange: HttpExchange, route: (HttpExchange) -> Reply) {
        val reply = try {
            route(exchange)
        } catch (e: ApiError) {
            jsonReply(e.code, mapOf("code" to e.code, "error" to e.error, "readable" to e.readable))
        } catch (e: Exception) {
            jsonReply(500, mapOf("code" to 500, "error" to "server_error", "readable" to (e.message ?: e.toString())))
        }
        exchange.use {
            if (reply.type != null) it.responseHeaders.set("Content-Type", reply.type)
            if (reply.status == 204) {
                it.sendResponseHeaders(204, -1)
            } else {
                it.sendResponseHeaders(reply.status, reply.body.size.toLong())
                it.responseBody.write(reply.body)
            }
        }
    }

    private fun jsonReply(status: Int, body: Any) = Reply(status, "application/json; charset=utf-8", json.toJson(body).toByteArray())

    private fun api(exchange: HttpExchange): Reply {
        val endpoint = exchange.requestURI.path.removePrefix("/api/v1/")
        if (endpoint !in setOf("start", "action", "photos", "events")) throw ApiError(404, "not_found", "No such endpoint")
        if (exchange.requestMethod != "POST") throw ApiError(405, "method_not_allowed", "Use POST")
        val body = try {
            json.fromJson(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) as? Map<*, *>
        } catch (e: Exception) {
            null
        } ?: throw ApiError(400, "invalid_request", "The body is not a JSON object")
        if (endpoint == "start") return startFlow(body)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val current = token?.let { stepOf[it] } ?: throw ApiError(401, "invalid_access_token", "Unknown or missing access token")
        return when (endpoint) {
            "action" -> action(token, current, body)
            "photos" -> photos(token, body)
            else -> event(body)
        }
    }

    private fun startFlow(body: Map<*, *>): Reply {
        if (body["client_token"] != clientToken) throw ApiError(401, "invalid_client_token", "The client token is not valid")
        val step = body["template_key"] as? String ?: startStep
        val directive = directiveOf(step)
        val token = UUID.randomUUID().toString()
        stepOf[token] = step
        return jsonReply(200, mapOf("access_token" to token, "theme" to theme, "directive" to directive))
    }

    private fun action(token: String, current: String, body: Map<*, *>): Reply {
        val name = (body["action"] as? Map<*, *>)?.get("name") as? String
        val outputs = (body["outputs"] as? Map<*, *>).orEmpty().entries.associate { it.key.toString() to it.value }
        actionLog += ReceivedAction(name, outputs)
        validateOutputs(steps.getValue(current), outputs)
        return advance(token, name)
    }

    private fun photos(token: String, body: Map<*, *>): Reply {
        val name = (body["action"] as? Map<*, *>)?.get("name") as? String
        val photos = body["photos"] as? List<*>
        if (photos.isNullOrEmpty()) throw ApiError(422, "invalid_photo", "No photos were sent")
        val received = photos.mapIndexed { i, p ->
            val photo = p as? Map<*, *> ?: throw ApiError(422, "invalid_photo", "Photo $i is not an object")
            val image = try {
                ImageIO.read(ByteArrayInputStream(Base64.getMimeDecoder().decode(photo["image"] as? String ?: "")))
            } catch (e: Exception) {
                null
            } ?: throw ApiError(422, "invalid_photo", "Photo ${photo["name"] ?: i} is not a readable image")
            ReceivedUpload(
                name, photo["name"] as? String, photo["capture_method"] as? String, photo["message"] as? String,
                image.width, image.height
            )
        }
        val reply = advance(token, name)
        uploadLog += received
        return reply
    }

    private fun event(body: Map<*, *>): Reply {
        val event = body["event"] as? String
        if (event.isNullOrEmpty()) throw ApiError(422, "invalid_event", "The event has no name")
        eventLog += ReceivedEvent(event, body["details"] as? String)
        return Reply(204)
    }

    private fun advance(token: String, next: String?): Reply {
        val directive = directiveOf(next)
        stepOf[token] = next!!
        return jsonReply(200, mapOf("directive" to directive))
    }

    private fun directiveOf(step: String?): Any =
        steps[step]?.let { normalize(it) } ?: throw ApiError(422, "unknown_step", "There is no step named $step")

    /** Checks each output the step declares against its constraints: required, regex (whole value), options (subset). */
    private fun validateOutputs(directive: Map<String, Any?>, outputs: Map<String, Any?>) {
        for (output in (directive["outputs"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()) {
            val name = output["name"] as? String ?: continue
            val values = when (val v = outputs[name]) {
                null -> emptyList()
                is List<*> -> v.map { it?.toString() ?: "" }
                else -> listOf(v.toString())
            }
            for (constraint in (output["constraints"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()) {
                val ok = when (constraint["type"]) {
                    "required" -> values.isNotEmpty() && values.all { it.isNotEmpty() }
                    "regex" -> (constraint["value"] as? String)?.toRegex().let { re -> re == null || values.all { re.matches(it) } }
                    "options" -> (constraint["values"] as? List<*>).orEmpty().let { allowed -> values.all { it in allowed } }
                    else -> true
                }
                if (!ok) throw ApiError(422, "invalid_output", "Output $name does not meet its ${constraint["type"]} constraint")
            }
        }
    }

    /** Moshi reads every JSON number as a Double; whole numbers go back out as integers. */
    private fun normalize(value: Any?): Any? = when (value) {
        is Double -> if (value == Math.rint(value) && Math.abs(value) < 1e15) value.toLong() else value
        is Map<*, *> -> value.entries.associate { it.key to normalize(it.value) }
        is List<*> -> value.map { normalize(it) }
        else -> value
    }

    private fun logo(exchange: HttpExchange): Reply {
        if (exchange.requestMethod != "GET") throw ApiError(405, "method_not_allowed", "Use GET")
        if (exchange.requestURI.path != "/verify/logo.png") throw ApiError(404, "not_found", "No such image")
        val image = BufferedImage(96, 32, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until image.height) for (x in 0 until image.width) image.setRGB(x, y, 0x2D6CDF)
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return Reply(200, "image/png", png)
    }

    companion object {
        /** The flow in stubs/standin/api/flow.json: from the class path, else from that path under the working directory. */
        @JvmStatic
        fun defaultFlow(): String =
            VerifyApiServer::class.java.getResourceAsStream("flow.json")?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: File("stubs/standin/api/flow.json").readText()
    }
}
