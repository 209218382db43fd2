package elnovia.impl

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The state of Elnovia's update loop that [ElnoviaStateSnapshotObserver] records reads against
 * and schedules lambdas into.
 */
class ElnoviaState {
    // The update in progress; the update loop advances it once an update.
    var epoch = 0

    val mutation = Mutation()

    val updateQueue = UpdateQueue()

    // The lambdas scheduled to run again. Apply notifications may add to it from any thread.
    val scheduledLambdas: MutableSet<Lambda> = ConcurrentHashMap.newKeySet()
}

class Mutation {
    // The lambda being run, whose reads are recorded; the update loop sets it before running one.
    lateinit var currentLambda: Lambda
}

class UpdateQueue {
    private val blocks = ConcurrentLinkedQueue<() -> Unit>()

    fun enqueue(block: () -> Unit) {
        blocks += block
    }

    /**
     * Runs the queued blocks in order, those queued meanwhile included. The update loop calls it
     * at the next update.
     */
    fun flush() {
        generateSequence { blocks.poll() }.forEach { it() }
    }
}
