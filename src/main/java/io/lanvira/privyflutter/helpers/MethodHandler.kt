/*
 * Base channel handler whose canHandle reports whether a method name is in its fixed set.
 */
package io.lanvira.privyflutter.helpers

import io.flutter.plugin.common.MethodChannel

abstract class MethodHandler(protected val methods: Set<String>) :
    MethodChannel.MethodCallHandler {

  fun canHandle(method: String): Boolean = method in methods
}
