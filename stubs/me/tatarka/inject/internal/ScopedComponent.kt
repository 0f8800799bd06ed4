// Stand-in for the kotlin-inject runtime's internal scoped-instance cache (the JVM artifact is not
// served here). A component keeps one LazyMap; each key is built once, on first read, and shared.
package me.tatarka.inject.internal

interface ScopedComponent {
    val _scoped: LazyMap
}

class LazyMap {
    private val values = HashMap<String, Any?>()

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, init: () -> T): T = synchronized(this) {
        if (values.containsKey(key)) values[key] as T else init().also { values[key] = it }
    }
}
