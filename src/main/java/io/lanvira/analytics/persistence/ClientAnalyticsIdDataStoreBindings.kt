/*
 * Provides the app-scoped preferences DataStore, wrapped in a holder, with its file placed under
 * the app's files directory.
 */
package io.lanvira.analytics.persistence

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.emptyPreferences
import io.lanvira.di.KmpAppScope
import me.tatarka.inject.annotations.Provides

interface ClientAnalyticsIdDataStoreBindings {
  /**
   * Scoping keeps one DataStore per file; a file that cannot be read as preferences is replaced
   * with empty preferences, so the ID is lost and regenerated.
   */
  @Provides
  @KmpAppScope
  fun provideClientAnalyticsIdDataStore(context: Context): ClientAnalyticsIdDataStoreHolder =
    ClientAnalyticsIdDataStoreHolder(
      dataStore =
        createDataStoreWithPath(
          corruptionHandler =
            ReplaceFileCorruptionHandler(
              produceNewData = { emptyPreferences() },
            ),
          producePath = { context.filesDir.resolve(dataStoreFileName).absolutePath },
        ),
    )
}
