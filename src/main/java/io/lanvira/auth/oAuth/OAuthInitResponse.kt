/*
 * Serializable response whose only field is a URL string.
 */
package io.lanvira.auth.oAuth

import kotlinx.serialization.Serializable

@Serializable
data class OAuthInitResponse(
    val url: String,
)
