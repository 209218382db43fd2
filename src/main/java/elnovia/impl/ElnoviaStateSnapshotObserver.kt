package elnovia.impl

import androidx.compose.runtime.DerivedState
import androidx.compose.runtime.SnapshotMutableStateImpl
import androidx.compose.runtime.State
import androidx.compose.runtime.composeRuntimeError
import androidx.compose.runtime.createSynchronizedObject
import androidx.compose.runtime.collection.IdentityScopeMap
import androidx.compose.runtime.observeDerivedStateRecalculations
import androidx.compose.runtime.snapshots.ReferenceHolder
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.runtime.synchronized
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.annotations.TestOnly

class ElnoviaStateSnapshotObserver(
    private val elnoviaState: ElnoviaState,
) : AutoCloseable {
    // Holds null, a single set of changes or a list of such sets.
    private val pendingChanges = AtomicReference<Any?>(null)

    private val applyObserver: (Set<Any>, Snapshot) -> Unit =
        { applied, _ ->
            addChanges(applied)

            if (drainChanges()) {
                do {
                    synchronized(readObservationsLock) {
                        invalidated.forEach { schedule(it) }
                        invalidated.clear()
                    }
                } while (drainChanges())
            }
        }

    private val readObserver: (Any) -> Unit = { state ->
        synchronized(readObservationsLock) {
            @Suppress("UNCHECKED_CAST")
            recordRead(state as ReferenceHolder<MutableSet<Lambda>?>)
        }
    }

    private val writeObserver: (Any) -> Unit = { state ->
        @Suppress("UNCHECKED_CAST")
        val state = state as ReferenceHolder<MutableSet<Lambda>?>
        val lambdas = state.reference
        if (lambdas != null) {
            val safeToScheduleEpoch = (state as? SnapshotMutableStateImpl<*>)?.safeToScheduleRightAwayEpoch

            if (safeToScheduleEpoch == null || safeToScheduleEpoch != elnoviaState.epoch) {
                elnoviaState.updateQueue.enqueue {
                    lambdas.forEach {
                        schedule(it)
                    }
                }
            } else {
                lambdas.forEach { schedule(it) }
            }
        }
    }

    // Guards the recorded reads, the invalidated lambdas and the derived state bookkeeping.
    private val readObservationsLock = createSynchronizedObject()

    /**
     * A list of the lambdas that are invalidated during a apply notification. There can be multiple
     * apply notifications sent before the changes are scheduled, which is why we collect them.
     */
    private val invalidated = HashSet<Lambda>()

    // Number of the derived states currently being derived. This allows us to ignore the states
    // that are only read by the derived state recalculations.
    private var derivedStateCalculationCount = 0

    private val derivedStateEnterObserver: (State<*>) -> Unit = { _ ->
        derivedStateCalculationCount++
    }

    private val derivedStateExitObserver: (State<*>) -> Unit = { _ ->
        derivedStateCalculationCount--
    }

    // Maps each dependency to the derived states that depend on it.
    private val dependencyToDerivedStates = IdentityScopeMap<DerivedState<*>>()
    private val recordedDerivedStateValues = HashMap<DerivedState<*>, Any?>()

    // Registered once the state that the apply observer uses is set up.
    private val applyUnsubscribe = Snapshot.registerApplyObserver(applyObserver)

    /**
     * Observe reads and writes to states in [block].
     *
     * Reads and writes to snapshot state must be observed in order to schedule a re-evaluation of
     * the lambda when state objects it reads from change.
     */
    fun withObservedMutableSnapshot(
        block: () -> Unit,
    ) {
        val snapshot = Snapshot.takeMutableSnapshot(
            readObserver,
            writeObserver,
        )
        try {
            snapshot.enter {
                observeDerivedStateRecalculations(
                    derivedStateEnterObserver,
                    derivedStateExitObserver,
                    block,
                )
            }
            // Applying sends a notification to the [applyObserver].
            snapshot.apply().check()
        } finally {
            snapshot.dispose()
        }
    }

    fun clearStateReadsForLambda(lambda: Lambda) {
        synchronized(readObservationsLock) {
            lambda.reference?.forEach { (value, _) ->
                @Suppress("UNCHECKED_CAST")
                removeObservation(lambda, value as ReferenceHolder<MutableSet<Lambda>?>)
            }
        }
    }

    override fun close() {
        applyUnsubscribe.dispose()
    }

    @TestOnly
    fun notifyChanges(
        changes: Set<ReferenceHolder<MutableSet<Lambda>?>>,
        snapshot: Snapshot,
    ) {
        applyObserver(changes, snapshot)
    }

    fun clear() = synchronized(readObservationsLock) {
        dependencyToDerivedStates.clear()
        recordedDerivedStateValues.clear()
    }

    private fun recordInvalidation(changes: Set<ReferenceHolder<MutableSet<Lambda>?>>): Boolean {
        var hasValues = false
        changes.forEach { value ->
            if (dependencyToDerivedStates.contains(value)) {
                dependencyToDerivedStates.forEachScopeOf(value) { dependant ->
                    @Suppress("UNCHECKED_CAST")
                    dependant as DerivedState<Any?>

                    val oldValue = recordedDerivedStateValues[dependant]
                    // Only notify if the old value is different from new value.
                    val policy = dependant.policy ?: structuralEqualityPolicy()
                    if (!policy.equivalent(dependant.currentValue, oldValue)) {
                        dependant.reference?.forEach { lambda ->
                            invalidated += lambda as Lambda
                            hasValues = true
                        }
                    }
                }
            }
            if (value !is DerivedState<*>) {
                value.reference?.forEach { dependant ->
                    invalidated += dependant
                    hasValues = true
                }
            }
        }
        return hasValues
    }

    private fun recordRead(value: ReferenceHolder<MutableSet<Lambda>?>) {
        if (derivedStateCalculationCount > 0) {
            // Reads that are part of a derived state recalculations should be associated with the
            // state being changed instead.
            return
        }
        // Track that the state was read by the current lambda and store the epoch of the read.
        val lambda = elnoviaState.mutation.currentLambda

        val lambdaReference = lambda.reference ?: IdentityHashMap<Any, Int>().also { lambda.reference = it }

        // If the value was already in the reference, it was already read by this lambda and is
        // already registered.
        val previousReadEpoch = lambdaReference.put(value, elnoviaState.epoch)

        if (value is DerivedState<*>) {
            val currentlyUpToDate = previousReadEpoch == elnoviaState.epoch
            // Record the dependencies and the current value of the derived state once per epoch.
            if (!currentlyUpToDate) {
                for (dependency in value.dependencies) {
                    if (dependency == null) {
                        break
                    }
                    dependencyToDerivedStates.add(dependency, value)
                }
                recordedDerivedStateValues[value] = value.currentValue
            }
        }

        // The state was not yet read, make sure to notify when the state will change
        if (previousReadEpoch == null) {
            val lambdas = value.reference
                ?: Collections.newSetFromMap(IdentityHashMap<Lambda, Boolean>()).also { value.reference = it }
            lambdas.add(lambda)
        }
    }

    fun clearObsoleteStateReadsForCurrentLambda() {
        // The lambda currently being updated.
        val currentLambda = elnoviaState.mutation.currentLambda

        // The current epoch; reads recorded at any other epoch are obsolete.
        val currentEpoch = elnoviaState.epoch

        synchronized(readObservationsLock) {
            currentLambda.reference?.entries?.removeAll { (value, readEpoch) ->
                // Unsubscribe from the states that were not read at the current epoch.
                val shouldUnsubscribe = readEpoch == null || readEpoch != currentEpoch

                if (shouldUnsubscribe) {
                    @Suppress("UNCHECKED_CAST")
                    removeObservation(currentLambda, value as ReferenceHolder<MutableSet<Lambda>?>)
                }

                shouldUnsubscribe
            }
        }
    }

    internal fun removeObservation(
        lambda: Lambda,
        value: ReferenceHolder<MutableSet<Lambda>?>,
    ) {
        value.reference?.remove(lambda)

        if (value is DerivedState<*>) {
            val stillReachable = value.reference?.isNotEmpty() ?: false
            if (!stillReachable) {
                dependencyToDerivedStates.removeScope(value)
                recordedDerivedStateValues.remove(value)
            }
        }
    }

    /**
     * Add the set to the pending changes without processing them.
     */
    private fun addChanges(set: Set<Any>) {
        // Merge the given [set] into the pending changes.
        // If:
        // * there are no pending changes, the [set] becomes the pending changes
        // * [oldValue] is a [Set] then create a [List] with both sets [oldValue, set]
        // * [oldValue] is a [List<Set<Any>>] then return a new [List] with the sets + the given [set]
        // * Else, unexpected { report() }
        while (true) {
            val oldChanges = pendingChanges.get()
            val newChanges =
                when (oldChanges) {
                    null -> set
                    is Set<*> -> listOf(oldChanges, set)
                    is List<*> -> oldChanges + listOf(set)
                    else -> report()
                }
            if (pendingChanges.compareAndSet(oldChanges, newChanges)) break
        }
    }

    private fun drainChanges(): Boolean {
        var hasValues = false
        while (true) {
            val changes = removeChanges() ?: break
            synchronized(readObservationsLock) {
                hasValues = recordInvalidation(changes) || hasValues
            }
        }
        return hasValues
    }

    private fun removeChanges(): Set<ReferenceHolder<MutableSet<Lambda>?>>? {
        while (true) {
            val oldChanges = pendingChanges.get()
            val (set, rest) = with(oldChanges) {
                @Suppress("UNCHECKED_CAST")
                when (this) {
                    null -> return null // Nothing to update
                    is Set<*> -> this as Set<ReferenceHolder<MutableSet<Lambda>?>> to null
                    is List<*> -> {
                        // Contains a list of sets. Get the first set and make a list of the rest or null if there is only one left
                        (get(0) as Set<ReferenceHolder<MutableSet<Lambda>?>>) to
                            when (size) {
                                2 -> this[1]
                                in 3..Int.MAX_VALUE -> subList(1, size)
                                // Not sure if removal before an add can happen.
                                else -> null
                            }
                    }
                    else -> report()
                }
            }
            if (pendingChanges.compareAndSet(oldChanges, rest)) return set
        }
    }

    private fun schedule(lambda: Lambda) {
        elnoviaState.scheduledLambdas += lambda
    }

    private fun report(): Nothing {
        composeRuntimeError("Unexpected notification")
    }
}
