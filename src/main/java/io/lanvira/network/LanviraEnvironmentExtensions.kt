package io.lanvira.network

/**
 * The trailing slash keeps "api/v1" when relative paths are resolved.
 */
private const val STAGING_URL = "https://auth.staging.lanvira.io/api/v1/"

private const val PRODUCTION_URL = "https://auth.lanvira.io/api/v1/"

/**
 * System property that points every environment at another service, such as a local stand-in.
 * Unset, the environment's own URL is used.
 */
const val BASE_URL_PROPERTY = "lanvira.baseUrl"

fun LanviraEnvironment.baseUrl(): String {
    System.getProperty(BASE_URL_PROPERTY)?.let { return it }
    return when (this) {
        LanviraEnvironment.Staging -> STAGING_URL
        LanviraEnvironment.Production -> PRODUCTION_URL
    }
}
