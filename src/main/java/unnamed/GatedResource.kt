package unnamed

import androidx.datastore.core.InterProcessCoordinator
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicInteger

class GatedResource(val key: String) : InterProcessCoordinator {
    private val mutex = Mutex()

    private val counter = AtomicInteger(0)

    override val updateNotifications = flow<Unit> { }

    override suspend fun getVersion(): Int {
        return counter.get()
    }

    override suspend fun incrementAndGetVersion(): Int {
        // getVersion only reads the counter; each incrementAndGetVersion call increments it and returns the new
        // value.
        return counter.incrementAndGet()
    }

    override suspend fun <R> lock(action: suspend () -> R): R {
        return mutex.withLock { action() }
    }

    override suspend fun <R> tryLock(action: suspend (Boolean) -> R): R {
        // Try to acquire the lock without suspending
        val success = mutex.tryLock()
        // The action runs whether or not tryLock succeeded; unlock happens only if it did.
        return try {
            action(success)
        } finally {
            if (success) {
                mutex.unlock()
            }
        }
    }
}
