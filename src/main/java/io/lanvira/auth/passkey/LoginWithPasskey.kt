package io.lanvira.auth.passkey

import io.lanvira.auth.LanviraUser

/**
 * LoginWithPasskey type definition, defines the methods available for passkey authentication.
 */
interface LoginWithPasskey {

    /**
     * Creates a new passkey for the relying party and signs a new user up with it.
     *
     * @param relyingParty The relying party (domain) the passkey belongs to
     * @param displayName Name shown for the passkey's account; the server's choice when null
     */
    suspend fun signup(relyingParty: String, displayName: String? = null): Result<LanviraUser>

    /**
     * Logs a user in with an existing passkey for the relying party.
     */
    suspend fun login(relyingParty: String): Result<LanviraUser>

    /**
     * Creates a new passkey and links it to the authenticated user.
     */
    suspend fun link(relyingParty: String, displayName: String? = null): Result<LanviraUser>

    /**
     * Unlinks the passkey with the given credential ID from the authenticated user. Needs MFA.
     */
    suspend fun unlink(credentialId: String): Result<LanviraUser>
}
