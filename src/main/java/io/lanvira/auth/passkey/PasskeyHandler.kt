package io.lanvira.auth.passkey

/**
 * Platform bridge to the device's passkey authenticator. Both calls take the WebAuthn options as
 * JSON and return the credential JSON the platform produced.
 */
interface PasskeyHandler {
    suspend fun createCredential(registrationOptions: String): Result<String>

    suspend fun getCredential(authenticationOptions: String): Result<String>
}
