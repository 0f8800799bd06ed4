/*
 * Serializable form of an encrypted authorization key, with snake_case names for the encryption
 * type and encapsulated key.
 */
package io.lanvira.wallet.nativesigner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class EncryptedAuthorizationKey(
    @SerialName("encryption_type") val encryptionType: String,
    @SerialName("encapsulated_key") val encapsulatedKey: String,
    val ciphertext: String,
)
