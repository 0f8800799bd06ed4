package io.lanvira.wallet.walletApi

import kotlinx.serialization.Serializable

/**
 * The Wallet API request an authorization signature is made over: the signature covers the
 * canonical JSON of this whole object.
 *
 * @property version The authorization signature version.
 * @property url The full request URL.
 * @property method The HTTP method, e.g. "POST".
 * @property headers The request headers that are covered by the signature.
 * @property body The request body.
 */
@Serializable
data class WalletApiPayload<T>(
    val version: Int,
    val url: String,
    val method: String,
    val headers: Map<String, String>,
    val body: T,
)
