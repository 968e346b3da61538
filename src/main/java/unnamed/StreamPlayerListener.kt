/*
 * Player listener for one pool slot that copies each playback state into playbackState and retries
 * failed streams. Each error below the limit raises retryCount and launches a StreamPlayCoroutine
 * whose attempt number is the new count. Once the limit is reached, the error message is set
 * instead.
 */
package unnamed

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StreamPlayerListener(
    private val scope: CoroutineScope,
    private val retryCount: MutableIntState,
    private val pool: PlayerPool,
    private val index: Int,
    private val mediaState: State<Channel>,
    private val audioState: State<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val playbackState: MutableIntState,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        setOffset(playbackState, state)
        // 3 is the ready state: clear the error and the retry counter.
        if (state == 3) {
            setKeyValue(errorMessage, null)
            setLimit(retryCount, 0)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Retries the stream up to two times before reporting it as unplayable.
        if (getSlotCount(retryCount) < 2) {
            val count = getSlotCount(retryCount)
            setLimit(retryCount, count + 1)
            // Trace: a first error moves the count from 0 to 1 and launches attempt 1, which also
            // removes the player. A second error gives attempt 2, and a third error sets the
            // message.
            val attempt =
                getSlotCount(retryCount)
            // The retry runs in scope, so its 800 ms delay does not block the player callback.
            scope.launch {
                StreamPlayCoroutine(attempt, pool, index, mediaState, audioState).invoke()
            }
        } else {
            setKeyValue(errorMessage, "Can't play this stream")
        }
    }
}
