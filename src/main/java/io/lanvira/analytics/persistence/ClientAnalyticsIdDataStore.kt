/*
 * Declares storage for a single client ID: a nullable flow plus save and clear operations.
 */
package io.lanvira.analytics.persistence

import kotlinx.coroutines.flow.Flow

interface ClientAnalyticsIdDataStore {
  val clientId: Flow<String?>

  suspend fun saveClientId(clientAnalyticsId: String)

  suspend fun clearClientId()
}
