/*
 * Runs one fixed raw session JSON through `RealAuthSessionResponseDeserializer` and then the
 * raw-to-response mapper, and checks the result. The tests check which linked accounts and MFA
 * methods survive, and how `session_update_action` combined with the tokens that are present
 * becomes a `SessionUpdateAction`. `map` varies only the action string and a fragment of token
 * fields spliced after it.
 */
package io.lanvira.auth

import io.lanvira.auth.internal.InternalLinkedAccount
import io.lanvira.auth.internal.InternalMfaMethod
import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.session.RealAuthSessionResponseDeserializer
import io.lanvira.auth.session.internal.RealMapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.auth.session.internal.SessionUpdateAction
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.ChainType
import org.junit.Assert.assertEquals
import org.junit.Test

class AuthSessionResponseMappingTest {
    /**
     * Discards all logging from the mapper.
     */
    private object SilentLogger : LanviraLogger {
        override fun debug(message: String) = Unit
        override fun info(message: String) = Unit
        override fun warning(message: String) = Unit
        override fun error(message: String, error: Throwable?) = Unit
        override fun internal(message: String) = Unit
    }

    /**
     * `tokens` must start with a comma when it is not empty, because it is appended after the
     * `session_update_action` field inside the JSON object. `LoginMethod.Sms` is passed through
     * and expected back on the result.
     */
    private fun map(action: String, tokens: String) =
        RealMapRawAuthSessionResponseToAuthSessionResponse(SilentLogger)(
            RealAuthSessionResponseDeserializer().deserialize(
                """{"user":{"id":"u1","linked_accounts":[
                  {"type":"email","address":"a@b.c"},
                  {"type":"phone","phone_number":"+15550001111"},
                  {"type":"wallet","address":"0xE","chain_type":"ethereum","wallet_client_type":"lanvira","hd_wallet_index":0,"recovery_method":"lanvira-v2","id":"w1"},
                  {"type":"wallet","address":"So1","chain_type":"solana","wallet_client_type":"lanvira","hd_wallet_index":1},
                  {"type":"wallet","address":"0xNoIndex","chain_type":"ethereum","wallet_client_type":"lanvira"},
                  {"type":"wallet","address":"0xX","chain_type":"SOLANA","wallet_client_type":"metamask"},
                  {"type":"farcaster","fid":3}],
                  "mfa_methods":[{"type":"totp","verified_at":7},{"type":"webauthn"}]},
                  "session_update_action":"$action"$tokens}""",
            ),
            LoginMethod.Sms,
        )

    @Test
    fun userAccountsAreMappedAndUnknownOrIndexlessEntriesDropped() {
        // Of the seven accounts, the farcaster entry and the Ethereum wallet with no
        // `hd_wallet_index` are dropped. The external wallet's chain_type "SOLANA" still maps to
        // `ChainType.Solana`.
        val user = map("set", ""","token":"t","refresh_token":"r"""").user
        assertEquals(
            listOf(
                InternalLinkedAccount.EmailAccount("a@b.c"),
                InternalLinkedAccount.PhoneAccount("+15550001111"),
                InternalLinkedAccount.EmbeddedEthereumWalletAccount("w1", "0xE", null, "lanvira-v2", 0, false, null, null),
                InternalLinkedAccount.EmbeddedSolanaWalletAccount(null, "So1", null, null, 1, false),
                InternalLinkedAccount.ExternalWalletAccount("0xX", ChainType.Solana, null, "metamask", null, null, null),
            ),
            user.linkedAccounts,
        )
        // The webauthn entry, which has no `verified_at`, does not appear; the TOTP method keeps
        // its value 7.
        assertEquals(listOf(InternalMfaMethod.Totp(7)), user.mfaMethods)
    }

    @Test
    fun setNeedsBothTokensOtherwiseClears() {
        // The action is matched regardless of case: "SET" works like "set".
        val set = map("SET", ""","token":"t","refresh_token":"r","identity_token":"i"""")
        assertEquals("t", (set.sessionUpdateAction as SessionUpdateAction.Set).authSessionResponseTokens.token)
        assertEquals(LoginMethod.Sms, set.loginMethod)
        // "set" with only an access token falls back to `Clear`, and so does the unrecognized
        // action "rotate".
        assertEquals(SessionUpdateAction.Clear, map("set", ""","token":"t"""").sessionUpdateAction)
        assertEquals(SessionUpdateAction.Clear, map("rotate", "").sessionUpdateAction)
    }

    @Test
    fun ignoreCarriesTokensOnlyWhenPresent() {
        // "ignore" with no tokens yields `Ignore` holding null.
        assertEquals(SessionUpdateAction.Ignore(null), map("ignore", "").sessionUpdateAction)
    }
}
