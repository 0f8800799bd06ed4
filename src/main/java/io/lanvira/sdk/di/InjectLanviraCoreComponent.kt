/*
 * Concrete subclass of the abstract LanviraCoreComponent that only passes its three constructor
 * arguments through, so the factory extension has a class it can instantiate.
 */
package io.lanvira.sdk.di

import io.lanvira.di.KmpAppComponent
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraInternalSettings

internal class InjectLanviraCoreComponent(
    kmpComponent: KmpAppComponent,
    lanviraEnvironment: LanviraEnvironment,
    lanviraInternalSettings: LanviraInternalSettings?
): LanviraCoreComponent(
    kmpComponent = kmpComponent,
    lanviraEnvironment = lanviraEnvironment,
    lanviraInternalSettings = lanviraInternalSettings
)
