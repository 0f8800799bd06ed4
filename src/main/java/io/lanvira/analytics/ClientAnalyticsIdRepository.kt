/*
 * Public suspending contract to load or clear a client analytics identifier.
 */
package io.lanvira.analytics

interface ClientAnalyticsIdRepository {
  suspend fun loadClientAnalyticsId(): String
  suspend fun clearClientAnalyticsId()
}
