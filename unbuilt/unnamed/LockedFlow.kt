package unnamed

import androidx.compose.runtime.MonotonicFrameClock

// Frame clock that waits on [mutex] before handing each frame request to [delegate].
class LockedFlow(
    val delegate: MonotonicFrameClock,
) : MonotonicFrameClock {
    val mutex = mq2()

    override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R {
        // Every frame request calls mutex.c() first; only then is it passed to delegate.
        mutex.c()
        return delegate.withFrameNanos(onFrame)
    }

    fun release() = mutex.d()

    fun reset() = mutex.f()
}
