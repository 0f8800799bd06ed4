/*
 * Answers the setPubDevVersion channel call by handing LanviraInternal.setConfig a map of the
 * platform, the caller's sdkVersion and a companion constant. The base MethodHandler gets only
 * that one method name, so canHandle accepts nothing else, and onMethodCall replies notImplemented
 * to any other name. On success the reply is null, and any Exception from setConfig becomes a
 * SET_PUB_DEV_VERSION_ERROR reply.
 */
package io.lanvira.privyflutter.handlers

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.lanvira.privyflutter.constants.ErrorConstants
import io.lanvira.privyflutter.helpers.MethodHandler
import io.lanvira.sdk.internal.LanviraInternal

/**
 * Handles SDK version configuration for the Flutter plugin
 */
class VersionHandler : MethodHandler(setOf(SET_PUB_DEV_VERSION)) {

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        when (call.method) {
            SET_PUB_DEV_VERSION -> handleSetPubDevVersion(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Reports the Flutter plugin SDK version to the Lanvira SDK configuration
     */
    private fun handleSetPubDevVersion(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // A missing or null sdkVersion argument becomes "unknown", so the call goes ahead instead
        // of failing.
        val sdkVersion = call.argument<String>("sdkVersion") ?: "unknown"

        try {
            // Pass configuration to Lanvira's config system
            val config = mapOf(
                "platform" to "flutter",
                "version" to sdkVersion,
                "secret" to SECRET_KEY
            )

            LanviraInternal.setConfig(config)
            result.success(null)
        } catch (e: Exception) {
            // Either branch sends exactly one reply, and the error details are always null.
            result.error(
                ErrorConstants.SET_PUB_DEV_VERSION_ERROR,
                "Failed to set SDK version: ${e.localizedMessage}",
                null
            )
        }
    }

    private companion object {
        private const val SET_PUB_DEV_VERSION = "setPubDevVersion"
        private const val SECRET_KEY = "<SECRET_KEY>"
    }
}
