package io.lanvira.analytics

internal interface AnalyticsRepository {
  suspend fun logEvent(event: AnalyticsEvent)
}

/**
 * This when is exhaustive over the sealed type, so a new event won't compile until it is named
 * here.
 */
internal fun AnalyticsEvent.name(): String = when (this) {
  AnalyticsEvent.SdkInitialize -> "sdk_initialize"
}

// Body sent to the analytics endpoint for this event
internal fun AnalyticsEvent.requestBody(clientAnalyticsId: String): Map<String, String> =
  mapOf("event_name" to name(), "client_id" to clientAnalyticsId)
