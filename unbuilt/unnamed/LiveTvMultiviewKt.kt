/*
 * Top-level helpers that give typed reads and writes over untyped Compose MutableState slots,
 * cache FocusRequesters by string key, and launch page loads from a PlayerController. Most
 * functions either cast a slot's value to the type the caller expects or pass their arguments on
 * to another helper. The tick handlers turn a repeated boolean signal into a single counter
 * increment by keeping a latch in a state slot. loadPageCoroutine keeps one job per job slot: it
 * cancels the previous job before storing the newly launched one, so at most one load started
 * through that slot is left uncancelled.
 */
package unnamed

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Creates a FocusRequester only the first time a key is seen. Later calls with the same key return
 * that same instance, so a requester stays attached across recompositions.
 */
fun getOrCreateEntry(map: MutableMap<String, FocusRequester>, key: String): FocusRequester {
    return map.getOrPut(key) {
        FocusRequester()
    }
}

fun requestPage(
    scope: CoroutineScope,
    slot: MutableState<Any?>,
    slots: List<FocusRequester>,
    index: Int
) {
    loadPageInScope(scope, slot, slots, index)
}

fun setEnabledState(slot: MutableState<Any?>, target: Boolean) {
    setRunningValue(slot, target)
}

/**
 * The unchecked cast throws if the slot holds null or any type other than SourceInfo. The other
 * cast-based getters below behave the same way for their own types.
 */
fun readSourceInfo(state: State<Any?>): SourceInfo {
    return state.value as SourceInfo
}

fun loadPageIfAbsent(
    slots: SlotList,
    scope: CoroutineScope,
    slot: MutableState<Any?>,
    slots2: List<FocusRequester>,
    index: Int
) {
    loadPageOrFallback(slots, scope, slot, slots2, index)
}

fun launchPageLoad(
    scope: CoroutineScope,
    slot: MutableState<Any?>,
    controller: PlayerController,
    position: Int,
    state: State<Any?>,
    stateA: MutableState<Any?>,
    stateB: MutableState<Any?>,
    stateC: MutableState<Any?>,
    stateD: MutableState<Any?>,
    stateE: MutableState<Any?>,
    stateF: MutableState<Any?>,
    channels: List<Channel>,
    selectFirst: Boolean
) {
    loadPageCoroutine(scope, slot, controller, position, state, stateA, stateB, stateC, stateD, stateE, stateF, channels, selectFirst)
}

fun readLoadState(slot: MutableState<Any?>): LoadState {
    return slot.value as LoadState
}

/**
 * getCount, getSize and getAttempts all read focusCtrl.d(), so for the same ListState they return
 * the same number.
 */
fun getCounterValue2(focusCtrl: ListState): Int = getCount(focusCtrl)

fun navigateTo(
    channels: List<Channel>,
    scroller: ScrollController,
    stateA: MutableState<Any?>,
    stateB: MutableState<Any?>,
    stateC: MutableState<Any?>,
    stateD: MutableState<Any?>,
    stateE: MutableState<Any?>,
    stateF: MutableState<Any?>,
    stateG: MutableState<Any?>,
    scope: CoroutineScope,
    state: State<Any?>,
    stateH: MutableState<Any?>,
    controller: PlayerController,
    position: Int
) {
    navigateToItem(channels, scroller, stateA, stateB, stateC, stateD, stateE, stateF, stateG, scope, state, stateH, controller, position)
}

fun setLoadState(slot: MutableState<Any?>, value: LoadState) {
    slot.value = value
}

fun setPositionValue(focusCtrl: ListState, value: Int) {
    setPosition(focusCtrl, value)
}

fun restartPageLoads(
    slots: List<FocusRequester>,
    index: Int,
    channels: MutableState<Any?>,
    focusCtrl: MutableState<Any?>,
    rowChannels: MutableState<Any?>,
    rowFocus: MutableState<Any?>,
    pages: Int
) {
    moveSelection(slots, index, channels, focusCtrl, rowChannels, rowFocus, pages)
}

fun getStringValue(slot: MutableState<Any?>): String = slot.value as String
fun getCounterValue(focusCtrl: ListState): Int = getRemaining(focusCtrl)
fun getTileValue(state: State<Any?>): Channel = getTileData(state)
fun getCount(focusCtrl: ListState): Int = focusCtrl.d()
fun setStringValue(slot: MutableState<Any?>, value: String) {
    slot.value = value
}

fun getPosition(focusCtrl: ListState): Int = getSize(focusCtrl)
fun isFlagSet(state: State<Any?>): Boolean = getBoolValue(state)
fun getTextValue(slot: MutableState<Any?>): String = slot.value as String
fun setIndex2(focusCtrl: ListState, value: Int) {
    setRawIndex(focusCtrl, value)
}

fun setTitleValue(slot: MutableState<Any?>, value: String) {
    slot.value = value
}

fun setBoolValue(slot: MutableState<Any?>, value: Boolean) {
    setReadyValue(slot, value)
}

fun getLabelValue(slot: MutableState<Any?>): String = slot.value as String
fun setModeValue(slot: MutableState<Any?>, value: DecoderMode) {
    setModeField(slot, value)
}

fun getSize(focusCtrl: ListState): Int = focusCtrl.d()
fun setNameValue(slot: MutableState<Any?>, value: String) {
    slot.value = value
}

fun setEnabledValue(slot: MutableState<Any?>, value: Boolean) {
    setCachedValue(slot, value)
}

/**
 * setRawIndex and setAttempts both write through focusCtrl.j, so they change the same value that
 * d() reads back.
 */
fun setRawIndex(focusCtrl: ListState, value: Int) {
    focusCtrl.j(value)
}

fun getToggleValue(slot: MutableState<Any?>): Boolean = slot.value as Boolean
fun getPageCount(focusCtrl: ListState): Int = getCurrentIndex2(focusCtrl)
fun getFlagValue(slot: MutableState<Any?>): Boolean = slot.value as Boolean
fun setTimeout(focusCtrl: ListState, value: Int) {
    setCurrentIndex(focusCtrl, value)
}

fun getReadyValue(slot: MutableState<Any?>): Boolean = slot.value as Boolean

fun getJobValue(slot: MutableState<Any?>): Job? = getLoadJob(slot)
fun getTaskValue(slot: MutableState<Any?>): Job? = getLoadJob2(slot)
fun setVisibleValue(slot: MutableState<Any?>, value: Boolean) {
    slot.value = value
}

fun setJobValue(slot: MutableState<Any?>, value: Job) {
    setLoadJob(slot, value)
}

fun getRetryCount(focusCtrl: ListState): Int = getItemCount(focusCtrl)
fun getNameValue(slot: MutableState<Any?>): String = slot.value as String

fun isReadyValue(slot: MutableState<Any?>): Boolean = getPendingValue(slot)

fun launchPagesRange(
    scope: CoroutineScope,
    slot: MutableState<Any?>,
    slots: List<FocusRequester>,
    start: Int,
    length: Int
) {
    reloadItemAsync(scope, slot, slots, start, length)
}

fun setUrlValue(slot: MutableState<Any?>, value: String) {
    slot.value = value
}

fun setPausedValue(slot: MutableState<Any?>, value: Boolean) {
    setAwaitingValue(slot, value)
}

fun setCachedValue(slot: MutableState<Any?>, value: Boolean) {
    slot.value = value
}

fun getCachedValue(slot: MutableState<Any?>): Boolean = slot.value as Boolean

fun setLoadedValue(slot: MutableState<Any?>, value: Boolean) {
    setFailedValue(slot, value)
}

fun setSelectedValue(slot: MutableState<Any?>, value: Boolean) {
    slot.value = value
}

fun getActiveJob(slot: MutableState<Any?>): Job? = getCurrentJob(slot)
fun getAttempts(focusCtrl: ListState): Int = focusCtrl.d()
fun getRetryLimit(focusCtrl: ListState): Int = getIndex3(focusCtrl)
/**
 * The nullable cast lets an empty job slot return null instead of throwing.
 */
fun getLoadJob(slot: MutableState<Any?>): Job? = slot.value as Job?
fun setAttempts(focusCtrl: ListState, value: Int) {
    focusCtrl.j(value)
}

fun isPendingValue(slot: MutableState<Any?>): Boolean = isChecked(slot)
fun isBlockedHost(url: String): Boolean {
    return url.contains("c2.android", ignoreCase = true) || url.contains(
        "google",
        ignoreCase = true
    ) || url.contains(".sw", ignoreCase = true)
}

/**
 * Nothing happens when pending.b() is false, so the index keeps its previous value until a tick on
 * which b() holds.
 */
fun onRetryTick(limit: Int, focusCtrl: ListState, pending: Settings2) {
    if (pending.b()) setCurrentIndex(focusCtrl, limit)
}

fun setLoadJob(slot: MutableState<Any?>, value: Job) {
    slot.value = value
}

fun getPageResult(slot: MutableState<Any?>): PageResult = slot.value as PageResult
fun isLoadingValue(slot: MutableState<Any?>): Boolean = getFlag(slot)

fun getPendingValue(slot: MutableState<Any?>): Boolean = slot.value as Boolean

fun setPageResult(slot: MutableState<Any?>, result: PageResult) {
    slot.value = result
}

fun setPendingFlag(slot: MutableState<Any?>, value: Boolean) {
    setFlagValue2(slot, value)
}

fun setAwaitingValue(slot: MutableState<Any?>, value: Boolean) {
    slot.value = value
}

fun getPendingJob(slot: MutableState<Any?>): Job? = slot.value as Job?
fun getMaxPages(focusCtrl: ListState): Int = getCurrentSlot(focusCtrl)
/**
 * The branch order matters. While pending.a() is true, the slot is only latched to true. On the
 * first tick where a() is false and the latch is set, the latch is cleared and the count rises by
 * one. For example, ticks with a() = true, false, false add exactly 1: the second tick counts, and
 * the third finds the latch cleared and does nothing.
 */
fun onErrorTick(slot: MutableState<Any?>, focusCtrl: ListState, pending: Settings2) {
    when {
        pending.a() -> setSelectedValue(slot, true)
        // getCachedValue and setSelectedValue read and write the same slot, so this branch acts as
        // the latch that setSelectedValue(slot, true) set.
        getCachedValue(slot) -> {
            setSelectedValue(slot, false)
            setAttempts(focusCtrl, getAttempts(focusCtrl) + 1)
        }
    }
}

fun getErrorValue(slot: MutableState<Any?>): Boolean = slot.value as Boolean

fun setPendingJob(slot: MutableState<Any?>, value: Job) {
    slot.value = value
}

fun reloadSlots(
    slots: SlotList,
    focusCtrl: ListState,
    scope: CoroutineScope,
    slot: MutableState<Any?>,
    slots2: List<FocusRequester>,
    startIndex: Int,
    count: Int
) {
    moveFocus(slots, focusCtrl, scope, slot, slots2, startIndex, count)
}

/**
 * Same latch pattern as onErrorTick. getRunningValue reads the flag that setRetrying writes, and
 * getIndex3 is raised once per run of a() = true ticks.
 */
fun onFailureTick(slot: MutableState<Any?>, focusCtrl: ListState, pending: Settings2) {
    when {
        pending.a() -> setRetrying(slot, true)
        getRunningValue(slot) -> {
            setRetrying(slot, false)
            setIndex3(focusCtrl, getIndex3(focusCtrl) + 1)
        }
    }
}

fun setFailedValue(slot: MutableState<Any?>, value: Boolean) {
    slot.value = value
}

fun getFailedValue(slot: MutableState<Any?>): Boolean = slot.value as Boolean

fun setRunningValue(slot: MutableState<Any?>, value: Boolean) {
    slot.value = value
}

fun cancelLoad(slot: MutableState<Any?>) {
    cancelAndClear(slot)
}

/**
 * Any Number is accepted and toInt() converts it, so a Long or Double stored in the slot still
 * reads back as an Int. For example, 3.9 becomes 3.
 */
fun getIntValue(slot: State<Any?>): Int = (slot.value as Number).toInt()
fun getOrCreateMap(
    map: MutableMap<String, FocusRequester>,
    key: String
): FocusRequester = getOrCreateBucket(map, key)

/**
 * The slot index is ignored; the key comes only from the channel's h() value.
 */
fun getPageKey(slot: Int, channel: Channel): Any = channel.h()

fun getRunningValue(slot: MutableState<Any?>): Boolean = slot.value as Boolean

fun loadPageCoroutine(
    scope: CoroutineScope,
    slot: MutableState<Any?>,
    controller: PlayerController,
    position: Int,
    state: State<Any?>,
    stateA: MutableState<Any?>,
    stateB: MutableState<Any?>,
    stateC: MutableState<Any?>,
    stateD: MutableState<Any?>,
    stateE: MutableState<Any?>,
    stateF: MutableState<Any?>,
    channels: List<Channel>,
    selectFirst: Boolean
) {
    // The slot holds the job from the last call, or null. That job is cancelled before the new one
    // is stored, so a fast series of calls leaves only the latest load uncancelled.
    val pending = getPendingJob(slot)
    pending?.cancel()
    slot.value = scope.launch {
        // The selection must be a PairSource; its d() value, which may be null, is the stream to
        // keep selected after the fetch.
        val streamUrl = (controller.selectionState().value as PairSource).d()
        val page = controller.fetchImage(toStateFlow(state).i(), streamUrl, 60, 140)
        // The fetched page is stored before any selection logic runs, so stateA is updated even
        // when selectFirst is false.
        setSelection(stateA, page)
        if (selectFirst) {
            // The index is that of the first entry whose h() equals the stream, and it falls back
            // to 0 when no entry matches or the stream is null. For example, keys [a, x, x] with
            // stream x give index 1. Keys [a, b] with stream x give index 0.
            val selectedIndex = (if (streamUrl != null) page.c().indexOfFirst { it.h() == streamUrl } else -1)
                .takeIf { it >= 0 } ?: 0
            // getOrNull guards an empty page. In that case, or when the chosen entry's h() is
            // null, the code falls back to moveToIndex with the given position.
            val selected = page.c().getOrNull(selectedIndex)
            // The key is loaded with manual = false and autoPlay = true.
            selected?.h()?.let { loadPageWithKey(stateB, stateC, stateD, stateE, stateF, it, false, true) }
                ?: moveToIndex(channels, stateF, stateE, stateB, position)
        }
    }
}

fun loadPageWithKey(
    slot: MutableState<Any?>,
    slot2: MutableState<Any?>,
    slot3: MutableState<Any?>,
    slot4: MutableState<Any?>,
    slot5: MutableState<Any?>,
    streamId: String,
    manual: Boolean,
    autoPlay: Boolean
) {
    resetChannelState(slot, slot2, slot3, slot4, slot5, streamId, manual, autoPlay)
}

fun presentPage(
    controller: PlayerController,
    slots: PlayerPool,
    channel: Channel,
    selected: Boolean,
    callback0: Action,
    callback1: Callback1,
    callback2: Callback1,
    changed: Int,
    defaults: Int,
    composer: Composer,
    recomposeFlags: Int
) {
    // Bit 1 is ORed into the changed flags before they pass through updateChangedFlags, and the
    // composer goes straight to presentPageHelper.
    presentPageHelper(controller, slots, channel, selected, callback0, callback1, callback2, composer, updateChangedFlags(changed or 1), defaults)
}

/**
 * This writes the same latch that getRunningValue reads in onFailureTick.
 */
fun setRetrying(slot: MutableState<Any?>, value: Boolean) {
    slot.value = value
}
