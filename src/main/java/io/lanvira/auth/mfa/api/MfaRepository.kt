package io.lanvira.auth.mfa.api

import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository

/**
 * Repository interface that provides access to all MFA-related repositories.
 * Acts as a centralized access point for various MFA method implementations.
 *
 * This interface aggregates different MFA method repositories (TOTP, SMS, Passkey)
 * to provide a unified way to handle all MFA operations.
 *
 */
internal interface MfaRepository {
  /**
   * Repository for managing Time-based One-Time Password (TOTP) MFA operations
   */
  val totp: TotpMfaRepository

  /**
   * Repository for managing SMS-based MFA operations
   */
  val sms: SmsMfaRepository

  /**
   * Repository for managing Passkey-based MFA operations
   */
  val passkey: PasskeyMfaRepository
}
