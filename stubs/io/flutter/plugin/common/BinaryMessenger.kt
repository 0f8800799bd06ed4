// Stand-in for the Flutter embedding's BinaryMessenger (the Flutter engine is not served here).
// Messages pass in-process as objects, with no codec; a reply of null means "no handler".
package io.flutter.plugin.common

interface BinaryMessenger {
    fun interface BinaryMessageHandler {
        fun onMessage(message: Any?, reply: (Any?) -> Unit)
    }

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    fun send(channel: String, message: Any?, callback: ((Any?) -> Unit)? = null)
}
