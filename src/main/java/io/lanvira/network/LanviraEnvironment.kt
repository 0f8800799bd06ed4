/*
 * The two backend targets, each mapped to its own base URL.
 */
package io.lanvira.network

enum class LanviraEnvironment {
    Staging,
    Production,
}
