package io.lanvira.di

import me.tatarka.inject.annotations.Qualifier

/**
 * Qualifier annotation used for simple types like String and Boolean that would conflict with each other if we used
 * an unqualified type.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
@Target(
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.TYPE,
    AnnotationTarget.TYPEALIAS,
)
/**
 * The value string tells qualifiers apart, so each alias needs its own distinct name.
 */
annotation class Named(val value: String)
