package io.lanvira.di

/**
 * Qualifier annotation indicating whether automatic migration is disabled.
 */
@Named("DisableAutomaticMigration")
typealias DisableAutomaticMigration = Boolean
