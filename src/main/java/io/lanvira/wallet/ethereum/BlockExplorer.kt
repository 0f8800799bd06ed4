package io.lanvira.wallet.ethereum

/**
 * A block explorer for a blockchain.
 *
 * @property name The display name of the explorer.
 * @property url The explorer's base URL.
 */
public data class BlockExplorer(
    public val name: String,
    public val url: String,
)
