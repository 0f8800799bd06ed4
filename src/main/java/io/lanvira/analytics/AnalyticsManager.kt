/*
 * Suspending contract for recording a single analytics event.
 */
package io.lanvira.analytics

internal interface AnalyticsManager {
  suspend fun logEvent(event: AnalyticsEvent)
}
