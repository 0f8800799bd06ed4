package io.lanvira.wallet.nativesigner

/**
 * A user signer private key together with its expiry time.
 */
data class UserSignerKey(
    val privateKeyBase64: String,
    val expiresAtMs: Long,
)
