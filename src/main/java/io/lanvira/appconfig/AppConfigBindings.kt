/*
 * Exposes RealAppConfigRepository as AppConfigRepository for kotlin-inject, scoped to KmpAppScope.
 */
package io.lanvira.appconfig

import io.lanvira.di.KmpAppScope
import me.tatarka.inject.annotations.Provides

interface AppConfigBindings {
    @KmpAppScope
    @Provides
    fun RealAppConfigRepository.bind(): AppConfigRepository = this
}
