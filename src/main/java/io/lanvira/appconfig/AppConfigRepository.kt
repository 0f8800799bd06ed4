/*
 * Loads the app configuration asynchronously, returning any failure inside the Result value.
 */
package io.lanvira.appconfig

interface AppConfigRepository {
    suspend fun loadAppConfig(): Result<AppConfig>
}
