/*
 * Levels read by RealLanviraLogger; NONE prints nothing and VERBOSE prints every method.
 */
package io.lanvira.logging

enum class LanviraLogLevel {
    NONE,
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    VERBOSE,
}
