/*
 * Serializable response body carrying just one success flag for Otp initialization.
 */
package io.lanvira.auth.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class OtpInitResponse(val success: Boolean)
