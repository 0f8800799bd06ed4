/*
 * Wraps passkey authentication options under a JSON key named options.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiAuthenticationOptionsResponse(
    val options: ApiAuthenticationOptions,
)
