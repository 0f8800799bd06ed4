package io.lanvira.wallet.nativesigner

import android.content.Context
import io.lanvira.di.KmpAppScope
import me.tatarka.inject.annotations.Provides

interface UserSignerKeyDataStoreBindings {
    /**
     * Scoped to the app so only one DataStore instance ever owns this file.
     */
    @KmpAppScope
    @Provides
    fun provideUserSignerKeyDataStore(context: Context): UserSignerKeyDataStoreHolder =
        createUserSignerKeyDataStore(
            producePath = { context.filesDir.resolve("user-signer-key.preferences_pb").absolutePath },
        )
}
