// Stand-in for the project's fork of the Compose runtime, which no registry serves: a slot in
// which the runtime's user keeps its own bookkeeping for an object.
package androidx.compose.runtime.snapshots

interface ReferenceHolder<T> {
    var reference: T
}
