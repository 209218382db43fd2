// Stand-in for the project's fork of the Compose runtime, which no registry serves: a state
// calculated from other states, recording the states that its last calculation read.
package androidx.compose.runtime

import androidx.compose.runtime.snapshots.ReferenceHolder

// The states read by each calculation running on this thread, innermost last.
internal val calculations = ThreadLocal.withInitial { ArrayList<MutableSet<Any>>() }

private val recalculationObservers =
    ThreadLocal.withInitial { ArrayList<Pair<(State<*>) -> Unit, (State<*>) -> Unit>>() }

class DerivedState<T> internal constructor(
    val policy: SnapshotMutationPolicy<T>?,
    private val calculation: () -> T,
) : State<T>, ReferenceHolder<MutableSet<Any>?> {
    override var reference: MutableSet<Any>? = null

    var dependencies: Array<Any?> = emptyArray()
        private set

    // Calculates the value without notifying a read of this state.
    val currentValue: T
        get() {
            val observers = recalculationObservers.get().toList()
            observers.forEach { it.first(this) }
            val reads = LinkedHashSet<Any>()
            calculations.get() += reads
            try {
                return calculation()
            } finally {
                calculations.get().run { removeAt(lastIndex) }
                dependencies = reads.toTypedArray<Any?>()
                observers.forEach { it.second(this) }
            }
        }

    override val value: T
        get() = currentValue.also { notifyRead(this) }
}

fun <T> derivedStateOf(
    policy: SnapshotMutationPolicy<T>? = null,
    calculation: () -> T,
) = DerivedState(policy, calculation)

/**
 * Runs [block], calling [start] before and [done] after each derived state calculation in it.
 */
fun <R> observeDerivedStateRecalculations(
    start: (State<*>) -> Unit,
    done: (State<*>) -> Unit,
    block: () -> R,
): R {
    val observers = recalculationObservers.get()
    observers += start to done
    try {
        return block()
    } finally {
        observers.removeAt(observers.lastIndex)
    }
}
