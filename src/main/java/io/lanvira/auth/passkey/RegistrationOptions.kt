package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

/**
 * WebAuthn creation options in the platform's JSON form (camelCase keys), handed to
 * [PasskeyHandler.createCredential] once encoded.
 */
@Serializable
internal data class RegistrationOptions(
    val challenge: String,
    val rp: RelyingPartyInfo,
    val user: UserInfo,
    val pubKeyCredParams: List<PubKeyCredParam>,
    val timeout: Long? = null,
    val authenticatorSelection: AuthenticatorSelection? = null,
    val excludeCredentials: List<CredentialDescriptor>? = null,
    val attestation: String? = null,
)
