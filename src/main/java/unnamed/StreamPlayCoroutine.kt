/*
 * Suspend block that waits 800 ms, then sets the slot's media from mediaState and its volume to 1
 * or 0 depending on audioState.
 */
package unnamed

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal class StreamPlayCoroutine(
    private val attempt: Int,
    private val pool: PlayerPool,
    private val slot: Int,
    private val mediaState: State<Channel>,
    private val audioState: State<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        delay(800)
        // Only attempt 1 removes the slot's player before the media is set again.
        if (attempt == 1) {
            pool.removePlayer(slot)
        }
        pool.setMediaItem(slot, getStreamValue(mediaState))
        pool.getOrCreatePlayer(slot).setVolume(if (isFlagSet(audioState)) 1f else 0f)
    }
}
