package io.lanvira.di

/**
 * Qualifier annotation for the app bundle identifier provided by the host application.
 */
@Named("AppBundleId")
typealias AppBundleId = String
