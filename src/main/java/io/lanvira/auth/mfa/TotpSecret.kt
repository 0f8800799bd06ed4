package io.lanvira.auth.mfa

/**
 * Represents a TOTP secret.
 *
 * @property secret The secret key.
 * @property authUrl The URL to authenticate with.
 */
data class TotpSecret(val secret: String, val authUrl: String)
