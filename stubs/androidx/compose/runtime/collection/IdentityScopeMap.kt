// Stand-in for the project's fork of the Compose runtime, which no registry serves: values,
// compared by identity, each mapped to a set of scopes.
package androidx.compose.runtime.collection

import java.util.Collections
import java.util.IdentityHashMap

class IdentityScopeMap<T : Any> {
    private val scopes = IdentityHashMap<Any, MutableSet<T>>()

    fun add(value: Any, scope: T) {
        scopes.getOrPut(value) { Collections.newSetFromMap(IdentityHashMap()) }.add(scope)
    }

    operator fun contains(element: Any) = scopes.containsKey(element)

    fun forEachScopeOf(value: Any, block: (T) -> Unit) {
        scopes[value]?.forEach(block)
    }

    // Removes the scope from every value, and the values left without a scope.
    fun removeScope(scope: T) {
        scopes.values.removeAll { it.remove(scope) && it.isEmpty() }
    }

    fun clear() = scopes.clear()
}
