/*
 * Suspending contract that signs raw message bytes and reports the outcome through Result.
 */
package io.lanvira.wallet.webview

interface UserSigner {
    suspend fun signature(message: ByteArray): Result<String>
}
