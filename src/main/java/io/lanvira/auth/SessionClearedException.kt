package io.lanvira.auth

/**
 * The request itself succeeded, but the Lanvira backend asked for the session to be cleared, so
 * the user has been logged out.
 */
class SessionClearedException(message: String) : Exception(message)
