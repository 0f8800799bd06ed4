package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The authenticator's attestation as the API expects it (snake_case keys).
 */
@Serializable
internal data class ApiAuthenticatorAttestationResponse(
    @SerialName("client_data_json") val clientDataJson: String,
    @SerialName("attestation_object") val attestationObject: String,
    val transports: List<String>? = null,
    @SerialName("public_key_algorithm") val publicKeyAlgorithm: Int? = null,
    @SerialName("public_key") val publicKey: String? = null,
    @SerialName("authenticator_data") val authenticatorData: String? = null,
)
