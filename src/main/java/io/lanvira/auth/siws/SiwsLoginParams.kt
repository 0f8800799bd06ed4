package io.lanvira.auth.siws

import io.lanvira.wallet.WalletClientType

/**
 * Parameters for logging in or linking an account with a wallet.
 *
 * @property message The message the user signed.
 * @property signature The signature of the message.
 * @property walletClientType The wallet client type used.
 * @property connectorType The connector type used.
 */
data class SiwsLoginParams(
    val message: String,
    val signature: String,
    val walletClientType: WalletClientType? = null,
    val connectorType: String? = null,
)
