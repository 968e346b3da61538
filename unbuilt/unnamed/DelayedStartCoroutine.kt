package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class DelayedStartCoroutine(
    private val flag: MutableState<Any?>,
    private val page: PageHolder,
    private val pool: PlayerPool,
    private val slot: ListState,
    private val callback: Callback1,
    private val loading: MutableState<Any?>,
) : SuspendFunction0 {
    override suspend fun invoke() {
        // Runs after a 550 ms delay, and only the first time: the flag is set before forwarding,
        // so later runs skip it.
        delay(550)
        if (!isEnabledValue(flag)) {
            setActiveValue(flag, true)
            forwardPageResult(page, pool, slot, callback, loading)
        }
    }
}
