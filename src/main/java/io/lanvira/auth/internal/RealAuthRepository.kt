package io.lanvira.auth.internal

import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.UpdateAccountType
import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.auth.otp.OtpRequestType
import io.lanvira.auth.siwe.SiweLoginParams
import io.lanvira.auth.siws.SiwsLoginParams

/**
 * Both passkey variants map to LoginMethod.Passkey, so the result cannot tell authentication from
 * registration.
 */
internal fun LoginType.toLoginMethod(): LoginMethod = when (this) {
    is LoginType.CustomAccessToken -> LoginMethod.CustomAccessToken
    is LoginType.Sms -> LoginMethod.Sms
    is LoginType.Email -> LoginMethod.Email
    is LoginType.Siwe -> LoginMethod.Siwe
    is LoginType.Siws -> LoginMethod.Siws
    is LoginType.OAuth -> LoginMethod.Oauth
    is LoginType.PasskeyAuthentication -> LoginMethod.Passkey
    is LoginType.PasskeyRegistration -> LoginMethod.Passkey
}

/**
 * Path segment per login type. Email uses "passwordless" and Sms uses "passwordless_sms". Both
 * passkey variants share "passkeys".
 */
private fun LoginType.apiPath(): String =
    when (this) {
        is LoginType.CustomAccessToken -> "custom_jwt_account"
        is LoginType.Sms -> "passwordless_sms"
        is LoginType.Email -> "passwordless"
        is LoginType.Siwe -> "siwe"
        is LoginType.Siws -> "siws"
        is LoginType.OAuth -> "oauth"
        is LoginType.PasskeyAuthentication -> "passkeys"
        is LoginType.PasskeyRegistration -> "passkeys"
    }

private fun UpdateAccountType.apiPath(): String =
    when (this) {
        is UpdateAccountType.Email -> "passwordless"
        is UpdateAccountType.Sms -> "passwordless_sms"
    }

private fun UnlinkAccountType.apiPath(): String =
    when (this) {
        is UnlinkAccountType.Email -> "passwordless"
        is UnlinkAccountType.Sms -> "passwordless_sms"
        is UnlinkAccountType.Siwe -> "siwe"
        is UnlinkAccountType.Siws -> "siws"
        is UnlinkAccountType.OAuth -> "oauth"
    }

/**
 * Keys are wire field names and must match each endpoint exactly. Casing differs between types,
 * for example "phoneNumber" versus "authorization_code".
 */
private fun LoginType.requestBody(): Map<String, String> =
        when (this) {
            is LoginType.Sms -> {
                mapOf(
                    "phoneNumber" to phoneNumber,
                    "code" to code,
                )
            }

            is LoginType.Email -> {
                mapOf(
                    "email" to emailAddress,
                    "code" to code,
                )
            }

            is LoginType.Siwe -> {
                params.toRequestBody()
            }

            is LoginType.Siws -> {
                params.toSiwsRequestBody()
            }

            is LoginType.OAuth -> {
                mapOf(
                    "authorization_code" to authorizationCode,
                    "code_verifier" to codeVerifier,
                    "state_code" to stateCode,
                )
            }

            is LoginType.CustomAccessToken -> {
                mapOf("token" to token)
            }

            is LoginType.PasskeyAuthentication -> {
                // Passkey requests send no fields in this map.
                emptyMap()
            }

            is LoginType.PasskeyRegistration -> {
                emptyMap()
            }
        }

/**
 * Email uses camelCase keys ("oldAddress", "newAddress") while Sms uses snake_case keys, so the
 * two cannot share a key set.
 */
private fun UpdateAccountType.requestBody(): Map<String, String> =
        when (this) {
            is UpdateAccountType.Email -> {
                mapOf(
                    "oldAddress" to oldEmail,
                    "newAddress" to newEmail,
                    "code" to code,
                )
            }

            is UpdateAccountType.Sms -> {
                mapOf(
                    "old_phone_number" to oldPhoneNumber,
                    "new_phone_number" to newPhoneNumber,
                    "code" to code,
                )
            }
        }

/**
 * Unlinking email sends its value under "address", not the "email" key used for login.
 */
private fun UnlinkAccountType.requestBody(): Map<String, String> =
        when (this) {
            is UnlinkAccountType.Email -> {
                mapOf("address" to email)
            }

            is UnlinkAccountType.Sms -> {
                mapOf("phoneNumber" to phoneNumber)
            }

            is UnlinkAccountType.Siwe -> {
                mapOf("address" to address)
            }

            is UnlinkAccountType.Siws -> {
                mapOf("address" to address)
            }

            is UnlinkAccountType.OAuth -> {
                mapOf(
                    "subject" to subject,
                    "provider" to oAuthProvider.toRequestBody(),
                )
            }
        }

private fun OtpRequestType.apiPath(): String =
    when (this) {
        is OtpRequestType.Email -> "passwordless"
        is OtpRequestType.Phone -> "passwordless_sms"
    }

private fun OtpRequestType.requestBody(): Map<String, String> =
    when (this) {
        is OtpRequestType.Email -> mapOf("email" to value)
        is OtpRequestType.Phone -> mapOf("phoneNumber" to value)
    }

/**
 * chainId is passed through as the caller's string. Optional fields are omitted entirely when null
 * rather than sent empty.
 */
private fun SiweLoginParams.toRequestBody(): Map<String, String> =
    mutableMapOf(
        "message" to message,
        "signature" to signature,
        "chainId" to chainId,
    ).apply {
        // walletClientType is sent as its toString() form.
        walletClientType?.let { put("walletClientType", it.toString()) }
        connectorType?.let { put("connectorType", it) }
    }

/**
 * Same as the Siwe body but with no chainId.
 */
private fun SiwsLoginParams.toSiwsRequestBody(): Map<String, String> =
    mutableMapOf(
        "message" to message,
        "signature" to signature,
    ).apply {
        walletClientType?.let { put("walletClientType", it.toString()) }
        connectorType?.let { put("connectorType", it) }
    }

/**
 * Every provider must have a lowercase wire name here, or the when stops compiling.
 */
private fun OAuthProvider.toRequestBody(): String =
    when (this) {
        OAuthProvider.Google -> "google"
        OAuthProvider.Twitter -> "twitter"
        OAuthProvider.Discord -> "discord"
        OAuthProvider.Telegram -> "telegram"
    }

/**
 * The receiver string is sent as the "relying_party" value.
 */
internal fun String.toPasskeyInitRequestBody(): Map<String, String> =
    mapOf("relying_party" to this)

private fun LinkType.apiPath(): String =
    when (this) {
        is LinkType.Sms -> "passwordless_sms"
        is LinkType.Email -> "passwordless"
        is LinkType.Siwe -> "siwe"
        is LinkType.Siws -> "siws"
        is LinkType.Passkey -> "passkeys"
        is LinkType.OAuth -> "oauth"
    }

/**
 * For shared methods these bodies use the same keys as the matching LoginType bodies. Passkey
 * linking sends an empty body.
 */
private fun LinkType.requestBody(): Map<String, String> =
        when (this) {
            is LinkType.Sms -> {
                mapOf(
                    "phoneNumber" to phoneNumber,
                    "code" to code,
                )
            }
            is LinkType.Email -> {
                mapOf(
                    "email" to emailAddress,
                    "code" to code,
                )
            }
            is LinkType.Siwe -> {
                params.toRequestBody()
            }
            is LinkType.Siws -> {
                params.toSiwsRequestBody()
            }
            is LinkType.Passkey -> {
                emptyMap()
            }
            is LinkType.OAuth -> {
                mapOf(
                    "authorization_code" to authorizationCode,
                    "code_verifier" to codeVerifier,
                    "state_code" to stateCode,
                )
            }
        }
