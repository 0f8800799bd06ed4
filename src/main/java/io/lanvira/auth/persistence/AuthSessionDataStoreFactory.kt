/*
 * Builds a Preferences DataStore from a corruption handler and a lazily supplied string path,
 * converted to an okio Path.
 */
package io.lanvira.auth.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import okio.Path.Companion.toPath

/**
 * DataStoreBindings resolves this name against the app's files directory.
 */
const val dataStoreFileName = "auth-session.preferences_pb"

/**
 * producePath runs inside produceFile, so the path is computed when DataStore asks for its file.
 */
fun createDataStoreWithPath(
    corruptionHandler: ReplaceFileCorruptionHandler<Preferences>,
    producePath: () -> String,
): DataStore<Preferences> = PreferenceDataStoreFactory.createWithPath(
    corruptionHandler = corruptionHandler,
    produceFile = { producePath().toPath() },
)
