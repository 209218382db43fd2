// Stand-in for the project's fork of the Compose runtime, which no registry serves: snapshot
// states whose `reference` slot keeps the lambdas that read them, and the helpers around them.
package androidx.compose.runtime

import androidx.compose.runtime.snapshots.ReferenceHolder
import androidx.compose.runtime.snapshots.Snapshot

interface State<out T> {
    val value: T
}

fun interface SnapshotMutationPolicy<T> {
    fun equivalent(a: T, b: T): Boolean
}

fun <T> structuralEqualityPolicy() = SnapshotMutationPolicy<T> { a, b -> a == b }

fun composeRuntimeError(message: String): Nothing = throw IllegalStateException(message)

fun createSynchronizedObject(): Any = Any()

inline fun <R> synchronized(lock: Any, block: () -> R): R = kotlin.synchronized(lock, block)

class SnapshotMutableStateImpl<T>(
    value: T,
    private val policy: SnapshotMutationPolicy<T>,
) : State<T>, ReferenceHolder<MutableSet<Any>?> {
    private var held = value

    override var reference: MutableSet<Any>? = null

    // The update epoch in which a write may schedule this state's readers right away.
    var safeToScheduleRightAwayEpoch: Int? = null

    override var value: T
        get() = held.also { notifyRead(this) }
        set(value) {
            if (policy.equivalent(held, value)) return
            held = value
            Snapshot.notifyWrite(this)
        }
}

// Tells the calculations running on this thread and the current snapshot that [state] was read.
internal fun notifyRead(state: Any) {
    calculations.get().lastOrNull()?.add(state)
    Snapshot.notifyRead(state)
}
