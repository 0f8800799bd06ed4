/*
 * Tracks a ready flag that one coroutine sets and others wait on.
 */
package io.lanvira.auth

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield

internal class LanviraReadyStateManager {
    private val mutex = Mutex()
    private var isLanviraReady: Boolean = false

    suspend fun setReady(ready: Boolean) {
        mutex.withLock {
            isLanviraReady = ready
        }
    }
    /**
     * Yields repeatedly until the flag is true, returning at once if it already is.
     */
    suspend fun awaitReady() {
        while (!isLanviraReady) {
            yield()
        }
    }
}
