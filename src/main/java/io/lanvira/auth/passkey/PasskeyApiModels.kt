/*
 * Turns the server's registration and authentication options into the internal types used to call
 * the authenticator, and turns the authenticator's results back into API types for sending to the
 * server. Each function builds a new object field by field, and nested lists and objects are
 * mapped the same way. A few fields are renamed along the way, such as clientDataJSON to
 * clientDataJson and allowCredentials to allowedCredentials. When extension results are converted
 * back, only the appid, credProps and hmacCreateSecret entries are read, so any other entries are
 * dropped.
 */
package io.lanvira.auth.passkey

/**
 * Conversion functions between the Lanvira API format (wire types)
 * and the internal platform-neutral format.
 */

/** Convert API registration options to the internal RegistrationOptions. */
internal fun ApiRegistrationOptions.toNative(): RegistrationOptions = RegistrationOptions(
    challenge = challenge,
    rp = RelyingPartyInfo(id = rp.id, name = rp.name),
    user = UserInfo(id = user.id, name = user.name, displayName = user.displayName),
    pubKeyCredParams = pubKeyCredParams.map { PubKeyCredParam(type = it.type, alg = it.alg) },
    timeout = timeout,
    authenticatorSelection = authenticatorSelection?.let {
        // A null authenticatorSelection stays null through ?.let instead of getting a default
        // object, and all four fields are copied unchanged.
        AuthenticatorSelection(
            authenticatorAttachment = it.authenticatorAttachment,
            requireResidentKey = it.requireResidentKey,
            residentKey = it.residentKey,
            userVerification = it.userVerification
        )
    },
    excludeCredentials = excludeCredentials?.map {
        // A null exclude list stays null rather than becoming an empty list, and each descriptor's
        // transports are passed through as they are.
        CredentialDescriptor(type = it.type, id = it.id, transports = it.transports)
    },
    attestation = attestation
)

/** Convert API authentication options to internal AuthenticationOptions. */
internal fun ApiAuthenticationOptions.toNative(): AuthenticationOptions = AuthenticationOptions(
    challenge = challenge,
    rpId = rpId,
    timeout = timeout,
    userVerification = userVerification,
    allowedCredentials = allowCredentials?.map {
        // allowCredentials on the API side becomes allowedCredentials here, and a null list stays
        // null, just as with excludeCredentials during registration.
        CredentialDescriptor(type = it.type, id = it.id, transports = it.transports)
    }
)

/** Convert internal registration response to the API format. */
internal fun PasskeyRegistrationResponse.toApiFormat(): ApiPasskeyRegistrationResponse = ApiPasskeyRegistrationResponse(
    type = type,
    id = id,
    rawId = rawId,
    response = ApiAuthenticatorAttestationResponse(
        clientDataJson = response.clientDataJSON,
        attestationObject = response.attestationObject,
        transports = response.transports,
        publicKeyAlgorithm = response.publicKeyAlgorithm,
        publicKey = response.publicKey,
        authenticatorData = response.authenticatorData
    ),
    authenticatorAttachment = authenticatorAttachment,
    clientExtensionResults = ApiClientExtensionResults(
        appid = clientExtensionResults["appid"],
        credProps = clientExtensionResults["credProps"],
        hmacCreateSecret = clientExtensionResults["hmacCreateSecret"]
    )
)

/** Convert internal authentication response to the API format. */
internal fun PasskeyAuthenticationResponse.toApiFormat(): ApiPasskeyAuthenticationResponse = ApiPasskeyAuthenticationResponse(
    type = type,
    id = id,
    rawId = rawId,
    response = ApiAuthenticatorAssertionResponse(
        clientDataJson = response.clientDataJSON,
        authenticatorData = response.authenticatorData,
        signature = response.signature,
        userHandle = response.userHandle
    ),
    authenticatorAttachment = authenticatorAttachment,
    clientExtensionResults = ApiClientExtensionResults(
        appid = clientExtensionResults["appid"],
        credProps = clientExtensionResults["credProps"],
        hmacCreateSecret = clientExtensionResults["hmacCreateSecret"]
    )
)
