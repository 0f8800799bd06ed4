package io.lanvira.sdk.di

import io.lanvira.di.KmpAppComponent
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraInternalSettings
import kotlin.reflect.KClass

/**
 * Lets callers write LanviraCoreComponent::class.create(...) and always returns an
 * InjectLanviraCoreComponent built from the same three arguments.
 */
internal fun KClass<LanviraCoreComponent>.create(
    kmpComponent: KmpAppComponent,
    lanviraEnvironment: LanviraEnvironment,
    lanviraInternalSettings: LanviraInternalSettings?
): LanviraCoreComponent = InjectLanviraCoreComponent(
    kmpComponent = kmpComponent,
    lanviraEnvironment = lanviraEnvironment,
    lanviraInternalSettings = lanviraInternalSettings
)
