/*
 * Represents the current authentication status as a closed set of states, and only Authenticated
 * carries a user.
 */
package io.lanvira.auth

sealed interface AuthState {

    @JvmInline
    value class Authenticated(val user: LanviraUser) : AuthState
    data class AuthenticatedUnverified(private val _dummy: Unit) : AuthState
    data object NotReady : AuthState
    data object Unauthenticated : AuthState

    /**
     * This returns true only for Authenticated, so AuthenticatedUnverified, NotReady and
     * Unauthenticated all return false.
     */
    fun isAuthenticated(): Boolean = this is Authenticated
}
