/*
 * Holds the state steps behind a playlist browser's switch between its groups and channels tabs:
 * picking a group by index or from the first visible row sets the channels tab and the group name,
 * and picking a playlist by index or by the current playlist URL goes back to the groups tab. Each
 * step only writes state through small setters and returns at once when the list or item is empty.
 * reloadItemAsync focuses a list row with the same cancel-then-retry scheme as the multiview, and
 * initialize forwards to invokeWithFirstAvailablePage.
 */
package unnamed

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun applyTitleAt(
    list: List<GroupItem>,
    filterName: MutableState<String?>,
    boolean: MutableState<Boolean>,
    filtered: MutableState<Boolean>,
    mutateCurrentName: MutableState<Tab>,
    curGroup: MutableState<String?>,
    index: Int,
    forceResetSession: Boolean,
) {
    // An index outside the list or an item without a name does nothing.
    val channel = list.getOrNull(index)
    val homeurl = channel?.name ?: return
    // forceResetSession goes into the seventh parameter, which sets the second state; the eighth
    // keeps its default of false.
    resetChannelState(filterName, boolean, filtered, mutateCurrentName, curGroup, homeurl, forceResetSession)
}

fun setFilterText(state: MutableState<String?>, text: String?) {
    setUrlValue(state, text)
}

fun resetChannelState(
    playlistUrl: MutableState<String?>,
    showChannels: MutableState<Boolean>,
    visible: MutableState<Boolean>,
    tab: MutableState<Tab>,
    selectedGroupName: MutableState<String?>,
    groupName: String,
    mutateCurrentName: Boolean,
    forceResetSession: Boolean = false,
) {
    // The URL is cleared first, then the flags, the Channels tab and the chosen group name are
    // set.
    setUrlValue(playlistUrl, null)
    setFlagValue(showChannels, mutateCurrentName)
    setVisibleValue(visible, forceResetSession)
    setTab(tab, Tab.Channels)
    setNameValue(selectedGroupName, groupName)
}

fun isOpen(open: MutableState<Boolean>): Boolean = open.value

fun readAttempts(state: MutableIntState): Int = getAttempts(state)

fun runIfEnabled(previous: () -> Unit, mutate: ValueAction) {
    // previous runs only when mutate() returns true.
    if (mutate()) previous()
}

fun applyCurrentPage(
    items: List<GroupItem>,
    state: wy2,
    filterName: MutableState<String?>,
    boolean: MutableState<Boolean>,
    filtered: MutableState<Boolean>,
    tab: MutableState<Tab>,
    curGroup: MutableState<String?>,
) {
    // An empty list does nothing, which also keeps lastIndex valid for coerceIn below.
    if (items.isEmpty()) return

    // Start from the first visible row of the list, kept inside the list's bounds
    val firstVisible = state.A().l().firstOrNull()
    // Example: first visible index 7 in a 5-item list gives 4; no visible row gives 0.
    val validIndex = (firstVisible?.index ?: 0).coerceIn(0, items.lastIndex)

    applyTitleAt(items, filterName, boolean, filtered, tab, curGroup, validIndex, false)
}

fun getIndex(state: MutableIntState): Int = state.intValue

fun setSelection(state: MutableState<PageResult?>, result: PageResult?) {
    setPageResult(state, result)
}

@Composable
fun OptionRowLabel(
    text: String,
    isFocused: Boolean,
) {
    // The text colour follows focus; size 16 sp with 14 by 10 dp padding.
    val txtColor = LiveTvComponents.getFocusedTextColor(isFocused)
    val fontSize = 16.sp

    LiveTvComponents.LiveText(
        text,
        Modifier.padding(14.dp, 10.dp),
        txtColor,
        fontSize,
    )
}

fun resetGroupFilters(
    groupSearchQuery: MutableState<String?>,
    mutateCurrentName: MutableState<Tab>,
    name: MutableState<String?>,
    playlistUrl: String,
) {
    // Clears the search, shows the Groups tab and stores the playlist URL.
    setNameValue(groupSearchQuery, null)
    setTab(mutateCurrentName, Tab.Groups)
    setUrlValue(name, playlistUrl)
}

fun readPendingJob(state: MutableState<Job?>): Job? = getPendingJob(state)

fun resetGroupFiltersAt(
    items: List<ItemScope>,
    groupSearchQuery: MutableState<String?>,
    tab: MutableState<Tab>,
    curGroup: MutableState<String?>,
    mainIndex: Int,
) {
    val item = items.getOrNull(mainIndex)
    // An index outside the list or an item without a URL does nothing.
    val group = item?.url ?: return
    resetGroupFilters(groupSearchQuery, tab, curGroup, group)
}

fun reloadItemAsync(
    scope: CoroutineScope,
    loadJob: MutableState<Job?>,
    items: List<ActionHolder>,
    lastIndex: Int,
    index: Int,
) {
    // The previous job is cancelled so only one focus request runs.
    getLoadJob2(loadJob)?.cancel()
    putSheetState(
        loadJob,
        scope.launch {
            // Example: lastIndex 3 and index 9 gives 3; coerceIn needs lastIndex to be at least 0.
            val safeIndex = index.coerceIn(0, lastIndex)
            awaitPageRetries(items[safeIndex], 8)
        }
    )
}

fun writePendingJob(state: MutableState<Job?>, job: Job?) {
    setPendingJob(state, job)
}

fun resetAllState(
    index: Int,
    mutateFlag: MutableState<Boolean>,
    loadJob: MutableState<Job?>,
    currentSlot: MutableIntState,
    pending: MutableIntState,
    visible: MutableState<Boolean>,
) {
    // Sets the first flag, stops any load job, stores index, resets the pending index to -1 and
    // clears the visible flag, in that order.
    setFlagValue2(mutateFlag, true)
    cancelAndClear(loadJob)
    setSlotIndex(currentSlot, index)
    resetIndex(pending, -1)
    setReadyValue(visible, false)
}

fun selectFirstMatch(
    items: List<ItemScope>,
    index: Int,
    uiState: StateReader,
    groupSearchQuery: MutableState<String?>,
    tab: MutableState<Tab>,
    sheetState: MutableState<String?>,
) {
    if (items.isEmpty()) return

    // Prefer the playlist that matches the current state, else fall back to the given index
    val matchIndex = items.indexOfFirst { it.url == readUiState(uiState).playlistUrl }
    // The current playlist's row is preferred; with no match the given index is used.
    val finalMatch = if (matchIndex >= 0) matchIndex else index

    resetGroupFiltersAt(items, groupSearchQuery, tab, sheetState, finalMatch)
}

fun initialize(
    callback: Callback1,
    loader: PageLoader,
    remember: MutableState<Boolean>,
    uiState: MutableIntState,
) {
    // Forwards its arguments unchanged.
    invokeWithFirstAvailablePage(callback, loader, remember, uiState)
}

fun isFailed(state: MutableState<Boolean>): Boolean = getFailedValue(state)
