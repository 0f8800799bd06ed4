/*
 * Pairs a platform name with an SDK version string.
 */
package io.lanvira.network

data class LanviraInternalSettings(
    val platform: String,
    val sdkVersion: String,
)
