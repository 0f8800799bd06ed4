/*
 * Locates a Multicall3 contract by its address and the block it was created in.
 */
package io.lanvira.wallet.ethereum

data class Multicall3(
    val address: String,
    val blockCreated: Int,
)
