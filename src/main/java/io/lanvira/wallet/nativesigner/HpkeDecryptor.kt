/*
 * Creates decryption sessions; callers obtain an HpkeDecryptionSession from createSession.
 */
package io.lanvira.wallet.nativesigner

internal interface HpkeDecryptor {
    fun createSession(): HpkeDecryptionSession
}
