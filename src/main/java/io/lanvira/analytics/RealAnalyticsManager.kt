/*
 * Injected analytics manager that forwards each event unchanged to the repository, adding no logic
 * of its own.
 */
package io.lanvira.analytics

import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAnalyticsManager(
  private val analyticsRepository: AnalyticsRepository
) : AnalyticsManager {
  override suspend fun logEvent(event: AnalyticsEvent) {
    analyticsRepository.logEvent(event)
  }
}
