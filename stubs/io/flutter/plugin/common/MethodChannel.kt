// Stand-in for the Flutter embedding's MethodChannel (the Flutter engine is not served here).
// Replies travel as lists: [result] for success, [code, message, details] for an error, null for
// not implemented. A handler's exception becomes an error reply, as Flutter's channel does.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val result = object : Result {
                    override fun success(result: Any?) = reply(listOf(result))
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply(listOf(errorCode, errorMessage, errorDetails))
                    override fun notImplemented() = reply(null)
                }
                try {
                    h.onMethodCall(message as MethodCall, result)
                } catch (e: RuntimeException) {
                    result.error("error", e.message, e.stackTraceToString())
                }
            }
        })
    }

    fun invokeMethod(method: String, arguments: Any?) = invokeMethod(method, arguments, null)

    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        messenger.send(name, MethodCall(method, arguments)) { reply ->
            when {
                callback == null -> Unit
                reply !is List<*> -> callback.notImplemented()
                reply.size == 1 -> callback.success(reply[0])
                else -> callback.error(reply[0] as String, reply[1] as String?, reply[2])
            }
        }
    }
}
