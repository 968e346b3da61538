package unnamed

import android.view.KeyEvent

class KeyHandler(
    private val provider: CandidateProvider,
    private val channels: List<GroupItem>,
    private val dispatcher: KeyDispatcher,
    private val onReset: Callback0,
    private val searchQuery: er4<String?>,
    private val channelListState: er4<List<GroupItem>>,
    private val indexState: IndexState,
    private val scope: CoroutineScope2,
    private val scrollController: ScrollController,
    private val searchInput: er4<String>,
    private val channelSnapshot: er4<List<GroupItem>>,
    private val selectedChannelId: er4<String?>,
    private val filterFlag: er4<Boolean>,
    private val favoriteIds: er4<Set<String>>,
    private val flagEnabled: Boolean,
    private val viewState1: er4<Any?>,
    private val viewState2: er4<Any?>,
    private val viewState3: er4<Any?>,
    private val focusState: er4<Any?>,
    private val screenController: ScreenController,
    private val mapState: StateReader,
    private val visibleChannelsState: er4<Any?>,
    private val pendingState: er4<Any?>,
    private val counterState: IndexState,
    private val timeOffsetState: er4<Any?>,
    private val pinnedState: er4<Any?>,
    private val onSelect: Callback0,
    private val rowState: er4<Any?>,
    private val rowReader: StateReader,
    private val rowFilterState: er4<Any?>,
    private val rowIndexReader: StateReader,
    private val flagState2: er4<Any?>,
    private val durationState: mq4,
    private val durationReader: StateReader,
    private val offsetReader: StateReader,
    private val selectionState: er4<Any?>,
    private val selectedRefState: er4<Any?>,
    private val loadingState: er4<Any?>,
    private val screenController2: ScreenController,
    private val searchVisibleState: er4<Any?>,
    private val toggleState: er4<Any?>,
    private val dialogState: er4<Any?>,
    private val filterReader: StateReader,
    private val timedSource: TimedSource,
    private val maxRow: Int,
    private val pendingFlag: er4<Any?>,
    private val actionHolder1: ActionHolder,
    private val actionHolder2: ActionHolder,
    private val actionHolder3: ActionHolder,
    private val durationState2: mq4,
    private val flagStateFlag: er4<Any?>,
    private val lastKeyTime: er4<Any?>,
    private val screenController3: ScreenController,
    private val refreshState: er4<Any?>,
    private val timeOffset: Long,
    private val numberInput: er4<Any?>
) : Callback1 {
    override fun invoke(value: Any?): Any {
        return handleKeyEvent((value as KeyEventWrapper).unwrap())
    }

    fun handleKeyEvent(event: KeyEvent): Boolean {
        val isSearchActive = KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.back()) ||
            KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.cancel()) ||
            KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.dismiss())

        // While the query is non-null every key is consumed here, so none of the handlers below
        // see it.
        if (getFilterText(searchQuery) != null) {
            if (KeyActions.matches(KeyEventKeyCode.action(event), KeyActions.DEFAULT.down())) {
                val channelList = getChannels(channelListState)
                // This is -1 when no item's id equals the query text, and moveItem then leaves the
                // list unchanged.
                val index = channelList.indexOfFirst { it.id() == getFilterText(searchQuery) }
                
                if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.prev())) {
                    moveItem(index, channelListState, indexState, scope, scrollController, index - 1)
                } else if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.next())) {
                    moveItem(index, channelListState, indexState, scope, scrollController, index + 1)
                } else if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.pageUp()) ||
                    KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.pageDown())
                ) {
                    // Page keys move the item up to 8 places toward the start, stopping at 0. For
                    // example, index 5 goes to 0.
                    moveItem(index, channelListState, indexState, scope, scrollController, (index - 8).coerceAtLeast(0))
                } else if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.skipBack()) ||
                    KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.skipForward())
                ) {
                    // Skip keys move the item up to 8 places toward the end, stopping at
                    // lastIndex. For example, index 3 in a 6-item list goes to 5.
                    moveItem(index, channelListState, indexState, scope, scrollController, (index + 8).coerceAtMost(getChannels(channelListState).lastIndex))
                } else if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.confirm())) {
                    // This commits the current order. The selected channel is set from the query
                    // before the query is cleared, so the last two calls must stay in this order.
                    provider.startSearch(readStringState2(searchInput), getChannels(channelListState).map { ch -> ch.id() })
                    setListStateValue(channelSnapshot, getChannels(channelListState))
                    setSelectedChannel(selectedChannelId, getFilterText(searchQuery))
                    setQueryText(searchQuery, null)
                }
            } else if (isSearchActive && KeyActions.matches(KeyEventKeyCode.action(event), KeyActions.DEFAULT.up())) {
                provider.startSearch(readStringState2(searchInput), getChannels(channelListState).map { ch -> ch.id() })
                setListStateValue(channelSnapshot, getChannels(channelListState))
                setSelectedChannel(selectedChannelId, getFilterText(searchQuery))
                setQueryText(searchQuery, null)
            }
            return true
        }

        // In this mode every key is consumed and the function returns true.
        if (isSelectedFlag(filterFlag)) {
            val isToggle = KeyActions.matches(KeyEventKeyCode.action(event), KeyActions.DEFAULT.down())
            
            // Releasing the back, cancel or dismiss key toggles the current channel's id in the
            // set. An out-of-range index does nothing.
            if (isSearchActive && KeyActions.matches(KeyEventKeyCode.action(event), KeyActions.DEFAULT.up())) {
                val channel = channels.getOrNull(readIntValue(indexState))
                if (channel != null) {
                    setFavoriteIds(favoriteIds, if (getFavoriteIds(favoriteIds).contains(channel.id())) getFavoriteIds(favoriteIds) - channel.id() else getFavoriteIds(favoriteIds) + channel.id())
                }
            } else if (isToggle) {
                if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.prev())) {
                    forwardSyncList(channels, flagEnabled, viewState1, viewState2, viewState3, indexState, scope, scrollController, focusState, screenController, mapState, provider, -1)
                } else if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.next())) {
                    forwardSyncList(channels, flagEnabled, viewState1, viewState2, viewState3, indexState, scope, scrollController, focusState, screenController, mapState, provider, 1)
                } else if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.pageUp()) ||
                    KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.pageDown())
                ) {
                    forwardSyncList(channels, flagEnabled, viewState1, viewState2, viewState3, indexState, scope, scrollController, focusState, screenController, mapState, provider, -8)
                } else if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.skipBack()) ||
                    KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.skipForward())
                ) {
                    forwardSyncList(channels, flagEnabled, viewState1, viewState2, viewState3, indexState, scope, scrollController, focusState, screenController, mapState, provider, 8)
                } else if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.open())) {
                    // Open fills the set with every channel id, and menu empties it.
                    setFavoriteIds(favoriteIds, channels.map { ch -> ch.id() }.toSet())
                } else if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.menu())) {
                    setFavoriteIds(favoriteIds, emptySet())
                } else if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.confirm())) {
                    // The channel is read before cleanup and the flag reset, using the index as it
                    // stands now.
                    val chan: GroupItem? = channels.getOrNull(readIntValue(indexState))
                    provider.startCleanup(getVisibleChannels(visibleChannelsState), getFavoriteIds(favoriteIds))
                    setLoading2(filterFlag, false)
                    if (chan != null) {
                        // The state writes happen only when the current channel is not in the set.
                        // viewState3 is written before viewState2.
                        val target: GroupItem? = if (!getFavoriteIds(favoriteIds).contains(chan.id())) chan else null
                        if (target != null) {
                            writeStringState(viewState3, getGuideData(mapState).value)
                            setStringState4(viewState2, target.id())
                            Unit
                        }
                    }
                }
            }
            return true
        }

        // While an entry is pending, the menu key is consumed on both down and up, but only down
        // acts. Each down increments the counter, even when no channel is found.
        if (getPendingEntry(pendingState) != null && KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.menu())) {
            if (KeyActions.matches(KeyEventKeyCode.action(event), KeyActions.DEFAULT.down())) {
                findChannel(channels, indexState)?.let { ch ->
                    setPending(pendingState, ch)
                    Unit
                }
                setCounter(counterState, getCounter(counterState) + 1)
            }
            return true
        }

        if (KeyActions.matches(KeyEventKeyCode.action(event), KeyActions.DEFAULT.down()) &&
            (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.prev()) || KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.next()))
        ) {
            setTimeOffset(timeOffsetState, event.getEventTime())
        }

        if (isSearchActive && KeyActions.matches(KeyEventKeyCode.action(event), KeyActions.DEFAULT.down()) && event.getRepeatCount() == 0) {
            // The flag is set when the back, cancel or dismiss key is first pressed less than 250
            // ms after a prev or next press. For example, 1000 then 1200 sets it, and 1000 then
            // 1300 does not.
            setPinned(pinnedState, event.eventTime - getTimeOffset(timeOffsetState) < 250)
        }

        // While the flag is set, these keys are swallowed, and the flag clears on key up.
        if (isSearchActive && isSearchVisible(pinnedState)) {
            if (KeyActions.matches(KeyEventKeyCode.action(event), KeyActions.DEFAULT.up())) {
                setPinned(pinnedState, false)
            }
            return true
        }

        if (isSearchActive) {
            // Any other back, cancel or dismiss key event goes to the dispatcher, and its result
            // is returned.
            return dispatcher.dispatch(
                event,
                { runAction(onSelect, provider, mapState, channels, indexState, rowState, rowReader, viewState1, viewState2, viewState3, rowFilterState, rowIndexReader, flagState2, durationState, durationReader, offsetReader, selectionState) },
                { queueSelection(channels, indexState, rowState, durationState, durationReader, offsetReader, selectedRefState) }
            )
        }

        // While loading, open and menu are consumed, and only the first down, with repeat 0, acts.
        if (isFlagSet2(loadingState) && (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.open()) || KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.menu()))) {
            if (KeyActions.matches(KeyEventKeyCode.action(event), KeyActions.DEFAULT.down()) && event.getRepeatCount() == 0) {
                if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.open())) {
                    showGuideDialog(screenController2, scope, loadingState, viewState1, provider, searchVisibleState, rowIndexReader, toggleState, dialogState, filterReader, timedSource, maxRow, pendingFlag, mapState, actionHolder1, actionHolder2, actionHolder3)
                } else {
                    setBooleanValue(loadingState, false)
                    applyMarkers(rowState, durationReader, durationState2, durationState)
                }
            }
            return true
        }

        if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.open())) {
            // A down event counts as long when it repeats or the platform flags it as a long
            // press.
            val isLongPress = event.getRepeatCount() >= 1 || event.isLongPress
            
            if (KeyActions.matches(KeyEventKeyCode.action(event), KeyActions.DEFAULT.down())) {
                // A short press on a visible item is deferred to key up, which decides between
                // short and long by hold time.
                if (!isLongPress && isItemVisibleInList(channels, indexState, rowState, durationState, offsetReader, durationReader)) {
                    setFlagState(flagStateFlag, true)
                } else if (!isLongPress || event.eventTime - getTimeMillis(lastKeyTime) >= 320) {
                    if (isLongPress) {
                        setDurationState(lastKeyTime, event.eventTime)
                    }
                    setFlagState(flagStateFlag, false)
                    forwardToEpgScreen(viewState1, viewState2, viewState3, channels, indexState, screenController2, scope, loadingState, provider, searchVisibleState, rowIndexReader, toggleState, dialogState, filterReader, timedSource, maxRow, pendingFlag, mapState, actionHolder1, actionHolder2, actionHolder3, rowState, durationReader, durationState, offsetReader, durationState2, isLongPress)
                }
            } else if (KeyActions.matches(KeyEventKeyCode.action(event), KeyActions.DEFAULT.up()) && isFlagSet(flagStateFlag)) {
                setFlagState(flagStateFlag, false)
                val isLongPress = event.eventTime - event.downTime >= 500
                forwardToEpgScreen(viewState1, viewState2, viewState3, channels, indexState, screenController2, scope, loadingState, provider, searchVisibleState, rowIndexReader, toggleState, dialogState, filterReader, timedSource, maxRow, pendingFlag, mapState, actionHolder1, actionHolder2, actionHolder3, rowState, durationReader, durationState, offsetReader, durationState2, isLongPress)
            }
            return true
        }

        // From here on only down events act, so the up events of the keys below return false.
        if (!KeyActions.matches(KeyEventKeyCode.action(event), KeyActions.DEFAULT.down())) {
            return false
        }

        val keyCode = event.getKeyCode()
        var isHandled = true

        if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.prev()) || KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.next())) {
            val isLongPress = event.getRepeatCount() > 0 || event.isLongPress
            if (isLongPress) {
                // Holding prev or next also launches a refresh, and does so on every repeat.
                launchRefresh(screenController3, scope, refreshState)
            }
            
            // Step grows with the key repeat count
            val stepSize = when {
                // Repeat counts 0 to 4 give a step of 1, 5 to 9 give 2, 10 to 19 give 4, and 20 or
                // more give 8.
                event.getRepeatCount() <= 4 -> 1
                event.getRepeatCount() <= 9 -> 2
                event.getRepeatCount() <= 19 -> 4
                else -> 8
            }
            
            // Prev moves backward and next moves forward.
            forwardSyncList(channels, flagEnabled, viewState1, viewState2, viewState3, indexState, scope, scrollController, focusState, screenController, mapState, provider, if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.prev())) -stepSize else stepSize)
        } else if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.pageUp()) || KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.pageDown())) {
            forwardSyncList(channels, flagEnabled, viewState1, viewState2, viewState3, indexState, scope, scrollController, focusState, screenController, mapState, provider, -8)
        } else if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.skipBack()) || KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.skipForward())) {
            forwardSyncList(channels, flagEnabled, viewState1, viewState2, viewState3, indexState, scope, scrollController, focusState, screenController, mapState, provider, 8)
        } else if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.menu())) {
            forwardLiveTvUpdate(timeOffset, channels, indexState, viewState1, viewState2, viewState3, rowState, durationReader, durationState, offsetReader, rowIndexReader, durationState2)
        } else if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.info())) {
            // The update is applied 4 times (i = 0..3) on a single press.
            for (i in 0..3) {
                forwardLiveTvUpdate(timeOffset, channels, indexState, viewState1, viewState2, viewState3, rowState, durationReader, durationState, offsetReader, rowIndexReader, durationState2)
            }
        } else if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.channelNumber())) {
            // The forward runs 4 times, each flagged as a long press.
            for (i in 0..3) {
                forwardToEpgScreen(viewState1, viewState2, viewState3, channels, indexState, screenController2, scope, loadingState, provider, searchVisibleState, rowIndexReader, toggleState, dialogState, filterReader, timedSource, maxRow, pendingFlag, mapState, actionHolder1, actionHolder2, actionHolder3, rowState, durationReader, durationState, offsetReader, durationState2, true)
            }
        } else if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.select()) || KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.toggle())) {
            findChannel(channels, indexState)?.let { ch ->
                setChannelRef(selectedRefState, ChannelRef(ch, resolveRef(channels, indexState, rowState, durationState, durationReader, offsetReader)))
                Unit
            }
        } else if (KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.reset())) {
            // The shared flag is set before onReset runs, so the callback can observe it.
            SharedFlags.instance.resetRequested().value = true
            onReset()
        } else if (keyCode in 7..16) {
            // KEYCODE_0..KEYCODE_9: append the digit, up to 5 digits
            if (readNumber(numberInput).length < 5) {
                val num = readNumber(numberInput)
                val newNum = num + (keyCode - 7)
                writeNumber(numberInput, newNum)
            }
        } else if (keyCode == 229) {
            // KEYCODE_LAST_CHANNEL
            provider.currentChannel()?.let { ch ->
                applyRowState(provider, rowReader, viewState1, viewState2, viewState3, rowFilterState, rowIndexReader, flagState2, ch)
                Unit
            }
        } else {
            // Unmatched keys report false so they can be handled elsewhere.
            isHandled = false
        }

        return isHandled
    }

    companion object {
        fun runAction(
            onSelect: Callback0,
            provider: CandidateProvider,
            mapState: StateReader,
            channels: List<GroupItem>,
            indexState: IndexState,
            rowState: er4<Any?>,
            rowReader: StateReader,
            viewState1: er4<Any?>,
            viewState2: er4<Any?>,
            viewState3: er4<Any?>,
            rowFilterState: er4<Any?>,
            rowIndexReader: StateReader,
            flagState2: er4<Any?>,
            durationState: mq4,
            durationReader: StateReader,
            offsetReader: StateReader,
            selectionState: er4<Any?>
        ) {
            runGuideAction(onSelect, provider, mapState, channels, indexState, rowState, rowReader, viewState1, viewState2, viewState3, rowFilterState, rowIndexReader, flagState2, durationState, durationReader, offsetReader, selectionState)
        }

        fun queueSelection(
            channels: List<GroupItem>,
            indexState: IndexState,
            rowState: er4<Any?>,
            durationState: mq4,
            durationReader: StateReader,
            offsetReader: StateReader,
            selectedRefState: er4<Any?>
        ) {
            // Nothing is queued when the index has no channel.
            findChannel(channels, indexState)?.let { ch ->
                setChannelRef(selectedRefState, ChannelRef(ch, resolveRef(channels, indexState, rowState, durationState, durationReader, offsetReader)))
                Unit
            }
        }

        fun moveItem(
            oldIndex: Int,
            channelListState: er4<List<GroupItem>>,
            indexState: IndexState,
            scope: CoroutineScope2,
            scrollController: ScrollController,
            newIndex: Int
        ) {
            // The move is skipped when the item was not found (oldIndex -1), the target is out of
            // range, or nothing would change.
            if (oldIndex >= 0 && newIndex >= 0 && newIndex < getChannels(channelListState).size && newIndex != oldIndex) {
                val newList = getChannels(channelListState).toMutableList()
                // Removing first shifts later items, so the insert lands at the final index. For
                // example, [a,b,c] moved from 0 to 1 gives [b,a,c].
                newList.add(newIndex, newList.removeAt(oldIndex))
                updateChannelList(channelListState, newList)
                setIntValue(indexState, newIndex)
                scrollTo(scope, scrollController, newIndex)
            }
        }
    }
}
