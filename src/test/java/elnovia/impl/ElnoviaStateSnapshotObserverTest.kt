/*
 * Checks ElnoviaStateSnapshotObserver by running lambdas through runLambda so that their reads are
 * recorded. Each test then writes states in a separate snapshot with writeInSnapshot, or calls the
 * observer directly, and compares the set of lambdas that were scheduled. The observer is closed
 * after every test; the close test expects that to stop scheduling on apply, and the Snapshot stub
 * keeps its apply observers in one shared list.
 */
package elnovia.impl

import androidx.compose.runtime.SnapshotMutableStateImpl
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.snapshots.ReferenceHolder
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.structuralEqualityPolicy
import elnovia.example.runLambda
import elnovia.example.writeInSnapshot
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ElnoviaStateSnapshotObserverTest {
    private val elnoviaState = ElnoviaState()
    private val observer = ElnoviaStateSnapshotObserver(elnoviaState)
    private val a = SnapshotMutableStateImpl(0, structuralEqualityPolicy())
    private val b = SnapshotMutableStateImpl(0, structuralEqualityPolicy())

    @AfterTest
    fun close() = observer.close()

    /**
     * Runs the lambdas in the order given, each with the current epoch.
     */
    private fun run(vararg lambdas: Lambda) = lambdas.forEach { runLambda(elnoviaState, observer, it) }

    // Runs [block] and returns the lambdas that it scheduled.
    private fun scheduledBy(block: () -> Unit): Set<Lambda> {
        // The set is emptied first so that the result holds only what [block] scheduled. The
        // returned copy stays fixed even if other threads add to the concurrent set later.
        elnoviaState.scheduledLambdas.clear()
        block()
        return elnoviaState.scheduledLambdas.toSet()
    }

    @Test
    fun `a change of a state schedules the lambdas that read it`() {
        val readerOfA = Lambda { a.value }
        run(readerOfA, Lambda { b.value })
        assertEquals(setOf(readerOfA), scheduledBy { writeInSnapshot { a.value = 1 } })
    }

    @Test
    fun `a derived state's readers are scheduled only when its value changes under its policy`() {
        val even = derivedStateOf { a.value % 2 == 0 }
        // Two values count as equivalent when their product is positive, meaning they have the
        // same sign. With b at 0 the value is 1; writing b = 5 gives 6, and 1 * 6 > 0, so its
        // reader is not scheduled.
        val sign = derivedStateOf(SnapshotMutationPolicy { x, y -> x * y > 0 }) { b.value + 1 }
        val readerOfEven = Lambda { even.value }
        run(readerOfEven, Lambda { sign.value })
        // With a = 2, 2 % 2 == 0 stays true, which is equal under the default structural policy.
        assertEquals(emptySet(), scheduledBy { writeInSnapshot { a.value = 2 } })
        assertEquals(emptySet(), scheduledBy { writeInSnapshot { b.value = 5 } })
        // With a = 3, the value turns false, so only the reader of even is scheduled.
        assertEquals(setOf(readerOfEven), scheduledBy { writeInSnapshot { a.value = 3 } })
    }

    @Test
    fun `a write in the observed block schedules at once only in the safe epoch`() {
        val reader = Lambda { a.value }
        run(reader)
        var scheduledAtWrite = emptySet<Lambda>()
        var written = 0
        val writer = Lambda {
            // A new value on each run is needed because the structural policy makes the setter
            // return early on an equal value, and no write would be reported.
            a.value = ++written
            scheduledAtWrite = elnoviaState.scheduledLambdas.toSet()
        }
        // When the safe epoch matches the current one, the write should schedule the reader before
        // the block ends, so scheduledAtWrite already holds it.
        a.safeToScheduleRightAwayEpoch = elnoviaState.epoch
        scheduledBy { run(writer) }
        assertEquals(setOf(reader), scheduledAtWrite)

        // When the safe epoch is not the current one, scheduling is expected to wait in the update
        // queue until it is flushed.
        a.safeToScheduleRightAwayEpoch = elnoviaState.epoch + 1
        scheduledBy { run(writer) }
        assertEquals(emptySet(), scheduledAtWrite)
        assertEquals(setOf(reader), scheduledBy { elnoviaState.updateQueue.flush() })
    }

    @Test
    fun `clearStateReadsForLambda stops the lambda from being scheduled`() {
        val reader = Lambda { a.value }
        run(reader)
        observer.clearStateReadsForLambda(reader)
        assertEquals(emptySet(), scheduledBy { writeInSnapshot { a.value = 1 } })
    }

    @Test
    fun `clearObsoleteStateReadsForCurrentLambda drops the reads of earlier epochs`() {
        var readB = true
        val reader = Lambda {
            a.value
            if (readB) b.value
        }
        run(reader)
        // The second run happens in a later epoch and reads only a, so its clearing step should
        // drop the epoch-0 read of b.
        elnoviaState.epoch++
        readB = false
        run(reader)
        assertEquals(emptySet(), scheduledBy { writeInSnapshot { b.value = 1 } })
        assertEquals(setOf(reader), scheduledBy { writeInSnapshot { a.value = 1 } })
    }

    @Test
    fun `clearObsoleteStateReadsForCurrentLambda waits for an apply running on another thread`() {
        val applyEntered = CountDownLatch(1)
        val cleared = CountDownLatch(1)
        var holdApply = false
        var clearedDuringApply = false
        // Holds the apply inside its recalculation of the derived state, under the observer's lock.
        val derived = derivedStateOf {
            if (holdApply) {
                holdApply = false
                applyEntered.countDown()
                // This returns true only if cleared is counted down within 200 ms, that is, if the
                // clear finished while the apply was held.
                clearedDuringApply = cleared.await(200, TimeUnit.MILLISECONDS)
            }
            a.value
        }
        run(Lambda { derived.value })
        // This is set only after the first run, so that the run's own calculation of derived does
        // not block.
        holdApply = true
        val apply = thread { writeInSnapshot { a.value = 1 } }
        assertTrue(applyEntered.await(5, TimeUnit.SECONDS))
        elnoviaState.epoch++
        observer.clearObsoleteStateReadsForCurrentLambda()
        // The latch is counted down only after the clear returns. If the clear waited for the
        // apply, the apply's wait has already timed out, and clearedDuringApply is false.
        cleared.countDown()
        apply.join()
        assertFalse(clearedDuringApply)
    }

    @Test
    fun `clear forgets derived state dependencies but not plain reads`() {
        val derived = derivedStateOf { a.value }
        val readerOfB = Lambda { b.value }
        run(Lambda { derived.value }, readerOfB)
        // The test expects clear to drop the link from a to derived's reader, while the direct
        // read of b is kept.
        observer.clear()
        assertEquals(
            setOf(readerOfB),
            scheduledBy {
                writeInSnapshot {
                    a.value = 1
                    b.value = 1
                }
            },
        )
    }

    @Test
    fun `close stops scheduling on apply`() {
        run(Lambda { a.value })
        observer.close()
        assertEquals(emptySet(), scheduledBy { writeInSnapshot { a.value = 1 } })
    }

    @Test
    fun `notifyChanges schedules the readers of the states handed to it`() {
        val reader = Lambda { a.value }
        run(reader)
        @Suppress("UNCHECKED_CAST")
        val changes = setOf(a) as Set<ReferenceHolder<MutableSet<Lambda>?>>
        val snapshot = Snapshot.takeMutableSnapshot()
        assertEquals(setOf(reader), scheduledBy { observer.notifyChanges(changes, snapshot) })
    }
}
