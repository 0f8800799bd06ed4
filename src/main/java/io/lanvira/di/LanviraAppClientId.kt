package io.lanvira.di

/**
 * Qualifier annotation for the Lanvira app client ID.
 */
@Named("LanviraAppClientId")
typealias LanviraAppClientId = String
