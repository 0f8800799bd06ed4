package com.evnonia.remit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.lanvira.network.BASE_URL_PROPERTY
import io.lanvira.standin.SignInServiceStandIn
import io.lanvira.standin.WalletEndpoints
import io.lanvira.standin.OAuthWalletEndpoints
import io.lanvira.standin.StandInTotp
import java.io.File
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation

/**
 * The start: `./build -q test -Dtest=Start -Dscript=calls.txt [-DcustomToken=TOKEN] [-DreplyTimeout=SECONDS]`
 * (standard input: `-Dscript=- -DforkCount=0 -Drobolectric.usePreinstrumentedJars=false < calls.txt`).
 * Starts MainActivity and plays the Dart side. Each line of the script
 * is `methodName {json args}`, or `@customToken value` (the answer to the plug-in's getCustomAuthToken);
 * blank lines and lines starting with `#` are skipped. The sign-in service stand-in runs on 127.0.0.1
 * and the SDK is pointed at it; `${'$'}{code:ADDRESS}` in a line stands for the code it last sent to
 * that e-mail address or phone number (the user reading their inbox); `${'$'}{totp}` for the code an
 * authenticator app shows for the TOTP secret last seen in a reply. `@background method {args}` sends a
 * call without waiting for its reply (only until it answers or the plug-in calls into Dart, e.g.
 * onMfaRequired); `@await` waits for and prints the replies of the calls still pending.
 * `${'$'}{wallet:ethereum|solana}` is the address of the wallet the stand-in created last on that chain;
 * `${'$'}{solanaTransfer:ADDRESS}` the bytes (JSON list) of an unsigned 1-lamport transfer paid by ADDRESS.
 * OAuth (send it with @background, which also returns once the browser opens): `@redirect [LOGIN [STATE]]`
 * is the user signing in at the provider's page as LOGIN and the browser taking the redirect back to the app
 * (STATE forges its state), `@closeTab` the user closing the tab; `${'$'}{subject:PROVIDER:LOGIN}` is the
 * provider's subject for LOGIN. `${'$'}{siwe:address}`, `${'$'}{siwe:message}`, `${'$'}{siwe:signature}` (and siws)
 * are the test wallet's address, the message last generated for it, and that message signed by the wallet.
 * `${'$'}{passkey:N}` is the credential id of the Nth passkey seen in the replies (from the user's linked accounts).
 * `@network off|on` turns the device's network off or on; `@restart` (or `@restart offline`) ends the app's
 * process and runs the rest of the script in a new one that keeps the app's storage and the same service
 * (whose `${'$'}{code:...}` are then unknown there).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val script = System.getProperty("script")
        assumeTrue("give the calls with -Dscript=FILE (or - for standard input)", script != null)
        // A forked test JVM's standard input carries surefire's own commands.
        check(script != "-" || System.getProperty("forkCount") == "0") { "-Dscript=- needs -DforkCount=0" }
        // An app process restarted by `@restart` (Device.restart) finds the service already running.
        val standIn = if (System.getProperty(BASE_URL_PROPERTY) != null) null
            else SignInServiceStandIn().also { System.setProperty(BASE_URL_PROPERTY, it.start()) }
        val dart = DartSide(System.getProperty("customToken"), standIn = standIn)
        val lines = (if (script == "-") System.`in`.bufferedReader() else File(script!!).bufferedReader()).readLines()
        val restart = lines.indexOfFirst { it.trim().startsWith("@restart") }
        (if (restart < 0) lines else lines.take(restart)).forEach { dart.runLine(it) }
        dart.finish()
        if (restart >= 0) {
            println("> ${lines[restart].trim()}")
            Device.restart(lines.drop(restart + 1), online = lines[restart].trim() != "@restart offline", System.getProperty("customToken"))
        }
        standIn?.stop()
    }
}

/** The Dart end of the engine of a started MainActivity; [out] receives each printed line. */
class DartSide(
    private var customToken: String?,
    private val replyTimeoutMs: Long = (System.getProperty("replyTimeout")?.toLong() ?: 60) * 1000,
    private val out: (String) -> Unit = ::println,
    private val standIn: SignInServiceStandIn? = null,
) {
    private val controller = Device.boot(online = System.getProperty(Device.OFFLINE) == null)
        .let { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val dartSide = controller.get().flutterEngine!!.dartExecutor.dartSide
    private val channel = MethodChannel(dartSide, "lanvira_flutter")
    private var listening = false
    private var authStates = 0
    private var totpSecret: String? = null
    private val dartCalls = AtomicInteger()
    private val pending = mutableListOf<Pair<String, AtomicReference<String>>>()
    private val signInMessages = mutableMapOf<String, String>()
    private val passkeyIds = mutableListOf<String>()

    /**
     * Where the activities the app's context starts are recorded: the app start's instrumentation (the SDK keeps
     * that context across tests; Robolectric's getter for it is package-private).
     */
    private val startedBy = shadowOf(ShadowInstrumentation.getInstrumentation())
    private fun started(getter: String) =
        ShadowInstrumentation::class.java.getDeclaredMethod(getter).apply { isAccessible = true }.invoke(startedBy) as Intent?

    init {
        // The plug-in's own calls into Dart.
        channel.setMethodCallHandler { call, result ->
            dartCalls.incrementAndGet()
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
            authStates++
            out("authState ${toJson(event)}")
            reply(null)
        }
    }

    fun runLine(line: String) {
        val text = CODE.replace(line.trim()) { standIn?.lastCode(it.groupValues[1]) ?: "" }
            .replace("\${totp}", totpSecret?.let { StandInTotp.code(it) } ?: "")
            .let { WALLET.replace(it) { m -> standIn?.wallets?.lastAddress(m.groupValues[1]) ?: "" } }
            .let { SOLANA_TX.replace(it) { m -> WalletEndpoints.unsignedSolanaTransfer(m.groupValues[1]).joinToString(",", "[", "]") { b -> "${b.toInt() and 0xff}" } } }
            .let { SUBJECT.replace(it) { m -> OAuthWalletEndpoints.subject(m.groupValues[1], m.groupValues[2]) } }
            .let { SIGN_IN.replace(it) { m -> JsonPrimitive(signIn(m.groupValues[1], m.groupValues[2])).toString().removeSurrounding("\"") } }
            .let { PASSKEY.replace(it) { m -> passkeyIds.getOrElse(m.groupValues[1].toInt() - 1) { "" } } }
        if (text.isEmpty() || text.startsWith("#")) return
        val name = text.substringBefore(' ')
        val rest = text.substringAfter(' ', "").trim()
        if (name == "@customToken") {
            customToken = rest.ifEmpty { null }
            return
        }
        if (name == "@network") {
            out("> $text")
            // What the SDK does about it shows as an auth-state event; give it up to 10 s.
            val seen = authStates
            Device.setOnline(rest == "on")
            val end = System.currentTimeMillis() + 10_000
            while (authStates == seen && System.currentTimeMillis() < end) idle(10)
            return
        }
        out("> $text")
        if (name == "@await") {
            pending.toList().forEach { (method, reply) -> out("$method: ${await(reply)}") }
            pending.clear()
            return
        }
        if (name == "@redirect" || name == "@closeTab") {
            val words = rest.split(' ').filter { it.isNotEmpty() }
            out(browser(words.getOrNull(0), words.getOrNull(1), closeTab = name == "@closeTab"))
            return
        }
        if (name == "@background") {
            val method = rest.substringBefore(' ')
            val args = rest.substringAfter(' ', "").trim()
            val calls = dartCalls.get()
            val reply = send(method, if (args.isEmpty()) null else fromJson(Json.parseToJsonElement(args)))
            await(reply) { dartCalls.get() != calls || browserOpen() }
            if (reply.get() != null) out("$method: ${reply.get()}") else pending += method to reply
            return
        }
        val reply = call(name, if (rest.isEmpty()) null else fromJson(Json.parseToJsonElement(rest)))
        out(reply)
        SECRET.find(reply)?.let { totpSecret = it.groupValues[1] }
        PASSKEY_ID.findAll(reply).map { it.groupValues[1] }.filter { it !in passkeyIds }.forEach { passkeyIds += it }
        if ((name == "generateSiweMessage" || name == "generateSiwsMessage") && reply.startsWith("success")) {
            signInMessages[name.substring(8, 12).lowercase()] = Json.parseToJsonElement(reply.removePrefix("success ")).jsonPrimitive.content
        }
    }

    /** Sends one call over lanvira_flutter and idles the main looper until its reply comes. */
    fun call(method: String, arguments: Any?): String = await(send(method, arguments)).also { reply ->
        // The auth state is read from the SDK, which exists once initializeLanvira has answered.
        if (method == "initializeLanvira" && reply.startsWith("success") && !listening) {
            listening = true
            dartSide.send(AUTH_STATE, MethodCall("listen", null))
            idle(200)
        }
    }

    /** Sends one call over lanvira_flutter; its reply is set in the returned reference when it comes. */
    fun send(method: String, arguments: Any?): AtomicReference<String> {
        val reply = AtomicReference<String>()
        channel.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) = reply.set("success ${toJson(result)}")

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                reply.set("error $errorCode: $errorMessage" + ((errorDetails as? String)?.let { " (${it.lineSequence().first()})" } ?: ""))

            override fun notImplemented() = reply.set("not implemented")
        })
        return reply
    }

    /** Idles the main looper until [reply] is set (or [until] holds) or the reply time-out passes. */
    fun await(reply: AtomicReference<String>, until: () -> Boolean = { false }): String {
        val deadline = System.currentTimeMillis() + replyTimeoutMs
        while (reply.get() == null && !until() && System.currentTimeMillis() < deadline) idle(10)
        return reply.get() ?: "no reply within ${replyTimeoutMs / 1000} s"
    }

    /** Whether the SDK has asked for the OAuth redirect activity (which opens the browser) and it is not started yet. */
    fun browserOpen(): Boolean =
        started("peekNextStartedActivity")?.component?.className == REDIRECT_ACTIVITY

    /**
     * The browser's part of an OAuth flow: starts the redirect activity the SDK asked for, which opens the
     * provider's page in a Custom Tab. There the user signs in as [login] and the page's redirect goes back
     * to the activity as the browser delivers it (with [state] in place of the provider's, if given);
     * or, with [closeTab], the user closes the tab. Returns what happened.
     */
    fun browser(login: String?, state: String? = null, closeTab: Boolean = false, recreate: Boolean = false): String {
        val started = started("getNextStartedActivity")
        if (started?.component?.className != REDIRECT_ACTIVITY) return "no browser was opened"
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(REDIRECT_ACTIVITY) as Class<Activity>, started).setup()
        val tab = shadowOf(activity.get()).nextStartedActivityForResult.intent
        // With [recreate], a configuration change recreates the activity while the tab is open.
        if (recreate && shadowOf(activity.recreate().get()).nextStartedActivityForResult != null) return "a second tab was opened"
        if (closeTab) {
            shadowOf(activity.get()).receiveResult(tab, Activity.RESULT_CANCELED, null)
            idle(50)
            return "tab closed"
        }
        val page = URL(tab.dataString + (login?.let { "&login_hint=" + URLEncoder.encode(it, Charsets.UTF_8) } ?: "")).readText()
        val location = Json.parseToJsonElement(page).jsonObject.getValue("location").jsonPrimitive.content
        val redirect = if (state == null) location else location.replace(Regex("([?&]state=)[^&]*"), "$1$state")
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
        idle(50)
        return "redirect $redirect"
    }

    /** Dart cancels its auth-state stream and listens to it again, as when its widget is rebuilt. */
    fun listenAgain() {
        dartSide.send(AUTH_STATE, MethodCall("cancel", null))
        dartSide.send(AUTH_STATE, MethodCall("listen", null))
        idle(200)
    }

    /** The wallet's part of SIWE/SIWS: the test wallet's address, or the last generated message or its signature. */
    private fun signIn(chain: String, what: String): String {
        val message = signInMessages[chain].orEmpty()
        return when (what) {
            "address" -> if (chain == "siwe") TestWallets.ethereumAddress else TestWallets.solanaAddress
            "message" -> message
            else -> if (chain == "siwe") TestWallets.ethereumSign(message) else TestWallets.solanaSign(message)
        }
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
        val SECRET = Regex("""\"secret":"([A-Z2-7]+)"""")
        val CODE = Regex("""\$\{code:([^}]+)}""")
        val PASSKEY = Regex("""\$\{passkey:(\d+)}""")
        val PASSKEY_ID = Regex(""""credentialId":"([^"]+)"""")
        val WALLET = Regex("""\$\{wallet:(ethereum|solana)}""")
        const val REDIRECT_ACTIVITY = "io.lanvira.sdk.oAuth.LanviraRedirectActivity"
        val SUBJECT = Regex("""\$\{subject:([^:}]+):([^}]+)}""")
        val SIGN_IN = Regex("""\$\{(siwe|siws):(address|message|signature)}""")
        val SOLANA_TX = Regex("""\$\{solanaTransfer:([1-9A-HJ-NP-Za-km-z]+)}""")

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
