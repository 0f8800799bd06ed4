/*
 * Prints SDK log lines to standard output with a "Lanvira: " prefix, filtered by the configured
 * level. It adds an internal channel that is enabled only for app IDs in a fixed list.
 */
package io.lanvira.logging

import io.lanvira.di.LanviraAppId
import me.tatarka.inject.annotations.Inject

@Inject
class RealLanviraLogger(
    private val level: LanviraLogLevel,
    private val appId: LanviraAppId,
) : LanviraLogger {
    private val internalAppIds =
        listOf(
            "<INTERNAL_APP_ID_1>",
            "<INTERNAL_APP_ID_2>",
        )
    private val printLogs = level != LanviraLogLevel.NONE
    private val printInternalLogs = internalAppIds.contains(appId)

    override fun debug(message: String) {
        // Each method passes only at its own level or at VERBOSE; WARNING, for example, lets
        // warning through and stops debug, info and error.
        if (level != LanviraLogLevel.DEBUG && level != LanviraLogLevel.VERBOSE) return
        printMessage(message)
    }

    override fun info(message: String) {
        if (level != LanviraLogLevel.INFO && level != LanviraLogLevel.VERBOSE) return
        printMessage(message)
    }

    override fun warning(message: String) {
        if (level != LanviraLogLevel.WARNING && level != LanviraLogLevel.VERBOSE) return
        printMessage(message)
    }

    override fun error(
        message: String,
        error: Throwable?,
    ) {
        if (level != LanviraLogLevel.ERROR && level != LanviraLogLevel.VERBOSE) return
        printMessage(message)
    }

    override fun internal(message: String) {
        // Since && binds tighter, this reads as !printInternalLogs || (not ERROR and not VERBOSE),
        // so output needs both a listed app ID and the level ERROR or VERBOSE.
        if (!printInternalLogs ||
            level != LanviraLogLevel.ERROR &&
            level != LanviraLogLevel.VERBOSE
        ) {
            return
        }
        printMessage("(Internal) " + message)
    }

    private fun printMessage(message: String) {
        if (printLogs) {
            println("Lanvira: " + message)
        }
    }
}
