/*
 * Runs blocking code from a coroutine so that cancelling the surrounding job can interrupt it. An
 * InterruptedException from the block is rethrown as a CancellationException whose cause is the
 * original exception.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

// Runs the blocking block so that cancelling the context's job interrupts the calling thread.
private fun <T> runBlockingInternal(context: CoroutineContext, block: () -> T): T {
    return try {
        val threadState = InterruptState()
        threadState.setup(context.job)
        try {
            block()
        } finally {
            // Runs whether block returns or throws, before any InterruptedException is converted.
            threadState.clearInterrupt()
        }
    } catch (e: InterruptedException) {
        throw CancellationException("Blocking call was interrupted due to parent cancellation").initCause(e)
    }
}

suspend fun <T> runBlockingSuspend(context: CoroutineContext = EmptyCoroutineContext, block: () -> T): T {
    // Inside withContext, coroutineContext is the merged context, so the job passed on belongs to
    // this withContext call.
    return withContext(context) { runBlockingInternal(coroutineContext, block) }
}
