/*
 * Immutable data class pairing a relying party's identifier and name, encodable and decodable by
 * kotlinx.serialization.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.Serializable

@Serializable
internal data class RelyingPartyInfo(
    val id: String,
    val name: String,
)
