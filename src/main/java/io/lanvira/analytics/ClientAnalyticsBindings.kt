/*
 * Injection bindings for the client analytics identifier, extending the data store bindings so
 * both share one graph. The repository implementation is provided once per app scope, while the
 * data store binding has no scope annotation. The exposed property lets callers obtain the graph's
 * repository instance.
 */
package io.lanvira.analytics

import io.lanvira.analytics.persistence.ClientAnalyticsIdDataStore
import io.lanvira.analytics.persistence.ClientAnalyticsIdDataStoreBindings
import io.lanvira.analytics.persistence.RealClientAnalyticsIdDataStore
import io.lanvira.di.KmpAppScope
import me.tatarka.inject.annotations.Provides

internal interface ClientAnalyticsBindings : ClientAnalyticsIdDataStoreBindings {
  @Provides
  @KmpAppScope
  fun RealClientAnalyticsIdRepository.bind(): ClientAnalyticsIdRepository = this

  @Provides
  fun RealClientAnalyticsIdDataStore.bind(): ClientAnalyticsIdDataStore = this

  val clientAnalyticsIdRepository: ClientAnalyticsIdRepository
}
