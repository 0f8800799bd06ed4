package io.lanvira.privyflutter.channel

import android.util.Log
import io.flutter.plugin.common.EventChannel
import io.lanvira.privyflutter.LanviraManager
import io.lanvira.privyflutter.helpers.serializeAuthState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

class AuthStateEventChannelHandler(private val coroutineScope: CoroutineScope) :
    EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null
    private var collectJob: Job? = null

    @Suppress("TooGenericExceptionCaught")
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events

        // A new listen replaces the previous collector, so each state reaches the sink once.
        collectJob?.cancel()
        collectJob = coroutineScope.launch {
            try {
                // collectLatest cancels a pending delivery when a newer state arrives, so Dart may
                // skip intermediate states while the newest one is still sent.
                LanviraManager.lanvira.authState.collectLatest { state ->
                    val data = serializeAuthState(state)
                    // The event sink must be used on the main thread.
                    withContext(Dispatchers.Main) {
                        // The field is read here instead of the captured parameter, so states
                        // collected after onCancel are dropped.
                        eventSink?.success(data)
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged: the Dart stream gets no error event and no further
                // states.
                Log.e("AuthStateHandler", "Error while listening to authState: ${e.message}")
            }
        }
    }

    /**
     * Called when Flutter stops listening to this EventChannel.
     * Clears the event sink reference and stops the collector so no further events are sent.
     */
    override fun onCancel(arguments: Any?) {
        eventSink = null
        collectJob?.cancel()
    }
}
