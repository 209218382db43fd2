package elnovia.example

import androidx.compose.runtime.SnapshotMutableStateImpl
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.structuralEqualityPolicy
import elnovia.impl.ElnoviaState
import elnovia.impl.ElnoviaStateSnapshotObserver
import elnovia.impl.Lambda

// Plays Elnovia's update loop around ElnoviaStateSnapshotObserver, and prints which lambdas are
// scheduled after each step.

/**
 * Runs [lambda] as the update loop does: its reads are recorded, those of earlier epochs dropped.
 */
fun runLambda(elnoviaState: ElnoviaState, observer: ElnoviaStateSnapshotObserver, lambda: Lambda) {
    elnoviaState.mutation.currentLambda = lambda
    observer.withObservedMutableSnapshot(lambda.block)
    observer.clearObsoleteStateReadsForCurrentLambda()
}

/**
 * Runs [block] in a mutable snapshot of its own and applies it.
 */
fun writeInSnapshot(block: () -> Unit) {
    val snapshot = Snapshot.takeMutableSnapshot()
    try {
        snapshot.enter(block)
        snapshot.apply().check()
    } finally {
        snapshot.dispose()
    }
}

/**
 * One update: advances the epoch, runs the update queue, then the scheduled lambdas.
 */
fun update(elnoviaState: ElnoviaState, observer: ElnoviaStateSnapshotObserver) {
    elnoviaState.epoch++
    elnoviaState.updateQueue.flush()
    elnoviaState.scheduledLambdas.toList().forEach {
        elnoviaState.scheduledLambdas -= it
        runLambda(elnoviaState, observer, it)
    }
}

fun main() {
    val elnoviaState = ElnoviaState()
    val observer = ElnoviaStateSnapshotObserver(elnoviaState)
    val title = SnapshotMutableStateImpl("Hello", structuralEqualityPolicy())
    val count = SnapshotMutableStateImpl(0, structuralEqualityPolicy())
    val isEven = derivedStateOf { count.value % 2 == 0 }
    val header = Lambda { println("  header reads title = ${title.value}") }
    val counter = Lambda { println("  counter reads isEven = ${isEven.value}") }
    val names = mapOf(header to "header", counter to "counter")
    fun report(step: String) =
        println("$step -> scheduled: ${elnoviaState.scheduledLambdas.map(names::getValue).sorted()}")

    report("1. Made title, count, isEven = derived(count % 2 == 0), header and counter")
    println("2. Run each lambda")
    runLambda(elnoviaState, observer, header)
    runLambda(elnoviaState, observer, counter)
    report("2. Ran header and counter")
    writeInSnapshot { title.value = "Hi" }
    report("3. Wrote title = \"Hi\" in another snapshot")
    println("4. Update")
    update(elnoviaState, observer)
    report("4. Updated")
    writeInSnapshot { count.value = 2 }
    report("5. Wrote count = 2, isEven stays true")
    writeInSnapshot { count.value = 3 }
    report("5. Wrote count = 3, isEven turns false")
    println("6. Update")
    update(elnoviaState, observer)
    observer.clearStateReadsForLambda(header)
    writeInSnapshot { title.value = "Hey" }
    report("6. Cleared header's reads, wrote title = \"Hey\"")
    observer.close()
}
