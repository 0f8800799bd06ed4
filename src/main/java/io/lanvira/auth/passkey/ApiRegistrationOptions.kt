package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Registration options as the API sends them (snake_case keys). Optional fields absent from the
 * JSON decode as null.
 */
@Serializable
internal data class ApiRegistrationOptions(
    val challenge: String,
    val rp: ApiRelyingPartyInfo,
    val user: ApiUserInfo,
    @SerialName("pub_key_cred_params") val pubKeyCredParams: List<ApiPubKeyCredParam>,
    val timeout: Long? = null,
    @SerialName("authenticator_selection") val authenticatorSelection: ApiAuthenticatorSelection? = null,
    @SerialName("exclude_credentials") val excludeCredentials: List<ApiCredentialDescriptor>? = null,
    val attestation: String? = null,
)
