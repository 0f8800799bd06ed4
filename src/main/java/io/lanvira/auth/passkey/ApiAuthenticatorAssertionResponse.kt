package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The authenticator's assertion as the API expects it (snake_case keys).
 */
@Serializable
internal data class ApiAuthenticatorAssertionResponse(
    @SerialName("client_data_json") val clientDataJson: String,
    @SerialName("authenticator_data") val authenticatorData: String,
    val signature: String,
    @SerialName("user_handle") val userHandle: String? = null,
)
