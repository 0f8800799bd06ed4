/*
 * Wraps the raw transaction bytes as serializable parameters for a transaction-signing request.
 */
package io.lanvira.wallet.rpc

import kotlinx.serialization.Serializable

@Serializable
internal data class SolanaSignTransactionParams(val transaction: ByteArray)
