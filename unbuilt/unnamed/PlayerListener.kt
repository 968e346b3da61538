package unnamed

import android.content.Context
import android.util.Log
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps the player screen's state in sync with the player's events.
 */
internal class PlayerListener(
    private val subtitleFlag: MutableState,
    private val playbackStateCounter: IndexState,
    private val autoplayFlag: MutableState,
    private val activeFlag: MutableState,
    private val loadingGate: MutableState,
    private val seekSourceState: StateReader,
    private val viewModel: PlayerViewModel,
    private val seekTargetState: StateReader,
    private val seekAuxState: StateReader,
    private val seekFlagA: MutableState,
    private val seekCounterA: IndexState,
    private val seekFlagB: MutableState,
    private val seekCounterB: IndexState,
    private val player: ExoPlayer,
    private val loadingFlag: MutableState,
    private val audioTracksState: MutableState,
    private val subtitleTracksState: MutableState,
    private val mutedFlag: MutableState,
    private val context: Context,
    private val playingState: MutableState,
    private val retryAction: StateReader,
    private val scope: CoroutineScope,
    private val lastSeekPos: LongState,
    private val lastSeekTime: LongState,
    private val seekGuardTime: LongState,
    private val readyState: MutableState,
    private val errorText: MutableState
) : je5.d {

    /**
     * Track lists are reloaded on every error change so the menus match the tracks the player
     * still exposes.
     */
    override fun onPlayerErrorChanged(error: ErrorEvent) {
        reloadTrackLists(player, audioTracksState, subtitleTracksState)
    }

    /**
     * In media3's numbering, state 2 is buffering and state 4 is ended.
     */
    override fun onPlaybackStateChanged(state: Int) {
        setCounter(playbackStateCounter, state)
        setAutoplayFlag(autoplayFlag, state == 2)
        // The end of playback starts a seek transition only when neither the active flag nor the
        // loading gate is set, so it never starts twice.
        if (state == 4 && !isActive(activeFlag) && !isLoadingGate(loadingGate)) {
            handleSeekTransition(
                seekSourceState, viewModel, seekTargetState, seekAuxState,
                activeFlag, loadingGate, seekFlagA, seekCounterA, seekFlagB, seekCounterB
            )
        }
    }

    override fun onPlayerError(error: PlaybackError) {
        // While the gate or the active flag is set, errors are ignored entirely.
        if (isLoadingGate(loadingGate) || isActive(activeFlag)) return
        // A due seek takes priority over both the refresh path and the error text.
        if (isSeekDue(player, lastSeekPos, lastSeekTime, seekGuardTime)) {
            handleSeekTransition(
                seekSourceState, viewModel, seekTargetState, seekAuxState,
                activeFlag, loadingGate, seekFlagA, seekCounterA, seekFlagB, seekCounterB
            )
            return
        }
        // A refresh needs three things: an unset ready state, a stored retry action, and an
        // auth-type error.
        if (!isReadyState(readyState) && retryAction.value != null && isAuthError(error)) {
            // This is set before launching so a second auth error falls through to the plain error
            // text.
            setFirstFrame(readyState, true)
            setErrorText(errorText, "Link expired, getting a fresh source…")
            // The value is clamped to at least zero, so -5 becomes 0.
            val resumeAt = RangeUtils.atLeast(player.k0(), 0L)
            val refresh = retryAction.value as (suspend (Long) -> Boolean)?
            // Single refresh attempt; a failed or declined refresh shows the error text.
            scope.launch {
                // A refresh that throws counts as a failed refresh.
                val refreshed = runCatching {
                    if (refresh == null) false else refresh(resumeAt)
                }.getOrDefault(false)
                if (!refreshed) {
                    setErrorText(errorText, getErrorMessageText(error))
                }
            }
            return
        }
        setErrorText(errorText, getErrorMessageText(error))
    }

    override fun onTracksChanged(tracks: TracksInfo) {
        // The lists are reloaded first so auto-selection sees the current tracks.
        reloadTrackLists(player, audioTracksState, subtitleTracksState)
        // Each auto-selection repeats until it succeeds once; its flag then stops further
        // attempts.
        if (!isBufferingFlag(mutedFlag)) {
            if (autoSelectAudio(context, player, audioTracksState, subtitleTracksState)) {
                setMutedFlag(mutedFlag, true)
            }
        }
        if (!isEnabledFlag(playingState)) {
            if (autoSelectSubtitle(context, player, subtitleTracksState, audioTracksState)) {
                setPlayingState(playingState, true)
            }
        }
    }

    override fun onReady() {
        setLoadingFlag(loadingFlag, true)
        val seekable = player.J()
        val dur = player.getDuration()
        val fmt = player.k()
        val mime = fmt?.b?.b
        // This is a diagnostic log only; nothing here changes player state.
        Log.d("VodSeek", "ready seekable=$seekable dur=$dur mime=$mime")
    }

    override fun onIsLoadingChanged(isLoading: Boolean) {
        setSubtitleFlag(subtitleFlag, isLoading)
    }
}
