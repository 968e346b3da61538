package unnamed

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The live player screen's own steps that PlayerKeyListener runs, over the states LivePlayerScreen
// keeps. Each takes the states it reads or sets, as the listener hands them over.

internal fun isLocked(flag: MutableState<Boolean>) = flag.value
internal fun isDialogOpen(flag: MutableState<Boolean>) = flag.value
internal fun isDebounced(flag: MutableState<Boolean>) = flag.value
internal fun setDebounced(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun isLoaded(flag: MutableState<Boolean>) = flag.value
internal fun isMuted(flag: MutableState<Boolean>) = flag.value
internal fun setMuted(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun isVisible(flag: MutableState<Boolean>) = flag.value
internal fun setVisible(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun setAutoHide(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun isSleeping(flag: MutableState<Boolean>) = flag.value
internal fun setSleeping(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun isLoading(flag: MutableState<Boolean>) = flag.value
internal fun setLoading(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun isSheetOpen(flag: MutableState<Boolean>) = flag.value
internal fun setSheetOpen(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun setOverride(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun selectedTypeOf(state: MutableState<StreamInfoKind>) = state.value
internal fun digitsOf(state: MutableState<String>) = state.value
internal fun setDigits(state: MutableState<String>, value: String) { state.value = value }
internal fun pendingItemKey(state: MutableState<String?>) = state.value
internal fun itemList(state: MutableState<List<Channel>>) = state.value
internal fun setLastTapTime(state: MutableLongState, value: Long) { state.longValue = value }
internal fun lastSwitchTimeOf(state: MutableLongState) = state.longValue
internal fun selectedIndexOf(state: MutableIntState) = state.intValue
internal fun rowIndexOf(state: MutableIntState) = state.intValue
internal fun trackIndexOf(state: MutableIntState) = state.intValue
internal fun setTrackIndex(state: MutableIntState, value: Int) { state.intValue = value }
internal fun stateOf(state: State<LivePlaybackStatus>) = state.value
internal fun infoStateOf(state: State<UiState>) = state.value
internal fun holderStateOf(state: State<Boolean>) = state.value

/** True for a key pressed before [since], when the player was not there yet to take it. */
internal fun elapsed(downTime: Long, since: Long) = downTime < since

/** Focus moves to [requester] once its panel is on screen; a panel not shown yet takes none. */
private fun CoroutineScope.focus(requester: FocusRequester) = launch { runCatching { requester.requestFocus() } }

/** Closes the channel list panel and gives the keys back to the player. */
internal fun renderSideSheet(
    playerState: PlayerState, loadedFlag: MutableState<Boolean>, muteFlag: MutableState<Boolean>,
    autoHideFlag: MutableState<Boolean>, visibleFlag: MutableState<Boolean>, scope: CoroutineScope,
    debounceFlag: MutableState<Boolean>, sleepFlag: MutableState<Boolean>, dialogOpen: MutableState<Boolean>,
    selectedType: MutableState<StreamInfoKind>, actions: FocusRequester,
) {
    loadedFlag.value = false
    muteFlag.value = false
    autoHideFlag.value = false
    visibleFlag.value = false
    scope.focus(actions)
}

/** Shows the OSD header, or hides it when it shows; the recent-channel selection and the seek sheet close. */
internal fun renderHeader(
    playerState: PlayerState, selectedIndex: MutableIntState, sheetOpen: MutableState<Boolean>,
    debounceFlag: MutableState<Boolean>, loadedFlag: MutableState<Boolean>, sleepFlag: MutableState<Boolean>,
    dialogOpen: MutableState<Boolean>, selectedType: MutableState<StreamInfoKind>, actions: FocusRequester,
) {
    playerState.mode = if (playerState.isHeaderMode()) PlayerState.Mode.CLEAN else PlayerState.Mode.HEADER
    selectedIndex.intValue = -1
    sheetOpen.value = false
}

/** Opens the side sheet (sleepFlag), closing every other layer; the sheet then owns the keys. */
internal fun resetPlayback(
    playerState: PlayerState, selectedIndex: MutableIntState, debounceFlag: MutableState<Boolean>,
    loadedFlag: MutableState<Boolean>, sleepFlag: MutableState<Boolean>, dialogOpen: MutableState<Boolean>,
    selectedType: MutableState<StreamInfoKind>, actions: FocusRequester,
) {
    playerState.mode = PlayerState.Mode.CLEAN
    selectedIndex.intValue = -1
    debounceFlag.value = false
    loadedFlag.value = false
    dialogOpen.value = false
    selectedType.value = StreamInfoKind.NONE
    sleepFlag.value = true
}

/** The side sheet closed: the keys come back to the player. */
internal fun runPendingAction(
    scope: CoroutineScope, debounceFlag: MutableState<Boolean>, loadedFlag: MutableState<Boolean>,
    sleepFlag: MutableState<Boolean>, dialogOpen: MutableState<Boolean>, selectedType: MutableState<StreamInfoKind>,
    actions: FocusRequester,
) {
    scope.focus(actions)
}

/** Leaves the recent-channel selection. */
internal fun renderControls(
    selectedIndex: MutableIntState, debounceFlag: MutableState<Boolean>, loadedFlag: MutableState<Boolean>,
    sleepFlag: MutableState<Boolean>, dialogOpen: MutableState<Boolean>, selectedType: MutableState<StreamInfoKind>,
    actions: FocusRequester,
) {
    selectedIndex.intValue = -1
}

/** Shows the OSD's details. */
internal fun updateTransform(
    playerState: PlayerState, timeMs: Long, selectedIndex: MutableIntState, rowIndex: MutableIntState,
    trackIndex: MutableIntState, sheetOpen: MutableState<Boolean>, debounceFlag: MutableState<Boolean>,
    loadedFlag: MutableState<Boolean>, sleepFlag: MutableState<Boolean>, dialogOpen: MutableState<Boolean>,
    selectedType: MutableState<StreamInfoKind>, actions: FocusRequester,
) {
    playerState.showInfo()
    playerState.resetTimeoutAndBump(timeMs)
}

/** Opens the zapper, moving as [mode] says. */
internal fun updateChannelPanel(
    playerState: PlayerState, selectedIndex: MutableIntState, debounceFlag: MutableState<Boolean>,
    loadedFlag: MutableState<Boolean>, sleepFlag: MutableState<Boolean>, dialogOpen: MutableState<Boolean>,
    selectedType: MutableState<StreamInfoKind>, actions: FocusRequester, transportVisible: MutableState<Boolean>,
    autoHideFlag: MutableState<Boolean>, muteFlag: MutableState<Boolean>, pendingFlag: MutableState<String?>,
    visibleFlag: MutableState<Boolean>, setupFlag: MutableState<Boolean>, mode: ZapperMode,
) {
    playerState.zapperMode = mode
    playerState.mode = PlayerState.Mode.ZAPPER
    selectedIndex.intValue = -1
}

/** Shows the transport bar with play/pause chosen. */
internal fun showTransportBar(playerState: PlayerState, timeMs: Long, trackIndex: MutableIntState, sheetOpen: MutableState<Boolean>) {
    playerState.mode = PlayerState.Mode.STREAM
    trackIndex.intValue = 1
    sheetOpen.value = false
    playerState.resetTimeoutAndBump(timeMs)
}

/** Selects [index] of the recent channels; the index is kept as given. */
internal fun renderList(
    channelList: List<String>, playerState: PlayerState, timeMs: Long, scope: CoroutineScope,
    selectedIndex: MutableIntState, sheetFlag: MutableState<Boolean>, sheetItems: List<Any?>, index: Int,
) {
    playerState.mode = PlayerState.Mode.LIST
    selectedIndex.intValue = index
    sheetFlag.value = true
    playerState.resetTimeoutAndBump(timeMs)
}

/** OK on the OSD: the recent channels, from the first. The switch time keeps this press from choosing one. */
internal fun forwardPlayerControls(
    playerState: PlayerState, timeMs: Long, scope: CoroutineScope, lastSwitchTime: MutableLongState,
    selectedIndex: MutableIntState, sheetFlag: MutableState<Boolean>, sheetItems: List<Any?>,
) {
    lastSwitchTime.longValue = System.currentTimeMillis()
    playerState.mode = PlayerState.Mode.LIST
    selectedIndex.intValue = 0
    sheetFlag.value = true
    playerState.resetTimeoutAndBump(timeMs)
}

/** Plays the recent channel [key] and shows the OSD over it. */
internal fun launchPlayerAction(
    provider: CandidateProvider, onMenu: () -> Unit, focusedItem: Channel?, playerState: PlayerState, timeMs: Long,
    streamState: State<Long?>, streamFlag: MutableState<Boolean>, streamTime: MutableLongState,
    streamIndex: MutableIntState, selectedIndex: MutableIntState, sheetOpen: MutableState<Boolean>,
    debounceFlag: MutableState<Boolean>, loadedFlag: MutableState<Boolean>, sleepFlag: MutableState<Boolean>,
    dialogOpen: MutableState<Boolean>, selectedType: MutableState<StreamInfoKind>, actions: FocusRequester,
    transportVisible: MutableState<Boolean>, autoHideFlag: MutableState<Boolean>, muteFlag: MutableState<Boolean>,
    pendingFlag: MutableState<String?>, visibleFlag: MutableState<Boolean>, setupFlag: MutableState<Boolean>,
    bufferedFlag: MutableState<Boolean>, context: Context, infoFlag: MutableState<Boolean>,
    playbackState: State<LivePlaybackStatus>, key: String,
) {
    provider.selectProgram(key, null)
    selectedIndex.intValue = -1
    playerState.showOverlay(timeMs)
}

/** Plays row [row] of the playing channel's streams (0 is its own). */
internal fun launchTrackSwitch(
    onRowSelect: () -> Unit, streamList: List<Any?>, playerState: PlayerState, selectedIndex: MutableIntState,
    sheetOpen: MutableState<Boolean>, debounceFlag: MutableState<Boolean>, loadedFlag: MutableState<Boolean>,
    sleepFlag: MutableState<Boolean>, dialogOpen: MutableState<Boolean>, selectedType: MutableState<StreamInfoKind>,
    actions: FocusRequester, provider: CandidateProvider, timeMs: Long, playbackState: State<LivePlaybackStatus>,
    row: Int,
) {
    val channel = provider.findChannel(stateOf(playbackState).currentId) ?: return
    provider.selectStream(channel, row)
    playerState.mode = PlayerState.Mode.CLEAN
    onRowSelect()
}

/** Moves the chosen stream row by [delta], within the list. */
internal fun updateList(streamList: List<Any?>, rowIndex: MutableIntState, delta: Int) {
    rowIndex.intValue = (rowIndex.intValue + delta).coerceIn(0, maxOf(0, streamList.lastIndex))
}

/** Zaps [offset] channels from the playing one, as the zap settings order them. */
internal fun applyStateChange(provider: CandidateProvider, playbackState: State<LivePlaybackStatus>, offset: Int) {
    val current = stateOf(playbackState).currentId ?: return
    provider.adjacentChannel(current, offset)?.let { provider.selectProgram(it.id, null) }
}

/** Seeks the archive programme by [deltaMs] from where it plays. */
internal fun applyPlayback(
    provider: CandidateProvider, playbackState: State<LivePlaybackStatus>, streamTime: MutableLongState,
    infoFlag: MutableState<Boolean>, deltaMs: Long,
) {
    val position = provider.catchupPositionMs() ?: return
    streamTime.longValue = (position + deltaMs).coerceAtLeast(0L)
    infoFlag.value = true
    provider.seekTo(streamTime.longValue)
}

/**
 * Left or right in the archive: each press, held repeats too, moves the seek target 10 s; the
 * host seeks once the key rests (streamFlag).
 */
internal fun restartStream(
    playerState: PlayerState, timeMs: Long, streamState: State<Long?>, streamFlag: MutableState<Boolean>,
    streamTime: MutableLongState, streamIndex: MutableIntState, forward: Boolean, repeatCount: Int,
) {
    val base = if (streamFlag.value) streamTime.longValue else streamState.value ?: return
    streamTime.longValue = (base + if (forward) 10_000L else -10_000L).coerceAtLeast(0L)
    streamIndex.intValue = if (repeatCount == 0) 1 else streamIndex.intValue + 1
    streamFlag.value = true
    playerState.showOverlay(timeMs)
}

/** Runs the transport bar's button [selectedKey] (see [TransportKeys]). */
internal fun updateStreamUrl(
    provider: CandidateProvider, focusedItem: Channel?, playbackState: State<LivePlaybackStatus>,
    streamTime: MutableLongState, infoFlag: MutableState<Boolean>, selectedKey: String,
) {
    when (selectedKey) {
        "seekBack" -> applyPlayback(provider, playbackState, streamTime, infoFlag, -10000L)
        "seekForward" -> applyPlayback(provider, playbackState, streamTime, infoFlag, 10000L)
        "playPause" -> provider.monitor.player?.let { if (it.isPlaying) it.pause() else it.play() }
        "favourite" -> focusedItem?.let { provider.toggleFavourite(it) }
    }
}

/** OK on a channel of the channel list panel plays it, unless it plays already. */
internal fun runPlaybackSetup(
    provider: CandidateProvider, playbackState: State<LivePlaybackStatus>, setupFlag: MutableState<Boolean>,
    target: Channel,
) {
    if (target.id != stateOf(playbackState).currentId) provider.selectProgram(target.id, null)
}

/** Shows the channel list panel's channels, scrolled to the pending or the playing one, and focuses them. */
internal fun showSideSheetItems(
    scope: CoroutineScope, pendingFlag: MutableState<String?>, playbackState: State<LivePlaybackStatus>,
    itemListState: MutableState<List<Channel>>, autoHideFlag: MutableState<Boolean>,
    visibleFlag: MutableState<Boolean>, scrollController: LazyListState, sheetActions: FocusRequester,
) {
    visibleFlag.value = true
    val key = pendingItemKey(pendingFlag) ?: stateOf(playbackState).currentId
    val index = itemList(itemListState).indexOfFirst { it.id == key }.coerceAtLeast(0)
    scope.launch {
        scrollController.scrollToItem(index)
        runCatching { sheetActions.requestFocus() }
    }
}

/** From the panel's groups to its channels, which then hide by themselves. */
internal fun updatePlaybackMuteState(
    muteFlag: MutableState<Boolean>, scope: CoroutineScope, pendingFlag: MutableState<String?>,
    playbackState: State<LivePlaybackStatus>, itemListState: MutableState<List<Channel>>,
    autoHideFlag: MutableState<Boolean>, visibleFlag: MutableState<Boolean>, scrollController: LazyListState,
    sheetActions: FocusRequester,
) {
    muteFlag.value = false
    autoHideFlag.value = true
    showSideSheetItems(scope, pendingFlag, playbackState, itemListState, autoHideFlag, visibleFlag, scrollController, sheetActions)
}

/**
 * At an end of the channel list panel: when the list tunes as it moves ([tuneOnMove]) the next
 * channel that way plays; false leaves the move to wrap.
 */
internal fun tryDirectPlay(
    screenController: ScreenController, scope: CoroutineScope, tuneOnMove: MutableState<Boolean>,
    playbackInfo: State<UiState>, provider: CandidateProvider, itemListState: MutableState<List<Channel>>,
    actionRouter: FocusManager, direction: FocusDirection,
): Boolean {
    if (!tuneOnMove.value) return false
    val current = provider.monitor.currentChannel.value ?: return false
    val next = provider.adjacentChannel(current.id, if (direction == FocusDirection.Up) -1 else 1) ?: return false
    provider.selectProgram(next.id, null)
    return true
}

/** Runs [override], the action a key resolved to over the playing channel. */
internal fun bindPlayerState(
    onRowSelect: () -> Unit, playerState: PlayerState, onAction: () -> Unit, timeMs: Long,
    provider: CandidateProvider, onFallback: () -> Unit, scope: CoroutineScope, focusedItem: Channel?,
    onMenu: () -> Unit, lastSwitchTime: MutableLongState, selectedIndex: MutableIntState,
    sheetFlag: MutableState<Boolean>, sheetItems: List<Any?>, rowIndex: MutableIntState, trackIndex: MutableIntState,
    sheetOpen: MutableState<Boolean>, debounceFlag: MutableState<Boolean>, loadedFlag: MutableState<Boolean>,
    sleepFlag: MutableState<Boolean>, dialogOpen: MutableState<Boolean>, selectedType: MutableState<StreamInfoKind>,
    actions: FocusRequester, context: Context, infoFlag: MutableState<Boolean>,
    playbackState: State<LivePlaybackStatus>, transportVisible: MutableState<Boolean>,
    autoHideFlag: MutableState<Boolean>, muteFlag: MutableState<Boolean>, pendingFlag: MutableState<String?>,
    visibleFlag: MutableState<Boolean>, setupFlag: MutableState<Boolean>, holder: State<Boolean>,
    resumeActions: FocusRequester, bufferedFlag: MutableState<Boolean>, override: ValueOverride,
) {
    when (override) {
        ValueOverride.CHANNEL_UP -> applyStateChange(provider, playbackState, 1)
        ValueOverride.CHANNEL_DOWN -> applyStateChange(provider, playbackState, -1)
        ValueOverride.SHOW_INFO -> playerState.showOverlay(timeMs)
        ValueOverride.OPEN_CHANNEL_LIST, ValueOverride.OPEN_GROUP_LIST -> {
            // The group list is the panel with its group column focused.
            pendingFlag.value = null
            muteFlag.value = override == ValueOverride.OPEN_GROUP_LIST
            visibleFlag.value = true
            loadedFlag.value = true
        }
        ValueOverride.TOGGLE_FAVORITE -> focusedItem?.let { provider.toggleFavourite(it) }
        ValueOverride.OPEN_SEARCH -> onAction()
        // Multiview takes the channel through the listener's override flag.
        ValueOverride.ADD_TO_MULTIVIEW, ValueOverride.NONE -> Unit
    }
}
