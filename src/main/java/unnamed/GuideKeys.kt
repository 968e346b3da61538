package unnamed

import android.os.SystemClock
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import dev.iamdeepak.openstrm.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The guide screen's states and steps that KeyHandler and GuideKeyEventHandler call. Each step
// takes the states its callers hand over, in their order; one the guide has no use for stays in
// the list as Any?, so the calls stay as they are.

/**
 * What the guide's keys ([KeyHandler] on the channel list, [GuideKeyEventHandler] on the whole
 * guide) read and set; LiveTvGuideScreen keeps one and shows what it holds.
 */
class GuideKeyState {
    val dispatcher = KeyDispatcher()

    /** Reorder mode: the channel that moves, null when the mode is off; [order] is the list as it stands. */
    val movingId = mutableStateOf<String?>(null)
    val order = mutableStateOf<List<Channel>>(emptyList())

    /** The order just committed, shown until the stored one comes back. */
    val committed = mutableStateOf<List<Channel>>(emptyList())

    /** Favourites edit mode, and the favourites as the edit stands. */
    val editingFavourites = mutableStateOf(false)
    val favourites = mutableStateOf<Set<String>>(emptySet())

    /** The focused row of the channel list, and the channel (and its group) the list focuses. */
    val index = mutableIntStateOf(0)
    val focusId = mutableStateOf<String?>(null)
    val focusGroup = mutableStateOf<String?>(null)

    val fullScreen = mutableStateOf(false)

    /** The channel whose menu shows, with its programme at [timeShift] from now. */
    val menuFor = mutableStateOf<Pair<Channel, EpgItem?>?>(null)
    val timeShift = mutableLongStateOf(0L)

    /** A channel number as typed. */
    val digits = mutableStateOf("")

    /** When Up or Down last went down, and whether the OK press that followed at once is swallowed. */
    val lastMove = mutableLongStateOf(0L)
    val okSwallowed = mutableStateOf(false)

    /** The guide key waits for its release; when its held press last acted. */
    val guideDeferred = mutableStateOf(false)
    val guideHeldAt = mutableLongStateOf(0L)

    /** Up or Down is held. */
    val holding = mutableStateOf(false)

    /** The group rail was asked for; the guide key then goes on to it. */
    val groupsRequested = mutableStateOf(false)

    /** A channel set aside with Menu, and how often it was. */
    val pending = mutableStateOf<Channel?>(null)
    val pendingCount = mutableIntStateOf(0)

    /** Search was opened from a key. */
    val searchRequested = mutableStateOf(false)

    /** The "now playing" pop-up: whether it shows, and its two lines. */
    val popupShown = mutableStateOf(false)
    val popup = mutableStateOf<Pair<String, String?>?>(null)

    /** B went down and waits to be held. */
    val tuneArmed = mutableStateOf(false)
}

private val longPressTaken = mutableStateOf(false)

/**
 * Set when a held key already acted, so its release acts no more. MainActivity keeps no state of
 * its own for it, so the flag lives here, one for the app.
 */
internal val MainActivity.keyLongPressed: MutableState<Boolean> get() = longPressTaken

internal fun getFilterText(state: MutableState<String?>) = state.value
internal fun setQueryText(state: MutableState<String?>, value: String?) { state.value = value }
internal fun getChannels(state: MutableState<List<Channel>>) = state.value
internal fun updateChannelList(state: MutableState<List<Channel>>, value: List<Channel>) { state.value = value }
internal fun setListStateValue(state: MutableState<List<Channel>>, value: List<Channel>) { state.value = value }
internal fun readStringState2(state: State<String>) = state.value
internal fun setSelectedChannel(state: MutableState<String?>, value: String?) { state.value = value }
internal fun writeStringState(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setStringState4(state: MutableState<String?>, value: String?) { state.value = value }
internal fun readIntValue(state: MutableIntState) = state.intValue
internal fun setIntValue(state: MutableIntState, value: Int) { state.intValue = value }
internal fun isSelectedFlag(state: MutableState<Boolean>) = state.value
internal fun setLoading2(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isFlagSet2(state: MutableState<Boolean>) = state.value
internal fun setBooleanValue(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setFlagState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setPinned(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isSearchVisible(state: MutableState<Boolean>) = state.value
internal fun getFavoriteIds(state: MutableState<Set<String>>) = state.value
internal fun setFavoriteIds(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
internal fun getVisibleChannels(state: State<List<Channel>>) = state.value
internal fun getGuideData(state: State<UiState>) = state.value
internal fun getPendingEntry(state: MutableState<Channel?>) = state.value
internal fun setPending(state: MutableState<Channel?>, value: Channel) { state.value = value }
internal fun getCounter(state: MutableIntState) = state.intValue
internal fun setCounter(state: MutableIntState, value: Int) { state.intValue = value }
internal fun getTimeOffset(state: MutableLongState) = state.longValue
internal fun setTimeOffset(state: MutableLongState, value: Long) { state.longValue = value }
internal fun getTimeMillis(state: MutableLongState) = state.longValue
internal fun setDurationState(state: MutableLongState, value: Long) { state.longValue = value }
internal fun setTimeWindow(state: MutableState<Long?>, value: Long?) { state.value = value }
internal fun readNumber(state: MutableState<String>) = state.value
internal fun writeNumber(state: MutableState<String>, value: String) { state.value = value }
internal fun setChannelRef(state: MutableState<Pair<Channel, EpgItem?>?>, value: Pair<Channel, EpgItem?>) { state.value = value }
internal fun isPlayingFlag(state: MutableState<Boolean>) = state.value
internal fun showOverlayNow(state: MutableState<Boolean>) { state.value = true }
internal fun isScrolling(state: MutableState<Boolean>) = state.value
internal fun setAutoplay(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun getDataState(state: State<Channel?>) = state.value
internal fun setSelectionValue(state: MutableState<Pair<String, String?>?>, value: Pair<String, String?>) { state.value = value }
internal fun findChannel(channels: List<Channel>, index: MutableIntState) = channels.getOrNull(index.intValue)
internal fun getFocusedChannel(items: List<Channel>, index: MutableIntState) = items.getOrNull(index.intValue)

/** The group the guide shows, for the pop-up's first line. */
internal fun getUiState(state: State<UiState>): ChannelGroup =
    state.value.groups.firstOrNull { it.id == state.value.selectedGroup } ?: ChannelGroup(state.value.selectedGroup, "", 0)

internal fun scrollTo(scope: CoroutineScope, list: LazyListState, index: Int) {
    scope.launch { list.animateScrollToItem(index) }
}

/** The programme of the focused channel at [timeShift] from now. */
internal fun resolveRef(
    channels: List<Channel>, index: MutableIntState, timeShift: MutableLongState, spare: Any?,
    now: State<Long>, programs: State<Map<String, List<EpgItem>>>,
): EpgItem? {
    val channel = findChannel(channels, index) ?: return null
    val at = now.value + timeShift.longValue
    return programs.value[channel.id]?.firstOrNull { at >= it.startMs && at < it.endMs }
}

/** True when the focused channel has a programme in the guide at the time the menu looks at. */
internal fun isItemVisibleInList(
    channels: List<Channel>, index: MutableIntState, timeShift: MutableLongState, spare: Any?,
    programs: State<Map<String, List<EpgItem>>>, now: State<Long>,
) = resolveRef(channels, index, timeShift, spare, now, programs) != null

/** The menu's time goes back to now. */
internal fun applyMarkers(timeShift: MutableLongState, now: State<Long>, spare: Any?, spare2: Any?) {
    timeShift.longValue = 0L
}

/** Menu moves the time the channel menu looks at on by [step]. */
internal fun forwardLiveTvUpdate(
    step: Long, channels: List<Channel>, index: MutableIntState, fullScreen: MutableState<Boolean>,
    focusId: MutableState<String?>, focusGroup: MutableState<String?>, timeShift: MutableLongState, now: State<Long>,
    spare: Any?, programs: State<Map<String, List<EpgItem>>>, groups: State<List<ChannelGroup>>,
    spare2: Any?,
) {
    timeShift.longValue += step
}

/**
 * Moves the list's focus [delta] rows, within the list: the row to focus is set, scrolled to and,
 * once the list has drawn it, focused.
 */
internal fun forwardSyncList(
    channels: List<Channel>, tuneOnMove: Boolean, fullScreen: MutableState<Boolean>, focusId: MutableState<String?>,
    focusGroup: MutableState<String?>, index: MutableIntState, scope: CoroutineScope, list: LazyListState,
    rowFocus: FocusRequester, screenController: ScreenController, uiState: State<UiState>,
    provider: CandidateProvider, delta: Int,
) {
    if (channels.isEmpty()) return
    val target = (index.intValue + delta).coerceIn(0, channels.lastIndex)
    index.intValue = target
    focusId.value = channels[target].id
    focusGroup.value = uiState.value.selectedGroup
    scope.launch {
        runCatching { list.scrollToItem(target) }
        // The requester moves to the new row on the next frame.
        repeat(10) {
            withFrameNanos { }
            if (runCatching { rowFocus.requestFocus() }.isSuccess) return@launch
        }
    }
}

/** Held Up or Down: [holding] stays set while repeats come. */
internal fun launchRefresh(screenController: ScreenController, scope: CoroutineScope, holding: MutableState<Boolean>) {
    holding.value = true
    scope.launch {
        delay(600L)
        if (SystemClock.uptimeMillis() - ScreenController.lastInputMs >= 500L) holding.value = false
    }
}

/** A short OK: the guide plays the focused channel ([onSelect]). */
internal fun runGuideAction(
    onSelect: () -> Unit, provider: CandidateProvider, uiState: State<UiState>, channels: List<Channel>,
    index: MutableIntState, timeShift: MutableLongState, playing: State<Channel?>, fullScreen: MutableState<Boolean>,
    focusId: MutableState<String?>, focusGroup: MutableState<String?>, spare: Any?,
    groups: State<List<ChannelGroup>>, spare2: Any?, spare3: Any?, now: State<Long>,
    programs: State<Map<String, List<EpgItem>>>, spare4: Any?,
) {
    onSelect()
}

/** Plays [channel], the last one, and has the list focus it. */
internal fun applyRowState(
    provider: CandidateProvider, playing: State<Channel?>, fullScreen: MutableState<Boolean>,
    focusId: MutableState<String?>, focusGroup: MutableState<String?>, spare: Any?,
    groups: State<List<ChannelGroup>>, spare2: Any?, channel: Channel,
) {
    provider.selectProgram(channel.id, null)
    focusId.value = channel.id
    focusGroup.value = channel.groupId
}

/** The group rail takes the keys, scrolled to the group the guide shows. */
internal fun showGuideDialog(
    screen: ScreenController, scope: CoroutineScope, groupsRequested: MutableState<Boolean>,
    fullScreen: MutableState<Boolean>, provider: CandidateProvider, searchRequested: MutableState<Boolean>,
    groups: State<List<ChannelGroup>>, spare: Any?, spare2: Any?,
    selectedGroup: State<String>, groupList: LazyListState, rowsAbove: Int, spare3: Any?,
    uiState: State<UiState>, groupFocus: FocusRequester, gridFocus: FocusRequester, lastGroupFocus: FocusRequester,
) {
    groupsRequested.value = false
    val index = groups.value.indexOfFirst { it.id == selectedGroup.value }.coerceAtLeast(0)
    scope.launch {
        runCatching { groupList.scrollToItem((index - rowsAbove).coerceAtLeast(0)) }
        withFrameNanos { }
        runCatching { groupFocus.requestFocus() }
    }
}

/** The guide key on the channel list: a short press goes to the EPG grid, a held one to the group rail. */
internal fun forwardToEpgScreen(
    fullScreen: MutableState<Boolean>, focusId: MutableState<String?>, focusGroup: MutableState<String?>,
    channels: List<Channel>, index: MutableIntState, screen: ScreenController, scope: CoroutineScope,
    groupsRequested: MutableState<Boolean>, provider: CandidateProvider, searchRequested: MutableState<Boolean>,
    groups: State<List<ChannelGroup>>, spare: Any?, spare2: Any?,
    selectedGroup: State<String>, groupList: LazyListState, rowsAbove: Int, spare3: Any?,
    uiState: State<UiState>, groupFocus: FocusRequester, gridFocus: FocusRequester, lastGroupFocus: FocusRequester,
    timeShift: MutableLongState, now: State<Long>, spare4: Any?, programs: State<Map<String, List<EpgItem>>>,
    spare5: Any?, isLongPress: Boolean,
) {
    if (isLongPress) {
        showGuideDialog(
            screen, scope, groupsRequested, fullScreen, provider, searchRequested, groups, spare, spare2, selectedGroup,
            groupList, rowsAbove, spare3, uiState, groupFocus, gridFocus, lastGroupFocus,
        )
        return
    }
    scope.launch { runCatching { gridFocus.requestFocus() } }
}

// The "now playing" pop-up's checks (PlaybackPollCoroutine.kt): each of the layers that hides it, null where the guide has no such layer.
internal fun isPlaying(state: MutableState<Boolean>) = state.value
internal fun readChannelState(state: MutableState<*>?) = state?.value
internal fun readGl(state: MutableState<*>?) = state?.value
internal fun getChannelRef(state: MutableState<*>?) = state?.value
internal fun getGroupItem(state: MutableState<*>?) = state?.value
internal fun getChannelItem(state: MutableState<*>?) = state?.value
internal fun readListValue(state: MutableState<*>?) = state?.value
internal fun readPendingState(state: MutableState<*>?) = state?.value
internal fun readOverlayState(state: MutableState<*>?) = state?.value
internal fun readTitleState(state: MutableState<*>?) = state?.value
internal fun readMenuState(state: MutableState<*>?) = state?.value
internal fun readSheetState(state: MutableState<*>?) = state?.value
internal fun readPopupState(state: MutableState<*>?) = state?.value
internal fun getCurrentProgramTitle(state: MutableState<String?>?) = state?.value
