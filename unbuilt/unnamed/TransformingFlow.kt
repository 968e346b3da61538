/*
 * A flow operator that runs a suspending transform on each upstream value and cancels the
 * transform of the previous value when a newer one arrives. flowCollect does the cancel, join,
 * launch sequence inside one coroutine scope. withContext rebuilds the operator with new context,
 * capacity and overflow settings, keeping the same upstream and transform.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class TransformingFlow<T, R>(
    private val transform: suspend FlowCollector<R>.(value: T) -> Unit,

    flow: Flow<T>,

    context: CoroutineContext = EmptyCoroutineContext,
    // -2: optional channel, the operator picks the capacity
    capacity: Int = -2,
    onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND
) : FlowOperator<T, R>(
    flow = flow,
    context = context,
    capacity = capacity,
    onBufferOverflow = onBufferOverflow
) {

    override fun withContext(
        context: CoroutineContext,
        capacity: Int,
        onBufferOverflow: BufferOverflow
    ) = TransformingFlow(
        flow = flow,
        transform = transform,
        context = context,
        capacity = capacity,
        onBufferOverflow = onBufferOverflow
    )

    override suspend fun FlowCollector<R>.flowCollect() = coroutineScope {
        var latest: Job? = null

        flow.collect { value ->
            latest?.apply {
                // Joining after cancel lets the old transform finish its cleanup before the new
                // one starts, so at most one transform runs at a time.
                cancel(CancellationException())
                join()
            }

            // UNDISPATCHED starts the transform on the collecting thread at once, up to its first
            // suspension; coroutineScope then waits for the last job before collection ends.
            latest = launch(start = CoroutineStart.UNDISPATCHED) { transform(value) }
        }
    }
}
