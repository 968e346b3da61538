/*
 * Mirrors ExoPlayer events into Compose state held by the player screen. Every track change
 * refreshes the audio and subtitle lists, then applies saved audio and subtitle preferences until
 * each one succeeds, after which mutedFlag and playingState stay latched. Playback-state,
 * is-playing and first-frame events each write their own holder. Errors are ignored while
 * loadingGate or activeFlag is set. Otherwise a near-end error or an ended state goes to
 * resumeAfterPreview, an expired stream gets one refresh through retryAction on scope, and any
 * other error becomes errorText.
 */
package unnamed

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps the player screen's state in sync with the player's events.
 */
internal class PlayerListener(
    private val subtitleFlag: MutableState<Boolean>,
    private val playbackStateCounter: MutableIntState,
    private val autoplayFlag: MutableState<Boolean>,
    private val activeFlag: MutableState<Boolean>,
    private val loadingGate: MutableState<Boolean>,
    private val seekSourceState: State<VodInfo>,
    private val viewModel: PlayerViewModel,
    private val seekTargetState: State<(() -> Unit)?>,
    private val seekAuxState: State<() -> Unit>,
    private val seekFlagA: MutableState<Boolean>,
    private val seekCounterA: MutableIntState,
    private val seekFlagB: MutableState<SheetType?>,
    private val seekCounterB: MutableIntState,
    private val player: ExoPlayer,
    private val loadingFlag: MutableState<Boolean>,
    private val audioTracksState: MutableState<List<Track>>,
    private val subtitleTracksState: MutableState<List<Track>>,
    private val mutedFlag: MutableState<Boolean>,
    private val context: Context,
    private val playingState: MutableState<Boolean>,
    private val retryAction: State<(suspend (Long) -> Boolean)?>,
    private val scope: CoroutineScope,
    private val lastSeekPos: MutableLongState,
    private val lastSeekTime: MutableLongState,
    private val seekGuardTime: MutableLongState,
    private val readyState: MutableState<Boolean>,
    private val errorText: MutableState<String?>
) : Player.Listener {

    override fun onPlayerErrorChanged(error: PlaybackException?) {
        refreshTrackLists(player, audioTracksState, subtitleTracksState)
    }

    override fun onPlaybackStateChanged(state: Int) {
        // The raw state is stored, and 2 is Player.STATE_BUFFERING, so autoplayFlag is true only
        // while buffering.
        playbackStateCounter.intValue = state
        autoplayFlag.value = state == 2
        // 4 is STATE_ENDED. The two flags that make onPlayerError return early also block this
        // path.
        if (state == 4 && !activeFlag.value && !loadingGate.value) {
            resumeAfterPreview(
                seekSourceState, viewModel, seekTargetState, seekAuxState,
                activeFlag, loadingGate, seekFlagA, seekCounterA, seekFlagB, seekCounterB
            )
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        if (loadingGate.value || activeFlag.value) return
        // An error raised while isNearEnd holds for the seek timestamps is treated like reaching
        // the end, so no message is shown.
        if (isNearEnd(player, lastSeekPos, lastSeekTime, seekGuardTime)) {
            resumeAfterPreview(
                seekSourceState, viewModel, seekTargetState, seekAuxState,
                activeFlag, loadingGate, seekFlagA, seekCounterA, seekFlagB, seekCounterB
            )
            return
        }
        // Setting readyState before launching means that a later error, while readyState stays
        // true, skips this path and gets the plain message below.
        if (!readyState.value && retryAction.value != null && isStreamExpired(error)) {
            readyState.value = true
            errorText.value = "Link expired, getting a fresh source…"
            // Clamped so the refresh never receives a negative position.
            val resumeAt = player.currentPosition.coerceAtLeast(0L)
            // Captured here so the coroutine uses the action present when the error arrived, even
            // if the state changes before it runs.
            val refresh = retryAction.value
            // Single refresh attempt; a failed or declined refresh shows the error text.
            scope.launch {
                // An exception thrown by the refresh counts as false, the same as a declined
                // refresh.
                val refreshed = runCatching {
                    if (refresh == null) false else refresh(resumeAt)
                }.getOrDefault(false)
                if (!refreshed) {
                    errorText.value = formatPlaybackError(error)
                }
            }
            return
        }
        errorText.value = formatPlaybackError(error)
    }

    override fun onTracksChanged(tracks: Tracks) {
        refreshTrackLists(player, audioTracksState, subtitleTracksState)
        // Once a preference-based audio pick succeeds, mutedFlag stays true and later track
        // changes no longer reapply the preference.
        if (!mutedFlag.value) {
            if (selectAudioFromPrefs(context, player, audioTracksState, subtitleTracksState)) {
                mutedFlag.value = true
            }
        }
        // The same latch applies to subtitles, with playingState as the flag.
        if (!playingState.value) {
            if (selectSubtitleFromPrefs(context, player, subtitleTracksState, audioTracksState)) {
                playingState.value = true
            }
        }
    }

    override fun onRenderedFirstFrame() {
        loadingFlag.value = true
        // Logs seekability, duration and MIME type under the VodSeek tag.
        val seekable = player.isCurrentMediaItemSeekable
        val dur = player.duration
        val fmt = player.currentMediaItem
        val mime = fmt?.localConfiguration?.mimeType
        Log.d("VodSeek", "ready seekable=$seekable dur=$dur mime=$mime")
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        subtitleFlag.value = isPlaying
    }
}
