/*
 * Holds process-wide internal settings, which are set only when setConfig receives a map whose
 * secret entry matches the expected constant and that also carries a platform and a version.
 */
package io.lanvira.sdk.internal

import io.lanvira.network.LanviraInternalSettings

object LanviraInternal {
    private const val EXPECTED_SECRET = "YOUR_INTERNAL_SECRET"
    private const val KEY_SECRET = "secret"
    private const val KEY_PLATFORM = "platform"
    private const val KEY_VERSION = "version"

    private var settings: LanviraInternalSettings? = null

    internal val internalSettings
        get() = settings

    fun setConfig(config: Map<String, String>) {
        if (config[KEY_SECRET] == EXPECTED_SECRET) {
            val platform = config[KEY_PLATFORM]
            val version = config[KEY_VERSION]

            // A mismatch or a missing key leaves any earlier settings unchanged.
            if (platform != null && version != null) {
                settings = LanviraInternalSettings(platform, version)
            }
        }
    }
}
