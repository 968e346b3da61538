/*
 * Runs suspending blocks one at a time, where a new caller cancels the block in progress unless
 * that block has a higher priority, in which case the new caller throws instead. currentMutation
 * holds the latest claimant, and the mutex makes the newcomer wait until the cancelled block has
 * released the lock.
 */
package unnamed

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

class MutatorMutex {
    private val currentMutation = AtomicReference<Mutation?>(null)
    private val mutex = Mutex()

    private class Mutation(
        val priority: MutatePriority,
        val job: Job
    ) {
        fun hasHigherOrEqualPriority(other: Mutation): Boolean {
            return this.priority >= other.priority
        }

        fun cancel() {
            job.cancel(MutationCancelledException())
        }
    }

    suspend fun <R> mutate(
        priority: MutatePriority = MutatePriority.Default,
        block: suspend () -> R
    ): R = coroutineScope {
        // The job of this coroutineScope, so cancelling it stops the block and anything it
        // launched.
        val newMutation = Mutation(priority, coroutineContext[Job]!!)

        // Runs before waiting on the lock so that the current holder is cancelled and lets go of
        // it.
        replaceCurrentMutation(newMutation)

        mutex.withLock {
            try {
                block.invoke()
            } finally {
                // Clears the slot only if no newer mutation has replaced this one.
                currentMutation.compareAndSet(newMutation, null)
            }
        }
    }

    // Installs the new mutation and cancels the previous one, unless the previous one outranks it
    private fun replaceCurrentMutation(newMutation: Mutation) {
        var previous: Mutation?
        do {
            previous = currentMutation.get()
            if (previous != null && !newMutation.hasHigherOrEqualPriority(previous)) {
                throw CancellationException("Current mutation had a higher priority")
            }
        } while (!currentMutation.compareAndSet(previous, newMutation))
        // With equal priorities the newer caller wins, because the check uses >=.
        previous?.cancel()
    }
}
