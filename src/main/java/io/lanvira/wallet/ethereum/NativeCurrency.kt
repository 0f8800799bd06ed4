/*
 * Describes a chain's native coin by display name, ticker symbol and number of decimal places.
 */
package io.lanvira.wallet.ethereum

data class NativeCurrency(
    val name: String,
    val symbol: String,
    val decimals: Int,
)
