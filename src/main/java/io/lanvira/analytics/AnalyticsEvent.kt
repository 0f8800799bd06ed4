/*
 * Closed set of analytics events; SDK initialization is the only case.
 */
package io.lanvira.analytics

internal sealed interface AnalyticsEvent {
  data object SdkInitialize : AnalyticsEvent
}
