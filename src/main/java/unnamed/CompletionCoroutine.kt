/*
 * Runs syncEpg(true) while holding the lock from startAsync, then completes the completable even
 * if any step threw.
 */
package unnamed

suspend fun completionCoroutine(channelSource: ChannelSource) {
    try {
        val gate = channelSource.startAsync()
        gate.lock(null)
        try {
            channelSource.syncEpg(true)
        } finally {
            gate.unlock(null)
        }
    } catch (_: Throwable) {
    }
    channelSource.completable().complete(Unit)
}
