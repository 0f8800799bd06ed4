package io.lanvira.network

/**
 * The trailing slash keeps "api/v1" when relative paths are resolved.
 */
private const val STAGING_URL = "https://auth.staging.lanvira.io/api/v1/"

private const val PRODUCTION_URL = "https://auth.lanvira.io/api/v1/"

fun LanviraEnvironment.baseUrl(): String {
    return when (this) {
        LanviraEnvironment.Staging -> STAGING_URL
        LanviraEnvironment.Production -> PRODUCTION_URL
    }
}
