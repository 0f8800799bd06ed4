/*
 * Loads the stored client analytics ID, or on first use generates, lowercases and saves a new one,
 * so later calls return that same string.
 */
package io.lanvira.analytics

import io.lanvira.analytics.persistence.ClientAnalyticsIdDataStore
import kotlinx.coroutines.flow.firstOrNull
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealClientAnalyticsIdRepository(
  private val clientAnalyticsIdDataStore: ClientAnalyticsIdDataStore,
) : ClientAnalyticsIdRepository {
  override suspend fun loadClientAnalyticsId(): String {
    // Reads only the first emission; null from a missing key or an empty flow leads to generating
    // a new ID.
    val existing = clientAnalyticsIdDataStore.clientId.firstOrNull()
    if (existing != null) return existing

    // Generate a platform UUID at runtime
    val generatedId = generateUuid().lowercase()
    clientAnalyticsIdDataStore.saveClientId(generatedId)
    return generatedId
  }

  override suspend fun clearClientAnalyticsId() {
    clientAnalyticsIdDataStore.clearClientId()
  }
}
