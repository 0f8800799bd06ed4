/*
 * A closed set of data-only variants, each bundling the inputs for one verification method: a code
 * for email or SMS, a passkey registration response with its relying party, OAuth exchange values,
 * or signed-message parameters.
 */
package io.lanvira.auth

import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.auth.passkey.PasskeyRegistrationResponse
import io.lanvira.auth.siwe.SiweLoginParams
import io.lanvira.auth.siws.SiwsLoginParams

sealed interface LinkType {
    data class Email(val emailAddress: String, val code: String) : LinkType
    data class Sms(val phoneNumber: String, val code: String) : LinkType
    data class Passkey(val credential: PasskeyRegistrationResponse, val relyingParty: String) : LinkType
    /**
     * All four fields are non-null, so none can be omitted when building this variant.
     */
    data class OAuth(val provider: OAuthProvider, val authorizationCode: String, val codeVerifier: String, val stateCode: String) : LinkType
    data class Siwe(val params: SiweLoginParams) : LinkType
    data class Siws(val params: SiwsLoginParams) : LinkType
}
