package io.lanvira.sdk.webview

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield

/**
 * Thread-safe state manager for WebView readiness.
 * Uses Mutex to ensure atomic state transitions.
 */
class WebViewState {
    /**
     * Guards reads and writes of isReady in isReady() and setReady(); awaitReady() below does not
     * take it.
     */
    private val mutex = Mutex()
    private var isReady = false

    /**
     * Checks if WebView is ready (thread-safe).
     */
    suspend fun isReady(): Boolean {
        return mutex.withLock { isReady }
    }

    /**
     * Sets the ready state (thread-safe).
     */
    suspend fun setReady(ready: Boolean) {
        mutex.withLock {
            isReady = ready
        }
    }

    /**
     * Suspends until WebView is ready.
     *
     * Note: This uses a simple loop with yield() that reads the flag directly,
     * without taking the mutex.
     */
    suspend fun awaitReady() {
        // Polls with no timeout: it returns only once a setReady(true) is seen, and loops forever
        // if that never happens.
        while (!isReady) {
            yield() // Yield to other coroutines, let other coroutines run
        }
    }
}
