package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Ktor resource for `{otpTypeApiPath}/init` — the OTP send endpoint.
 */
@Serializable
@Resource("{otpTypeApiPath}/init")
internal class SendOtpResource(val otpTypeApiPath: String)
