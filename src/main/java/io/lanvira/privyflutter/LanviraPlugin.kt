/*
 * Wires the Flutter engine to native handlers. On attach it creates a coroutine scope shared by
 * every handler, registers a method channel that passes each call to the first handler claiming
 * its method name, and an event channel whose stream comes from the auth-state handler. On detach
 * both channels are cleared and the scope is cancelled, so each attach gets a fresh scope.
 */
package io.lanvira.privyflutter

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.lanvira.privyflutter.channel.AuthHandler
import io.lanvira.privyflutter.channel.AuthStateEventChannelHandler
import io.lanvira.privyflutter.channel.AuthorizationSignatureHandler
import io.lanvira.privyflutter.channel.CustomAuthHandler
import io.lanvira.privyflutter.channel.EmailAuthHandler
import io.lanvira.privyflutter.channel.InitializationHandler
import io.lanvira.privyflutter.channel.MfaCoreHandler
import io.lanvira.privyflutter.channel.MfaPasskeyHandler
import io.lanvira.privyflutter.channel.MfaSmsHandler
import io.lanvira.privyflutter.channel.MfaTotpHandler
import io.lanvira.privyflutter.channel.OAuthHandler
import io.lanvira.privyflutter.channel.PasskeyHandler
import io.lanvira.privyflutter.channel.SiweAuthHandler
import io.lanvira.privyflutter.channel.SiwsAuthHandler
import io.lanvira.privyflutter.channel.SmsAuthHandler
import io.lanvira.privyflutter.channel.WalletHandler
import io.lanvira.privyflutter.handlers.VersionHandler
import io.lanvira.privyflutter.helpers.MethodHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class LanviraPlugin : FlutterPlugin {
    private lateinit var coroutineScope: CoroutineScope
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private lateinit var authStateHandler: AuthStateEventChannelHandler

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // SupervisorJob keeps one failed handler coroutine from cancelling its siblings or the
        // scope; work runs on the IO dispatcher.
        coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        // Initialize domain-specific handlers
        methodChannel = MethodChannel(binding.binaryMessenger, "lanvira_flutter")

        // find picks the first match, so list order decides which handler wins if two claim the
        // same method name.
        val handlers = listOf<MethodHandler>(
            EmailAuthHandler(coroutineScope),
            SmsAuthHandler(coroutineScope),
            AuthHandler(coroutineScope),
            CustomAuthHandler(coroutineScope),
            WalletHandler(coroutineScope),
            OAuthHandler(coroutineScope),
            PasskeyHandler(coroutineScope),
            SiweAuthHandler(coroutineScope),
            SiwsAuthHandler(coroutineScope),
            AuthorizationSignatureHandler(coroutineScope),
            MfaCoreHandler(coroutineScope, methodChannel),
            MfaSmsHandler(coroutineScope),
            MfaTotpHandler(coroutineScope),
            MfaPasskeyHandler(coroutineScope),
            InitializationHandler(binding.applicationContext, methodChannel, coroutineScope),
            VersionHandler(),
        )

        authStateHandler = AuthStateEventChannelHandler(coroutineScope)

        // Set up the method call handler
        methodChannel.setMethodCallHandler { call, result ->
            val handler = handlers.find { it.canHandle(call.method) }
            // Handlers receive the result and are responsible for replying to it.
            if (handler != null) {
                handler.onMethodCall(call, result)
            } else {
                // Unclaimed method names are reported back to Dart as not implemented.
                result.notImplemented()
            }
        }

        // The Dart side must listen on this exact channel name to receive auth-state events.
        eventChannel = EventChannel(binding.binaryMessenger, "lanvira_flutter/authState")
        eventChannel.setStreamHandler(authStateHandler)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing both handlers stops messages from reaching this instance after detach.
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        // Cancelling stops any in-flight handler coroutines started through the shared scope.
        coroutineScope.cancel()
    }
}
