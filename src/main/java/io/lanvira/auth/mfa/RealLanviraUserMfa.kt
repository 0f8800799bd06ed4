/*
 * Bundles the injected TOTP, SMS and passkey handlers into one LanviraUserMfa.
 */
package io.lanvira.auth.mfa

import me.tatarka.inject.annotations.Inject

@Inject
internal class RealLanviraUserMfa(
    override val totp: MfaTotp,
    override val sms: MfaSms,
    override val passkeys: MfaPasskeys,
) : LanviraUserMfa
