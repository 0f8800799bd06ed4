/*
 * Lists what to do with the stored session: Clear it, Ignore the response with optional tokens, or
 * Set the non-null tokens.
 */
package io.lanvira.auth.session.internal

internal sealed interface SessionUpdateAction {
    data object Clear : SessionUpdateAction
    data class Ignore(val authSessionResponseTokens: AuthSessionResponseTokens?) : SessionUpdateAction
    data class Set(val authSessionResponseTokens: AuthSessionResponseTokens) : SessionUpdateAction
}
