package io.lanvira.auth.siwe

import io.lanvira.wallet.WalletClientType

/**
 * Optional wallet metadata passed during wallet login.
 *
 * @param walletClientType Optional wallet client type
 * @param connectorType Optional connector type identifier
 */
public data class WalletLoginMetadata(
    val walletClientType: WalletClientType? = null,
    val connectorType: String? = null
)
