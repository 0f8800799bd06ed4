/*
 * Builds a preferences DataStore from a lambda that produces a string path, converting that string
 * to an Okio Path for the factory.
 */
package io.lanvira.analytics.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import okio.Path.Companion.toPath

/**
 * Ends in .preferences_pb, the extension PreferenceDataStoreFactory requires for preference files.
 */
internal const val dataStoreFileName = "client-analytics-id.preferences_pb"

internal fun createDataStoreWithPath(
  corruptionHandler: ReplaceFileCorruptionHandler<Preferences>,
  producePath: () -> String,
): DataStore<Preferences> = PreferenceDataStoreFactory.createWithPath(
  corruptionHandler,
) { producePath().toPath() }
