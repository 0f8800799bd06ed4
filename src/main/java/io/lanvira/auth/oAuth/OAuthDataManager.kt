/*
 * Bridges a custom-tab redirect back into a suspended coroutine: a caller suspends in
 * awaitCustomTabResult until handleCustomTabResult delivers the outcome, with one stored
 * continuation shared between them.
 */
package io.lanvira.auth.oAuth

import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine

object OAuthDataManager {
    private var customTabContinuation: Continuation<Result<String>>? = null

    suspend fun awaitCustomTabResult(): Result<String> {
        // Always cancel any pending continuation properly with a Result
        customTabContinuation?.resumeWith(
            Result.success(Result.failure(Exception("OAuth flow cancelled - new login initiated")))
        )
        customTabContinuation = null

        return suspendCoroutine { cont ->
            customTabContinuation = cont
        }
    }

    fun handleCustomTabResult(result: Result<String>) {
        // If no call is waiting, the result is dropped.
        customTabContinuation?.resumeWith(Result.success(result))
        customTabContinuation = null
    }
}
