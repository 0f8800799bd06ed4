package io.lanvira.di

import me.tatarka.inject.annotations.Scope

/**
 * Scope of the app component: a binding marked with it is created once per [KmpAppComponent].
 */
@Scope
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
annotation class KmpAppScope
