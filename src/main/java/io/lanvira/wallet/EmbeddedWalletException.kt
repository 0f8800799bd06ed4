package io.lanvira.wallet

/**
 * Thrown when an embedded wallet operation fails.
 */
class EmbeddedWalletException(message: String) : Exception(message)
