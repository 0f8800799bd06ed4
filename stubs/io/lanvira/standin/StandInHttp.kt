// Stand-in for the hosted sign-in service's HTTP front (production: https://auth.lanvira.io/api/v1/):
// a JDK HttpServer on 127.0.0.1 that routes each request to the endpoint handler registered for its
// method and path, answers JSON, and turns a StandInError into the service's error body
// {"code": ..., "error": ...}. Also mints and checks the JWTs the service hands out (HS256).
package io.lanvira.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Path prefix of the REST API, as in the SDK's base URL. */
const val API_PREFIX = "/api/v1/"

internal val standInJson = Json { ignoreUnknownKeys = true; isLenient = true }

/** A failed request: answered with [status] and the body {"code": code, "error": message}. */
class StandInError(val status: Int, val code: String, message: String) : RuntimeException(message)

/**
 * One incoming request. [path] is relative to api/v1/ (no leading slash) for API calls, or the
 * full path (leading slash) for anything outside it. [params] holds the {name} segments matched.
 */
class StandInRequest(
    val method: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: JsonObject,
) {
    fun header(name: String): String? = headers[name.lowercase()]

    /** The token after "Bearer " in the Authorization header, if any. */
    val bearer: String?
        get() = header("authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }

    fun stringOrNull(key: String): String? = (body[key] as? JsonPrimitive)?.contentOrNull

    /** A required string field: absent or blank answers 400 invalid_data. */
    fun string(key: String): String =
        stringOrNull(key)?.takeIf { it.isNotBlank() }
            ?: throw StandInError(400, "invalid_data", "Missing required field: $key")
}

/** The reply to send: [body] is written as JSON. */
class StandInReply(val status: Int, val body: JsonElement)

typealias StandInHandler = (StandInRequest) -> JsonElement

/**
 * Routes by method and path pattern. Pattern segments in braces ({name}) match any one segment
 * and are handed to the handler in [StandInRequest.params]. Endpoint groups add their routes here.
 */
class StandInRouter {
    private class Route(val method: String, val segments: List<String>, val handler: StandInHandler)

    private val routes = mutableListOf<Route>()

    fun route(method: String, pattern: String, handler: StandInHandler) {
        routes += Route(method.uppercase(), pattern.trim('/').split('/'), handler)
    }

    fun post(pattern: String, handler: StandInHandler) = route("POST", pattern, handler)
    fun get(pattern: String, handler: StandInHandler) = route("GET", pattern, handler)
    fun patch(pattern: String, handler: StandInHandler) = route("PATCH", pattern, handler)
    fun delete(pattern: String, handler: StandInHandler) = route("DELETE", pattern, handler)

    /**
     * Literal routes win over ones with placeholders, so "sessions/logout" is not taken by
     * "{type}/logout" should both exist.
     */
    fun dispatch(
        method: String,
        path: String,
        query: Map<String, String>,
        headers: Map<String, String>,
        body: JsonObject,
    ): StandInReply {
        val segments = path.trim('/').split('/')
        val prefix = if (path.startsWith("/")) "/" else ""
        var pathMatched = false
        val candidates = routes.sortedBy { r -> r.segments.count { it.startsWith("{") } }
        for (route in candidates) {
            val params = match(route.segments, segments) ?: continue
            pathMatched = true
            if (route.method != method.uppercase()) continue
            val request = StandInRequest(method.uppercase(), prefix + segments.joinToString("/"), params, query, headers, body)
            return try {
                StandInReply(200, route.handler(request))
            } catch (e: StandInError) {
                StandInReply(e.status, errorBody(e.code, e.message ?: e.code))
            }
        }
        return if (pathMatched) {
            StandInReply(405, errorBody("method_not_allowed", "$method is not allowed on $path"))
        } else {
            StandInReply(404, errorBody("not_found", "No endpoint at $path"))
        }
    }

    private fun match(pattern: List<String>, segments: List<String>): Map<String, String>? {
        if (pattern.size != segments.size) return null
        val params = mutableMapOf<String, String>()
        pattern.zip(segments).forEach { (p, s) ->
            if (p.startsWith("{") && p.endsWith("}")) params[p.substring(1, p.length - 1)] = s
            else if (p != s) return null
        }
        return params
    }

    companion object {
        fun errorBody(code: String, message: String): JsonObject = buildJsonObject {
            put("code", code)
            put("error", message)
        }
    }
}

/**
 * The listening socket: 127.0.0.1 on a free port, the same one again when started after [stop]. Requests are handled one at a time (the
 * endpoint state is plain maps), on a small pool of daemon threads.
 */
class StandInHttpServer(private val router: StandInRouter) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var port = 0
    private val lock = Any()

    /** Also every request seen, in order, as "METHOD path" (for the start program and tests). */
    val requestLog: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Starts listening and returns the origin, e.g. http://127.0.0.1:54321 */
    fun start(): String {
        server?.let { return origin(it) }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "sign-in-stand-in").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.start()
        server = http
        executor = pool
        port = http.address.port
        return origin(http)
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun origin(http: HttpServer) = "http://127.0.0.1:${http.address.port}"

    private fun handle(exchange: HttpExchange) {
        val rawPath = exchange.requestURI.rawPath
        val path = if (rawPath.startsWith(API_PREFIX)) rawPath.removePrefix(API_PREFIX) else rawPath
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            decode(k) to decode(v)
        }
        val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") }
        val text = exchange.requestBody.readBytes().decodeToString()
        requestLog += "${exchange.requestMethod} $rawPath"
        val body = runCatching {
            if (text.isBlank() || text.trim() == "null") JsonObject(emptyMap()) else standInJson.parseToJsonElement(text).jsonObject
        }.getOrNull()
        val reply = when (body) {
            null -> StandInReply(400, StandInRouter.errorBody("invalid_data", "Request body must be a JSON object"))
            else -> try {
                val decodedPath = path.split('/').joinToString("/") { decode(it) }
                synchronized(lock) { router.dispatch(exchange.requestMethod, decodedPath, query, headers, body) }
            } catch (e: Exception) {
                StandInReply(500, StandInRouter.errorBody("internal_error", e.toString()))
            }
        }
        val bytes = reply.body.toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
}

/**
 * JWTs as the service mints them: base64url(header).base64url(payload).base64url(HS256 signature),
 * keyed with a random secret per stand-in instance.
 */
class StandInJwt(private val keyId: String = randomId(8)) {
    private val key = ByteArray(32).also { random.nextBytes(it) }

    fun mint(claims: JsonObject): String {
        val header = buildJsonObject {
            put("alg", "HS256")
            put("typ", "JWT")
            put("kid", keyId)
        }
        val signingInput = "${b64(header.toString().encodeToByteArray())}.${b64(claims.toString().encodeToByteArray())}"
        return "$signingInput.${b64(sign(signingInput))}"
    }

    /** The claims of a token this instance minted (signature checked, expiry not), else null. */
    fun verifiedClaims(token: String): JsonObject? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        val expected = b64(sign("${parts[0]}.${parts[1]}"))
        if (!MessageDigest.isEqual(expected.encodeToByteArray(), parts[2].encodeToByteArray())) return null
        return decodeClaims(token)
    }

    private fun sign(input: String): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(input.encodeToByteArray())
        }

    companion object {
        private val random = SecureRandom()

        fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        /** The payload of any header.payload.signature string, unverified; null if it is not one. */
        fun decodeClaims(token: String): JsonObject? {
            val parts = token.split('.')
            if (parts.size != 3) return null
            return runCatching {
                standInJson.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1].trimEnd('=')).decodeToString()).jsonObject
            }.getOrNull()
        }

        fun isExpired(claims: JsonObject, nowSeconds: Long = nowSeconds()): Boolean =
            (claims["exp"] as? JsonPrimitive)?.longOrNull?.let { it <= nowSeconds } ?: false

        fun nowSeconds(): Long = System.currentTimeMillis() / 1000

        fun randomId(bytes: Int = 12): String = ByteArray(bytes).also { random.nextBytes(it) }
            .joinToString("") { "%02x".format(it) }

        /** A one-time code: six decimal digits. */
        fun randomCode(): String = "%06d".format(random.nextInt(1_000_000))
    }
}
