package io.lanvira.logging

import me.tatarka.inject.annotations.Provides

interface LoggingBindings {
    val lanviraLogger: LanviraLogger

    /**
     * Every LanviraLogger request receives the injected RealLanviraLogger.
     */
    @Provides
    fun RealLanviraLogger.bind(): LanviraLogger = this
}
