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

fun getOrCreateEntry(map: MutableMap<String, FocusRequester>, key: String): FocusRequester {
    // getOrPut creates a FocusRequester only on the first use of a key. Later calls with that key
    // return the same instance, so the focus target stays stable across recompositions.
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

// Claims the first free slot among indices 0..3 and focuses its entry.
fun fillFirstEmptySlot(
    slots: SlotList,
    scope: CoroutineScope,
    slot: MutableState<Any?>,
    slots2: List<FocusRequester>
) {
    // Only indices 0..3 are checked. When all four are filled, nothing is claimed and focus does
    // not move.
    val emptyIndex = (0 until 4).firstOrNull { slots[it] == null }
    if (emptyIndex == null) return
    // The slot is marked taken with an empty Slot before focus is requested, so a repeated call
    // picks the next free index.
    slots[emptyIndex] = Slot(null)
    loadPageInScope(scope, slot, slots2, emptyIndex)
}

fun readSourceInfo(state: State<Any?>): SourceInfo {
    // Throws ClassCastException if the state holds anything but SourceInfo, including null.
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

fun invokeWithFirstAvailablePage(
    callback: Callback1,
    slots: SlotList,
    slot: MutableState<Any?>,
    focusCtrl: ListState
) {
    setFlag(slot, true)
    // getOrNull keeps an out-of-range focused index from throwing. When no slot yields a value,
    // the callback receives null.
    val focused = slots.getOrNull(getCurrentSlot(focusCtrl))?.a()
    val fallback = focused ?: slots.firstNotNullOfOrNull { it?.a() }
    callback.invoke(fallback)
}

fun readLoadState(slot: MutableState<Any?>): LoadState {
    return slot.value as LoadState
}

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

// Cancels the previous focus request and retries focusing the entry at [index] in a new coroutine.
fun loadPageInScope(
    scope: CoroutineScope,
    slot: MutableState<Any?>,
    slots: List<FocusRequester>,
    index: Int
) {
    // Only one focus retry loop runs at a time. A newer request cancels the older one, so an
    // earlier index cannot take focus after a later one.
    getCurrentJob(slot)?.cancel()
    setCurrentJob(slot, scope.launch {
        // Tries for at most 12 frames, fewer than the default of 30 in retryPageLoad.
        awaitPageRetries(slots[index], 12)
    })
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

fun loadPageOrFallback(
    slots: SlotList,
    scope: CoroutineScope,
    slot: MutableState<Any?>,
    slots2: List<FocusRequester>,
    index: Int
) {
    // If the requested index is past the end or its slot is null, focus goes to findNearestIndex
    // instead.
    loadPageInScope(scope, slot, slots2, if (slots.getOrNull(index) == null) findNearestIndex(slots, index) else index)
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
fun setPosition(focusCtrl: ListState, value: Int) {
    focusCtrl.j(value)
}

fun getTextValue(slot: MutableState<Any?>): String = slot.value as String
fun setIndex2(focusCtrl: ListState, value: Int) {
    setRawIndex(focusCtrl, value)
}

fun getSlotCount(focusCtrl: ListState): Int = getPageSlot(focusCtrl)
fun getRemaining(focusCtrl: ListState): Int = focusCtrl.d()
fun setTitleValue(slot: MutableState<Any?>, value: String) {
    slot.value = value
}

fun setBoolValue(slot: MutableState<Any?>, value: Boolean) {
    setReadyValue(slot, value)
}

fun setLimit(focusCtrl: ListState, value: Int) {
    selectSlot(focusCtrl, value)
}

fun setSlotIndex(focusCtrl: ListState, value: Int) {
    focusCtrl.j(value)
}

fun getLabelValue(slot: MutableState<Any?>): String = slot.value as String
fun setModeValue(slot: MutableState<Any?>, value: DecoderMode) {
    setModeField(slot, value)
}

fun setKeyValue(slot: MutableState<Any?>, value: String) {
    setStatusText(slot, value)
}

fun getSize(focusCtrl: ListState): Int = focusCtrl.d()
fun setNameValue(slot: MutableState<Any?>, value: String) {
    slot.value = value
}

fun setEnabledValue(slot: MutableState<Any?>, value: Boolean) {
    setCachedValue(slot, value)
}

fun setOffset(focusCtrl: ListState, value: Int) {
    updateIndex(focusCtrl, value)
}

fun setRawIndex(focusCtrl: ListState, value: Int) {
    focusCtrl.j(value)
}

fun getToggleValue(slot: MutableState<Any?>): Boolean = slot.value as Boolean
fun isEnabledValue(slot: MutableState<Any?>): Boolean = getSelectedValue(slot)
fun getPageCount(focusCtrl: ListState): Int = getCurrentIndex2(focusCtrl)
fun getFlagValue(slot: MutableState<Any?>): Boolean = slot.value as Boolean
fun setFlagValue(slot: MutableState<Any?>, value: Boolean) {
    slot.value = value
}

fun setActiveValue(slot: MutableState<Any?>, value: Boolean) {
    setPendingValue(slot, value)
}

fun setTimeout(focusCtrl: ListState, value: Int) {
    setCurrentIndex(focusCtrl, value)
}

fun setReadyValue(slot: MutableState<Any?>, value: Boolean) {
    slot.value = value
}

fun getReadyValue(slot: MutableState<Any?>): Boolean = slot.value as Boolean

fun getJobValue(slot: MutableState<Any?>): Job? = getLoadJob(slot)
fun getTaskValue(slot: MutableState<Any?>): Job? = getLoadJob2(slot)
fun getModeValue(slot: MutableState<Any?>): DecoderMode = slot.value as DecoderMode
fun setVisibleValue(slot: MutableState<Any?>, value: Boolean) {
    slot.value = value
}

fun setJobValue(slot: MutableState<Any?>, value: Job) {
    setLoadJob(slot, value)
}

fun getRetryCount(focusCtrl: ListState): Int = getItemCount(focusCtrl)
fun setModeField(slot: MutableState<Any?>, value: DecoderMode) {
    slot.value = value
}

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

fun getAutoValue(slot: MutableState<Any?>): Boolean = slot.value as Boolean

fun setUrlValue(slot: MutableState<Any?>, value: String) {
    slot.value = value
}

fun setPausedValue(slot: MutableState<Any?>, value: Boolean) {
    setAwaitingValue(slot, value)
}

fun resolveModeFlag(mode: DecoderMode, autoEnabled: Boolean?): Boolean? {
    return mapModeToFlag(mode, autoEnabled)
}

fun setCachedValue(slot: MutableState<Any?>, value: Boolean) {
    slot.value = value
}

fun getCachedValue(slot: MutableState<Any?>): Boolean = slot.value as Boolean

fun setLoadedValue(slot: MutableState<Any?>, value: Boolean) {
    setFailedValue(slot, value)
}

suspend fun awaitPageRetries(slot: FocusRequester, limit: Int): Boolean = retryPageLoad(slot, limit)

fun getSelectedValue(slot: MutableState<Any?>): Boolean = slot.value as Boolean

fun setSelectedValue(slot: MutableState<Any?>, value: Boolean) {
    slot.value = value
}

fun getActiveJob(slot: MutableState<Any?>): Job? = getCurrentJob(slot)
fun resolveModeFlagNullable(mode: DecoderMode): Boolean? = resolveAutoMode(mode)
fun setPendingValue(slot: MutableState<Any?>, value: Boolean) {
    slot.value = value
}

fun getAttempts(focusCtrl: ListState): Int = focusCtrl.d()
fun getRetryLimit(focusCtrl: ListState): Int = getIndex3(focusCtrl)
fun mapModeToFlag(mode: DecoderMode, autoEnabled: Boolean?): Boolean? {
    // AUTO passes autoEnabled through unchanged, so the result is null whenever autoEnabled is
    // null. The when is exhaustive, so a new DecoderMode value fails to compile here until it is
    // mapped.
    return when (mode) {
        DecoderMode.AUTO -> autoEnabled
        DecoderMode.SOFTWARE -> true
        DecoderMode.HARDWARE -> false
    }
}

fun createDataSource(
    controller: PlayerPool,
    cfg: InputConfig
): Action2 {
    return ControllerReleaseTask(controller)
}

/**
 * The nullable cast lets an empty slot read as null. A non-Job value still throws.
 */
fun getLoadJob(slot: MutableState<Any?>): Job? = slot.value as Job?
fun setAttempts(focusCtrl: ListState, value: Int) {
    focusCtrl.j(value)
}

fun isPendingValue(slot: MutableState<Any?>): Boolean = isChecked(slot)
fun isBlockedHost(url: String): Boolean {
    // This is a case-insensitive substring match over the whole string, so it also matches these
    // fragments in a path or query.
    return url.contains("c2.android", ignoreCase = true) || url.contains(
        "google",
        ignoreCase = true
    ) || url.contains(".sw", ignoreCase = true)
}

fun onRetryTick(limit: Int, focusCtrl: ListState, pending: Settings2) {
    if (pending.b()) setCurrentIndex(focusCtrl, limit)
}

fun setLoadJob(slot: MutableState<Any?>, value: Job) {
    slot.value = value
}

fun getPageResult(slot: MutableState<Any?>): PageResult = slot.value as PageResult
fun isLoadingValue(slot: MutableState<Any?>): Boolean = getFlag(slot)

// Requests focus up to [limit] times, waiting one frame between failed attempts.
suspend fun retryPageLoad(slot: FocusRequester, limit: Int = 30): Boolean {
    // FocusRequester.requestFocus throws while the requester is not yet attached to a focused
    // node, so a throw counts as a failed attempt rather than ending the loop. Waiting one frame
    // gives composition a chance to attach it. With a limit of 0 this returns false at once.
    repeat(limit) {
        if (runCatching { slot.requestFocus() }.getOrDefault(false)) return true
        withFrameNanos { noOpLongCallback(it) }
    }
    return false
}

/**
 * The index only advances in the branch where a() is false and the flag was set.
 */
fun onPendingTick(slot: MutableState<Any?>, focusCtrl: ListState, pending: Settings2) {
    when {
        pending.a() -> setBooleanState(slot, true)
        readFlag(slot) -> {
            setBooleanState(slot, false)
            setIndex(focusCtrl, getItemCount(focusCtrl) + 1)
        }
    }
}

fun getPendingValue(slot: MutableState<Any?>): Boolean = slot.value as Boolean

fun setPageResult(slot: MutableState<Any?>, result: PageResult) {
    slot.value = result
}

fun setPendingFlag(slot: MutableState<Any?>, value: Boolean) {
    setFlagValue2(slot, value)
}

fun createPlayerSource(
    controller: ExoPlayer,
    scope: CoroutineScope,
    focusCtrl: ListState,
    slots: PlayerPool,
    slotIndex: Int,
    channels: State<Any?>,
    controllerState: State<Any?>,
    slot: MutableState<Any?>,
    focusCtrl2: ListState,
    cfg: InputConfig
): Action2 {
    val listener = StreamPlayerListener(
        scope,
        focusCtrl,
        slots,
        slotIndex,
        channels,
        controllerState,
        slot,
        focusCtrl2
    )
    // The listener is registered on the player before the task is built. The returned task holds
    // this same listener instance.
    controller.n(listener)
    return PlayerReleaseTask(controller, listener)
}

fun setAwaitingValue(slot: MutableState<Any?>, value: Boolean) {
    slot.value = value
}

fun getPendingJob(slot: MutableState<Any?>): Job? = slot.value as Job?
fun getMaxPages(focusCtrl: ListState): Int = getCurrentSlot(focusCtrl)
fun modeToLabel(mode: DecoderMode): String = when (mode) {
    DecoderMode.AUTO -> "Auto"
    DecoderMode.SOFTWARE -> "Software"
    DecoderMode.HARDWARE -> "Hardware"
}

/**
 * The attempt counter advances once per falling edge. Each tick with a() true only sets the flag,
 * and the first tick after that clears it and adds one. For example, with a() true, true, false,
 * the count goes up by 1.
 */
fun onErrorTick(slot: MutableState<Any?>, focusCtrl: ListState, pending: Settings2) {
    when {
        pending.a() -> setSelectedValue(slot, true)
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
 * Unlike mapModeToFlag, AUTO always yields null here.
 */
fun resolveAutoMode(mode: DecoderMode): Boolean? {
    return when (mode) {
        DecoderMode.AUTO -> null
        DecoderMode.SOFTWARE -> true
        DecoderMode.HARDWARE -> false
    }
}

/**
 * Same edge pattern as onErrorTick: the index goes up by one only on the tick after a run of a()
 * being true.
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

fun forwardPageResult(
    slots: SlotList,
    controller: PlayerPool,
    focusCtrl: ListState,
    callback: Callback1,
    slot: MutableState<Any?>
) {
    releaseSlot(slots, controller, focusCtrl, callback, slot)
}

fun noOpLongCallback(arg: Long) {}

fun getCurrentJob(slot: MutableState<Any?>): Job? = slot.value as Job?
fun setRunningValue(slot: MutableState<Any?>, value: Boolean) {
    slot.value = value
}

fun cancelLoad(slot: MutableState<Any?>) {
    cancelAndClear(slot)
}

fun applyLoadedPage(
    controller: PlayerPool,
    slots: SlotList,
    slot: MutableState<Any?>,
    focusCtrl: ListState,
    scope: CoroutineScope,
    slot2: MutableState<Any?>,
    slots2: List<FocusRequester>,
    channel: Channel
) {
    setFlagValue2(slot, true)
    val idx = getRemaining(focusCtrl)
    // The player pool and the slot list are written at the same index, so both stay aligned with
    // the position read from focusCtrl.
    controller.setMediaItem(idx, channel)
    slots[idx] = Slot(channel)
    setSlotIndex(focusCtrl, -1)
    // Focus moves to the slot that was just filled.
    loadPageInScope(scope, slot2, slots2, idx)
}

fun setCurrentJob(slot: MutableState<Any?>, value: Job) {
    slot.value = value
}

/**
 * Any Number is accepted and truncated toward zero, so 2.7 becomes 2. A null or non-numeric value
 * throws.
 */
fun getIntValue(slot: State<Any?>): Int = (slot.value as Number).toInt()
fun getOrCreateMap(
    map: MutableMap<String, FocusRequester>,
    key: String
): FocusRequester = getOrCreateBucket(map, key)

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
    val pending = getPendingJob(slot)
    // Cancelling the earlier load keeps a slower, stale fetch from overwriting stateA after a
    // newer one.
    pending?.cancel()
    slot.value = scope.launch {
        val streamUrl = (controller.selectionState().value as PairSource).d()
        val page = controller.fetchImage(toStateFlow(state).i(), streamUrl, 60, 140)
        setSelection(stateA, page)
        if (selectFirst) {
            // indexOfFirst gives -1 when the URL is null or not in the page, and takeIf turns that
            // into 0. For example, a match on the third item gives 2, and no match gives 0.
            val selectedIndex = (if (streamUrl != null) page.c().indexOfFirst { it.h() == streamUrl } else -1)
                .takeIf { it >= 0 } ?: 0
            // getOrNull gives null for an empty page, and the elvis branch then falls back to
            // moveToIndex. The fallback also runs when the chosen item's h() is null.
            val selected = page.c().getOrNull(selectedIndex)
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
    // Setting bit 1 in the changed flags makes the helper recompose instead of skipping on
    // unchanged inputs.
    presentPageHelper(controller, slots, channel, selected, callback0, callback1, callback2, composer, updateChangedFlags(changed or 1), defaults)
}

fun setRetrying(slot: MutableState<Any?>, value: Boolean) {
    slot.value = value
}
