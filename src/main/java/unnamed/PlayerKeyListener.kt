package unnamed

import android.content.Context
import android.os.SystemClock
import android.view.KeyEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Key handler for the player screen. The checks run in a fixed order: first the guards, then open
 * overlays, then modes, then plain playback. Each earlier branch returns before the later ones see
 * the key. Returning true consumes the event; returning false lets it go on to other handlers.
 */
class PlayerKeyListener(
    val lastDownTime: Long,
    val playerState: PlayerState,
    val timeMs: Long,
    val provider: CandidateProvider,
    val scope: CoroutineScope2,
    val actionRouter: ActionRouter,
    val channelList: List<String>,
    val keyDispatcher: KeyDispatcher,
    val onFallback: Callback0,
    val lockFlag: MutableState<Boolean>,
    val dialogOpen: MutableState<Boolean>,
    val debounceFlag: MutableState<Boolean>,
    val loadedFlag: MutableState<Boolean>,
    val lastTapTime: LongState,
    val muteFlag: MutableState<Boolean>,
    val autoHideFlag: MutableState<Boolean>,
    val visibleFlag: MutableState<Boolean>,
    val sleepFlag: MutableState<Boolean>,
    val selectedType: MutableState<StreamInfoKind>,
    val actions: ActionHolder,
    val selectedIndex: IndexState,
    val sheetOpen: MutableState<Boolean>,
    val onRowSelect: Callback0,
    val onAction: Callback0,
    val focusedItem: GroupItem?,
    val onMenu: Callback0,
    val lastSwitchTime: LongState,
    val sheetFlag: MutableState<Boolean>,
    val sheetItems: List<Any?>,
    val rowIndex: IndexState,
    val trackIndex: IndexState,
    val context: Context,
    val infoFlag: MutableState<Boolean>,
    val playbackState: StateReader,
    val transportVisible: MutableState<Boolean>,
    val pendingFlag: MutableState<Boolean>,
    val setupFlag: MutableState<Boolean>,
    val holder: StateReader,
    val resumeActions: ActionHolder,
    val bufferedFlag: MutableState<Boolean>,
    val itemListState: MutableState<List<GroupItem>>,
    val scrollController: ScrollController,
    val sheetActions: ActionHolder,
    val screenController: ScreenController,
    val playbackFlag: MutableState<Boolean>,
    val playbackInfo: StateReader,
    val listScroll: ScrollController,
    val jumpActions: ActionHolder,
    val jumpActions2: ActionHolder,
    val seekActions: ActionHolder,
    val seekActions2: ActionHolder,
    val loadingFlag: MutableState<Boolean>,
    val streamState: StateReader,
    val streamFlag: MutableState<Boolean>,
    val streamTime: LongState,
    val streamIndex: IndexState,
    val streamList: List<Any?>,
    val overrideFlag: MutableState<Boolean>,
    val digitBuffer: MutableState<String>,
) : Callback1<KeyEventWrapper, Boolean> {
    override operator fun invoke(keyEventWrapper: KeyEventWrapper): Boolean {
        return onKeyEvent(keyEventWrapper.event)
    }

    fun onKeyEvent(event: KeyEvent): Boolean {
        if (KeyEventUtils.type(event) == KeyAction.down()) {
            // Marks every key press, even one that the guards below then swallow.
            PlayerTrace.mark()
        }
        val keyId = KeyEventUtils.key(event)
        // Play, select and OK all count as the same confirm key everywhere below.
        val isOk = keyId == PlayerKeySet.play() || keyId == PlayerKeySet.select() || keyId == PlayerKeySet.ok()
        // Events rejected by elapsed against lastDownTime are consumed and never handled. While
        // locked, confirm keys are consumed too, but other keys still pass.
        if (elapsed(event.downTime, lastDownTime)
            || isLocked(lockFlag) && isOk
        ) return true
        // While a dialog is open this listener leaves every key unconsumed.
        if (isDialogOpen(dialogOpen)) return false
        val isDown = KeyEventUtils.type(event) == KeyAction.down()
        val isUp = KeyEventUtils.type(event) == KeyAction.up()
        // Back while debounceFlag or loadedFlag is set is always consumed. Only the first press
        // acts, so repeats and the release cannot close a second layer.
        if (keyId == PlayerKeySet.back() && (isDebounced(debounceFlag) || isLoaded(loadedFlag))) {
            if (isDown && event.repeatCount == 0) {
                setLastTapTime(lastTapTime, SystemClock.uptimeMillis())
                if (isDebounced(debounceFlag)) {
                    setDebounced(debounceFlag, false)
                }
                if (isLoaded(loadedFlag)) {
                    renderSideSheet(
                        playerState, loadedFlag, muteFlag, autoHideFlag, visibleFlag, scope,
                        debounceFlag, sleepFlag, dialogOpen, selectedType, actions
                    )
                }
            }
            return true
        }
        // These states leave the key unconsumed for whoever owns them. It happens after the back
        // handling above, so back can still clear debounceFlag.
        if (isDebounced(debounceFlag) || selectedTypeOf(selectedType) != StreamInfoKind.NONE || isSleeping(sleepFlag)) return false
        if (isDown) {
            // Any key press that gets this far restarts the player timeout, even one that is later
            // ignored.
            playerState.resetTimeoutAndBump(timeMs)
        }
        if (keyId == PlayerKeySet.back() && playerState.isListMode()) {
            if (isDown && event.repeatCount == 0) {
                setLastTapTime(lastTapTime, SystemClock.uptimeMillis())
                renderHeader(
                    playerState, selectedIndex, sheetOpen, debounceFlag, loadedFlag, sleepFlag, dialogOpen,
                    selectedType, actions
                )
            }
            return true
        }
        if (isDown) {
            // A key that maps to an override kind takes precedence over every mode below.
            val overrideKind = OverrideKind.Companion.fromKeyCode(event.keyCode)
            if (overrideKind != null) {
                val override = provider.resolveOverride(OverrideScope.PLAYBACK, overrideKind)
                bindPlayerState(
                    onRowSelect, playerState, onAction, timeMs, provider, onFallback, scope, focusedItem, onMenu,
                    lastSwitchTime, selectedIndex, sheetFlag, sheetItems, rowIndex, trackIndex, sheetOpen,
                    debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType, actions, context, infoFlag,
                    playbackState, transportVisible, autoHideFlag, muteFlag, pendingFlag, visibleFlag, setupFlag,
                    holder, resumeActions, bufferedFlag, override
                )
                return true
            }
        }
        if (isLoaded(loadedFlag)) {
            // The release of the confirm key is swallowed while loaded, so the release that
            // follows an earlier press does nothing here.
            if (isOk && isUp) {
                return true
            }
            if (isDown) {
                if (keyId == PlayerKeySet.left()) {
                    if (!isMuted(muteFlag)) {
                        setVisible(visibleFlag, false)
                        setMuted(muteFlag, true)
                        // The focus request runs in scope, not inside the key handling.
                        scope.launch {
                            resumeActions.requestFocus()
                        }
                    }
                    return true
                } else if (keyId == PlayerKeySet.right()) {
                    if (isMuted(muteFlag)) {
                        updatePlaybackMuteState(
                            muteFlag, scope, pendingFlag, playbackState, itemListState, autoHideFlag, visibleFlag,
                            scrollController, sheetActions
                        )
                    }
                    return true
                } else if (keyId == PlayerKeySet.up() || keyId == PlayerKeySet.down()) {
                    val direction =
                        if (keyId == PlayerKeySet.up()) ActionCodes.Companion.forward() else ActionCodes.Companion.back()
                    // When not muted and the items are hidden, the first press only reveals them
                    // and moves nothing. Auto-hide is not set on this path.
                    if (!isMuted(muteFlag) && !isVisible(visibleFlag)) {
                        showSideSheetItems(
                            scope, pendingFlag, playbackState, itemListState, autoHideFlag, visibleFlag,
                            scrollController, sheetActions
                        )
                        return true
                    }
                    setAutoHide(autoHideFlag, true)
                    // Wrapping happens only when routing and direct play both fail, meaning focus
                    // is already at an end of the list.
                    if (!actionRouter.tryRoute(direction)) {
                        if (!isMuted(muteFlag) && tryDirectPlay(
                                screenController, scope, playbackFlag, playbackInfo, provider, itemListState,
                                actionRouter, direction
                            )
                        ) {
                            return true
                        }
                        // In muted mode the "__search__" entry is not counted. For example, six
                        // items including "__search__" give lastIndex 4. An empty list gives -1
                        // and skips the wrap.
                        val lastIndex = if (isMuted(muteFlag)) {
                            infoStateOf(playbackInfo).items().count { it.id() != "__search__" } - 1
                        } else {
                            itemList(itemListState).lastIndex
                        }
                        if (lastIndex >= 0) {
                            // Wrap focus around to the other end of both lists
                            scope.launch {
                                // Up routes forward and wraps to the last item; down wraps to item
                                // 0.
                                val index = if (direction == ActionCodes.Companion.forward()) lastIndex else 0
                                // Both lists are moved in turn with pauses between. muteFlag is
                                // cleared only at the end, about 1000 ms after the press.
                                delay(400L)
                                listScroll.scrollToItem(index)
                                jumpActions.requestFocus()
                                jumpActions2.requestFocus()
                                delay(400L)
                                scrollController.scrollToItem(index)
                                seekActions.requestFocus()
                                seekActions2.requestFocus()
                                delay(200L)
                                setMuted(muteFlag, false)
                            }
                        }
                    }
                    return true
                } else if (keyId == PlayerKeySet.pageUp() || keyId == PlayerKeySet.pageDown()) {
                    if (!isMuted(muteFlag) && !isVisible(visibleFlag)) {
                        showSideSheetItems(
                            scope, pendingFlag, playbackState, itemListState, autoHideFlag, visibleFlag,
                            scrollController, sheetActions
                        )
                        return true
                    }
                    setAutoHide(autoHideFlag, true)
                    // Unlike up and down, a failed route here does not wrap and is still consumed.
                    actionRouter.tryRoute(
                        if (keyId == PlayerKeySet.pageUp()) ActionCodes.Companion.forward() else ActionCodes.Companion.back()
                    )
                    return true
                } else if (isOk) {
                    if (!isMuted(muteFlag)) {
                        // The pending item wins over the currently playing one. If neither is in
                        // the list, setup is skipped but the sheet and loading flag still update.
                        var target = itemList(itemListState).firstOrNull { it.key() == pendingItemKey(pendingFlag) }
                        if (target == null) {
                            target = itemList(itemListState).firstOrNull { it.key() == stateOf(playbackState).currentId() }
                        }
                        if (target != null) {
                            runPlaybackSetup(provider, playbackState, setupFlag, target)
                        }
                        renderSideSheet(
                            playerState, loadedFlag, muteFlag, autoHideFlag, visibleFlag, scope,
                            debounceFlag, sleepFlag, dialogOpen, selectedType, actions
                        )
                        // The loading flag makes the confirm-key check below swallow the next
                        // release or repeat once.
                        setLoading(loadingFlag, true)
                    } else {
                        updatePlaybackMuteState(
                            muteFlag, scope, pendingFlag, playbackState, itemListState, autoHideFlag, visibleFlag,
                            scrollController, sheetActions
                        )
                    }
                    return true
                } else if (keyId != PlayerKeySet.menu() && event.getKeyCode() != 165) {
                    if (keyId == PlayerKeySet.info()) {
                        renderSideSheet(
                            playerState, loadedFlag, muteFlag, autoHideFlag, visibleFlag, scope,
                            debounceFlag, sleepFlag, dialogOpen, selectedType, actions
                        )
                        resetPlayback(
                            playerState, selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen,
                            selectedType, actions
                        )
                        return true
                    }
                    return false
                } else {
                    renderSideSheet(
                        playerState, loadedFlag, muteFlag, autoHideFlag, visibleFlag, scope,
                        debounceFlag, sleepFlag, dialogOpen, selectedType, actions
                    )
                    return true
                }
            } // ACTION_DOWN check
            // Anything that is not a press is left unconsumed while loaded, apart from the confirm
            // release above.
            return false
        } // loadedFlag check
        if (isLoading(loadingFlag) && isOk) {
            // Release: the flag is cleared and the key consumed. A fresh press: the flag is
            // cleared and handling continues. A repeat: consumed with the flag kept.
            if (isUp) {
                setLoading(loadingFlag, false)
                return true
            } else if (isDown && event.repeatCount == 0) {
                setLoading(loadingFlag, false)
            } else {
                return true
            }
        } // loadingFlag check
        // Menu and raw code 165 share the overlay action. This differs from PlayerKeySet.info,
        // which is handled separately.
        val isInfo = keyId == PlayerKeySet.menu() || event.getKeyCode() == 165
        val hasPlayback = stateOf(playbackState).currentKey() != null
        val source = playerState.sheetSource()
        // True only when no sheet, dialog, sleep or stream info is showing and the player is not
        // busy. It is passed on as isIdle for the confirm key.
        val shouldTryImmediate =
            !playerState.isBusy() && !isDebounced(debounceFlag) && !isLoaded(loadedFlag) && !isSleeping(sleepFlag) && !isDialogOpen(
                dialogOpen
            ) && selectedTypeOf(selectedType) == StreamInfoKind.NONE
        if (shouldTryImmediate && isDown) {
            val direction =
                if ((keyId == PlayerKeySet.left() && hasPlayback) || (keyId == PlayerKeySet.right() && hasPlayback)) {
                    null
                } else {
                    if (keyId == PlayerKeySet.left()) NavDirection.LEFT
                    else if (keyId == PlayerKeySet.right()) NavDirection.RIGHT
                    else if (keyId == PlayerKeySet.up()) NavDirection.UP
                    else if (keyId == PlayerKeySet.down()) NavDirection.DOWN
                    else null
                }
            if (direction != null) {
                bindPlayerState(
                    onRowSelect, playerState, onAction, timeMs, provider, onFallback, scope, focusedItem, onMenu,
                    lastSwitchTime, selectedIndex, sheetFlag, sheetItems, rowIndex, trackIndex, sheetOpen,
                    debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType, actions, context, infoFlag,
                    playbackState, transportVisible, autoHideFlag, muteFlag, pendingFlag, visibleFlag, setupFlag,
                    holder, resumeActions, bufferedFlag, provider.resolveNavigation(direction)
                )
                return true
            }
        } // shouldTryImmediate check
        if (playerState.isListMode() && selectedIndexOf(selectedIndex) >= 0) {
            if (isOk) {
                // True only when more than 350 ms have passed since the last switch.
                // lastSwitchTime must be on the System.currentTimeMillis clock, unlike the
                // uptime-based tap time.
                val recent = System.currentTimeMillis() - lastSwitchTimeOf(lastSwitchTime) > 350L
                if (isDown && event.repeatCount == 0 && recent) {
                    // An index past the end of channelList opens the header instead of playing.
                    val key = channelList.getOrNull(selectedIndexOf(selectedIndex))
                    if (key != null) {
                        launchPlayerAction(
                            provider, onMenu, focusedItem, playerState, timeMs, streamState, streamFlag,
                            streamTime, streamIndex, selectedIndex, sheetOpen, debounceFlag, loadedFlag, sleepFlag,
                            dialogOpen, selectedType, actions, transportVisible, autoHideFlag, muteFlag, pendingFlag,
                            visibleFlag, setupFlag, bufferedFlag, context, infoFlag, playbackState, key
                        )
                    } else {
                        renderHeader(
                            playerState, selectedIndex, sheetOpen, debounceFlag, loadedFlag, sleepFlag, dialogOpen,
                            selectedType, actions
                        )
                    }
                }
                return true
            }
            if (isDown && (keyId == PlayerKeySet.left() || keyId == PlayerKeySet.right())) {
                if (channelList.isNotEmpty()) {
                    // The new index is passed without clamping, so it can be -1 or
                    // channelList.size.
                    val direction = if (keyId == PlayerKeySet.left()) -1 else 1
                    renderList(
                        channelList, playerState, timeMs, scope, selectedIndex, sheetFlag, sheetItems,
                        selectedIndexOf(selectedIndex) + direction
                    )
                }
                return true
            }
            if (isDown) {
                if (keyId == PlayerKeySet.up()) {
                    renderControls(
                        selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType, actions
                    )
                    updateTransform(
                        playerState, timeMs, selectedIndex, rowIndex, trackIndex, sheetOpen, debounceFlag,
                        loadedFlag, sleepFlag, dialogOpen, selectedType, actions
                    )
                } else if (keyId == PlayerKeySet.down()) {
                    renderControls(
                        selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType, actions
                    )
                    updateChannelPanel(
                        playerState, selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType,
                        actions, transportVisible, autoHideFlag, muteFlag, pendingFlag, visibleFlag, setupFlag,
                        ZapMode.BrowseOnly
                    )
                } else if (keyId == PlayerKeySet.pageUp()) {
                    renderControls(
                        selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType, actions
                    )
                    renderHeader(
                        playerState, selectedIndex, sheetOpen, debounceFlag, loadedFlag, sleepFlag, dialogOpen,
                        selectedType, actions
                    )
                    applyStateChange(provider, playbackState, 1)
                } else if (keyId == PlayerKeySet.pageDown()) {
                    renderControls(
                        selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType, actions
                    )
                    renderHeader(
                        playerState, selectedIndex, sheetOpen, debounceFlag, loadedFlag, sleepFlag, dialogOpen,
                        selectedType, actions
                    )
                    applyStateChange(provider, playbackState, -1)
                } else if (keyId == PlayerKeySet.info()) {
                    resetPlayback(
                        playerState, selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType,
                        actions
                    )
                } else {
                    // In list mode, unknown keys other than menu and code 165 are left unconsumed.
                    if (!isInfo) return false
                    renderControls(
                        selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType, actions
                    )
                    playerState.showOverlay(timeMs)
                }
                return true
            }
            // Releases and repeats without a press are left unconsumed in list mode.
            return false
        } // listMode check
        if (isOk) {
            // The first block resolves NavDirection.OK and the second NavDirection.LONG_OK.
            // keyDispatcher decides which runs, and its result is returned as-is.
            val plan = keyDispatcher.dispatch(
                event,
                {
                    handleKeyAction(
                        provider, shouldTryImmediate, playerState, source, playbackState, onRowSelect, onAction,
                        timeMs, onFallback, scope, focusedItem, onMenu, lastSwitchTime, selectedIndex, sheetFlag,
                        sheetItems, rowIndex, trackIndex, sheetOpen, debounceFlag, loadedFlag, sleepFlag, dialogOpen,
                        selectedType, actions, context, infoFlag, transportVisible, autoHideFlag, muteFlag,
                        pendingFlag, visibleFlag, setupFlag, holder, resumeActions, bufferedFlag, streamTime,
                        streamList
                    )
                },
                {
                    handleMultiviewKey(
                        shouldTryImmediate, provider, focusedItem, overrideFlag, onRowSelect, playerState, onAction,
                        timeMs, onFallback, scope, onMenu, lastSwitchTime, selectedIndex, sheetFlag, sheetItems,
                        rowIndex, trackIndex, sheetOpen, debounceFlag, loadedFlag, sleepFlag, dialogOpen,
                        selectedType, actions, context, infoFlag, playbackState, transportVisible, autoHideFlag,
                        muteFlag, pendingFlag, visibleFlag, setupFlag, holder, resumeActions, bufferedFlag
                    )
                },
            )
            return plan
        } // isOk check
        if (isDown) {
            val keyCode = event.keyCode
            // Layouts are looked up per direction for the current sheet source, then matched by
            // name. A missing layout matches no name.
            val topPanel = PlayerPanelRegistry.findLayout(PanelId.UP, source)
            val contextPanel = PlayerPanelRegistry.findLayout(PanelId.RIGHT, source)
            val infoPanel = PlayerPanelRegistry.findLayout(PanelId.LEFT, source)
            if (keyId == PlayerKeySet.up()) {
                if (playerState.isStreamMode() && isSheetOpen(sheetOpen)) {
                    setSheetOpen(sheetOpen, false)
                } else if (playerState.isStreamMode()) {
                    // Toggles between index 1 and a second slot. From 1 it goes to 3 without
                    // playback or 0 with playback; from any other index it goes back to 1.
                    setTrackIndex(trackIndex, if (trackIndexOf(trackIndex) == 1) (if (!hasPlayback) 3 else 0) else 1)
                } else if (topPanel?.name == "player.details") {
                    updateTransform(
                        playerState, timeMs, selectedIndex, rowIndex, trackIndex, sheetOpen, debounceFlag,
                        loadedFlag, sleepFlag, dialogOpen, selectedType, actions
                    )
                } else if (topPanel?.name == "player.transport") {
                    showTransportBar(playerState, timeMs, trackIndex, sheetOpen)
                } else if (topPanel?.name == "player.zapper.tune") {
                    updateChannelPanel(
                        playerState, selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType,
                        actions, transportVisible, autoHideFlag, muteFlag, pendingFlag, visibleFlag, setupFlag,
                        topPanel?.mode ?: ZapMode.BrowseOnly
                    )
                } else if (playerState.isZapping()) {
                    updateChannelPanel(
                        playerState, selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType,
                        actions, transportVisible, autoHideFlag, muteFlag, pendingFlag, visibleFlag, setupFlag,
                        ZapMode.BrowseOnly
                    )
                }
            } else if (keyId == PlayerKeySet.down()) {
                if (playerState.isStreamMode()) {
                    if (isSheetOpen(sheetOpen)) {
                        setSheetOpen(sheetOpen, false)
                        // Closing the sheet with down also toggles play.
                        playerState.togglePlay()
                    } else if (playerState.isChannelMode()) {
                        setSheetOpen(sheetOpen, true)
                    } else {
                        playerState.togglePlay()
                    }
                } else if (!playerState.isChannelMode()) {
                    if (!playerState.isListMode() && !playerState.isZapping()) {
                        updateChannelPanel(
                            playerState, selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType,
                            actions, transportVisible, autoHideFlag, muteFlag, pendingFlag, visibleFlag, setupFlag,
                            ZapMode.BrowseOnly
                        )
                    } else {
                        renderHeader(
                            playerState, selectedIndex, sheetOpen, debounceFlag, loadedFlag, sleepFlag, dialogOpen,
                            selectedType, actions
                        )
                    }
                }
            } else if (keyId == PlayerKeySet.pageUp()) {
                renderHeader(
                    playerState, selectedIndex, sheetOpen, debounceFlag, loadedFlag, sleepFlag, dialogOpen,
                    selectedType, actions
                )
                applyStateChange(provider, playbackState, 1)
            } else if (keyId == PlayerKeySet.pageDown()) {
                renderHeader(
                    playerState, selectedIndex, sheetOpen, debounceFlag, loadedFlag, sleepFlag, dialogOpen,
                    selectedType, actions
                )
                applyStateChange(provider, playbackState, -1)
            } else if (keyId == PlayerKeySet.left()) {
                // Here selectedIndex is below 0, since list mode with a selection returned
                // earlier. Left starts at the last channel, right at the first. An empty list
                // passes -1.
                if (playerState.isListMode()) {
                    renderList(
                        channelList, playerState, timeMs, scope, selectedIndex, sheetFlag, sheetItems,
                        channelList.lastIndex
                    )
                } else if (playerState.isStreamMode()) {
                    if (isSheetOpen(sheetOpen)) {
                        // With the sheet open, left and right seek by 10 s (10000 ms) in either
                        // direction.
                        applyPlayback(provider, playbackState, streamTime, infoFlag, -10000L)
                    } else {
                        setTrackIndex(
                            trackIndex, TransportKeys.findEnabledKeyIndex(trackIndexOf(trackIndex), -1, !hasPlayback)
                        )
                    }
                } else if (playerState.isChannelMode()) {
                    updateList(streamList, rowIndex, -1)
                } else if (hasPlayback) {
                    restartStream(
                        playerState, timeMs, streamState, streamFlag, streamTime, streamIndex, false,
                        event.repeatCount
                    )
                } else {
                    // No left layout behaves the same as "player.zapper.browse".
                    val panelName = infoPanel?.name ?: "player.zapper.browse"
                    if (panelName == "player.zapper.browse") {
                        renderHeader(
                            playerState, selectedIndex, sheetOpen, debounceFlag, loadedFlag, sleepFlag, dialogOpen,
                            selectedType, actions
                        )
                        // When holder reports available, only debounceFlag is set. Otherwise
                        // browsing starts and the fallback runs.
                        if (holderStateOf(holder).isAvailable()) {
                            setDebounced(debounceFlag, true)
                        } else {
                            provider.startBrowse()
                            onFallback.invoke()
                        }
                    }
                }
            } else if (keyId == PlayerKeySet.right()) {
                if (playerState.isListMode()) {
                    renderList(
                        channelList, playerState, timeMs, scope, selectedIndex, sheetFlag, sheetItems, 0
                    )
                } else if (playerState.isStreamMode()) {
                    if (isSheetOpen(sheetOpen)) {
                        applyPlayback(provider, playbackState, streamTime, infoFlag, 10000L)
                    } else {
                        setTrackIndex(
                            trackIndex, TransportKeys.findEnabledKeyIndex(trackIndexOf(trackIndex), 1, !hasPlayback)
                        )
                    }
                } else if (playerState.isChannelMode()) {
                    updateList(streamList, rowIndex, 1)
                } else if (hasPlayback) {
                    restartStream(
                        playerState, timeMs, streamState, streamFlag, streamTime, streamIndex, true,
                        event.repeatCount
                    )
                } else {
                    // No right layout behaves the same as "player.info".
                    val panelName = contextPanel?.name ?: "player.info"
                    if (panelName == "player.info") {
                        playerState.showInfo()
                    }
                }
            } else if (isInfo) {
                playerState.showOverlay(timeMs)
            } else if (keyId == PlayerKeySet.info()) {
                if (isSleeping(sleepFlag)) {
                    setSleeping(sleepFlag, false)
                    runPendingAction(
                        scope, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType, actions
                    )
                } else {
                    resetPlayback(
                        playerState, selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType,
                        actions
                    )
                }
            } else if (keyId == PlayerKeySet.rewind()
                || keyId == PlayerKeySet.fastForward() || keyId == PlayerKeySet.digits()
            ) {
                provider.controller().resume()
            } else if (keyCode == 164 || keyCode == 91) {
                provider.controller().pause()
                playerState.showOverlay(timeMs)
            } else if (keyCode == 229) {
                val group = provider.currentGroup()
                // Nothing happens when there is no current group.
                if (group != null) {
                    provider.selectGroup(group)
                }
            } else {
                // Number keys 0-9 collect up to five digits for channel entry
                if (KeyEvent.KEYCODE_0 > keyCode || keyCode >= 17) {
                    return false
                }
                // The buffer holds at most five digits. Further digits are still consumed but
                // dropped.
                if (digitsOf(digitBuffer).length < 5) {
                    // Subtracting KEYCODE_0 gives the digit. For example, KEYCODE_5 (12) minus 7
                    // appends "5".
                    setDigits(digitBuffer, digitsOf(digitBuffer) + (keyCode - 7))
                }
            }
            // Every key press that reaches this point is consumed, whether or not it changed
            // anything.
            return true
        } // ACTION_DOWN check
        // Releases in normal playback are never consumed.
        return false

    } // onKeyEvent

    companion object {
        /**
         * Confirm-key action: resolves OK navigation when idle, otherwise acts on the current mode
         * or panel.
         */
        fun handleKeyAction(
            provider: CandidateProvider,
            isIdle: Boolean,
            playerState: PlayerState,
            sheetSource: SheetSource,
            playbackState: StateReader,
            onRowSelect: Callback0,
            onAction: Callback0,
            timeMs: Long,
            onFallback: Callback0,
            scope: CoroutineScope2,
            focusedItem: GroupItem?,
            onMenu: Callback0,
            lastSwitchTime: LongState,
            selectedIndex: IndexState,
            sheetFlag: MutableState<Boolean>,
            sheetItems: List<Any?>,
            rowIndex: IndexState,
            trackIndex: IndexState,
            sheetOpen: MutableState<Boolean>,
            debounceFlag: MutableState<Boolean>,
            loadedFlag: MutableState<Boolean>,
            sleepFlag: MutableState<Boolean>,
            dialogOpen: MutableState<Boolean>,
            selectedType: MutableState<StreamInfoKind>,
            actions: ActionHolder,
            context: Context,
            infoFlag: MutableState<Boolean>,
            transportVisible: MutableState<Boolean>,
            autoHideFlag: MutableState<Boolean>,
            muteFlag: MutableState<Boolean>,
            pendingFlag: MutableState<Boolean>,
            visibleFlag: MutableState<Boolean>,
            setupFlag: MutableState<Boolean>,
            holder: StateReader,
            resumeActions: ActionHolder,
            bufferedFlag: MutableState<Boolean>,
            streamTime: LongState,
            streamList: List<Any?>,
        ) {
            // After more than 8 retries (9 or more) on a pending key, everything is cleared and
            // the key does nothing else.
            if (stateOf(playbackState).pendingKey() != null && stateOf(playbackState).retryCount() > 8) {
                provider.controller().clearAll()
                return
            }
            if (isIdle) {
                bindPlayerState(
                    onRowSelect, playerState, onAction, timeMs, provider, onFallback, scope, focusedItem, onMenu,
                    lastSwitchTime, selectedIndex, sheetFlag, sheetItems, rowIndex, trackIndex, sheetOpen,
                    debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType, actions, context, infoFlag,
                    playbackState, transportVisible, autoHideFlag, muteFlag, pendingFlag, visibleFlag, setupFlag,
                    holder, resumeActions, bufferedFlag, provider.resolveNavigation(NavDirection.OK)
                )
                return
            }
            if (playerState.isHeaderMode()) {
                renderHeader(
                    playerState, selectedIndex, sheetOpen, debounceFlag, loadedFlag, sleepFlag, dialogOpen,
                    selectedType, actions
                )
                return
            }
            // With the sheet open the confirm key does nothing here.
            if (isSheetOpen(sheetOpen)) {
                return
            }
            if (playerState.isStreamMode()) {
                // trackIndex must be a valid index into TransportKeys.list(), and the entry must
                // be a String, or this throws.
                val selectedKey = TransportKeys.list()[trackIndexOf(trackIndex)] as String
                updateStreamUrl(
                    provider, focusedItem, playbackState, streamTime, infoFlag, selectedKey
                )
            } else if (playerState.isChannelMode()) {
                launchTrackSwitch(
                    onRowSelect, streamList, playerState, selectedIndex, sheetOpen, debounceFlag, loadedFlag,
                    sleepFlag, dialogOpen, selectedType, actions, provider, timeMs, playbackState,
                    rowIndexOf(rowIndex)
                )
            } else if (playerState.isListMode()) {
                renderHeader(
                    playerState, selectedIndex, sheetOpen, debounceFlag, loadedFlag, sleepFlag, dialogOpen,
                    selectedType, actions
                )
            } else {
                // With no OK layout, or an unknown name, the key goes to forwardPlayerControls.
                val okPanel = PlayerPanelRegistry.findLayout(PanelId.OK, sheetSource)
                val okPanelName = okPanel?.name
                if (okPanelName == "player.sideSheet") {
                    resetPlayback(
                        playerState, selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType,
                        actions
                    )
                } else if (okPanelName == "player.zapper.tune") {
                    updateChannelPanel(
                        playerState, selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType,
                        actions, transportVisible, autoHideFlag, muteFlag, pendingFlag, visibleFlag, setupFlag,
                        okPanel?.mode ?: ZapMode.BrowseOnly
                    )
                } else {
                    forwardPlayerControls(
                        playerState, timeMs, scope, lastSwitchTime, selectedIndex, sheetFlag, sheetItems
                    )
                }
            }
        }

        /**
         * Second confirm-key action: resolves LONG_OK when idle, otherwise resets playback.
         */
        fun handleMultiviewKey(
            isIdle: Boolean,
            provider: CandidateProvider,
            focusedItem: GroupItem?,
            overrideFlag: MutableState<Boolean>,
            onRowSelect: Callback0,
            playerState: PlayerState,
            onAction: Callback0,
            timeMs: Long,
            onFallback: Callback0,
            scope: CoroutineScope2,
            onMenu: Callback0,
            lastSwitchTime: LongState,
            selectedIndex: IndexState,
            sheetFlag: MutableState<Boolean>,
            sheetItems: List<Any?>,
            rowIndex: IndexState,
            trackIndex: IndexState,
            sheetOpen: MutableState<Boolean>,
            debounceFlag: MutableState<Boolean>,
            loadedFlag: MutableState<Boolean>,
            sleepFlag: MutableState<Boolean>,
            dialogOpen: MutableState<Boolean>,
            selectedType: MutableState<StreamInfoKind>,
            actions: ActionHolder,
            context: Context,
            infoFlag: MutableState<Boolean>,
            playbackState: StateReader,
            transportVisible: MutableState<Boolean>,
            autoHideFlag: MutableState<Boolean>,
            muteFlag: MutableState<Boolean>,
            pendingFlag: MutableState<Boolean>,
            visibleFlag: MutableState<Boolean>,
            setupFlag: MutableState<Boolean>,
            holder: StateReader,
            resumeActions: ActionHolder,
            bufferedFlag: MutableState<Boolean>,
        ) {
            if (isIdle) {
                val overrideValue = provider.resolveNavigation(NavDirection.LONG_OK)
                // The override flag is set only for this exact value and only when an item has
                // focus. bindPlayerState runs in every case.
                if (overrideValue === ValueOverride.ADD_TO_MULTIVIEW && focusedItem != null) {
                    setOverride(overrideFlag, true)
                }
                bindPlayerState(
                    onRowSelect, playerState, onAction, timeMs, provider, onFallback, scope, focusedItem, onMenu,
                    lastSwitchTime, selectedIndex, sheetFlag, sheetItems, rowIndex, trackIndex, sheetOpen,
                    debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType, actions, context, infoFlag,
                    playbackState, transportVisible, autoHideFlag, muteFlag, pendingFlag, visibleFlag, setupFlag,
                    holder, resumeActions, bufferedFlag, overrideValue
                )
            } else {
                resetPlayback(
                    playerState, selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType, actions
                )
            }
        }
    }
}
