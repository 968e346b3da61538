/*
 * Puts a Mutex and a counter behind the Resource interface; isLocked returns counter.get(),
 * isSaturated returns its incrementAndGet, and stateFlow emits nothing.
 */
package unnamed

import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GatedResource(val key: String) : Resource {
    private val mutex = Mutex()

    private val counter = AtomicCounter(0)

    override val stateFlow = flow<Unit> { }

    override suspend fun isLocked(): Int {
        return counter.get()
    }

    override suspend fun isSaturated(): Int {
        return counter.incrementAndGet()
    }

    override suspend fun <R> withLock(action: suspend () -> R): R {
        return mutex.withLock { action() }
    }

    /**
     * Makes a single attempt without suspending and tells the action whether the lock was taken.
     */
    override suspend fun <R> tryWithLock(action: suspend (Boolean) -> R): R {
        // Try to acquire the lock without suspending
        val success = mutex.tryLock()
        return try {
            action(success)
        } finally {
            // The mutex is unlocked only if this call acquired it, since unlocking a Mutex that is
            // not locked throws.
            if (success) {
                mutex.unlock()
            }
        }
    }
}
