/*
 * Lists the login methods that the internal auth code tells apart.
 */
package io.lanvira.auth.internal

internal enum class LoginMethod {
    CustomAccessToken,
    Sms,
    Email,
    Siwe,
    Oauth,
    Passkey,
    Siws,
}
