/*
 * Turns raw remote and gamepad key events into actions on a channel list, checking modes in a
 * fixed order: reordering a channel, editing favourites, a pending menu entry, OK handling, a
 * groups-requested state, the guide key, then plain navigation and number keys. When a mode
 * applies, it returns before the later checks run, so the order of these blocks decides which
 * behaviour wins. All screen state is held in Compose state objects passed to the constructor and
 * is read and written through helper functions. The handler returns true when it consumes an event
 * and false to let it propagate.
 */
package unnamed

import android.view.KeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Every state object here is shared with the composition that created the handler, so the UI sees
 * each write below on its next read. Parameters typed Any? are never inspected in this class; they
 * are only forwarded to helpers.
 */
class KeyHandler(
    private val provider: CandidateProvider,
    private val channels: List<Channel>,
    private val dispatcher: KeyDispatcher,
    private val onReset: () -> Unit,
    private val movingId: MutableState<String?>,
    private val order: MutableState<List<Channel>>,
    private val indexState: MutableIntState,
    private val scope: CoroutineScope,
    private val scrollController: LazyListState,
    private val orderGroup: State<String>,
    private val committed: MutableState<List<Channel>>,
    private val selectedChannelId: MutableState<String?>,
    private val editingFavourites: MutableState<Boolean>,
    private val favoriteIds: MutableState<Set<String>>,
    private val flagEnabled: Boolean,
    private val fullScreen: MutableState<Boolean>,
    private val focusId: MutableState<String?>,
    private val focusGroup: MutableState<String?>,
    private val focusState: FocusRequester,
    private val screenController: ScreenController,
    private val uiState: State<UiState>,
    private val visibleChannelsState: State<List<Channel>>,
    private val pendingState: MutableState<Channel?>,
    private val counterState: MutableIntState,
    private val timeOffsetState: MutableLongState,
    private val pinnedState: MutableState<Boolean>,
    private val onSelect: () -> Unit,
    private val timeShift: MutableLongState,
    private val playing: State<Channel?>,
    private val rowFilterState: Any?,
    private val groups: State<List<ChannelGroup>>,
    private val flagState2: Any?,
    private val durationState: Any?,
    private val nowState: State<Long>,
    private val programs: State<Map<String, List<EpgItem>>>,
    private val selectionState: Any?,
    private val selectedRefState: MutableState<Pair<Channel, EpgItem?>?>,
    private val groupsRequested: MutableState<Boolean>,
    private val screenController2: ScreenController,
    private val searchRequested: MutableState<Boolean>,
    private val toggleState: Any?,
    private val dialogState: Any?,
    private val selectedGroup: State<String>,
    private val groupList: LazyListState,
    private val rowsAbove: Int,
    private val pendingFlag: Any?,
    private val groupFocus: FocusRequester,
    private val gridFocus: FocusRequester,
    private val lastGroupFocus: FocusRequester,
    private val durationState2: Any?,
    private val guideDeferred: MutableState<Boolean>,
    private val lastKeyTime: MutableLongState,
    private val screenController3: ScreenController,
    private val refreshState: MutableState<Boolean>,
    private val timeOffset: Long,
    private val numberInput: MutableState<String>
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    // Unwraps the Compose event to the platform KeyEvent, whose key code, repeat count and times
    // the checks below read; the Boolean result tells Compose whether the event was consumed.
    override fun invoke(value: androidx.compose.ui.input.key.KeyEvent): Boolean {
        return handleKeyEvent(value.nativeKeyEvent)
    }

    // Each mode block below ends in a return, so at most one mode handles an event; only key-down
    // events reach the navigation block at the end, and releases not consumed earlier return
    // false.
    fun handleKeyEvent(event: KeyEvent): Boolean {
        // OK, whichever button sends it: the D-pad centre, Enter, a gamepad's A.
        val isSelect = KeyCodes.matches(event.keyCode, KeyCodes.select()) ||
            KeyCodes.matches(event.keyCode, KeyCodes.enter()) ||
            KeyCodes.matches(event.keyCode, setOf(KeyEvent.KEYCODE_BUTTON_A))

        // While a channel is being moved (movingId is non-null) every key is consumed here, so none
        // of the handlers below see it.
        if (getFilterText(movingId) != null) {
            // Only key-down events move the channel; among releases, only OK's acts (it commits
            // below), and every other release is just consumed.
            if (event.action == KeyEvent.ACTION_DOWN) {
                val channelList = getChannels(order)
                // This is -1 when no item's id equals movingId, and moveItem then leaves the list
                // unchanged.
                val index = channelList.indexOfFirst { it.id == getFilterText(movingId) }
                
                if (KeyCodes.matches(event.keyCode, KeyCodes.up())) {
                    // Moving up from index 0 asks for -1, which moveItem rejects, so the top
                    // channel stays put; moving down past the end is rejected the same way.
                    moveItem(index, order, indexState, scope, scrollController, index - 1)
                } else if (KeyCodes.matches(event.keyCode, KeyCodes.down())) {
                    moveItem(index, order, indexState, scope, scrollController, index + 1)
                } else if (KeyCodes.matches(event.keyCode, KeyCodes.pageUp()) ||
                    KeyCodes.matches(event.keyCode, KeyCodes.pageDown())
                ) {
                    // Either paging key moves the channel up to 8 places toward the top, clamped
                    // at 0: index 5 goes to 0 and index 12 goes to 4.
                    moveItem(index, order, indexState, scope, scrollController, (index - 8).coerceAtLeast(0))
                } else if (KeyCodes.matches(event.keyCode, KeyCodes.rewind()) ||
                    KeyCodes.matches(event.keyCode, KeyCodes.fastForward())
                ) {
                    // Rewind and fast forward move it up to 8 places toward the end, clamped at
                    // the last index: in a list of 10, index 4 goes to 9.
                    moveItem(index, order, indexState, scope, scrollController, (index + 8).coerceAtMost(getChannels(order).lastIndex))
                } else if (KeyCodes.matches(event.keyCode, KeyCodes.back())) {
                    // This commits the current order. The selected channel is set from movingId
                    // before movingId is cleared, so the last two calls must stay in this order.
                    provider.commitOrder(readStringState2(orderGroup), getChannels(order).map { ch -> ch.id })
                    // committed receives the reordered list itself, matching the ids just passed
                    // to the provider.
                    setListStateValue(committed, getChannels(order))
                    setSelectedChannel(selectedChannelId, getFilterText(movingId))
                    setQueryText(movingId, null)
                }
            } else if (isSelect && event.action == KeyEvent.ACTION_UP) {
                // Releasing OK commits exactly as back does, with the same four steps in the same
                // order.
                provider.commitOrder(readStringState2(orderGroup), getChannels(order).map { ch -> ch.id })
                setListStateValue(committed, getChannels(order))
                setSelectedChannel(selectedChannelId, getFilterText(movingId))
                setQueryText(movingId, null)
            }
            // Returning true for every event in this mode stops the later blocks from navigating
            // or playing while a channel is being moved.
            return true
        }

        // Favourites editing also consumes every event, so no key reaches the guide, OK dispatch
        // or number entry while it is on.
        if (isSelectedFlag(editingFavourites)) {
            // isToggle only means key-down: navigation and the bulk keys act on the press, while
            // OK acts on its release.
            val isToggle = event.action == KeyEvent.ACTION_DOWN
            
            // Releasing OK toggles the current channel's id in the
            // set. An out-of-range index does nothing.
            if (isSelect && event.action == KeyEvent.ACTION_UP) {
                val channel = channels.getOrNull(readIntValue(indexState))
                if (channel != null) {
                    // The set is replaced with a new one rather than changed in place; an id that
                    // is already present is removed, and an absent one is added.
                    setFavoriteIds(favoriteIds, if (getFavoriteIds(favoriteIds).contains(channel.id)) getFavoriteIds(favoriteIds) - channel.id else getFavoriteIds(favoriteIds) + channel.id)
                }
            } else if (isToggle) {
                if (KeyCodes.matches(event.keyCode, KeyCodes.up())) {
                    // Movement uses forwardSyncList, the same helper as ordinary navigation, with
                    // a fixed step: -1 and 1 here, -8 for either paging key and 8 for rewind or
                    // fast forward.
                    forwardSyncList(channels, flagEnabled, fullScreen, focusId, focusGroup, indexState, scope, scrollController, focusState, screenController, uiState, provider, -1)
                } else if (KeyCodes.matches(event.keyCode, KeyCodes.down())) {
                    forwardSyncList(channels, flagEnabled, fullScreen, focusId, focusGroup, indexState, scope, scrollController, focusState, screenController, uiState, provider, 1)
                } else if (KeyCodes.matches(event.keyCode, KeyCodes.pageUp()) ||
                    KeyCodes.matches(event.keyCode, KeyCodes.pageDown())
                ) {
                    forwardSyncList(channels, flagEnabled, fullScreen, focusId, focusGroup, indexState, scope, scrollController, focusState, screenController, uiState, provider, -8)
                } else if (KeyCodes.matches(event.keyCode, KeyCodes.rewind()) ||
                    KeyCodes.matches(event.keyCode, KeyCodes.fastForward())
                ) {
                    forwardSyncList(channels, flagEnabled, fullScreen, focusId, focusGroup, indexState, scope, scrollController, focusState, screenController, uiState, provider, 8)
                } else if (KeyCodes.matches(event.keyCode, setOf(KeyEvent.KEYCODE_GUIDE))) {
                    // The guide key fills the set with every channel id, and menu empties it.
                    setFavoriteIds(favoriteIds, channels.map { ch -> ch.id }.toSet())
                } else if (KeyCodes.matches(event.keyCode, KeyCodes.menu())) {
                    setFavoriteIds(favoriteIds, emptySet())
                } else if (KeyCodes.matches(event.keyCode, KeyCodes.back())) {
                    // The current channel is looked up before the commit and before editing is
                    // switched off, using the index as it stands when back is pressed.
                    val chan: Channel? = channels.getOrNull(readIntValue(indexState))
                    // The provider gets the visible channel list together with the favourite ids,
                    // and only then is editing mode turned off.
                    provider.commitFavourites(getVisibleChannels(visibleChannelsState), getFavoriteIds(favoriteIds))
                    setLoading2(editingFavourites, false)
                    if (chan != null) {
                        // The state writes happen only when the current channel is not in the set.
                        // focusGroup is written before focusId.
                        val target: Channel? = if (!getFavoriteIds(favoriteIds).contains(chan.id)) chan else null
                        if (target != null) {
                            writeStringState(focusGroup, getGuideData(uiState).selectedGroup)
                            setStringState4(focusId, target.id)
                            Unit
                        }
                    }
                }
            }
            return true
        }

        // With a pending entry, menu becomes a repeatable action: each press stores the channel
        // findChannel returns in pendingState and bumps the counter by one, for example from 2 to
        // 3, even when no channel is found; releases are consumed silently.
        if (getPendingEntry(pendingState) != null && KeyCodes.matches(event.keyCode, KeyCodes.menu())) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                findChannel(channels, indexState)?.let { ch ->
                    setPending(pendingState, ch)
                    Unit
                }
                setCounter(counterState, getCounter(counterState) + 1)
            }
            return true
        }

        if (event.action == KeyEvent.ACTION_DOWN &&
            (KeyCodes.matches(event.keyCode, KeyCodes.up()) || KeyCodes.matches(event.keyCode, KeyCodes.down()))
        ) {
            // The time of each up or down press is kept so the OK check below can tell how soon
            // after navigating OK was pressed.
            setTimeOffset(timeOffsetState, event.getEventTime())
        }

        if (isSelect && event.action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            // The flag is set when OK is first pressed less than 250
            // ms after a prev or next press. For example, 1000 then 1200 sets it, and 1000 then
            // 1300 does not.
            setPinned(pinnedState, event.eventTime - getTimeOffset(timeOffsetState) < 250)
        }

        // While that flag is set, every OK event is swallowed and never reaches the dispatcher;
        // the release clears the flag, so the next OK press is judged afresh.
        if (isSelect && isSearchVisible(pinnedState)) {
            if (event.action == KeyEvent.ACTION_UP) {
                setPinned(pinnedState, false)
            }
            return true
        }

        // Both lambdas are handed to the dispatcher, which decides whether and when each runs; the
        // first leads to runGuideAction, and the second stores the current channel with its
        // resolved programme in selectedRefState.
        if (isSelect) {
            // Any other OK event goes to the dispatcher, and its result
            // is returned.
            return dispatcher.dispatch(
                event,
                { runAction(onSelect, provider, uiState, channels, indexState, timeShift, playing, fullScreen, focusId, focusGroup, rowFilterState, groups, flagState2, durationState, nowState, programs, selectionState) },
                { queueSelection(channels, indexState, timeShift, durationState, nowState, programs, selectedRefState) }
            )
        }

        // While loading, the guide key and menu are consumed, and only the first down, with repeat 0, acts.
        if (isFlagSet2(groupsRequested) && (KeyCodes.matches(event.keyCode, setOf(KeyEvent.KEYCODE_GUIDE)) || KeyCodes.matches(event.keyCode, KeyCodes.menu()))) {
            if (event.action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                if (KeyCodes.matches(event.keyCode, setOf(KeyEvent.KEYCODE_GUIDE))) {
                    showGuideDialog(screenController2, scope, groupsRequested, fullScreen, provider, searchRequested, groups, toggleState, dialogState, selectedGroup, groupList, rowsAbove, pendingFlag, uiState, groupFocus, gridFocus, lastGroupFocus)
                } else {
                    // Menu in this state clears groupsRequested and then calls applyMarkers, while
                    // the guide key above opens the guide dialog instead.
                    setBooleanValue(groupsRequested, false)
                    applyMarkers(timeShift, nowState, durationState2, durationState)
                }
            }
            return true
        }

        if (KeyCodes.matches(event.keyCode, setOf(KeyEvent.KEYCODE_GUIDE))) {
            // A press counts as long once the key repeats or the platform marks it as a long
            // press.
            val isLongPress = event.getRepeatCount() >= 1 || event.isLongPress
            
            if (event.action == KeyEvent.ACTION_DOWN) {
                // A short press whose current item passes isItemVisibleInList is not acted on yet;
                // guideDeferred marks it so that the release decides between short and long.
                if (!isLongPress && isItemVisibleInList(channels, indexState, timeShift, durationState, programs, nowState)) {
                    setFlagState(guideDeferred, true)
                } else if (!isLongPress || event.eventTime - getTimeMillis(lastKeyTime) >= 320) {
                    if (isLongPress) {
                        setDurationState(lastKeyTime, event.eventTime)
                    }
                    setFlagState(guideDeferred, false)
                    forwardToEpgScreen(fullScreen, focusId, focusGroup, channels, indexState, screenController2, scope, groupsRequested, provider, searchRequested, groups, toggleState, dialogState, selectedGroup, groupList, rowsAbove, pendingFlag, uiState, groupFocus, gridFocus, lastGroupFocus, timeShift, nowState, durationState, programs, durationState2, isLongPress)
                }
            } else if (event.action == KeyEvent.ACTION_UP && isFlagSet(guideDeferred)) {
                setFlagState(guideDeferred, false)
                // For a deferred press, the hold time decides: down at 1000 and up at 1400 is
                // short, while up at 1500 is long.
                val isLongPress = event.eventTime - event.downTime >= 500
                forwardToEpgScreen(fullScreen, focusId, focusGroup, channels, indexState, screenController2, scope, groupsRequested, provider, searchRequested, groups, toggleState, dialogState, selectedGroup, groupList, rowsAbove, pendingFlag, uiState, groupFocus, gridFocus, lastGroupFocus, timeShift, nowState, durationState, programs, durationState2, isLongPress)
            }
            // Every guide event is consumed here, including releases that were not deferred.
            return true
        }

        // Releases not consumed above return false, so everything from here on reacts to key-down
        // only.
        if (event.action != KeyEvent.ACTION_DOWN) {
            return false
        }

        val keyCode = event.getKeyCode()
        // isHandled stays true for every matched key and turns false only in the final else.
        var isHandled = true

        if (KeyCodes.matches(event.keyCode, KeyCodes.up()) || KeyCodes.matches(event.keyCode, KeyCodes.down())) {
            val isLongPress = event.getRepeatCount() > 0 || event.isLongPress
            // launchRefresh runs on every repeat of a held up or down key, not just once per hold.
            if (isLongPress) {
                launchRefresh(screenController3, scope, refreshState)
            }
            
            // Step grows with the key repeat count
            val stepSize = when {
                // For example, repeat counts 0 to 4 move 1 row, 5 to 9 move 2, 10 to 19 move 4,
                // and 20 or more move 8; repeat 12 on up gives a delta of -4.
                event.getRepeatCount() <= 4 -> 1
                event.getRepeatCount() <= 9 -> 2
                event.getRepeatCount() <= 19 -> 4
                else -> 8
            }
            
            forwardSyncList(channels, flagEnabled, fullScreen, focusId, focusGroup, indexState, scope, scrollController, focusState, screenController, uiState, provider, if (KeyCodes.matches(event.keyCode, KeyCodes.up())) -stepSize else stepSize)
        } else if (KeyCodes.matches(event.keyCode, KeyCodes.pageUp()) || KeyCodes.matches(event.keyCode, KeyCodes.pageDown())) {
            // Both paging keys pass a delta of -8, and rewind or fast forward pass 8, just as in
            // favourites editing.
            forwardSyncList(channels, flagEnabled, fullScreen, focusId, focusGroup, indexState, scope, scrollController, focusState, screenController, uiState, provider, -8)
        } else if (KeyCodes.matches(event.keyCode, KeyCodes.rewind()) || KeyCodes.matches(event.keyCode, KeyCodes.fastForward())) {
            forwardSyncList(channels, flagEnabled, fullScreen, focusId, focusGroup, indexState, scope, scrollController, focusState, screenController, uiState, provider, 8)
        } else if (KeyCodes.matches(event.keyCode, KeyCodes.menu())) {
            // Menu runs forwardLiveTvUpdate once per press, with the same arguments the info key
            // uses.
            forwardLiveTvUpdate(timeOffset, channels, indexState, fullScreen, focusId, focusGroup, timeShift, nowState, durationState, programs, groups, durationState2)
        } else if (KeyCodes.matches(event.keyCode, setOf(KeyEvent.KEYCODE_INFO))) {
            // 0..3 is inclusive, so the update runs four times for one info press.
            for (i in 0..3) {
                forwardLiveTvUpdate(timeOffset, channels, indexState, fullScreen, focusId, focusGroup, timeShift, nowState, durationState, programs, groups, durationState2)
            }
        } else if (KeyCodes.matches(event.keyCode, setOf(KeyEvent.KEYCODE_TV_NUMBER_ENTRY))) {
            // Number entry calls forwardToEpgScreen four times, each with the long-press argument
            // set to true, however the key was pressed.
            for (i in 0..3) {
                forwardToEpgScreen(fullScreen, focusId, focusGroup, channels, indexState, screenController2, scope, groupsRequested, provider, searchRequested, groups, toggleState, dialogState, selectedGroup, groupList, rowsAbove, pendingFlag, uiState, groupFocus, gridFocus, lastGroupFocus, timeShift, nowState, durationState, programs, durationState2, true)
            }
        } else if (KeyCodes.matches(event.keyCode, setOf(KeyEvent.KEYCODE_BUTTON_SELECT)) || KeyCodes.matches(event.keyCode, setOf(KeyEvent.KEYCODE_BUTTON_X))) {
            // The select and X buttons store the same pair as queueSelection: the current channel
            // with its resolved programme, which may be null; nothing is written when no current
            // channel is found.
            findChannel(channels, indexState)?.let { ch ->
                setChannelRef(selectedRefState, Pair(ch, resolveRef(channels, indexState, timeShift, durationState, nowState, programs)))
                Unit
            }
        } else if (KeyCodes.matches(event.keyCode, setOf(KeyEvent.KEYCODE_CLEAR))) {
            // The shared flag on ScreenController is set before onReset runs, so it is already set
            // while onReset executes.
            ScreenController.resetRequested = true
            onReset()
        } else if (keyCode in 7..16) {
            // KEYCODE_0..KEYCODE_9: append the digit, up to 5 digits
            if (readNumber(numberInput).length < 5) {
                val num = readNumber(numberInput)
                // The key code minus 7 is the digit, appended as text: with "12" and KEYCODE_3
                // (code 10), the input becomes "123"; the length check stops the input at five
                // characters.
                val newNum = num + (keyCode - 7)
                writeNumber(numberInput, newNum)
            }
        } else if (keyCode == 229) {
            // KEYCODE_LAST_CHANNEL
            provider.previousChannel()?.let { ch ->
                applyRowState(provider, playing, fullScreen, focusId, focusGroup, rowFilterState, groups, flagState2, ch)
                Unit
            }
        } else {
            // Any other key-down is reported unhandled so it can propagate to other handlers.
            isHandled = false
        }

        return isHandled
    }

    companion object {
        /**
         * Forwards every argument, in the same order, to runGuideAction; it is the body of the
         * first dispatcher lambda.
         */
        fun runAction(
            onSelect: () -> Unit,
            provider: CandidateProvider,
            uiState: State<UiState>,
            channels: List<Channel>,
            indexState: MutableIntState,
            timeShift: MutableLongState,
            playing: State<Channel?>,
            fullScreen: MutableState<Boolean>,
            focusId: MutableState<String?>,
            focusGroup: MutableState<String?>,
            rowFilterState: Any?,
            groups: State<List<ChannelGroup>>,
            flagState2: Any?,
            durationState: Any?,
            nowState: State<Long>,
            programs: State<Map<String, List<EpgItem>>>,
            selectionState: Any?
        ) {
            runGuideAction(onSelect, provider, uiState, channels, indexState, timeShift, playing, fullScreen, focusId, focusGroup, rowFilterState, groups, flagState2, durationState, nowState, programs, selectionState)
        }

        /**
         * Writes the current channel and its resolved programme to selectedRefState; when
         * findChannel returns null, nothing is written and the previous value stays.
         */
        fun queueSelection(
            channels: List<Channel>,
            indexState: MutableIntState,
            timeShift: MutableLongState,
            durationState: Any?,
            nowState: State<Long>,
            programs: State<Map<String, List<EpgItem>>>,
            selectedRefState: MutableState<Pair<Channel, EpgItem?>?>
        ) {
            findChannel(channels, indexState)?.let { ch ->
                setChannelRef(selectedRefState, Pair(ch, resolveRef(channels, indexState, timeShift, durationState, nowState, programs)))
                Unit
            }
        }

        /**
         * Removing first and then inserting at newIndex leaves the item exactly at newIndex:
         * moving index 1 to 3 in [A, B, C, D] removes B to give [A, C, D], and inserting at 3
         * gives [A, C, D, B].
         */
        fun moveItem(
            oldIndex: Int,
            order: MutableState<List<Channel>>,
            indexState: MutableIntState,
            scope: CoroutineScope,
            scrollController: LazyListState,
            newIndex: Int
        ) {
            // Nothing changes when the moved id was not found (oldIndex -1), when the target lies
            // outside the list, or when it equals the current index, so pushing past the top or
            // bottom does nothing.
            if (oldIndex >= 0 && newIndex >= 0 && newIndex < getChannels(order).size && newIndex != oldIndex) {
                val newList = getChannels(order).toMutableList()
                newList.add(newIndex, newList.removeAt(oldIndex))
                // The new list is written before the index and the scroll, so the selected index
                // and the scroll target both point at the item's new slot.
                updateChannelList(order, newList)
                setIntValue(indexState, newIndex)
                scrollTo(scope, scrollController, newIndex)
            }
        }
    }
}
