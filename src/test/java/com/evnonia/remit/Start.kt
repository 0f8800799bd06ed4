package com.evnonia.remit

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.lanvira.network.BASE_URL_PROPERTY
import io.lanvira.standin.SignInServiceStandIn
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: `./build -q test -Dtest=Start -Dscript=calls.txt [-DcustomToken=TOKEN] [-DreplyTimeout=SECONDS]`
 * (standard input: `-Dscript=- -DforkCount=0 -Drobolectric.usePreinstrumentedJars=false < calls.txt`).
 * Starts MainActivity and plays the Dart side. Each line of the script
 * is `methodName {json args}`, or `@customToken value` (the answer to the plug-in's getCustomAuthToken);
 * blank lines and lines starting with `#` are skipped. The sign-in service stand-in runs on 127.0.0.1
 * and the SDK is pointed at it; `${'$'}{code:ADDRESS}` in a line stands for the code it last sent to
 * that e-mail address or phone number (the user reading their inbox).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val script = System.getProperty("script")
        assumeTrue("give the calls with -Dscript=FILE (or - for standard input)", script != null)
        // A forked test JVM's standard input carries surefire's own commands.
        check(script != "-" || System.getProperty("forkCount") == "0") { "-Dscript=- needs -DforkCount=0" }
        val standIn = SignInServiceStandIn()
        System.setProperty(BASE_URL_PROPERTY, standIn.start())
        val dart = DartSide(System.getProperty("customToken"), standIn = standIn)
        val input = if (script == "-") System.`in`.bufferedReader() else File(script!!).bufferedReader()
        input.useLines { lines -> lines.forEach { dart.runLine(it) } }
        dart.finish()
        standIn.stop()
    }
}

/** The Dart end of the engine of a started MainActivity; [out] receives each printed line. */
class DartSide(
    private var customToken: String?,
    private val replyTimeoutMs: Long = (System.getProperty("replyTimeout")?.toLong() ?: 60) * 1000,
    private val out: (String) -> Unit = ::println,
    private val standIn: SignInServiceStandIn? = null,
) {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dartSide = controller.get().flutterEngine!!.dartExecutor.dartSide
    private val channel = MethodChannel(dartSide, "lanvira_flutter")
    private var listening = false

    init {
        // The plug-in's own calls into Dart.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getCustomAuthToken" -> {
                    out("getCustomAuthToken (answered ${if (customToken == null) "null" else "the token"})")
                    result.success(customToken)
                }
                "onMfaRequired" -> {
                    out("onMfaRequired ${toJson(call.arguments)}")
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        dartSide.setMessageHandler(AUTH_STATE) { event, reply ->
            out("authState ${toJson(event)}")
            reply(null)
        }
    }

    fun runLine(line: String) {
        val text = CODE.replace(line.trim()) { standIn?.lastCode(it.groupValues[1]) ?: "" }
        if (text.isEmpty() || text.startsWith("#")) return
        val name = text.substringBefore(' ')
        val rest = text.substringAfter(' ', "").trim()
        if (name == "@customToken") {
            customToken = rest.ifEmpty { null }
            return
        }
        out("> $text")
        val reply = call(name, if (rest.isEmpty()) null else fromJson(Json.parseToJsonElement(rest)))
        out(reply)
        // The auth state is read from the SDK, which exists once initializeLanvira has answered.
        if (name == "initializeLanvira" && reply.startsWith("success") && !listening) {
            listening = true
            dartSide.send(AUTH_STATE, MethodCall("listen", null))
            idle(200)
        }
    }

    /** Sends one call over lanvira_flutter and idles the main looper until its reply comes. */
    fun call(method: String, arguments: Any?): String {
        val reply = AtomicReference<String>()
        channel.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) = reply.set("success ${toJson(result)}")

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                reply.set("error $errorCode: $errorMessage" + ((errorDetails as? String)?.let { " (${it.lineSequence().first()})" } ?: ""))

            override fun notImplemented() = reply.set("not implemented")
        })
        val deadline = System.currentTimeMillis() + replyTimeoutMs
        while (reply.get() == null && System.currentTimeMillis() < deadline) idle(10)
        return reply.get() ?: "no reply within ${replyTimeoutMs / 1000} s"
    }

    /** Lets late events arrive, then stops the activity (which detaches the plug-in). */
    fun finish() {
        idle(500)
        controller.pause().stop().destroy()
    }

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
    }

    private companion object {
        const val AUTH_STATE = "lanvira_flutter/authState"
        val CODE = Regex("""\$\{code:([^}]+)}""")

        fun fromJson(e: JsonElement): Any? = when (e) {
            is JsonNull -> null
            is JsonObject -> e.mapValues { fromJson(it.value) }
            is JsonArray -> e.map { fromJson(it) }
            is JsonPrimitive -> when {
                e.isString -> e.content
                e.booleanOrNull != null -> e.booleanOrNull
                // Flutter's codec gives an Int where the number fits, else a Long.
                e.longOrNull != null -> e.longOrNull!!.let { if (it.toInt().toLong() == it) it.toInt() else it }
                else -> e.doubleOrNull
            }
        }

        fun toJson(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toJson(it.value) })
            is Iterable<*> -> JsonArray(v.map { toJson(it) })
            is ByteArray -> JsonArray(v.map { JsonPrimitive(it) })
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            else -> JsonPrimitive(v.toString())
        }
    }
}
