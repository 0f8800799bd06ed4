/*
 * Defines a serializable request body whose three string fields are written under snake_case JSON
 * keys set by SerialName.
 */
package io.lanvira.wallet.nativesigner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class WalletAuthenticateRequest(
    @SerialName("user_jwt")
    val userJwt: String,
    @SerialName("encryption_type")
    val encryptionType: String,
    @SerialName("recipient_public_key")
    val recipientPublicKey: String,
)
