package io.lanvira.wallet.solana

/**
 * rpcUrl and sendOptions default to null, so callers may pass only the transaction and cluster.
 */
interface SolanaRpcClient {

    /**
     * Submits a signed Solana transaction.
     *
     * @param signedTransaction base64 encoded signed transaction.
     * @param cluster The Solana cluster to submit through, or null to use default.
     * @param rpcUrl The Solana cluster RPC URL, override the public URLs
     * @return [Result] containing the transaction signature on success.
     */
    suspend fun sendTransaction(
        signedTransaction: String,
        cluster: SolanaCluster?,
        rpcUrl: String? = null,
        sendOptions: SendOptions? = null
    ): Result<String>
}
