/*
 * The four OAuth providers that a login, link or unlink call can name.
 */
package io.lanvira.auth.oAuth

enum class OAuthProvider {
    Google,
    Twitter,
    Discord,
    Telegram,
}
