/*
 * Models the authentication lifecycle as four states, and only the Authenticated one carries a
 * session.
 */
package io.lanvira.auth.internal

internal sealed interface InternalAuthState {
    data class Authenticated(val session: InternalAuthSession) : InternalAuthState

    /** Credentials are present but unverified. */
    data object AuthenticatedUnverified : InternalAuthState

    data object Unauthenticated : InternalAuthState

    data object NotReady : InternalAuthState

    fun isAuthenticated(): Boolean = this is Authenticated

    /**
     * AuthenticatedUnverified and NotReady both count as undetermined, though
     * AuthenticatedUnverified has credentials.
     */
    fun hasBeenDetermined(): Boolean = this is Authenticated || this is Unauthenticated
}
