/*
 * Pairs the authorization code and state value from an OAuth redirect query.
 */
package io.lanvira.auth.oAuth

internal data class OAuthRedirectQueryParams(
    val code: String,
    val state: String,
)
