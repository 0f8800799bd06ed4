package io.lanvira.auth.siwe

import io.lanvira.wallet.WalletClientType

/**
 * Parameters for SIWE (Sign-In-With-Ethereum) login.
 *
 * @param message The SIWE message that was signed
 * @param signature The signature of the message
 * @param chainId The blockchain chain ID
 * @param walletClientType Optional wallet client type
 * @param connectorType Optional connector type identifier
 */
public data class SiweLoginParams(
    val message: String,
    val signature: String,
    val chainId: String,
    val walletClientType: WalletClientType? = null,
    val connectorType: String? = null
)
