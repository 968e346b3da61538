/*
 * Builds programs for the given channels while holding the lock from startAsync, unlocking
 * afterwards and silently ignoring any failure.
 */
package unnamed

suspend fun programsCoroutine(
    channelSource: ChannelSource,
    settings: LiveTvSettings,
    channels: List<Channel>
) {
    try {
        val gate = channelSource.startAsync()
        gate.lock(null)
        try {
            channelSource.buildPrograms(settings, channels)
        } finally {
            gate.unlock(null)
        }
    } catch (_: Throwable) {
    }
}
