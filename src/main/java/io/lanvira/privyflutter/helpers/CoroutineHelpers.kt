/*
 * Suspend extensions that switch to the main dispatcher before replying, so a Flutter result can
 * be completed from a background coroutine.
 */
package io.lanvira.privyflutter.helpers

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MethodChannel.Result.postSuccess(response: Any?) {
  withContext(Dispatchers.Main) { success(response) }
}

suspend fun MethodChannel.Result.postError(code: String, message: String?, details: Any? = null) {
  withContext(Dispatchers.Main) { error(code, message, details) }
}
