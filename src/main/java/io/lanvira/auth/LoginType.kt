/*
 * Models each login method as a variant of a sealed interface, so a when over LoginType can be
 * exhaustive. Each variant holds only the inputs its method needs.
 */
package io.lanvira.auth

import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.auth.passkey.PasskeyAuthenticationResponse
import io.lanvira.auth.passkey.PasskeyRegistrationResponse
import io.lanvira.auth.siwe.SiweLoginParams
import io.lanvira.auth.siws.SiwsLoginParams

sealed interface LoginType {
    data class CustomAccessToken(val token: String) : LoginType
    data class Email(val emailAddress: String, val code: String) : LoginType
    data class Sms(val phoneNumber: String, val code: String) : LoginType
    /**
     * Holds the code verifier and the state value next to the authorization code, as an OAuth code
     * exchange with a verifier requires.
     */
    data class OAuth(
        val provider: OAuthProvider,
        val authorizationCode: String,
        val codeVerifier: String,
        val stateCode: String
    ) : LoginType
    data class Siwe(val params: SiweLoginParams) : LoginType
    data class Siws(val params: SiwsLoginParams) : LoginType
    data class PasskeyRegistration(
        val credential: PasskeyRegistrationResponse,
        val relyingParty: String
    ) : LoginType
    /**
     * Unlike registration, authentication also carries the challenge string along with the
     * credential.
     */
    data class PasskeyAuthentication(
        val credential: PasskeyAuthenticationResponse,
        val challenge: String,
        val relyingParty: String
    ) : LoginType
}
