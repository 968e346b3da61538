/*
 * Suspend block that waits 550 ms and then forwards the page result to the callback, but only when
 * flag does not yet read as enabled.
 */
package unnamed

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.delay

internal class DelayedStartCoroutine(
    private val flag: MutableState<Boolean>,
    private val page: SnapshotStateList<MultiviewSlot?>,
    private val pool: PlayerPool,
    private val slot: MutableIntState,
    private val callback: (Channel?) -> Unit,
    private val loading: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        delay(550)
        // The flag is set to true before forwarding, so another run of this block that checks the
        // same flag afterwards skips the forward.
        if (!isEnabledValue(flag)) {
            setActiveValue(flag, true)
            forwardPageResult(page, pool, slot, callback, loading)
        }
    }
}
