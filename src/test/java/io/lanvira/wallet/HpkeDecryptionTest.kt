package io.lanvira.wallet

import io.lanvira.wallet.nativesigner.RealHpkeDecryptor
import kotlin.io.encoding.Base64
import org.bouncycastle.crypto.hpke.HPKE
import org.bouncycastle.crypto.util.PublicKeyFactory
import org.junit.Assert.assertEquals
import org.junit.Test

class HpkeDecryptionTest {
    @Test
    fun opensWhatASenderSealsToTheSessionPublicKey() {
        val session = RealHpkeDecryptor().createSession()
        val plaintext = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQg-private-key"

        // The sender side, as the server would do it: same suite, empty info and AAD.
        val hpke = HPKE(HPKE.mode_base, HPKE.kem_P256_SHA256, HPKE.kdf_HKDF_SHA256, HPKE.aead_CHACHA20_POLY1305)
        val recipientKey = PublicKeyFactory.createKey(Base64.decode(session.getPublicKeyBase64()))
        val sender = hpke.setupBaseS(recipientKey, byteArrayOf())
        val ciphertext = sender.seal(byteArrayOf(), plaintext.encodeToByteArray())

        val opened = session.decrypt(Base64.encode(ciphertext), Base64.encode(sender.encapsulation))

        assertEquals(plaintext, opened)
    }
}
