package unnamed

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import dagger.hilt.android.EntryPointAccessors
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Gets the playback controller through a Hilt entry point on the application context and remembers
 * the result per Context, so recompositions reuse the same object while the context stays the
 * same.
 */
@Composable
fun rememberVodPlaybackController(): LiveTvPlayback {
    val context = LocalContext.current
    return remember(context) {
        EntryPointAccessors.fromApplication(context.applicationContext, PlaybackEntryPoint::class.java)
            .playbackController()
    }
}

/**
 * Applies the stored preferred audio language to the player. Returns false only when no audio
 * tracks are known yet, and true in every other case: no stored preference, no matching track, a
 * match that is already selected, or a match that was just selected. Only the first track whose
 * language matches is considered.
 */
internal fun selectAudioFromPrefs(
    context: Context,
    player: ExoPlayer,
    audioTracks: MutableState<List<Track>>,
    subtitleTracks: MutableState<List<Track>>,
): Boolean {
    if (audioTracks.value.isEmpty()) return false
    val preferred = PlayerPreferences.preferredAudioLanguage(context) ?: return true
    val track = audioTracks.value.firstOrNull {
        MediaTagParser.languageMatches(it.language, preferred)
    } ?: return true
    if (!track.isSelected) {
        // Type 1 is the audio type throughout this file: onTrackSelected maps TrackKind.AUDIO to 1
        // and refreshTrackLists fills audioTracks from type 1. Both lists are re-read afterwards
        // so their isSelected flags follow the player.
        selectTrack(player, 1, track)
        refreshTrackLists(player, audioTracks, subtitleTracks)
    }
    return true
}

/**
 * Subtitle counterpart of selectAudioFromPrefs, with the same return rule: false only while the
 * subtitle list is empty. Type 3 is the subtitle type here, matching refreshTrackLists and
 * onTrackSelected.
 */
internal fun selectSubtitleFromPrefs(
    context: Context,
    player: ExoPlayer,
    subtitleTracks: MutableState<List<Track>>,
    audioTracks: MutableState<List<Track>>,
): Boolean {
    if (subtitleTracks.value.isEmpty()) return false
    // With no stored preference the player's own subtitle choice is left untouched and the call
    // still counts as handled.
    val preferred = PlayerPreferences.preferredSubtitleLanguage(context) ?: return true
    if (preferred.equals("off", ignoreCase = true)) {
        // Subtitles were switched off: deselect any subtitle track that is still active.
        if (subtitleTracks.value.any { it.isSelected }) {
            // A null track with type 3 is the same call onTrackSelected makes when the user picks
            // no subtitle. The lists are refreshed afterwards so isSelected reflects the player.
            selectTrack(player, 3, null)
            refreshTrackLists(player, audioTracks, subtitleTracks)
        }
        return true
    }
    // Only the first subtitle track whose language matches the preference is tried. If it is
    // already selected, nothing is changed.
    val track = subtitleTracks.value.firstOrNull {
        MediaTagParser.languageMatches(it.language, preferred)
    } ?: return true
    if (!track.isSelected) {
        selectTrack(player, 3, track)
        refreshTrackLists(player, audioTracks, subtitleTracks)
    }
    return true
}

/**
 * Keeps the speed shown in the UI and the player's speed in step. Pitch is always passed as 1, so
 * only the speed changes.
 */
private fun setPlaybackSpeed(player: ExoPlayer, speed: MutableFloatState, value: Float) {
    speed.floatValue = value
    player.playbackParameters = PlaybackParameters(value, 1f)
}

// True once the (possibly pending) position is within two seconds of the end.
internal fun isNearEnd(
    player: ExoPlayer,
    durationMs: MutableLongState,
    lastSeekTarget: MutableLongState,
    positionMs: MutableLongState,
): Boolean {
    // The effective duration is the player's own value when it is positive, otherwise the stored
    // one. Durations of two seconds or less, including an unknown 0, never count as near the end.
    val duration = getEffectiveDuration(player, durationMs)
    if (duration <= 2000L) return false
    // Example: duration 3,600,000 ms puts the threshold at 3,598,000. A committed seek target of
    // 3,599,000 counts as near the end even while the player still reports an earlier position.
    return getSeekBasePosition(player, lastSeekTarget, positionMs) >= duration - 2000L
}

/**
 * Closes whichever sheet is open and shows the controls again. When the close comes from choosing
 * an entry (fromSelection), it records the close time and the down time of the confirm press that
 * made the choice. handleKeyEvent uses both to ignore that same press for up to 2000 ms, or any
 * confirm press for 350 ms.
 */
private fun resetSeekState(
    activeSheet: MutableState<SheetType?>,
    sheetClosedAt: MutableLongState,
    confirmDownTime: MutableLongState,
    sheetCloseKeyDownTime: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    osdActivity: MutableIntState,
    seekBarFocusRequest: MutableIntState,
    fromSelection: Boolean = false,
) {
    activeSheet.value = null
    if (fromSelection) {
        sheetClosedAt.longValue = SystemClock.elapsedRealtime()
        sheetCloseKeyDownTime.longValue = confirmDownTime.longValue
    }
    // focusSeekBar is left false here, so no seek-bar focus is requested. The activeSheet effect
    // handles where focus returns.
    markAsShown(controlsVisible, osdActivity, activeSheet, seekBarFocusRequest)
}

/**
 * Hands the pending seek target to the player. A negative target means nothing is pending, so a
 * second call, such as a repeated key-up, returns at once. After the seek, lastSeekTarget and
 * lastSeekAt let the poll loop keep showing the target while the player settles.
 */
private fun commitVodSeek(
    player: ExoPlayer,
    pendingSeekTarget: MutableLongState,
    positionMs: MutableLongState,
    lastSeekTarget: MutableLongState,
    lastSeekAt: MutableLongState,
    durationMs: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    osdActivity: MutableIntState,
    activeSheet: MutableState<SheetType?>,
    seekBarFocusRequest: MutableIntState,
    currentVod: State<VodInfo>,
    viewModel: PlayerViewModel,
    onNextEpisode: State<(() -> Unit)?>,
    onBack: State<() -> Unit>,
    isEnded: MutableState<Boolean>,
    isCompleted: MutableState<Boolean>,
) {
    val target = pendingSeekTarget.longValue
    if (target < 0L) return
    // The target is cleared before the seekability check, so a refused seek is dropped rather than
    // kept for later.
    pendingSeekTarget.longValue = -1L
    if (!player.isCurrentMediaItemSeekable) {
        Log.d("VodSeek", "not seekable; ignoring target=$target")
        // On an item that cannot seek, the displayed position snaps back from the previewed target
        // to the player's real position.
        positionMs.longValue = player.currentPosition.coerceAtLeast(0L)
        return
    }
    val now = SystemClock.elapsedRealtime()
    Log.d(
        "VodSeek",
        "commit target=$target seekable=${player.isCurrentMediaItemSeekable} pos=${player.currentPosition} dur=${player.duration} window=${player.currentMediaItemIndex}"
    )
    // positionMs shows the target at once. lastSeekTarget and lastSeekAt feed the settling check
    // in the position poll loop and getSeekBasePosition.
    player.seekTo(target)
    positionMs.longValue = target
    lastSeekTarget.longValue = target
    lastSeekAt.longValue = now
    // Fills in the duration if the poll loop has not stored one yet, so isNearEnd below has a
    // value to compare against.
    if (durationMs.longValue <= 0L && player.duration > 0L) {
        durationMs.longValue = player.duration
    }
    markAsShown(controlsVisible, osdActivity, activeSheet, seekBarFocusRequest)
    // A seek into the last two seconds finishes the title at once instead of waiting for playback
    // to reach the end.
    if (isNearEnd(player, durationMs, lastSeekTarget, positionMs)) {
        resumeAfterPreview(
            currentVod, viewModel, onNextEpisode, onBack, isEnded, isCompleted,
            controlsVisible, osdActivity, activeSheet, seekBarFocusRequest
        )
        return
    }
    // A seek that lands before the end reopens a finished title. Clearing both flags lets the end
    // handling fire again and turns the play button away from its replay icon.
    if (isCompleted.value || isEnded.value) {
        isCompleted.value = false
        isEnded.value = false
    }
}

// Marks the title as watched and moves on to the next episode (or back) when it ends.
internal fun resumeAfterPreview(
    currentVod: State<VodInfo>,
    viewModel: PlayerViewModel,
    onNextEpisode: State<(() -> Unit)?>,
    onBack: State<() -> Unit>,
    isEnded: MutableState<Boolean>,
    isCompleted: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    osdActivity: MutableIntState,
    activeSheet: MutableState<SheetType?>,
    seekBarFocusRequest: MutableIntState,
) {
    // Either flag means the end was already handled, so this runs at most once until a seek, a
    // replay or a new title clears the flags.
    if (isEnded.value || isCompleted.value) return
    val vod = currentVod.value
    isCompleted.value = true
    // A finished title stores progress 0, the same value saveProgress writes for the last 15
    // seconds.
    viewModel.updateProgress(vod.id, 0L)
    isEnded.value = true
    // Passing true asks markAsShown for seek-bar focus. It only takes effect if the controls were
    // hidden and no sheet is open.
    markAsShown(controlsVisible, osdActivity, activeSheet, seekBarFocusRequest, true)
    // Only episodes move on from here. A finished film stays on screen with its controls shown.
    if (vod.episode != null) {
        val next = onNextEpisode.value
        // A next-episode callback from the caller takes priority. Otherwise the view model is
        // asked to play the next episode, and if it returns false the screen is left through
        // onBack.
        if (next != null) {
            next()
            return
        }
        if (!viewModel.playNextEpisode()) {
            onBack.value()
        }
    }
}

/**
 * Prefers the player's duration when it is positive and falls back to the last stored value, which
 * stays 0 while none is known.
 */
private fun getEffectiveDuration(player: ExoPlayer, durationMs: MutableLongState): Long {
    return if (player.duration > 0L) player.duration else durationMs.longValue
}

/**
 * Picks the position used for the end check. A committed seek that is still settling
 * (lastSeekTarget at 0 or above) wins over the player's position, which may lag behind. A
 * non-positive player position falls back to positionMs. Example: after committing 600,000 ms
 * while the player still reports 12,000, this returns 600,000.
 */
private fun getSeekBasePosition(
    player: ExoPlayer,
    lastSeekTarget: MutableLongState,
    positionMs: MutableLongState,
): Long {
    val target = lastSeekTarget.longValue
    if (target >= 0L) return target
    val position = player.currentPosition
    if (position > 0L) return position
    return positionMs.longValue
}

/**
 * Opens a sheet. It remembers which button should get focus back when the sheet closes, then sets
 * the sheet and shows the controls. The activeSheet effect in VodPlayerScreen then moves focus
 * into the sheet and later back to that button.
 */
private fun resetPlaybackState(
    focusBeforeSheet: MutableState<FocusRequester?>,
    restoreFocusAfterSheet: MutableState<Boolean>,
    sheetBackDownTime: MutableLongState,
    sheetBackClosedAt: MutableLongState,
    activeSheet: MutableState<SheetType?>,
    controlsVisible: MutableState<Boolean>,
    osdActivity: MutableIntState,
    seekBarFocusRequest: MutableIntState,
    sheet: SheetType,
    returnFocus: FocusRequester,
) {
    focusBeforeSheet.value = returnFocus
    restoreFocusAfterSheet.value = true
    // Clears the back-press stamps left from an earlier sheet, so an old close time cannot swallow
    // a later Back press.
    sheetBackDownTime.longValue = 0L
    sheetBackClosedAt.longValue = 0L
    activeSheet.value = sheet
    markAsShown(controlsVisible, osdActivity, activeSheet, seekBarFocusRequest)
}

/**
 * Re-reads both track lists from the player. It is called after every selection change because
 * each Track carries its own isSelected flag, which the sheets and the preference helpers read.
 */
internal fun refreshTrackLists(
    player: ExoPlayer,
    audioTracks: MutableState<List<Track>>,
    subtitleTracks: MutableState<List<Track>>,
) {
    audioTracks.value = tracksOfType(player, 1)
    subtitleTracks.value = tracksOfType(player, 3)
}

/**
 * Restarts the title from the beginning, which happens when play is pressed after the end. Both
 * finished flags are cleared first so the episode end check and the replay icon reset.
 */
private fun resetPlayer(
    player: ExoPlayer,
    isCompleted: MutableState<Boolean>,
    isEnded: MutableState<Boolean>,
    positionMs: MutableLongState,
    lastSeekTarget: MutableLongState,
    pendingSeekTarget: MutableLongState,
    lastSeekAt: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    osdActivity: MutableIntState,
    activeSheet: MutableState<SheetType?>,
    seekBarFocusRequest: MutableIntState,
) {
    isCompleted.value = false
    isEnded.value = false
    player.seekTo(0L)
    player.play()
    positionMs.longValue = 0L
    // lastSeekTarget 0 with a fresh lastSeekAt makes the poll loop keep showing 0 until the player
    // reports a position near it or the settling window runs out. pendingSeekTarget is cleared so
    // an unfinished preview is not committed afterwards.
    lastSeekTarget.longValue = 0L
    pendingSeekTarget.longValue = -1L
    lastSeekAt.longValue = SystemClock.elapsedRealtime()
    markAsShown(controlsVisible, osdActivity, activeSheet, seekBarFocusRequest)
}

// Positions in the last 15 seconds count as watched and are stored as 0.
internal fun saveProgress(viewModel: PlayerViewModel, id: String, positionMs: Long, durationMs: Long) {
    // Non-positive positions are never written, so a player that has not started cannot overwrite
    // stored progress. Example: with duration 3,000,000 ms, position 2,990,000 is at or past
    // 2,985,000, so 0 is stored, while 1,200,000 is stored as is. With an unknown duration the
    // position is stored as is.
    if (positionMs > 0L) {
        if (durationMs > 0L && positionMs >= durationMs - 15000L) {
            viewModel.updateProgress(id, 0L)
            return
        }
        viewModel.updateProgress(id, positionMs)
    }
}

/**
 * Moves the pending seek target by deltaMs without touching the player; the player only seeks when
 * commitVodSeek runs. Presses in a row build on the pending target, not on the player position, so
 * three right presses from 60,000 ms give 90,000 ms.
 */
private fun applyPreviewSeek(
    player: ExoPlayer,
    durationMs: MutableLongState,
    pendingSeekTarget: MutableLongState,
    positionMs: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    osdActivity: MutableIntState,
    activeSheet: MutableState<SheetType?>,
    seekBarFocusRequest: MutableIntState,
    deltaMs: Long,
) {
    // durationMs is preferred here over the player's value, the reverse of getEffectiveDuration.
    // With neither known, the target is only kept at 0 or above.
    val duration = when {
        durationMs.longValue > 0L -> durationMs.longValue
        player.duration > 0L -> player.duration
        else -> C.TIME_UNSET
    }
    val base = if (pendingSeekTarget.longValue >= 0L) {
        pendingSeekTarget.longValue
    } else {
        player.currentPosition.coerceAtLeast(0L)
    }
    // Example: base 5,000 with delta -10,000 gives 0. Base 3,595,000 with delta +10,000 on a
    // 3,600,000 ms title gives 3,600,000.
    var target = (base + deltaMs).coerceAtLeast(0L)
    if (duration != C.TIME_UNSET) {
        target = target.coerceAtMost(duration)
    }
    pendingSeekTarget.longValue = target
    positionMs.longValue = target
    Log.d(
        "VodSeek",
        "preview base=$base delta=$deltaMs target=$target pending=${pendingSeekTarget.longValue} pos=${player.currentPosition} dur=${player.duration}"
    )
    // A duration learned from the player is stored so the seek bar can draw the preview before the
    // poll loop has set one.
    if (duration != C.TIME_UNSET && durationMs.longValue <= 0L) {
        durationMs.longValue = duration
    }
    markAsShown(controlsVisible, osdActivity, activeSheet, seekBarFocusRequest)
}

// How long a committed seek may take to show up in the player position.
private fun getSeekDelayValue(player: ExoPlayer): Long {
    // Player state 2 is Player.STATE_BUFFERING in Media3. While buffering, the settling window is
    // four seconds instead of one.
    if (player.playbackState == 2) {
        return 4000L
    }
    return 1000L
}

/**
 * Play and pause for the OK key, the play button and the seek bar. Until the title has ended
 * (neither isEnded nor player state 4, STATE_ENDED), it switches between play and pause. After the
 * end it restarts from 0 through resetPlayer.
 */
private fun togglePlayback(
    player: ExoPlayer,
    isEnded: MutableState<Boolean>,
    isCompleted: MutableState<Boolean>,
    positionMs: MutableLongState,
    lastSeekTarget: MutableLongState,
    pendingSeekTarget: MutableLongState,
    lastSeekAt: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    osdActivity: MutableIntState,
    activeSheet: MutableState<SheetType?>,
    seekBarFocusRequest: MutableIntState,
) {
    if (!isEnded.value && player.playbackState != 4) {
        if (player.isPlaying) {
            player.pause()
        } else {
            player.play()
        }
        markAsShown(controlsVisible, osdActivity, activeSheet, seekBarFocusRequest)
        return
    }
    resetPlayer(
        player, isCompleted, isEnded, positionMs, lastSeekTarget, pendingSeekTarget, lastSeekAt,
        controlsVisible, osdActivity, activeSheet, seekBarFocusRequest
    )
}

/**
 * Shows the controls and bumps osdActivity. The auto-hide effect is keyed on that counter, so
 * every call restarts its five seconds.
 */
private fun markAsShown(
    controlsVisible: MutableState<Boolean>,
    osdActivity: MutableIntState,
    activeSheet: MutableState<SheetType?>,
    seekBarFocusRequest: MutableIntState,
    focusSeekBar: Boolean = false,
) {
    val wasVisible = controlsVisible.value
    controlsVisible.value = true
    osdActivity.intValue = osdActivity.intValue + 1
    // With focusSeekBar set, the seek bar is asked for focus only when the controls were hidden
    // before this call and no sheet is open. A key that reveals the controls therefore lands on
    // the seek bar, while keys pressed on visible controls leave focus where it is.
    if (focusSeekBar && !wasVisible && activeSheet.value == null) {
        seekBarFocusRequest.intValue = seekBarFocusRequest.intValue + 1
    }
}

/**
 * Builds the short message for the error box. It walks the cause chain and reports the first HTTP
 * response-code failure by its status.
 */
internal fun formatPlaybackError(error: PlaybackException): String {
    var cause: Throwable? = error
    while (cause != null) {
        if (cause is HttpDataSource.InvalidResponseCodeException) {
            return "Provider answered HTTP " + cause.responseCode
        }
        cause = cause.cause
    }
    // Without an HTTP failure, the Media3 error code name becomes a sentence. Example:
    // ERROR_CODE_IO_NETWORK_CONNECTION_FAILED becomes "Io network connection failed".
    return error.errorCodeName
        .removePrefix("ERROR_CODE_")
        .replace('_', ' ')
        .lowercase(Locale.ROOT)
        .replaceFirstChar { it.uppercase() }
}

/**
 * True only when the first HTTP response-code failure in the cause chain has status 401, 403 or
 * 410. Any other status, or no HTTP failure at all, gives false. The walk stops at the first such
 * exception even if a deeper cause carries another code.
 */
internal fun isStreamExpired(error: PlaybackException): Boolean {
    var cause: Throwable? = error
    while (cause != null) {
        if (cause is HttpDataSource.InvalidResponseCodeException) {
            val code = cause.responseCode
            return code == 401 || code == 403 || code == 410
        }
        cause = cause.cause
    }
    return false
}

private fun buildMediaSource(
    url: String,
    headers: Map<String, String>,
    controller: LiveTvPlayback,
    patches: List<BytePatch>?,
): MediaSource {
    // Creates the media source for a stream URL, choosing the MIME type from the URL.
    val builder = MediaItem.Builder().setUri(Uri.parse(url))
    // The type is judged on the lower-cased URL with its query cut off. Example: a URL ending in
    // Index.M3U8?token=x is checked as index.m3u8 and treated as HLS.
    val path = url.lowercase(Locale.ROOT).substringBefore('?')
    // Any path containing m3u8 counts as HLS, a .mpd ending as DASH and a .ts ending as MPEG-TS.
    // Other URLs get no MIME type and are left to the default factory.
    if (path.endsWith(".m3u8") || path.contains("m3u8")) {
        builder.setMimeType("application/x-mpegURL")
    } else if (path.endsWith(".mpd")) {
        builder.setMimeType("application/dash+xml")
    } else if (path.endsWith(".ts")) {
        builder.setMimeType("video/mp2t")
    }
    val baseFactory = controller.dataSourceFactory(headers)
    // Request headers go to the controller's data source factory. Only when byte patches are
    // present is that factory wrapped in PatchingDataSourceFactory.
    val factory = if (!patches.isNullOrEmpty()) PatchingDataSourceFactory(baseFactory, patches) else baseFactory
    return DefaultMediaSourceFactory(factory).createMediaSource(builder.build())
}

/**
 * Pauses when the screen stops and resumes on start only if it was playing at stop time.
 * resumeOnStart records that, so a title the user had paused stays paused after returning.
 */
private fun onLifecycleEvent(
    player: ExoPlayer,
    resumeOnStart: MutableState<Boolean>,
    source: LifecycleOwner,
    event: Lifecycle.Event,
) {
    when (event) {
        Lifecycle.Event.ON_STOP -> {
            if (player.isPlaying) {
                resumeOnStart.value = true
                player.pause()
            }
        }
        Lifecycle.Event.ON_START -> {
            if (resumeOnStart.value) {
                resumeOnStart.value = false
                player.play()
            }
        }
        else -> {}
    }
}

/**
 * Handles the system Back that reaches the BackHandler. With a sheet open it only closes the sheet
 * and stamps the close time. Otherwise it saves progress and leaves the screen through onBack.
 */
private fun onSeekFinished(
    currentVod: State<VodInfo>,
    player: ExoPlayer,
    onBack: () -> Unit,
    activeSheet: MutableState<SheetType?>,
    sheetBackDownTime: MutableLongState,
    sheetBackClosedAt: MutableLongState,
    sheetClosedAt: MutableLongState,
    confirmDownTime: MutableLongState,
    sheetCloseKeyDownTime: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    osdActivity: MutableIntState,
    seekBarFocusRequest: MutableIntState,
    isCompleted: MutableState<Boolean>,
    viewModel: PlayerViewModel,
) {
    if (activeSheet.value != null) {
        // A zero down time with a fresh close time is the pattern handleKeyEvent reads as "a sheet
        // was just closed by Back", so for 500 ms any Back key is dropped there.
        sheetBackDownTime.longValue = 0L
        sheetBackClosedAt.longValue = SystemClock.elapsedRealtime()
        resetSeekState(
            activeSheet, sheetClosedAt, confirmDownTime, sheetCloseKeyDownTime,
            controlsVisible, osdActivity, seekBarFocusRequest
        )
        return
    }
    // A back press that just closed a sheet must not also leave the player.
    if (sheetBackClosedAt.longValue > 0L) {
        val elapsed = SystemClock.elapsedRealtime() - sheetBackClosedAt.longValue
        // Example: a sheet closed by Back at t. A second Back at t+300 ms is dropped here, while
        // one at t+600 ms leaves the screen.
        if (elapsed in 0L..500L) {
            sheetBackDownTime.longValue = 0L
            sheetBackClosedAt.longValue = 0L
            return
        }
    }
    // Both stamps are cleared so later Back presses start from clean bookkeeping.
    sheetBackDownTime.longValue = 0L
    sheetBackClosedAt.longValue = 0L
    val vod = currentVod.value
    if (!isCompleted.value) {
        // Progress uses the player's live position and duration, so a position in the last 15
        // seconds is stored as 0. A title already marked completed keeps the 0 it was given.
        saveProgress(viewModel, vod.id, player.currentPosition, player.duration)
    }
    onBack()
}

/**
 * Applies a choice from a track sheet. It selects the track in the player (null means none),
 * stores that track's language as the preference for its kind and flags the choice as made by the
 * user. It then refreshes both lists and closes the sheet with fromSelection, so handleKeyEvent
 * does not act on the confirm press that made the choice.
 */
private fun onTrackSelected(
    kind: TrackKind,
    player: ExoPlayer,
    context: Context,
    audioChosenByUser: MutableState<Boolean>,
    subtitleChosenByUser: MutableState<Boolean>,
    audioTracks: MutableState<List<Track>>,
    subtitleTracks: MutableState<List<Track>>,
    activeSheet: MutableState<SheetType?>,
    sheetClosedAt: MutableLongState,
    confirmDownTime: MutableLongState,
    sheetCloseKeyDownTime: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    osdActivity: MutableIntState,
    seekBarFocusRequest: MutableIntState,
    track: Track?,
) {
    val trackType = if (kind == TrackKind.AUDIO) 1 else 3
    selectTrack(player, trackType, track)
    if (trackType == 1) {
        PlayerPreferences.setPreferredAudioLanguage(context, track?.language)
        audioChosenByUser.value = true
    } else {
        PlayerPreferences.setPreferredSubtitleLanguage(context, track?.language)
        subtitleChosenByUser.value = true
    }
    refreshTrackLists(player, audioTracks, subtitleTracks)
    resetSeekState(
        activeSheet, sheetClosedAt, confirmDownTime, sheetCloseKeyDownTime,
        controlsVisible, osdActivity, seekBarFocusRequest, true
    )
}

/**
 * Sets the chosen speed and closes the speed sheet the same way a track choice does, including the
 * guard against the confirm press that made the choice.
 */
private fun applySpeedFromSlider(
    player: ExoPlayer,
    playbackSpeed: MutableFloatState,
    activeSheet: MutableState<SheetType?>,
    sheetClosedAt: MutableLongState,
    confirmDownTime: MutableLongState,
    sheetCloseKeyDownTime: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    osdActivity: MutableIntState,
    seekBarFocusRequest: MutableIntState,
    speed: Float,
) {
    setPlaybackSpeed(player, playbackSpeed, speed)
    resetSeekState(
        activeSheet, sheetClosedAt, confirmDownTime, sheetCloseKeyDownTime,
        controlsVisible, osdActivity, seekBarFocusRequest, true
    )
}

/**
 * Runs the optional callback when it is given, otherwise the fallback. The next-episode button
 * uses it to prefer onNextEpisode over onPlayNext.
 */
private fun invokeFirstOrSecond(first: (() -> Unit)?, second: () -> Unit) {
    if (first != null) {
        first()
    } else {
        second()
    }
}

/**
 * Preview key handler on the player root; returning true consumes the event. The checks run in a
 * fixed order. First it stamps the confirm down time, swallows a confirm that belongs to a
 * just-closed sheet and handles Back. Then it shows the controls on any key down and commits a
 * seek on a left or right key up. The remaining key downs go to the error box, an open sheet,
 * play/pause or the seek preview.
 */
private fun handleKeyEvent(
    confirmDownTime: MutableLongState,
    sheetClosedAt: MutableLongState,
    sheetCloseKeyDownTime: MutableLongState,
    activeSheet: MutableState<SheetType?>,
    sheetBackDownTime: MutableLongState,
    sheetBackClosedAt: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    osdActivity: MutableIntState,
    seekBarFocusRequest: MutableIntState,
    pendingSeekTarget: MutableLongState,
    player: ExoPlayer,
    positionMs: MutableLongState,
    lastSeekTarget: MutableLongState,
    lastSeekAt: MutableLongState,
    durationMs: MutableLongState,
    currentVod: State<VodInfo>,
    viewModel: PlayerViewModel,
    onNextEpisode: State<(() -> Unit)?>,
    onBack: State<() -> Unit>,
    isEnded: MutableState<Boolean>,
    isCompleted: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    retryCounter: MutableIntState,
    rootFocused: MutableState<Boolean>,
    event: KeyEvent,
): Boolean {
    val nativeEvent = event.nativeKeyEvent
    // Only the first key down of a confirm press is stamped, so resetSeekState can later tie a
    // sheet close to that exact press through its down time.
    if (event.type == KeyEventType.KeyDown && nativeEvent.repeatCount == 0 && isConfirmKey(event.key)) {
        confirmDownTime.longValue = nativeEvent.downTime
    }
    // Swallow the confirm key that just picked an entry in a sheet.
    if (sheetClosedAt.longValue > 0L && isConfirmKey(event.key)) {
        val elapsed = SystemClock.elapsedRealtime() - sheetClosedAt.longValue
        // The same physical press (matching down time) is swallowed for up to 2000 ms, and any
        // other confirm press for 350 ms. Example: a choice closes the sheet at t and its key-up
        // arrives at t+800 with the stamped down time, so it is consumed. A new press at t+800 is
        // not consumed.
        val limit = if (sheetCloseKeyDownTime.longValue != 0L && nativeEvent.downTime == sheetCloseKeyDownTime.longValue) 2000L else 350L
        if (elapsed in 0L..limit) {
            return true
        }
    }
    // Back with a sheet open closes the sheet on its first key down, or on the key up if the sheet
    // is still open then. The press's down time is recorded so the rest of that press is ignored
    // once the sheet is gone.
    if (event.key == Key.Back) {
        val downTime = nativeEvent.downTime
        if (activeSheet.value != null) {
            if (event.type == KeyEventType.KeyDown && nativeEvent.repeatCount == 0) {
                sheetBackDownTime.longValue = downTime
                sheetBackClosedAt.longValue = SystemClock.elapsedRealtime()
                resetSeekState(
                    activeSheet, sheetClosedAt, confirmDownTime, sheetCloseKeyDownTime,
                    controlsVisible, osdActivity, seekBarFocusRequest
                )
            } else if (event.type == KeyEventType.KeyUp) {
                sheetBackDownTime.longValue = downTime
                sheetBackClosedAt.longValue = SystemClock.elapsedRealtime()
                resetSeekState(
                    activeSheet, sheetClosedAt, confirmDownTime, sheetCloseKeyDownTime,
                    controlsVisible, osdActivity, seekBarFocusRequest
                )
            }
            return true
        }
        // Repeats and the key-up of the press that closed a sheet arrive with the sheet already
        // closed and are consumed here.
        if (sheetBackDownTime.longValue != 0L && downTime == sheetBackDownTime.longValue) {
            return true
        }
        // A sheet closed through the BackHandler leaves no down time but a close time, and that
        // blocks any Back for 500 ms.
        if (sheetBackDownTime.longValue == 0L && sheetBackClosedAt.longValue > 0L) {
            val elapsed = SystemClock.elapsedRealtime() - sheetBackClosedAt.longValue
            if (elapsed in 0L..500L) {
                return true
            }
        }
        sheetBackDownTime.longValue = 0L
        sheetBackClosedAt.longValue = 0L
        // Returning false leaves Back unconsumed so it can reach the screen's BackHandler.
        return false
    }
    // Visibility is read before markAsShown, so the first key pressed on hidden controls only
    // reveals them. It neither toggles playback nor seeks.
    val wasVisible = controlsVisible.value
    if (event.type == KeyEventType.KeyDown) {
        markAsShown(controlsVisible, osdActivity, activeSheet, seekBarFocusRequest, true)
    }
    // Releasing left or right commits whatever the earlier presses previewed. These key-ups are
    // consumed even when nothing is pending.
    if (event.type == KeyEventType.KeyUp && (event.key == Key.DirectionLeft || event.key == Key.DirectionRight)) {
        if (pendingSeekTarget.longValue >= 0L) {
            commitVodSeek(
                player, pendingSeekTarget, positionMs, lastSeekTarget, lastSeekAt, durationMs,
                controlsVisible, osdActivity, activeSheet, seekBarFocusRequest,
                currentVod, viewModel, onNextEpisode, onBack, isEnded, isCompleted
            )
        }
        return true
    }
    // Key-ups other than left and right are not consumed.
    if (event.type != KeyEventType.KeyDown) {
        return false
    }
    val confirm = isConfirmKey(event.key)
    val firstPress = nativeEvent.repeatCount == 0
    val error = errorMessage.value
    // While the error box is shown, only confirm is consumed. A first confirm press bumps
    // retryCounter, which reruns the loading effect, except for the fixed no-stream message, which
    // never retries.
    if (error != null) {
        if (confirm && firstPress && error != "This title has no stream") {
            retryCounter.intValue = retryCounter.intValue + 1
        }
        return confirm
    }
    // With a sheet open, left and right are consumed here so they do not seek. Other keys are left
    // to the sheet.
    if (activeSheet.value != null) {
        return event.key == Key.DirectionLeft || event.key == Key.DirectionRight
    }
    // When a button or the seek bar holds focus, keys are left to it. The play/pause and seek
    // shortcuts only apply while the root itself is focused.
    if (!rootFocused.value) {
        return false
    }
    if (event.key != Key.DirectionLeft && event.key != Key.DirectionRight) {
        // Confirm on the focused root toggles playback only on the first press and only with the
        // controls already visible.
        if (confirm && firstPress && wasVisible) {
            togglePlayback(
                player, isEnded, isCompleted, positionMs, lastSeekTarget, pendingSeekTarget, lastSeekAt,
                controlsVisible, osdActivity, activeSheet, seekBarFocusRequest
            )
            return true
        }
        return false
    }
    // Each press or auto-repeat moves the preview by 10 seconds. A first press plus five repeats
    // moves it 60 seconds before the key-up commits it.
    if (wasVisible) {
        applyPreviewSeek(
            player, durationMs, pendingSeekTarget, positionMs, controlsVisible, osdActivity, activeSheet,
            seekBarFocusRequest, if (event.key == Key.DirectionLeft) -10000L else 10000L
        )
    }
    return true
}

/**
 * Title block at the top of the controls. It shows the title from vod.origin, a "series · episode"
 * line only for episodes, and a row of metadata chips only when at least one label or genre
 * exists. The rating chip is the only one passed true.
 */
@Composable
fun VodOsdHeader(vod: VodInfo) {
    val colors = MaterialTheme.colorScheme
    Column(Modifier.fillMaxWidth()) {
        Text(
            text = vod.origin.title,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        val episode = vod.episode
        if (episode != null) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = vod.seriesName + " \u00b7 " + episode.title,
                color = colors.onSurfaceVariant,
                fontSize = 16.sp,
                maxLines = 1,
            )
        }
        if (vod.yearLabel != null || vod.ratingLabel != null || vod.runtimeLabel != null || vod.genres.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                vod.yearLabel?.let { MetaChip(it) }
                vod.ratingLabel?.let { MetaChip(it, true) }
                vod.runtimeLabel?.let { MetaChip(it) }
                for (genre in vod.genres) {
                    MetaChip(genre)
                }
            }
        }
    }
}

/**
 * Whole player screen: it creates the player from the controller and keeps all playback and UI
 * state in remembered holders. Its effects load the title, poll the position, save progress, hide
 * the controls and move focus. It lays out video, controls, buffering notice, sheets, error box
 * and poster in one focusable root Box, whose preview key handler drives the remote keys.
 */
@Composable
fun VodPlayerScreen(
    vod: VodInfo,
    onBack: () -> Unit,
    onPlayNext: () -> Unit,
    onNextEpisode: (() -> Unit)? = null,
    onPlaybackError: (suspend (Long) -> Boolean)? = null,
    viewModel: PlayerViewModel = hiltViewModel(),
    controller: LiveTvPlayback = rememberVodPlaybackController(),
) {
    // One player per controller instance. The DisposableEffect below attaches the controller and
    // hands disposal to PlayerReleaser.
    val player = remember(controller) { controller.createPlayer() }
    val view = LocalView.current
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // The title and callbacks are wrapped in updated State so code that runs later, such as loops,
    // listener callbacks and helpers, reads the latest values instead of those from the first
    // composition.
    val currentVod = rememberUpdatedState(vod)
    val currentOnBack = rememberUpdatedState(onBack)
    val currentOnNextEpisode = rememberUpdatedState(onNextEpisode)
    val currentOnPlaybackError = rememberUpdatedState(onPlaybackError)

    // One requester per focus target: the root, the seek bar, each control button and the open
    // sheet. They serve explicit focus moves and the root's up and down routes.
    val rootFocus = remember { FocusRequester() }
    val seekBarFocus = remember { FocusRequester() }
    val playPauseFocus = remember { FocusRequester() }
    val subtitlesFocus = remember { FocusRequester() }
    val audioFocus = remember { FocusRequester() }
    val speedFocus = remember { FocusRequester() }
    val pictureSizeFocus = remember { FocusRequester() }
    val nextEpisodeFocus = remember { FocusRequester() }
    val sheetFocus = remember { FocusRequester() }

    val positionMs = remember { mutableLongStateOf(0L) }
    val durationMs = remember { mutableLongStateOf(0L) }
    val bufferedMs = remember { mutableLongStateOf(0L) }
    val isPlaying = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(true) }
    // Starts at 1, Player.STATE_IDLE, and is handed to PlayerListener. The no-video effect waits
    // for it to reach 3.
    val playbackState = remember { mutableIntStateOf(1) }
    // Stays false until a first frame, or until the no-video timeout gives up waiting. While
    // false, the poster covers the video and the buffering notice cannot appear.
    val firstFrameRendered = remember { mutableStateOf(false) }
    val isEnded = remember { mutableStateOf(false) }
    // isCompleted blocks progress saves for a title already counted as watched. isEnded drives the
    // replay icon and the restart path in togglePlayback.
    val isCompleted = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val resumeOnStart = remember { mutableStateOf(false) }
    val playbackSpeed = remember { mutableFloatStateOf(1.0f) }
    val pictureSize = remember { mutableStateOf(PictureSize.FIT) }
    val audioTracks = remember { mutableStateOf(emptyList<Track>()) }
    val subtitleTracks = remember { mutableStateOf(emptyList<Track>()) }
    // Sheet bookkeeping: the open sheet, where focus returns, and the timestamps and down times
    // that handleKeyEvent and onSeekFinished use to keep one press from both closing a sheet and
    // acting again.
    val activeSheet = remember { mutableStateOf<SheetType?>(null) }
    val focusBeforeSheet = remember { mutableStateOf<FocusRequester?>(null) }
    val restoreFocusAfterSheet = remember { mutableStateOf(false) }
    val sheetClosedAt = remember { mutableLongStateOf(0L) }
    val sheetCloseKeyDownTime = remember { mutableLongStateOf(0L) }
    val confirmDownTime = remember { mutableLongStateOf(0L) }
    val sheetBackDownTime = remember { mutableLongStateOf(0L) }
    val sheetBackClosedAt = remember { mutableLongStateOf(0L) }
    // Both seek targets use -1 for none. pendingSeekTarget is the previewed target not yet
    // committed. lastSeekTarget is the committed one that the poll loop shows until the player
    // reaches it.
    val lastSeekTarget = remember { mutableLongStateOf(-1L) }
    val pendingSeekTarget = remember { mutableLongStateOf(-1L) }
    val lastSeekAt = remember { mutableLongStateOf(0L) }
    // The track-preference flags are reset for every title or retry and handed to PlayerListener.
    val trackPrefsApplied = remember { mutableStateOf(false) }
    val audioChosenByUser = remember { mutableStateOf(false) }
    val subtitleChosenByUser = remember { mutableStateOf(false) }
    val controlsVisible = remember { mutableStateOf(true) }
    // osdActivity and seekBarFocusRequest are counters. Each increment changes the key of the
    // effect that watches it, so that effect restarts even when the same request repeats.
    val osdActivity = remember { mutableIntStateOf(0) }
    val seekBarFocusRequest = remember { mutableIntStateOf(0) }
    val rootFocused = remember { mutableStateOf(false) }
    val seekBarFocused = remember { mutableStateOf(false) }
    // Bumping retryCounter reruns the loading effect for the same title.
    val retryCounter = remember { mutableIntStateOf(0) }
    // Id of the title loaded last, used to save that title's progress when another title takes its
    // place.
    val loadedVodId = remember { mutableStateOf<String?>(null) }

    val episodes = viewModel.episodes.collectAsStateWithLifecycle()
    // The next-episode button shows when the caller supplies onNextEpisode, or when this episode
    // has a known index and the view model's list has an entry after it. getOrNull gives null for
    // the last episode instead of throwing.
    val showNextEpisode = onNextEpisode != null ||
        (vod.episode != null && vod.episodeIndex >= 0 && episodes.value.getOrNull(vod.episodeIndex + 1) != null)

    DisposableEffect(player) {
        controller.attach()
        // Attaches the controller when the player enters composition. PlayerReleaser gets the
        // current title, the completion flag and the view model for the disposal step.
        PlayerReleaser(currentVod, player, isCompleted, viewModel)
    }
    DisposableEffect(view) {
        // Keeps the display awake while this view shows the player. KeepScreenOnReset is the
        // disposal for this view.
        view.keepScreenOn = true
        KeepScreenOnReset(view)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, player) {
        // Forwards start and stop events to onLifecycleEvent. The observer is registered again if
        // the lifecycle owner or the player changes, with LifecycleObserverDisposer as the
        // disposal.
        val observer = LifecycleEventObserver { source, event ->
            onLifecycleEvent(player, resumeOnStart, source, event)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposer(lifecycleOwner, observer)
    }
    DisposableEffect(player) {
        // One listener per player receives the shared holders, so player callbacks write into the
        // same state the UI and the helpers read. PlayerListenerRemover is the disposal.
        val listener = PlayerListener(
            isPlaying, playbackState, isBuffering, isEnded, isCompleted, currentVod, viewModel,
            currentOnNextEpisode, currentOnBack, controlsVisible, osdActivity, activeSheet, seekBarFocusRequest,
            player, firstFrameRendered, audioTracks, subtitleTracks, audioChosenByUser, context,
            subtitleChosenByUser, currentOnPlaybackError, scope, durationMs, lastSeekTarget, positionMs,
            trackPrefsApplied, errorMessage
        )
        player.addListener(listener)
        PlayerListenerRemover(player, listener)
    }

    // Loads the title again whenever the player, the vod value or retryCounter changes. The
    // previous title's progress is saved first, if a different title was loaded and not completed,
    // because the player still holds that title's position here.
    LaunchedEffect(player, vod, retryCounter.intValue) {
        val previousId = loadedVodId.value
        if (previousId != null && previousId != vod.id && !isCompleted.value) {
            saveProgress(viewModel, previousId, player.currentPosition, player.duration)
        }
        // Every per-title flag, position and list is reset so nothing from the last title or a
        // failed attempt carries over. positionMs starts at the resume point, so the bar shows it
        // before the player reports any position.
        isCompleted.value = false
        isEnded.value = false
        errorMessage.value = null
        firstFrameRendered.value = false
        audioChosenByUser.value = false
        subtitleChosenByUser.value = false
        lastSeekTarget.longValue = -1L
        pendingSeekTarget.longValue = -1L
        trackPrefsApplied.value = false
        loadedVodId.value = vod.id
        positionMs.longValue = vod.startPositionMs.coerceAtLeast(0L)
        durationMs.longValue = 0L
        bufferedMs.longValue = 0L
        isBuffering.value = true
        audioTracks.value = emptyList()
        subtitleTracks.value = emptyList()
        activeSheet.value = null
        val url = vod.streamUrl
        // A missing or blank URL sets the fixed no-stream message, which handleKeyEvent and the
        // error box compare against to refuse retries. firstFrameRendered is set because no frame
        // will ever arrive for this attempt.
        if (url.isNullOrBlank()) {
            errorMessage.value = "This title has no stream"
            isBuffering.value = false
            firstFrameRendered.value = true
            return@LaunchedEffect
        }
        Log.d("VodSeek", "open start=" + vod.startPositionMs + " url=" + url.substringBefore('?'))
        // Matroska URLs are probed for byte patches with a five-second limit. A timeout gives
        // null, and the stream is opened without patches.
        val patches = if (EbmlStreamProbe.isMatroskaUrl(url)) {
            withTimeoutOrNull(5000L) { probePage(url, vod) }
        } else {
            null
        }
        Log.d("VodSeek", "seekhead patches=" + (patches?.size ?: 0))
        player.setMediaSource(buildMediaSource(url, vod.headers, controller, patches))
        // The seek to the resume point is issued before prepare, so loading begins at that
        // position.
        if (vod.startPositionMs > 0L) {
            player.seekTo(vod.startPositionMs)
        }
        player.prepare()
        player.playWhenReady = true
        player.play()
        // The current speed is applied again, so a speed chosen earlier carries over to a new
        // title or a retry.
        setPlaybackSpeed(player, playbackSpeed, playbackSpeed.floatValue)
    }

    // Streams without video never render a frame; stop waiting for one.
    LaunchedEffect(playbackState.intValue, firstFrameRendered.value) {
        // Runs only in state 3, Player.STATE_READY, before a first frame. After 1.2 s, a video
        // width of 0 is taken as a stream without video. The effect is keyed on both values, so
        // leaving READY or getting a frame cancels the wait.
        if (playbackState.intValue != 3 || firstFrameRendered.value) return@LaunchedEffect
        delay(1200L)
        if (player.videoSize.width == 0) {
            firstFrameRendered.value = true
        }
    }

    // The first frame, or the no-video timeout, reveals the controls and asks for seek-bar focus
    // if they were hidden.
    LaunchedEffect(firstFrameRendered.value) {
        if (firstFrameRendered.value) {
            markAsShown(controlsVisible, osdActivity, activeSheet, seekBarFocusRequest, true)
        }
    }

    // Position poll every 500 ms. It copies duration, buffered position and isPlaying from the
    // player and finishes an episode once it is within two seconds of its end.
    LaunchedEffect(player) {
        while (true) {
            val position = player.currentPosition.coerceAtLeast(0L)
            val target = lastSeekTarget.longValue
            // After a seek the player may still report the old position for a while.
            val settling = target >= 0L &&
                SystemClock.elapsedRealtime() - lastSeekAt.longValue < getSeekDelayValue(player) &&
                abs(position - target) > 1500L
            // The shown position follows the player only when no preview is pending and no
            // committed seek is settling, and only then is lastSeekTarget cleared. Example: a
            // commit to 600,000 while the player in READY reports 12,000 is a gap of 588,000, more
            // than 1500, so the target stays on screen for up to 1000 ms or until the player gets
            // within 1500 ms of it.
            if (pendingSeekTarget.longValue < 0L && !settling) {
                lastSeekTarget.longValue = -1L
                positionMs.longValue = position
            }
            val duration = player.duration
            // Unknown or non-positive durations are stored as 0, which the time readout shows as
            // --:--.
            durationMs.longValue = if (duration > 0L) duration else 0L
            bufferedMs.longValue = player.bufferedPosition.coerceAtLeast(0L)
            isPlaying.value = player.isPlaying
            // Only episodes are finished from this loop, and not while an error is shown. A film
            // is not ended here.
            if (!isEnded.value && !isCompleted.value && errorMessage.value == null &&
                currentVod.value.episode != null && isNearEnd(player, durationMs, lastSeekTarget, positionMs)
            ) {
                resumeAfterPreview(
                    currentVod, viewModel, currentOnNextEpisode, currentOnBack, isEnded, isCompleted,
                    controlsVisible, osdActivity, activeSheet, seekBarFocusRequest
                )
            }
            delay(500L)
        }
    }

    // Progress autosave: first after five seconds, then every five seconds. It saves only while
    // the title is not completed and shows no error, and only with a positive position while
    // playing or in state 3 (READY).
    LaunchedEffect(player) {
        delay(5000L)
        while (true) {
            if (!isCompleted.value && errorMessage.value == null) {
                val position = player.currentPosition
                if (position > 0L && (player.isPlaying || player.playbackState == 3)) {
                    saveProgress(viewModel, currentVod.value.id, position, player.duration)
                }
            }
            delay(5000L)
        }
    }

    // Hide the controls after five seconds without activity.
    LaunchedEffect(osdActivity.intValue, controlsVisible.value, activeSheet.value) {
        // The timer does not run while the controls are hidden or a sheet is open. It is keyed on
        // osdActivity, so every markAsShown restarts the five seconds.
        if (!controlsVisible.value || activeSheet.value != null) return@LaunchedEffect
        delay(5000L)
        // Focus moves back to the root before the controls fade, so it does not stay on a button
        // that disappears.
        runCatching { rootFocus.requestFocus() }
        seekBarFocused.value = false
        controlsVisible.value = false
    }

    LaunchedEffect(seekBarFocusRequest.intValue) {
        // 0 is the starting value, so nothing happens on first composition.
        if (seekBarFocusRequest.intValue == 0) return@LaunchedEffect
        // Tries up to three times, 60 ms apart, to focus the seek bar, which may not be composed
        // yet right after the controls appear. It stops if the controls hide, a sheet opens or an
        // error shows.
        repeat(3) {
            delay(60L)
            if (!controlsVisible.value || activeSheet.value != null || errorMessage.value != null) {
                return@LaunchedEffect
            }
            if (runCatching { seekBarFocus.requestFocus() }.isSuccess) {
                return@LaunchedEffect
            }
        }
    }

    // Focus follows the sheet. When a sheet closes, focus is restored only if resetPlaybackState
    // opened it, and the flag is used up once.
    LaunchedEffect(activeSheet.value) {
        val sheet = activeSheet.value
        if (sheet == null) {
            if (!restoreFocusAfterSheet.value) return@LaunchedEffect
            restoreFocusAfterSheet.value = false
            val target = focusBeforeSheet.value ?: rootFocus
            // After 160 ms, the remembered button gets up to four tries at 50 ms intervals, and
            // the root is the fallback. The effect stops if another sheet opens meanwhile.
            delay(160L)
            repeat(4) {
                delay(50L)
                if (activeSheet.value != null) {
                    return@LaunchedEffect
                }
                if (runCatching { target.requestFocus() }.isSuccess) {
                    return@LaunchedEffect
                }
            }
            if (activeSheet.value == null) {
                runCatching { rootFocus.requestFocus() }
            }
            return@LaunchedEffect
        }
        // On open, the sheet gets up to three focus tries at 60 ms intervals. The effect stops
        // once a different sheet is showing.
        repeat(3) {
            delay(60L)
            if (activeSheet.value != sheet) {
                return@LaunchedEffect
            }
            if (runCatching { sheetFocus.requestFocus() }.isSuccess) {
                return@LaunchedEffect
            }
        }
    }

    // An error hides the controls, so focus goes to the root, where handleKeyEvent treats confirm
    // as a retry.
    LaunchedEffect(errorMessage.value) {
        if (errorMessage.value == null) return@LaunchedEffect
        delay(80L)
        runCatching { rootFocus.requestFocus() }
    }

    // Initial focus after 120 ms goes to the seek bar when the controls are visible and no sheet
    // or error is showing; otherwise it goes to the root.
    LaunchedEffect(Unit) {
        delay(120L)
        if (errorMessage.value == null && activeSheet.value == null && controlsVisible.value) {
            if (runCatching { seekBarFocus.requestFocus() }.isSuccess) {
                return@LaunchedEffect
            }
        }
        runCatching { rootFocus.requestFocus() }
    }

    // System Back that the key handler did not consume ends up here.
    BackHandler(enabled = true) {
        onSeekFinished(
            currentVod, player, onBack, activeSheet, sheetBackDownTime, sheetBackClosedAt, sheetClosedAt,
            confirmDownTime, sheetCloseKeyDownTime, controlsVisible, osdActivity, seekBarFocusRequest,
            isCompleted, viewModel
        )
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocus)
            .focusProperties {
                // With the controls showing, up from the root leads to the seek bar and down to
                // the play button. With them hidden, no route is set.
                if (controlsVisible.value) {
                    up = seekBarFocus
                    down = playPauseFocus
                }
            }
            .onFocusChanged { rootFocused.value = it.isFocused }
            .onPreviewKeyEvent { event ->
                handleKeyEvent(
                    confirmDownTime, sheetClosedAt, sheetCloseKeyDownTime, activeSheet, sheetBackDownTime,
                    sheetBackClosedAt, controlsVisible, osdActivity, seekBarFocusRequest, pendingSeekTarget,
                    player, positionMs, lastSeekTarget, lastSeekAt, durationMs, currentVod, viewModel,
                    currentOnNextEpisode, currentOnBack, isEnded, isCompleted, errorMessage, retryCounter,
                    rootFocused, event
                )
            }
            .focusable()
    ) {
        // Video fills the screen behind everything else, and the picture-size choice becomes its
        // content scale.
        VideoSurface(player, Modifier.fillMaxSize(), true, contentScale = pictureSize.value.contentScale)

        // The controls stay hidden while an error is shown, even if controlsVisible is true.
        AnimatedVisibility(
            visible = controlsVisible.value && errorMessage.value == null,
            enter = fadeIn(tween(140)),
            exit = fadeOut(tween(220)),
        ) {
            Box(Modifier.fillMaxSize()) {
                Column(
                    Modifier
                        .align(Alignment.TopStart)
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Black.copy(alpha = 0.88f),
                                    Color.Black.copy(alpha = 0.55f),
                                    Color.Transparent,
                                )
                            )
                        )
                        .padding(start = 56.dp, top = 34.dp, end = 56.dp, bottom = 44.dp)
                ) {
                    VodOsdHeader(vod)
                }
                Column(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Transparent,
                                    Color.Black.copy(alpha = 0.78f),
                                    Color.Black.copy(alpha = 0.96f),
                                )
                            )
                        )
                        .padding(start = 56.dp, top = 72.dp, end = 56.dp, bottom = 28.dp)
                ) {
                    // The bar shows positionMs, which during a preview or a settling seek is the
                    // target rather than the player position. Its callbacks reuse the same
                    // preview, commit and toggle helpers as the remote keys.
                    VodSeekBar(
                        positionMs.longValue,
                        durationMs.longValue,
                        bufferedMs.longValue,
                        seekBarFocused.value,
                        { delta ->
                            applyPreviewSeek(
                                player, durationMs, pendingSeekTarget, positionMs, controlsVisible,
                                osdActivity, activeSheet, seekBarFocusRequest, delta
                            )
                        },
                        {
                            commitVodSeek(
                                player, pendingSeekTarget, positionMs, lastSeekTarget, lastSeekAt, durationMs,
                                controlsVisible, osdActivity, activeSheet, seekBarFocusRequest, currentVod,
                                viewModel, currentOnNextEpisode, currentOnBack, isEnded, isCompleted
                            )
                        },
                        {
                            togglePlayback(
                                player, isEnded, isCompleted, positionMs, lastSeekTarget, pendingSeekTarget,
                                lastSeekAt, controlsVisible, osdActivity, activeSheet, seekBarFocusRequest
                            )
                        },
                        Modifier
                            .fillMaxWidth()
                            .focusRequester(seekBarFocus)
                            .focusProperties {
                                // Up from the seek bar uses the default focus search, and down
                                // goes to the play button.
                                up = FocusRequester.Default
                                down = playPauseFocus
                            }
                            .onFocusChanged { seekBarFocused.value = it.isFocused },
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Replay takes priority over pause so an ended title offers a restart,
                            // which the same toggle then performs through resetPlayer.
                            val playIcon = when {
                                isEnded.value -> Icons.Filled.Replay
                                isPlaying.value -> Icons.Filled.Pause
                                else -> Icons.Filled.PlayArrow
                            }
                            OsdButton(
                                if (isPlaying.value) "Pause" else "Play",
                                {
                                    togglePlayback(
                                        player, isEnded, isCompleted, positionMs, lastSeekTarget,
                                        pendingSeekTarget, lastSeekAt, controlsVisible, osdActivity,
                                        activeSheet, seekBarFocusRequest
                                    )
                                },
                                playPauseFocus,
                                playIcon,
                                null,
                                seekBarFocus,
                                rootFocus,
                            )
                            // The subtitle button appears with any subtitle track, but the audio
                            // button only with two or more audio tracks.
                            if (subtitleTracks.value.isNotEmpty()) {
                                OsdButton(
                                    "Subtitles",
                                    {
                                        resetPlaybackState(
                                            focusBeforeSheet, restoreFocusAfterSheet, sheetBackDownTime,
                                            sheetBackClosedAt, activeSheet, controlsVisible, osdActivity,
                                            seekBarFocusRequest, SheetType.SUBTITLES, subtitlesFocus
                                        )
                                    },
                                    subtitlesFocus,
                                    Icons.Filled.Subtitles,
                                    null,
                                    seekBarFocus,
                                    rootFocus,
                                )
                            }
                            if (audioTracks.value.size > 1) {
                                OsdButton(
                                    "Audio tracks",
                                    {
                                        resetPlaybackState(
                                            focusBeforeSheet, restoreFocusAfterSheet, sheetBackDownTime,
                                            sheetBackClosedAt, activeSheet, controlsVisible, osdActivity,
                                            seekBarFocusRequest, SheetType.AUDIO, audioFocus
                                        )
                                    },
                                    audioFocus,
                                    Icons.Filled.Audiotrack,
                                    null,
                                    seekBarFocus,
                                    rootFocus,
                                )
                            }
                            OsdButton(
                                "Playback speed " + formatSpeed(playbackSpeed.floatValue),
                                {
                                    resetPlaybackState(
                                        focusBeforeSheet, restoreFocusAfterSheet, sheetBackDownTime,
                                        sheetBackClosedAt, activeSheet, controlsVisible, osdActivity,
                                        seekBarFocusRequest, SheetType.SPEED, speedFocus
                                    )
                                },
                                speedFocus,
                                null,
                                formatSpeed(playbackSpeed.floatValue),
                                seekBarFocus,
                                rootFocus,
                            )
                            // Picture size switches with next() on each press and opens no sheet.
                            OsdButton(
                                "Picture size " + pictureSize.value.label,
                                { pictureSize.value = pictureSize.value.next() },
                                pictureSizeFocus,
                                null,
                                pictureSize.value.label,
                                seekBarFocus,
                                rootFocus,
                            )
                            if (showNextEpisode) {
                                OsdButton(
                                    "Next episode",
                                    { invokeFirstOrSecond(onNextEpisode, onPlayNext) },
                                    nextEpisodeFocus,
                                    Icons.Filled.SkipNext,
                                    null,
                                    seekBarFocus,
                                    rootFocus,
                                )
                            }
                        }
                        Spacer(Modifier.weight(1f))
                        Column(horizontalAlignment = Alignment.End) {
                            // The readout shows positionMs, so it follows a seek preview as well.
                            val durationText = if (durationMs.longValue > 0L) {
                                MediaTagParser.formatDuration(durationMs.longValue)
                            } else {
                                "--:--"
                            }
                            Text(
                                text = MediaTagParser.formatDuration(positionMs.longValue) + " / " + durationText,
                                color = colors.onSurface,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            }
        }

        // The buffering notice needs a first frame, no error and no end. The condition goes to
        // rememberDelayedTrue with a 500 ms delay.
        val showBuffering = rememberDelayedTrue(
            isBuffering.value && firstFrameRendered.value && errorMessage.value == null && !isEnded.value,
            500L,
        )
        if (showBuffering) {
            Row(
                Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color.Black.copy(alpha = 0.62f))
                    .padding(horizontal = 16.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = colors.primary,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(10.dp))
                Text(text = "Buffering\u2026", fontSize = 14.sp)
            }
        }

        val sheet = activeSheet.value
        // An open sheet dims the screen and shows a track list for the sheet's trackKind, or the
        // speed sheet when it has no track kind.
        if (sheet != null) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.62f)))
            val panelModifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 56.dp, bottom = 40.dp)
            val kind = sheet.trackKind
            if (kind != null) {
                // The sheet is given the list for its kind. A choice goes through onTrackSelected,
                // which closes the sheet and guards against the confirm press that made the
                // choice.
                val tracks = if (kind == TrackKind.AUDIO) audioTracks.value else subtitleTracks.value
                TrackSheet(
                    kind,
                    tracks,
                    { track ->
                        onTrackSelected(
                            kind, player, context, audioChosenByUser, subtitleChosenByUser, audioTracks,
                            subtitleTracks, activeSheet, sheetClosedAt, confirmDownTime, sheetCloseKeyDownTime,
                            controlsVisible, osdActivity, seekBarFocusRequest, track
                        )
                    },
                    sheetFocus,
                    panelModifier,
                )
            } else {
                SpeedSheet(
                    playbackSpeed.floatValue,
                    { speed ->
                        applySpeedFromSlider(
                            player, playbackSpeed, activeSheet, sheetClosedAt, confirmDownTime,
                            sheetCloseKeyDownTime, controlsVisible, osdActivity, seekBarFocusRequest, speed
                        )
                    },
                    sheetFocus,
                    panelModifier,
                )
            }
        }

        val error = errorMessage.value
        if (error != null) {
            // The no-stream message is matched by its exact text. The box then tells the user to
            // go back instead of offering a retry.
            val noStream = error == "This title has no stream"
            Column(
                Modifier
                    .align(Alignment.Center)
                    .widthIn(max = 640.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.Black.copy(alpha = 0.82f))
                    .padding(horizontal = 28.dp, vertical = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "Can't play this title",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = error,
                    color = colors.onSurfaceVariant,
                    fontSize = 14.sp,
                    maxLines = 3,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = if (noStream) "Back to close" else "Press OK to try again",
                    color = colors.outline,
                    fontSize = 13.sp,
                )
            }
        }

        // The poster covers the video until a first frame or the no-video timeout, and it goes
        // away as soon as an error shows.
        VodPosterOverlay(
            vod,
            !firstFrameRendered.value && errorMessage.value == null,
            Modifier.fillMaxSize(),
        )
    }
}
