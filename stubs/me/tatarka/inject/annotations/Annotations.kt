// Stand-in for the kotlin-inject runtime annotations (the JVM artifact is not served here).
// No annotation processor runs: the component sources are written by hand and these only mark them.
package me.tatarka.inject.annotations

@Target(AnnotationTarget.CLASS)
annotation class Component

@Target(AnnotationTarget.CLASS, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.FUNCTION)
annotation class Inject

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.VALUE_PARAMETER)
annotation class Provides

@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class Assisted

@Target(AnnotationTarget.ANNOTATION_CLASS)
annotation class Qualifier

@Target(AnnotationTarget.ANNOTATION_CLASS)
annotation class Scope
