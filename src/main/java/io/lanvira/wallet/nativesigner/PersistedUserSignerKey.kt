package io.lanvira.wallet.nativesigner

import kotlinx.serialization.Serializable

/**
 * Data class representing a persisted user signer encryption key.
 *
 * @property privateKeyBase64 The PKCS8-encoded EC private key, Base64-encoded.
 * @property expiresAtMs The expiration time of this key in milliseconds since epoch.
 */
@Serializable
data class PersistedUserSignerKey(
    val privateKeyBase64: String,
    val expiresAtMs: Long,
)
