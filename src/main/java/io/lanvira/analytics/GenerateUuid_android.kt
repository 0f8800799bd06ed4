/*
 * Produces a random version-4 UUID in its standard hyphenated string form.
 */
package io.lanvira.analytics

import java.util.UUID

internal fun generateUuid(): String = UUID.randomUUID().toString()
