package io.lanvira.wallet.ethereum

/**
 * A group of block explorers associated with a blockchain.
 *
 * @property etherscan An optional Etherscan block explorer.
 * @property default An optional default block explorer.
 * @property filscan An optional Filecoin specific block explorer.
 * @property blockscout An optional Blockscout block explorer.
 */
public data class BlockExplorers(
    public val etherscan: BlockExplorer? = null,
    public val default: BlockExplorer? = null,
    public val filscan: BlockExplorer? = null,
    public val blockscout: BlockExplorer? = null,
)
