package io.lanvira.wallet.ethereum

/**
 * A group of chain contracts.
 *
 * @property multicall3 An optional Multicall3 contract.
 */
public data class Contracts(
    public val multicall3: Multicall3? = null,
)
