/*
 * Holds the SDK version string as a fixed internal value.
 */
package io.lanvira

internal object BuildKonfig {
  val sdkVersion: String = "0.12.0"
}
