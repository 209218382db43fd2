package elnovia.impl

import androidx.compose.runtime.snapshots.ReferenceHolder
import java.util.IdentityHashMap

/**
 * A unit of UI code. Its [reference] holds the states that [block] read, each mapped to the
 * epoch of its last read.
 */
class Lambda(
    val block: () -> Unit,
) : ReferenceHolder<IdentityHashMap<Any, Int>?> {
    override var reference: IdentityHashMap<Any, Int>? = null
}
