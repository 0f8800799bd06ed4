/*
 * Serializable JSON body that starts passkey MFA, carrying an optional relying party.
 */
package io.lanvira.auth.mfa.api.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PasskeyMfaInitRequest(
    @SerialName("relying_party") val relyingParty: String?,
)
