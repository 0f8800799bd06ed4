/*
 * Turns JSON auth responses from the server into session, refresh-user and raw user models through
 * one shared Json instance built when the object is created. That instance tolerates extra keys,
 * lenient syntax and absent nullable fields. It also registers polymorphic serializers, so linked
 * accounts and MFA methods nested in a user decode into concrete subclasses chosen by their "type"
 * field. Unrecognized type values fall back to unknown variants instead of failing. The three
 * public methods differ only in the top-level serializer they pass, and no state changes between
 * calls.
 */
package io.lanvira.auth.session

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAuthSessionResponseDeserializer : AuthSessionResponseDeserializer {
    private val authSessionSerializer = Json {
        prettyPrint = true
        isLenient = true
        ignoreUnknownKeys = true // Allows partial modeling of JSON fields
        // With explicitNulls off, a missing key for a nullable property such as token or
        // refresh_token decodes as null instead of being reported as missing.
        explicitNulls = false
        serializersModule =
            SerializersModule {
                polymorphic(LinkedAccountResponse::class) {
                    subclass(
                        LinkedAccountResponse.WalletAccount::class,
                        LinkedAccountResponse.WalletAccount.serializer(),
                    )
                    subclass(
                        LinkedAccountResponse.CustomAuth::class,
                        LinkedAccountResponse.CustomAuth.serializer(),
                    )
                    subclass(
                        LinkedAccountResponse.PhoneNumberAccount::class,
                        LinkedAccountResponse.PhoneNumberAccount.serializer(),
                    )
                    subclass(
                        LinkedAccountResponse.EmailAddressAccount::class,
                        LinkedAccountResponse.EmailAddressAccount.serializer(),
                    )
                    subclass(
                        LinkedAccountResponse.GoogleOAuthAccount::class,
                        LinkedAccountResponse.GoogleOAuthAccount.serializer(),
                    )
                    subclass(
                        LinkedAccountResponse.TwitterOAuthAccount::class,
                        LinkedAccountResponse.TwitterOAuthAccount.serializer(),
                    )
                    subclass(
                        LinkedAccountResponse.DiscordOAuthAccount::class,
                        LinkedAccountResponse.DiscordOAuthAccount.serializer(),
                    )
                    subclass(
                        LinkedAccountResponse.PasskeyAccount::class,
                        LinkedAccountResponse.PasskeyAccount.serializer(),
                    )
                    // A "type" value matching none of the registered subclasses decodes as
                    // UnknownAccount, so a new account kind from the server does not make the
                    // whole response fail.
                    defaultDeserializer {
                        LinkedAccountResponse.UnknownAccount.serializer()
                    }
                }
                polymorphic(MfaMethodResponse::class) {
                    subclass(
                        MfaMethodResponse.Sms::class,
                        MfaMethodResponse.Sms.serializer(),
                    )
                    subclass(
                        MfaMethodResponse.Totp::class,
                        MfaMethodResponse.Totp.serializer(),
                    )
                    subclass(
                        MfaMethodResponse.Passkey::class,
                        MfaMethodResponse.Passkey.serializer(),
                    )
                    // Same fallback as for linked accounts: an unregistered MFA method type
                    // becomes UnknownMfaMethod.
                    defaultDeserializer {
                        MfaMethodResponse.UnknownMfaMethod.serializer()
                    }
                }
            }
        // The subclass registered above is chosen by the value of each nested object's "type" key,
        // matched against that subclass's serial name.
        classDiscriminator = "type"
    }

    /**
     * Throws a SerializationException if the text is not valid JSON or a required field, such as
     * user or session_update_action, is absent.
     */
    override fun deserialize(jsonResponse: String): RawAuthSessionResponse {
        return authSessionSerializer.decodeFromString(
            deserializer = RawAuthSessionResponse.serializer(),
            string = jsonResponse,
        )
    }

    override fun deserializeUser(jsonResponse: String): RefreshUserResponse {
        return authSessionSerializer.decodeFromString(
            deserializer = RefreshUserResponse.serializer(),
            string = jsonResponse,
        )
    }

    override fun deserializeRawUser(jsonResponse: String): LanviraUserResponse {
        return authSessionSerializer.decodeFromString(
            deserializer = LanviraUserResponse.serializer(),
            string = jsonResponse,
        )
    }
}
