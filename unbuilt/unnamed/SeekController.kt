package unnamed

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.coroutineScope

/** Scrollable state that maps raw deltas through [curve]; it owns one drag at a time. */
class SeekController(val curve: (Float) -> Float) : SeekableState {
    /** Applies each delta through the curve and records the direction it moved. */
    val scrollTracker = object : ScrollTracker {
        override fun track(delta: Float): Float {
            // A NaN delta is consumed as zero and leaves the direction flags as they were.
            if (delta.isNaN()) {
                return 0f
            }
            val applied = curve(delta)
            // Direction follows the curved value, not the raw delta; a zero result clears both
            // flags.
            forwardState.value = applied > 0f
            reverseState.value = applied < 0f
            return applied
        }
    }
    val dragger = DragMutex()
    val activeState = mutableStateOf(false)
    val forwardState = mutableStateOf(false)
    val reverseState = mutableStateOf(false)

    override val isActive: Boolean
        get() = activeState.value

    override suspend fun performDrag(priority: MutatePriority, block: suspend (ScrollTracker) -> Unit) {
        coroutineScope {
            dragger.drag(scrollTracker, priority) {
                activeState.value = true
                try {
                    block(it)
                } finally {
                    activeState.value = false
                }
            }
        }
    }

    override fun applyCurve(value: Float): Float = curve(value)
}
