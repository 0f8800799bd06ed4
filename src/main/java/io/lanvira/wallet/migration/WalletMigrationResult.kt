package io.lanvira.wallet.migration

/**
 * Outcome of a wallet migration run.
 */
sealed interface WalletMigrationResult {
    /** Every wallet that needed migrating was migrated. */
    data object Success : WalletMigrationResult

    /** Nothing needed migrating, so nothing was sent. */
    data object NotRequired : WalletMigrationResult

    /** Some wallets were migrated and others failed; error is the first failure. */
    data class PartialFailure(val error: Throwable) : WalletMigrationResult

    /** No wallet could be migrated. */
    data class Failure(val error: Throwable) : WalletMigrationResult
}
