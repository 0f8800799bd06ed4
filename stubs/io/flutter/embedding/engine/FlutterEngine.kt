// Stand-in for the Flutter engine (not served here): no Dart VM runs. Its messenger has two ends:
// the platform end that plug-ins get, and `dartSide`, which whoever plays the Dart program uses.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import java.util.concurrent.ConcurrentHashMap

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(context.applicationContext, dartExecutor)

    class PluginRegistry(private val context: Context, private val messenger: BinaryMessenger) {
        private val attached = mutableListOf<FlutterPlugin>()

        // A plugin added twice is attached and listed twice here, whereas Flutter's registry skips
        // a plugin whose class is already added.
        fun add(plugin: FlutterPlugin) {
            attached += plugin
            plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(context, messenger))
        }

        fun removeAll() {
            attached.forEach { it.onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding(context, messenger)) }
            attached.clear()
        }
    }

    class DartExecutor private constructor(
        private val handlers: MutableMap<String, BinaryMessenger.BinaryMessageHandler>,
        private val peerHandlers: MutableMap<String, BinaryMessenger.BinaryMessageHandler>,
    ) : BinaryMessenger {
        constructor() : this(ConcurrentHashMap(), ConcurrentHashMap())

        val dartSide: BinaryMessenger by lazy { DartExecutor(peerHandlers, handlers) }

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }

        override fun send(channel: String, message: Any?, callback: ((Any?) -> Unit)?) {
            val handler = peerHandlers[channel]
            if (handler == null) callback?.invoke(null) else handler.onMessage(message) { callback?.invoke(it) }
        }
    }
}
