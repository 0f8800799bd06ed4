/*
 * Injection bindings from analytics interfaces to their real implementations; the manager is
 * app-scoped, the repository unscoped.
 */
package io.lanvira.analytics

import io.lanvira.di.KmpAppScope
import me.tatarka.inject.annotations.Provides

internal interface AnalyticsBindings {
  @Provides
  @KmpAppScope
  fun RealAnalyticsManager.bind(): AnalyticsManager = this

  @Provides
  fun RealAnalyticsRepository.bind(): AnalyticsRepository = this

  val analyticsManager: AnalyticsManager
}
