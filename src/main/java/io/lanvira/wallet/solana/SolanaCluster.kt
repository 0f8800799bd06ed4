package io.lanvira.wallet.solana

/**
 * Supported Solana cluster networks.
 *
 * Specifies which Solana network to use for transactions. Each cluster
 * also determines its CAIP2 chain identifier and its public RPC URL.
 */
sealed interface SolanaCluster {

    /**
     * Declared as extensions in the companion, so callers import them to write cluster.caip2().
     */
    companion object {
        /**
         * Exhaustive over the sealed clusters, so a new cluster won't compile until it has a
         * branch here and in rpcUrl.
         */
        fun SolanaCluster.caip2(): String = when (this) {
            // CAIP-2 form: namespace "solana", a colon, then a reference for each cluster.
            SolanaCluster.MainNet -> "solana:5eykt4UsFv8P8NJdTREpY1vzqKqZKvdp"
            SolanaCluster.DevNet -> "solana:EtWTRABZaYq6iMfeYKouRu166VU2xqa1"
            SolanaCluster.TestNet -> "solana:4uhcVJyU9pJkvQyS88uRDiswHXSCkY3z"
        }

        fun SolanaCluster.rpcUrl(): String = when (this) {
            SolanaCluster.MainNet -> "https://api.mainnet-beta.solana.com"
            SolanaCluster.DevNet -> "https://api.devnet.solana.com"
            SolanaCluster.TestNet -> "https://api.testnet.solana.com"
        }
    }

    data object MainNet: SolanaCluster {
        override fun toString(): String = "MainNet"
    }
    data object DevNet: SolanaCluster {
        override fun toString(): String = "DevNet"
    }
    data object TestNet: SolanaCluster {
        override fun toString(): String = "TestNet"
    }
}
