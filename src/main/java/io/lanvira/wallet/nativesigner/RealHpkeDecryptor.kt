/*
 * Hands out a new decryption session, each with fresh keys.
 */
package io.lanvira.wallet.nativesigner

import me.tatarka.inject.annotations.Inject

@Inject
internal class RealHpkeDecryptor : HpkeDecryptor {
    override fun createSession(): HpkeDecryptionSession = RealHpkeDecryptionSession()
}
