package io.lanvira.wallet

/**
 * Wraps the single signer in a one-element list for addSigners.
 */
suspend fun EmbeddedWallet.addSigner(signer: SignerInput): Result<Unit> = addSigners(listOf(signer))
