package io.lanvira.auth

/**
 * Primary means HD index 0; null when absent, even if other indices exist.
 */
fun List<LinkedAccount>.primaryEmbeddedEthereumWalletAccountOrNull(): LinkedAccount.EmbeddedEthereumWalletAccount? =
    this
        .filterIsInstance<LinkedAccount.EmbeddedEthereumWalletAccount>()
        .firstOrNull { it.hdWalletIndex == 0 }

/**
 * Same index-0 rule for Solana.
 */
fun List<LinkedAccount>.primaryEmbeddedSolanaWalletAccountOrNull(): LinkedAccount.EmbeddedSolanaWalletAccount? =
    this
        .filterIsInstance<LinkedAccount.EmbeddedSolanaWalletAccount>()
        .firstOrNull { it.hdWalletIndex == 0 }
