/*
 * Wraps the raw message bytes as serializable parameters for a message-signing request.
 */
package io.lanvira.wallet.rpc

import kotlinx.serialization.Serializable

@Serializable
internal data class SolanaSignMessageParams(val message: ByteArray)
