/*
 * Logging interface that SDK services receive; error takes an optional Throwable, which defaults
 * to null.
 */
package io.lanvira.logging

interface LanviraLogger {
    fun debug(message: String)

    fun info(message: String)

    fun warning(message: String)

    fun error(
        message: String,
        error: Throwable? = null,
    )

    fun internal(message: String)
}
