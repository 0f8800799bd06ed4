/*
 * Serializes a whole session to a string but deserializes only its tokens, with null as a possible
 * result.
 */
package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.persistence.InternalAuthSessionTokens

internal interface InternalAuthSessionSerializer {
    fun serialize(internalAuthSession: InternalAuthSession) : String
    fun deserializeOrNull(json: String) : InternalAuthSessionTokens?
}
