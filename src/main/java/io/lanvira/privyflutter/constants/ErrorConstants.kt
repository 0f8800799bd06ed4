/*
 * Holds the string codes this plugin passes as the code argument of MethodChannel.Result.error,
 * grouped by feature in the comments. Each value is spelled the same as its constant, and the
 * string, not the Kotlin name, is what reaches the Dart side. VersionHandler sends
 * SET_PUB_DEV_VERSION_ERROR when setting the config fails, and mfaErrorCode maps SDK MFA failures
 * onto three of the MFA codes.
 */
package io.lanvira.privyflutter.constants

object ErrorConstants {
  // User Authentication Errors
  const val USER_NOT_AUTHENTICATED = "USER_NOT_AUTHENTICATED"
  const val USER_NOT_FOUND = "USER_NOT_FOUND"

  // Argument Errors
  const val INVALID_ARGUMENT = "INVALID_ARGUMENT"
  const val INVALID_PHONE_FORMAT = "INVALID_PHONE_FORMAT"

  // OTP Errors
  const val SEND_OTP_ERROR = "SEND_OTP_ERROR"
  const val LOGIN_ERROR = "LOGIN_ERROR"

  // MFA Errors
  const val MFA_PASSKEY_ERROR = "MFA_PASSKEY_ERROR"
  const val MFA_SMS_ERROR = "MFA_SMS_ERROR"
  const val MFA_TOTP_ERROR = "MFA_TOTP_ERROR"
  /**
   * mfaErrorCode never returns this code or the passkey, SMS and TOTP codes above; it returns null
   * when none of its three codes apply.
   */
  const val MFA_ERROR = "MFA_ERROR"
  /**
   * mfaErrorCode returns this both for a LanviraApiException whose response code is
   * missing_or_invalid_mfa and for any MfaRequiredOrInvalidException.
   */
  const val MFA_MISSING_OR_INVALID = "MFA_MISSING_OR_INVALID"
  /**
   * mfaErrorCode returns this only for a LanviraApiException whose response code is
   * expired_or_invalid_mfa_token.
   */
  const val MFA_CHALLENGE_EXPIRED = "MFA_CHALLENGE_EXPIRED"
  /**
   * mfaErrorCode picks this by matching an AuthenticationException's message text, so a
   * differently worded message yields null instead.
   */
  const val MFA_SDK_TIMEOUT = "MFA_SDK_TIMEOUT"

  // Authentication Errors
  const val PASSKEY_LOGIN_ERROR = "PASSKEY_LOGIN_ERROR"
  const val PASSKEY_SIGNUP_ERROR = "PASSKEY_SIGNUP_ERROR"

  // SMS Errors
  const val SMS_LINK_ERROR = "SMS_LINK_ERROR"
  const val SMS_UPDATE_ERROR = "SMS_UPDATE_ERROR"

  // Email Errors
  const val EMAIL_UPDATE_ERROR = "EMAIL_UPDATE_ERROR"

  // Passkey Errors
  const val PASSKEY_LINK_ERROR = "PASSKEY_LINK_ERROR"
  const val PASSKEY_UNLINK_ERROR = "PASSKEY_UNLINK_ERROR"

  // Wallet Errors
  const val WALLET_NOT_FOUND = "WALLET_NOT_FOUND"
  const val WALLET_CREATION_ERROR = "WALLET_CREATION_ERROR"

  // SIWE Errors
  const val SIWE_GENERATE_MESSAGE_ERROR = "SIWE_GENERATE_MESSAGE_ERROR"
  const val SIWE_LOGIN_ERROR = "SIWE_LOGIN_ERROR"
  const val SIWE_LINK_ERROR = "SIWE_LINK_ERROR"

  // Readiness Errors
  const val AWAIT_READY_ERROR = "AWAIT_READY_ERROR"

  // RPC Errors
  const val RPC_REQUEST_FAILED = "RPC_REQUEST_FAILED"

  // Generate Authorization Signature Errors
  const val GENERATE_AUTHORIZATION_SIGNATURE_ERROR = "GENERATE_AUTHORIZATION_SIGNATURE_ERROR"

  // SIWS Errors
  const val SIWS_GENERATE_MESSAGE_ERROR = "SIWS_GENERATE_MESSAGE_ERROR"
  const val SIWS_LOGIN_ERROR = "SIWS_LOGIN_ERROR"

  // Link Errors
  const val LINK_ERROR = "LINK_ERROR"
  const val UNLINK_ERROR = "UNLINK_ERROR"

  // Logout Errors
  const val LOGOUT_ERROR = "LOGOUT_ERROR"

  // Embedded Wallet Signer Errors
  const val ADD_SIGNERS_ERROR = "ADD_SIGNERS_ERROR"
  const val REMOVE_SIGNER_ERROR = "REMOVE_SIGNER_ERROR"
  const val REMOVE_ALL_SIGNERS_ERROR = "REMOVE_ALL_SIGNERS_ERROR"

  // Embedded Wallet Signing Errors
  const val SOLANA_SIGN_MESSAGE_ERROR = "SOLANA_SIGN_MESSAGE_ERROR"
  const val SOLANA_SIGN_TRANSACTION_ERROR = "SOLANA_SIGN_TRANSACTION_ERROR"
  const val SOLANA_SIGN_AND_SEND_TRANSACTION_ERROR = "SOLANA_SIGN_AND_SEND_TRANSACTION_ERROR"

  // User Data Errors
  const val REFRESH_USER_ERROR = "REFRESH_USER_ERROR"
  const val GET_USER_DATA_ERROR = "GET_USER_DATA_ERROR"
  const val GET_ACCESS_TOKEN_ERROR = "GET_ACCESS_TOKEN_ERROR"

  // SDK Version Errors
  const val SET_PUB_DEV_VERSION_ERROR = "SET_PUB_DEV_VERSION_ERROR"
}
