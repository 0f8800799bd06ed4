/*
 * Contract for opening an authorization URL in a custom tab.
 */
package io.lanvira.auth.oAuth

interface OAuthHandler {
    fun launchCustomTab(authUrl: String)
}
