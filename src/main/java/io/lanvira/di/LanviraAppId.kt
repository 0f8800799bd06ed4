package io.lanvira.di

/**
 * Qualifier annotation for the Lanvira application ID.
 * This ensures that the lanviraAppId parameter is uniquely identifiable in the dependency injection graph.
 */
@Named("LanviraAppId")
typealias LanviraAppId = String
