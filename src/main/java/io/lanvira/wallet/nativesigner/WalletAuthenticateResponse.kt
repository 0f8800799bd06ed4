package io.lanvira.wallet.nativesigner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The user's authorization key, HPKE-sealed to the recipient public key sent in the request, and
 * when it expires (milliseconds since the epoch).
 */
@Serializable
internal data class WalletAuthenticateResponse(
    @SerialName("encrypted_authorization_key")
    val encryptedAuthorizationKey: EncryptedAuthorizationKey,
    @SerialName("expires_at")
    val expiresAt: Long,
)
