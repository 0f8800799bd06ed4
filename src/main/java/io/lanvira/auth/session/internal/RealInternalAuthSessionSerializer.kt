/*
 * Stores an InternalAuthSession as JSON and reads it back. serialize copies only the access,
 * refresh and identity tokens and the login method into InternalAuthSessionTokens, and
 * deserializeOrNull decodes that same type back, never a full session.
 */
package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.persistence.InternalAuthSessionTokens
import kotlinx.serialization.json.Json
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealInternalAuthSessionSerializer : InternalAuthSessionSerializer {

    /**
     * Uses a shared configuration for both directions. Unknown keys and lenient syntax are
     * accepted on read, and nulls are left out on write and read back as absent.
     */
    private val internalAuthSessionSerializer = Json {
        prettyPrint = true
        isLenient = true
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    override fun serialize(internalAuthSession: InternalAuthSession): String {
        return internalAuthSessionSerializer.encodeToString(
            InternalAuthSessionTokens.serializer(),
            InternalAuthSessionTokens(
                accessToken = internalAuthSession.accessToken,
                refreshToken = internalAuthSession.refreshToken,
                loginMethod = internalAuthSession.loginMethod,
                identityToken = internalAuthSession.identityToken
            )
        )
    }

    /**
     * Any decoding exception, such as malformed JSON or a missing required field, is turned into
     * null rather than thrown.
     */
    override fun deserializeOrNull(json: String): InternalAuthSessionTokens? {
        return try {
            internalAuthSessionSerializer.decodeFromString(InternalAuthSessionTokens.serializer(), json)
        } catch (_: Exception) {
            null
        }
    }
}
