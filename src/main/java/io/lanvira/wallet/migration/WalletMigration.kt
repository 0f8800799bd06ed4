package io.lanvira.wallet.migration

/**
 * Migrates wallet state when a migration is needed.
 */
public interface WalletMigration {
    /**
     * Runs the migration if one is needed and reports the outcome.
     */
    public suspend fun migrateIfNeeded(): WalletMigrationResult
}
