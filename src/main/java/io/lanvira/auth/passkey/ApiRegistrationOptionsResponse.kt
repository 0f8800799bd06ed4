package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * Wrapper for registration options in an API response.
 */
@Serializable
internal data class ApiRegistrationOptionsResponse(
    val options: ApiRegistrationOptions,
)
