/*
 * Implements MfaRepository by exposing the TOTP, SMS and passkey repositories exactly as the
 * injector passes them to the constructor.
 */
package io.lanvira.auth.mfa.api

import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository

import me.tatarka.inject.annotations.Inject

@Inject
internal class RealMfaRepository(
  override val totp: TotpMfaRepository,
  override val sms: SmsMfaRepository,
  override val passkey: PasskeyMfaRepository,
) : MfaRepository
