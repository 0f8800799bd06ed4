package io.lanvira.auth.session

/**
 * Responsible for deserializing auth session and user responses
 */
internal interface AuthSessionResponseDeserializer {

    /**
     * Used to deserialize a [RawAuthSessionResponse]
     */
    fun deserialize(jsonResponse: String): RawAuthSessionResponse

    /**
     * Used to deserialize a raw user object into a [LanviraUserResponse]
     */
    fun deserializeRawUser(jsonResponse: String): LanviraUserResponse

    /**
     * Used to deserialize a [RefreshUserResponse]
     */
    fun deserializeUser(jsonResponse: String): RefreshUserResponse
}
