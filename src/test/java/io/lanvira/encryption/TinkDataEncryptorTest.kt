/*
 * Checks that `TinkDataEncryptor` ties a ciphertext to the key name it was encrypted under.
 */
package io.lanvira.encryption

import org.robolectric.RuntimeEnvironment
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.logging.RealLanviraLogger
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.GeneralSecurityException

@RunWith(RobolectricTestRunner::class)
class TinkDataEncryptorTest {
    /**
     * Log level NONE keeps the encryptor quiet during the test.
     */
    private val encryptor = TinkDataEncryptor(
        RuntimeEnvironment.getApplication(),
        RealLanviraLogger(LanviraLogLevel.NONE, "app"),
    )

    @Test
    fun keyNameIsBoundToTheCiphertext() {
        val ciphertext = encryptor.encrypt("session", "secret value")
        // Decrypting under a different name throws instead of returning the plaintext.
        assertThrows(GeneralSecurityException::class.java) { encryptor.decrypt("other", ciphertext) }
    }
}
