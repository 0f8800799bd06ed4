/*
 * Models the chains an Ethereum wallet can target as a sealed hierarchy, so a when over
 * EthereumChain can be exhaustive without an else. Named chains are singleton data objects under
 * SupportedEthereumChain, grouped by section comments. Custom implements EthereumChain directly,
 * so it is never a SupportedEthereumChain, and two Custom values are equal exactly when their
 * rpcUrl strings match.
 */
package io.lanvira.wallet.ethereum

/** An Ethereum-compatible blockchain. */
public sealed interface EthereumChain {

    /** A supported Ethereum chain. */
    public sealed interface SupportedEthereumChain : EthereumChain

    /* ==================== Ethereum Mainnets ==================== */

    public data object Mainnet : SupportedEthereumChain {
        /**
         * Each override returns the object's declared name verbatim, keeping log and string
         * template output readable; update it along with any rename.
         */
        override fun toString(): String = "Mainnet"
    }

    /* ==================== Ethereum Layer 1 Testnets ==================== */

    public data object Goerli : SupportedEthereumChain {
        override fun toString(): String = "Goerli"
    }

    public data object Sepolia : SupportedEthereumChain {
        /**
         * Goerli and Sepolia are distinct objects, so equality checks and when branches tell the
         * two testnets apart.
         */
        override fun toString(): String = "Sepolia"
    }

    /* ==================== Ethereum Layer 2 and Testnets ==================== */

    public data object Arbitrum : SupportedEthereumChain {
        override fun toString(): String = "Arbitrum"
    }

    public data object ArbitrumGoerli : SupportedEthereumChain {
        /**
         * Testnet names join the network and testnet with no separator, as in ArbitrumGoerli.
         */
        override fun toString(): String = "ArbitrumGoerli"
    }

    public data object Base : SupportedEthereumChain {
        override fun toString(): String = "Base"
    }

    public data object BaseGoerli : SupportedEthereumChain {
        override fun toString(): String = "BaseGoerli"
    }

    public data object BaseSepolia : SupportedEthereumChain {
        override fun toString(): String = "BaseSepolia"
    }

    public data object Optimism : SupportedEthereumChain {
        override fun toString(): String = "Optimism"
    }

    public data object OptimismGoerli : SupportedEthereumChain {
        override fun toString(): String = "OptimismGoerli"
    }

    public data object Polygon : SupportedEthereumChain {
        /**
         * No object links a mainnet to its testnet; PolygonMumbai and Polygon are unrelated in
         * code.
         */
        override fun toString(): String = "Polygon"
    }

    public data object PolygonMumbai : SupportedEthereumChain {
        override fun toString(): String = "PolygonMumbai"
    }

    /* ==================== Other ==================== */

    public data object Avalanche : SupportedEthereumChain {
        override fun toString(): String = "Avalanche"
    }

    public data object AvalancheFuji : SupportedEthereumChain {
        override fun toString(): String = "AvalancheFuji"
    }

    public data object Celo : SupportedEthereumChain {
        override fun toString(): String = "Celo"
    }

    public data object CeloAlfajores : SupportedEthereumChain {
        override fun toString(): String = "CeloAlfajores"
    }

    public data object FilecoinCalibration : SupportedEthereumChain {
        /**
         * Filecoin names put the network first, so FilecoinCalibration sorts before
         * FilecoinMainnet as strings.
         */
        override fun toString(): String = "FilecoinCalibration"
    }

    public data object FilecoinMainnet : SupportedEthereumChain {
        override fun toString(): String = "FilecoinMainnet"
    }

    public data object LineaMainnet : SupportedEthereumChain {
        override fun toString(): String = "LineaMainnet"
    }

    public data object LineaTestnet : SupportedEthereumChain {
        /**
         * Custom, below, keeps the data class toString, whose text includes the rpcUrl value.
         */
        override fun toString(): String = "LineaTestnet"
    }

    /* ==================== Unsupported Yet ==================== */

    /** Allows using a custom RPC endpoint. */
    public data class Custom(
        public val rpcUrl: String,
    ) : EthereumChain
}
