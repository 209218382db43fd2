// Stand-in for the project's fork of the Compose runtime, which no registry serves: a mutable
// snapshot that reports the reads and writes made while it is current, and hands its written
// states to the apply observers. Writes land in place; snapshots are not isolated.
package androidx.compose.runtime.snapshots

import java.util.concurrent.CopyOnWriteArrayList

class Snapshot private constructor(
    private val readObserver: ((Any) -> Unit)?,
    private val writeObserver: ((Any) -> Unit)?,
) {
    private val written = LinkedHashSet<Any>()
    private var ended = false

    /**
     * Runs [block] with this snapshot current on this thread.
     */
    fun <T> enter(block: () -> T): T {
        val previous = current.get()
        current.set(this)
        try {
            return block()
        } finally {
            current.set(previous)
        }
    }

    /**
     * Hands the written states to the apply observers; a snapshot applies once and not after
     * [dispose].
     */
    fun apply(): SnapshotApplyResult {
        if (ended) return SnapshotApplyResult { error("The snapshot was already applied or disposed") }
        ended = true
        if (written.isNotEmpty()) {
            val changes: Set<Any> = written.toSet()
            applyObservers.forEach { it(changes, this) }
        }
        return SnapshotApplyResult {}
    }

    fun dispose() {
        ended = true
    }

    companion object {
        private val current = ThreadLocal<Snapshot?>()
        private val applyObservers = CopyOnWriteArrayList<(Set<Any>, Snapshot) -> Unit>()

        fun takeMutableSnapshot(
            readObserver: ((Any) -> Unit)? = null,
            writeObserver: ((Any) -> Unit)? = null,
        ) = Snapshot(readObserver, writeObserver)

        fun registerApplyObserver(observer: (Set<Any>, Snapshot) -> Unit): ObserverHandle {
            applyObservers += observer
            return ObserverHandle { applyObservers -= observer }
        }

        internal fun notifyRead(state: Any) {
            current.get()?.readObserver?.invoke(state)
        }

        internal fun notifyWrite(state: Any) {
            val snapshot = current.get() ?: return
            snapshot.writeObserver?.invoke(state)
            snapshot.written += state
        }
    }
}

fun interface SnapshotApplyResult {
    // Throws when the apply failed.
    fun check()
}

fun interface ObserverHandle {
    fun dispose()
}
