/*
 * Turns hardware key events on the player screen into changes of shared Compose state and calls to
 * player helpers. It returns true when a key is consumed and false when the key should keep
 * propagating. Compose calls invoke, which hands the native Android event to onKeyEvent, and that
 * method runs a fixed chain of early-return checks: lock and dialog gates, Back handling, key
 * overrides, loaded side-sheet navigation, confirm-key absorption while loading, immediate
 * navigation, list mode, confirm-key dispatch and finally per-key handling by player mode and
 * panel layout. The flags are MutableState holders owned by the caller, read through the is/Of
 * helpers and written through the set helpers, so an earlier branch shadows every later one.
 * Confirm presses outside list mode go to the key dispatcher, which calls back into the two
 * companion functions.
 */
package unnamed

import android.content.Context
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements the Compose key-event function type, so an instance can be passed wherever a handler
 * taking a KeyEvent and returning Boolean is expected. The Long and Channel? values (lastDownTime,
 * timeMs, focusedItem) are fixed when the instance is built, so a new instance is needed to see
 * new ones. The MutableState, MutableIntState, MutableLongState and FocusRequester parameters are
 * shared live with the caller, and writes made here are visible to it at once. muteFlag decides
 * which list Up and Down act on inside the loaded sheet, and digitBuffer collects typed digits.
 */
class PlayerKeyListener(
    val lastDownTime: Long,
    val playerState: PlayerState,
    val timeMs: Long,
    val provider: CandidateProvider,
    val scope: CoroutineScope,
    val actionRouter: FocusManager,
    val channelList: List<String>,
    val keyDispatcher: KeyDispatcher,
    val onFallback: () -> Unit,
    val lockFlag: MutableState<Boolean>,
    val dialogOpen: MutableState<Boolean>,
    val debounceFlag: MutableState<Boolean>,
    val loadedFlag: MutableState<Boolean>,
    val lastTapTime: MutableLongState,
    val muteFlag: MutableState<Boolean>,
    val autoHideFlag: MutableState<Boolean>,
    val visibleFlag: MutableState<Boolean>,
    val sleepFlag: MutableState<Boolean>,
    val selectedType: MutableState<StreamInfoKind>,
    val actions: FocusRequester,
    val selectedIndex: MutableIntState,
    val sheetOpen: MutableState<Boolean>,
    val onRowSelect: () -> Unit,
    val onAction: () -> Unit,
    val focusedItem: Channel?,
    val onMenu: () -> Unit,
    val lastSwitchTime: MutableLongState,
    val sheetFlag: MutableState<Boolean>,
    val sheetItems: List<Any?>,
    val rowIndex: MutableIntState,
    val trackIndex: MutableIntState,
    val context: Context,
    val infoFlag: MutableState<Boolean>,
    val playbackState: State<LivePlaybackStatus>,
    val transportVisible: MutableState<Boolean>,
    val pendingFlag: MutableState<String?>,
    val setupFlag: MutableState<Boolean>,
    val holder: State<Boolean>,
    val resumeActions: FocusRequester,
    val bufferedFlag: MutableState<Boolean>,
    val itemListState: MutableState<List<Channel>>,
    val scrollController: LazyListState,
    val sheetActions: FocusRequester,
    val screenController: ScreenController,
    val playbackFlag: MutableState<Boolean>,
    val playbackInfo: State<UiState>,
    val listScroll: LazyListState,
    val jumpActions: FocusRequester,
    val jumpActions2: FocusRequester,
    val seekActions: FocusRequester,
    val seekActions2: FocusRequester,
    val loadingFlag: MutableState<Boolean>,
    val streamState: State<Long?>,
    val streamFlag: MutableState<Boolean>,
    val streamTime: MutableLongState,
    val streamIndex: MutableIntState,
    val streamList: List<Any?>,
    val overrideFlag: MutableState<Boolean>,
    val digitBuffer: MutableState<String>,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    // Compose passes its own KeyEvent wrapper, and nativeKeyEvent exposes the Android event, so
    // all logic works on the platform key code, action and repeat count. A true result marks the
    // event consumed, and false lets Compose offer it to other handlers.
    override operator fun invoke(keyEventWrapper: androidx.compose.ui.input.key.KeyEvent): Boolean {
        return onKeyEvent(keyEventWrapper.nativeKeyEvent)
    }

    // Every branch either returns or falls through to the next check, so the order of the checks
    // is the priority of the behaviours: a key handled earlier never reaches a later branch. Most
    // branches do real work only on ACTION_DOWN, and releases are mostly consumed or left alone.
    fun onKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Runs on every key press before any filtering, so it fires even for presses that the
            // lock, dialog or debounce checks swallow right after.
            ScreenController.launchSafely()
        }
        val keyId = event.keyCode
        // Treats play/pause, select and enter as one confirm key. The lock check, the loaded-sheet
        // OK branch, the loading check, list-mode OK and the dispatcher path all test this one
        // flag.
        val isOk = KeyCodes.matches(keyId, KeyCodes.playPause()) || KeyCodes.matches(keyId, KeyCodes.select()) || KeyCodes.matches(keyId, KeyCodes.enter())
        // Consumes the event outright when elapsed holds for this event's down time against
        // lastDownTime, or when the lock is on and the key is a confirm key. With the lock on,
        // arrows and other keys still continue.
        if (elapsed(event.downTime, lastDownTime)
            || isLocked(lockFlag) && isOk
        ) return true
        // Returning false leaves the event unconsumed, so whatever owns the open dialog can
        // receive it.
        if (isDialogOpen(dialogOpen)) return false
        val isDown = event.action == KeyEvent.ACTION_DOWN
        val isUp = event.action == KeyEvent.ACTION_UP
        // Back is taken here only while the debounce or loaded flag is set. Every Back event in
        // that state returns true, including releases and auto-repeats, so none of them leaks out.
        if (KeyCodes.matches(keyId, KeyCodes.back()) && (isDebounced(debounceFlag) || isLoaded(loadedFlag))) {
            // Acting only on the first down (repeatCount 0) means holding Back runs this block
            // once rather than once per repeat.
            if (isDown && event.repeatCount == 0) {
                // Records, on the uptime clock, when Back was last acted on.
                setLastTapTime(lastTapTime, SystemClock.uptimeMillis())
                // The debounce flag is cleared before the loaded flag is checked, so with both set
                // a single Back press runs both steps.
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
        // Past this point, while debounced, while a stream info kind other than NONE is selected,
        // or while sleeping, every key returns false unhandled. The loaded flag is not tested
        // here, so the loaded-sheet branch below is still reached.
        if (isDebounced(debounceFlag) || selectedTypeOf(selectedType) != StreamInfoKind.NONE || isSleeping(sleepFlag)) return false
        if (isDown) {
            // Every press that gets this far resets the player timeout with the fixed timeMs,
            // including presses that later branches leave unhandled.
            playerState.resetTimeoutAndBump(timeMs)
        }
        // In list mode Back goes through renderHeader, under the same first-down-only rule, and
        // all Back events are consumed.
        if (KeyCodes.matches(keyId, KeyCodes.back()) && playerState.isListMode()) {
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
            // A key that maps to an override kind is resolved in the PLAYBACK scope and applied
            // through bindPlayerState. This check comes before the loaded-sheet branch, so a
            // mapped key takes priority even while the sheet is loaded.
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
        // Loaded side-sheet mode: every path in this block returns, so nothing below it runs while
        // loadedFlag is set.
        if (isLoaded(loadedFlag)) {
            // Confirm-key releases are consumed here; other releases reach the false return after
            // the down block.
            if (isOk && isUp) {
                return true
            }
            if (isDown) {
                if (KeyCodes.matches(keyId, KeyCodes.left())) {
                    // Left takes the sheet into the muted state: it hides the visible list, sets
                    // muted, then requests focus on resumeActions from a coroutine. If already
                    // muted, Left is consumed with no change.
                    if (!isMuted(muteFlag)) {
                        setVisible(visibleFlag, false)
                        setMuted(muteFlag, true)
                        scope.launch {
                            resumeActions.requestFocus()
                        }
                    }
                    return true
                } else if (KeyCodes.matches(keyId, KeyCodes.right())) {
                    // Right acts only while muted, leaving that state through
                    // updatePlaybackMuteState; when unmuted it is consumed and ignored.
                    if (isMuted(muteFlag)) {
                        updatePlaybackMuteState(
                            muteFlag, scope, pendingFlag, playbackState, itemListState, autoHideFlag, visibleFlag,
                            scrollController, sheetActions
                        )
                    }
                    return true
                } else if (KeyCodes.matches(keyId, KeyCodes.up()) || KeyCodes.matches(keyId, KeyCodes.down())) {
                    // The same direction is given to moveFocus and also decides which end the
                    // wrap-around jumps to.
                    val direction =
                        if (KeyCodes.matches(keyId, KeyCodes.up())) FocusDirection.Up else FocusDirection.Down
                    // When the sheet is neither muted nor visible, the first Up or Down only
                    // reveals the side-sheet items and moves no focus.
                    if (!isMuted(muteFlag) && !isVisible(visibleFlag)) {
                        showSideSheetItems(
                            scope, pendingFlag, playbackState, itemListState, autoHideFlag, visibleFlag,
                            scrollController, sheetActions
                        )
                        return true
                    }
                    // moveFocus returns false when no focus target lies in that direction, that
                    // is, when focus sits at an end of the list; only then do the direct-play
                    // attempt and the wrap-around run.
                    setAutoHide(autoHideFlag, true)
                    if (!actionRouter.moveFocus(direction)) {
                        // When unmuted, tryDirectPlay gets the first chance at the edge, and a
                        // true result ends handling before any wrap.
                        if (!isMuted(muteFlag) && tryDirectPlay(
                                screenController, scope, playbackFlag, playbackInfo, provider, itemListState,
                                actionRouter, direction
                            )
                        ) {
                            return true
                        }
                        // Index of the last row of the list Up and Down act on. Muted: the count
                        // of groups whose id is not "__search__", minus one; with five groups, one
                        // of them "__search__", lastIndex is 3. Unmuted: the item list's
                        // lastIndex. An empty list gives -1, and no wrap happens.
                        val lastIndex = if (isMuted(muteFlag)) {
                            infoStateOf(playbackInfo).groups.count { it.id != "__search__" } - 1
                        } else {
                            itemList(itemListState).lastIndex
                        }
                        if (lastIndex >= 0) {
                            // Wrap focus around to the other end of both lists
                            scope.launch {
                                // Up at the top wraps to lastIndex; Down at the bottom wraps to 0.
                                val index = if (direction == FocusDirection.Up) lastIndex else 0
                                // The steps run in fixed order with pauses. After 400 ms
                                // listScroll scrolls and jumpActions, then jumpActions2, get
                                // focus. After another 400 ms scrollController scrolls and
                                // seekActions, then seekActions2, get focus. After 200 ms more,
                                // muted is cleared. The same index is used for both lists, and
                                // muted ends false whatever it was before.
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
                    // Up and Down are consumed in every case inside the loaded sheet.
                    return true
                } else if (KeyCodes.matches(keyId, KeyCodes.pageUp()) || KeyCodes.matches(keyId, KeyCodes.pageDown())) {
                    // PageUp and PageDown share the reveal rule with Up and Down but make a single
                    // moveFocus call, with no direct play or wrap-around when it fails.
                    if (!isMuted(muteFlag) && !isVisible(visibleFlag)) {
                        showSideSheetItems(
                            scope, pendingFlag, playbackState, itemListState, autoHideFlag, visibleFlag,
                            scrollController, sheetActions
                        )
                        return true
                    }
                    setAutoHide(autoHideFlag, true)
                    actionRouter.moveFocus(
                        if (KeyCodes.matches(keyId, KeyCodes.pageUp())) FocusDirection.Up else FocusDirection.Down
                    )
                    return true
                } else if (isOk) {
                    // When unmuted, the confirm key picks the entry whose id equals the pending
                    // key, or failing that the entry that is currently playing, and runs playback
                    // setup for it. If neither is found, no setup runs, but renderSideSheet still
                    // runs and loading is still set.
                    if (!isMuted(muteFlag)) {
                        var target = itemList(itemListState).firstOrNull { it.id == pendingItemKey(pendingFlag) }
                        if (target == null) {
                            target = itemList(itemListState).firstOrNull { it.id == stateOf(playbackState).currentId }
                        }
                        if (target != null) {
                            runPlaybackSetup(provider, playbackState, setupFlag, target)
                        }
                        renderSideSheet(
                            playerState, loadedFlag, muteFlag, autoHideFlag, visibleFlag, scope,
                            debounceFlag, sleepFlag, dialogOpen, selectedType, actions
                        )
                        // Loading is set last, after the sheet call, and the loading check further
                        // down reads it on later confirm-key events.
                        setLoading(loadingFlag, true)
                    } else {
                        // When muted, the confirm key acts like Right and leaves the muted state
                        // through updatePlaybackMuteState.
                        updatePlaybackMuteState(
                            muteFlag, scope, pendingFlag, playbackState, itemListState, autoHideFlag, visibleFlag,
                            scrollController, sheetActions
                        )
                    }
                    return true
                } else if (!KeyCodes.matches(keyId, KeyCodes.menu()) && event.getKeyCode() != 165) {
                    if (KeyCodes.matches(keyId, setOf(KeyEvent.KEYCODE_SETTINGS))) {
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
                    // Menu or raw code 165 inside the loaded sheet runs renderSideSheet and is
                    // consumed.
                    renderSideSheet(
                        playerState, loadedFlag, muteFlag, autoHideFlag, visibleFlag, scope,
                        debounceFlag, sleepFlag, dialogOpen, selectedType, actions
                    )
                    return true
                }
            } // ACTION_DOWN check
            // Releases other than confirm-key releases leave the loaded block unconsumed.
            return false
        } // loadedFlag check
        // Absorbs the confirm key around a loading state. A release clears loading and is
        // consumed. A first press clears loading and continues to the normal handling below. A
        // held repeat is consumed without clearing loading.
        if (isLoading(loadingFlag) && isOk) {
            if (isUp) {
                setLoading(loadingFlag, false)
                return true
            } else if (isDown && event.repeatCount == 0) {
                setLoading(loadingFlag, false)
            } else {
                return true
            }
        } // loadingFlag check
        // Menu and raw code 165 share the overlay action. This differs from the settings key,
        // which is handled separately.
        val isInfo = KeyCodes.matches(keyId, KeyCodes.menu()) || event.getKeyCode() == 165
        // Something counts as playing when the current key is non-null, and this changes what
        // Left, Right and Up do below.
        val hasPlayback = stateOf(playbackState).currentKey != null
        // The sheet source is read once here, used for every panel lookup in this call and handed
        // on to handleKeyAction.
        val source = playerState.sheetSource()
        // True only when the player is not busy and none of the gating flags is set. It decides
        // whether arrows resolve through the provider's navigation mapping right away, and it is
        // passed on as isIdle to the confirm-key handlers.
        val shouldTryImmediate =
            !playerState.isBusy() && !isDebounced(debounceFlag) && !isLoaded(loadedFlag) && !isSleeping(sleepFlag) && !isDialogOpen(
                dialogOpen
            ) && selectedTypeOf(selectedType) == StreamInfoKind.NONE
        if (shouldTryImmediate && isDown) {
            // Left or Right while something plays yields null, so those keys skip the navigation
            // mapping and reach the mode-specific Left and Right handling or restartStream further
            // down. Up and Down map to their NavDirection, and non-arrow keys give null.
            val direction =
                if ((KeyCodes.matches(keyId, KeyCodes.left()) && hasPlayback) || (KeyCodes.matches(keyId, KeyCodes.right()) && hasPlayback)) {
                    null
                } else {
                    if (KeyCodes.matches(keyId, KeyCodes.left())) NavDirection.LEFT
                    else if (KeyCodes.matches(keyId, KeyCodes.right())) NavDirection.RIGHT
                    else if (KeyCodes.matches(keyId, KeyCodes.up())) NavDirection.UP
                    else if (KeyCodes.matches(keyId, KeyCodes.down())) NavDirection.DOWN
                    else null
                }
            // A resolved direction is applied through bindPlayerState and consumed, so list mode,
            // the confirm-key dispatch and the per-key handling are skipped.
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
        // List mode with a selection: every key returns inside this block, so nothing below runs.
        if (playerState.isListMode() && selectedIndexOf(selectedIndex) >= 0) {
            if (isOk) {
                // True when more than 350 ms have passed since the last switch. With the last
                // switch 200 ms ago it is false and the press is consumed without action; at 500
                // ms ago the press proceeds.
                val recent = System.currentTimeMillis() - lastSwitchTimeOf(lastSwitchTime) > 350L
                if (isDown && event.repeatCount == 0 && recent) {
                    // getOrNull turns a selection outside channelList into null, which falls back
                    // to renderHeader instead of launching anything.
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
                // All confirm-key events in list mode are consumed, including releases, repeats
                // and presses inside the 350 ms window.
                return true
            }
            // Left and Right pass the selection shifted by -1 or +1 to renderList exactly as
            // computed, so from index 0 Left passes -1. An empty channelList consumes the key with
            // no change.
            if (isDown && (KeyCodes.matches(keyId, KeyCodes.left()) || KeyCodes.matches(keyId, KeyCodes.right()))) {
                if (channelList.isNotEmpty()) {
                    val direction = if (KeyCodes.matches(keyId, KeyCodes.left())) -1 else 1
                    renderList(
                        channelList, playerState, timeMs, scope, selectedIndex, sheetFlag, sheetItems,
                        selectedIndexOf(selectedIndex) + direction
                    )
                }
                return true
            }
            // Each key in this block first calls renderControls, then its own action.
            if (isDown) {
                if (KeyCodes.matches(keyId, KeyCodes.up())) {
                    renderControls(
                        selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType, actions
                    )
                    updateTransform(
                        playerState, timeMs, selectedIndex, rowIndex, trackIndex, sheetOpen, debounceFlag,
                        loadedFlag, sleepFlag, dialogOpen, selectedType, actions
                    )
                } else if (KeyCodes.matches(keyId, KeyCodes.down())) {
                    renderControls(
                        selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType, actions
                    )
                    updateChannelPanel(
                        playerState, selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType,
                        actions, transportVisible, autoHideFlag, muteFlag, pendingFlag, visibleFlag, setupFlag,
                        ZapperMode.BrowseOnly
                    )
                } else if (KeyCodes.matches(keyId, KeyCodes.pageUp())) {
                    renderControls(
                        selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType, actions
                    )
                    renderHeader(
                        playerState, selectedIndex, sheetOpen, debounceFlag, loadedFlag, sleepFlag, dialogOpen,
                        selectedType, actions
                    )
                    // PageUp applies a state change of +1 after renderHeader, and PageDown applies
                    // -1.
                    applyStateChange(provider, playbackState, 1)
                } else if (KeyCodes.matches(keyId, KeyCodes.pageDown())) {
                    renderControls(
                        selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType, actions
                    )
                    renderHeader(
                        playerState, selectedIndex, sheetOpen, debounceFlag, loadedFlag, sleepFlag, dialogOpen,
                        selectedType, actions
                    )
                    applyStateChange(provider, playbackState, -1)
                } else if (KeyCodes.matches(keyId, setOf(KeyEvent.KEYCODE_SETTINGS))) {
                    resetPlayback(
                        playerState, selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType,
                        actions
                    )
                } else {
                    // Only the info keys remain here; any other key returns false, while an info
                    // key shows the overlay.
                    if (!isInfo) return false
                    renderControls(
                        selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType, actions
                    )
                    playerState.showOverlay(timeMs)
                }
                return true
            }
            // Releases of non-confirm keys in list mode are not consumed.
            return false
        } // listMode check
        // Outside list mode the confirm key goes to the dispatcher with two actions. Its return
        // value is the result for this event, whether it is a press, a release or a repeat.
        if (isOk) {
            val plan = keyDispatcher.dispatch(
                event,
                {
                    // First action: handleKeyAction, which resolves NavDirection.OK when idle.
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
                    // Second action: handleMultiviewKey, which resolves NavDirection.LONG_OK when
                    // idle and otherwise runs resetPlayback.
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
        // Per-key handling of presses in the remaining modes. Every press reaching here is
        // consumed, except keys rejected by the digit range check.
        if (isDown) {
            val keyCode = event.keyCode
            // Panels registered for the Up, Right and Left positions of the current sheet source.
            // Each may be null, in which case the name checks below fall to their defaults.
            val topPanel = PlayerPanelRegistry.instance.findLayout(OsdKey.UP, source, false)
            val contextPanel = PlayerPanelRegistry.instance.findLayout(OsdKey.RIGHT, source, false)
            val infoPanel = PlayerPanelRegistry.instance.findLayout(OsdKey.LEFT, source, false)
            if (KeyCodes.matches(keyId, KeyCodes.up())) {
                // In stream mode, Up first closes an open sheet; otherwise it toggles the
                // transport selection.
                if (playerState.isStreamMode() && isSheetOpen(sheetOpen)) {
                    setSheetOpen(sheetOpen, false)
                } else if (playerState.isStreamMode()) {
                    // From 1 the track index goes to 0 when something plays, or to 3 when nothing
                    // does; from any other value it goes to 1. So from 1 with nothing playing the
                    // result is 3, and from 3 it is 1.
                    setTrackIndex(trackIndex, if (trackIndexOf(trackIndex) == 1) (if (!hasPlayback) 3 else 0) else 1)
                } else if (topPanel?.name == "player.details") {
                    updateTransform(
                        playerState, timeMs, selectedIndex, rowIndex, trackIndex, sheetOpen, debounceFlag,
                        loadedFlag, sleepFlag, dialogOpen, selectedType, actions
                    )
                } else if (topPanel?.name == "player.transport") {
                    showTransportBar(playerState, timeMs, trackIndex, sheetOpen)
                } else if (topPanel?.name == "player.zapper.tune") {
                    // Uses the tuning panel's own mode, with BrowseOnly as the fallback when it
                    // has none.
                    updateChannelPanel(
                        playerState, selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType,
                        actions, transportVisible, autoHideFlag, muteFlag, pendingFlag, visibleFlag, setupFlag,
                        topPanel?.mode ?: ZapperMode.BrowseOnly
                    )
                } else if (playerState.isZapping()) {
                    updateChannelPanel(
                        playerState, selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType,
                        actions, transportVisible, autoHideFlag, muteFlag, pendingFlag, visibleFlag, setupFlag,
                        ZapperMode.BrowseOnly
                    )
                }
            } else if (KeyCodes.matches(keyId, KeyCodes.down())) {
                // In stream mode, Down closes an open sheet and toggles play; in channel mode it
                // opens the sheet; otherwise it toggles play. Channel mode is tested inside stream
                // mode, so both can hold at once.
                if (playerState.isStreamMode()) {
                    if (isSheetOpen(sheetOpen)) {
                        setSheetOpen(sheetOpen, false)
                        playerState.togglePlay()
                    } else if (playerState.isChannelMode()) {
                        setSheetOpen(sheetOpen, true)
                    } else {
                        playerState.togglePlay()
                    }
                } else if (!playerState.isChannelMode()) {
                    // Outside stream and channel mode, Down opens the browse-only channel panel
                    // unless the player is already listing or zapping, in which case it goes
                    // through renderHeader. In channel mode without stream mode, Down is consumed
                    // with no action.
                    if (!playerState.isListMode() && !playerState.isZapping()) {
                        updateChannelPanel(
                            playerState, selectedIndex, debounceFlag, loadedFlag, sleepFlag, dialogOpen, selectedType,
                            actions, transportVisible, autoHideFlag, muteFlag, pendingFlag, visibleFlag, setupFlag,
                            ZapperMode.BrowseOnly
                        )
                    } else {
                        renderHeader(
                            playerState, selectedIndex, sheetOpen, debounceFlag, loadedFlag, sleepFlag, dialogOpen,
                            selectedType, actions
                        )
                    }
                }
            } else if (KeyCodes.matches(keyId, KeyCodes.pageUp())) {
                // Outside list mode PageUp and PageDown call renderHeader and then apply +1 or -1,
                // as in list mode but without renderControls.
                renderHeader(
                    playerState, selectedIndex, sheetOpen, debounceFlag, loadedFlag, sleepFlag, dialogOpen,
                    selectedType, actions
                )
                applyStateChange(provider, playbackState, 1)
            } else if (KeyCodes.matches(keyId, KeyCodes.pageDown())) {
                renderHeader(
                    playerState, selectedIndex, sheetOpen, debounceFlag, loadedFlag, sleepFlag, dialogOpen,
                    selectedType, actions
                )
                applyStateChange(provider, playbackState, -1)
            } else if (KeyCodes.matches(keyId, KeyCodes.left())) {
                // Reached in list mode only with no selection, because list mode with a selection
                // returned earlier; Left then jumps to channelList's last index, which is -1 for
                // an empty list.
                if (playerState.isListMode()) {
                    renderList(
                        channelList, playerState, timeMs, scope, selectedIndex, sheetFlag, sheetItems,
                        channelList.lastIndex
                    )
                } else if (playerState.isStreamMode()) {
                    // With the sheet open, Left shifts playback by -10000L and Right by 10000L.
                    // With it closed, they move the transport selection to the next enabled key,
                    // stepping -1 or +1 and passing whether nothing is playing.
                    if (isSheetOpen(sheetOpen)) {
                        applyPlayback(provider, playbackState, streamTime, infoFlag, -10000L)
                    } else {
                        setTrackIndex(
                            trackIndex, TransportKeys.findEnabledKeyIndex(trackIndexOf(trackIndex), -1, !hasPlayback)
                        )
                    }
                } else if (playerState.isChannelMode()) {
                    // Channel mode steps rowIndex through streamList by -1 for Left and +1 for
                    // Right.
                    updateList(streamList, rowIndex, -1)
                } else if (hasPlayback) {
                    // While something plays, Left and Right restart the stream with false or true
                    // and pass the repeat count, so holding the key reaches restartStream with a
                    // rising count.
                    restartStream(
                        playerState, timeMs, streamState, streamFlag, streamTime, streamIndex, false,
                        event.repeatCount
                    )
                } else {
                    // When no Left panel is registered, the zapper browse panel is assumed; any
                    // other registered name leaves Left consumed with no action.
                    val panelName = infoPanel?.name ?: "player.zapper.browse"
                    if (panelName == "player.zapper.browse") {
                        renderHeader(
                            playerState, selectedIndex, sheetOpen, debounceFlag, loadedFlag, sleepFlag, dialogOpen,
                            selectedType, actions
                        )
                        // After renderHeader, the holder state picks the next step. True sets the
                        // debounce flag, which sends later keys through the Back and gating checks
                        // at the top. False asks the provider to restore focus and then calls
                        // onFallback.
                        if (holderStateOf(holder)) {
                            setDebounced(debounceFlag, true)
                        } else {
                            provider.requestFocusRestore()
                            onFallback.invoke()
                        }
                    }
                }
            } else if (KeyCodes.matches(keyId, KeyCodes.right())) {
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
                    // When no Right panel is registered, the info panel is assumed and showInfo
                    // runs; any other name does nothing.
                    val panelName = contextPanel?.name ?: "player.info"
                    if (panelName == "player.info") {
                        playerState.showInfo()
                    }
                }
            } else if (isInfo) {
                // The info keys show the overlay with the listener's fixed timeMs.
                playerState.showOverlay(timeMs)
            } else if (KeyCodes.matches(keyId, setOf(KeyEvent.KEYCODE_SETTINGS))) {
                // With sleepFlag set, the flag is cleared before runPendingAction runs; otherwise
                // the settings key resets playback.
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
            } else if (KeyCodes.matches(keyId, KeyCodes.rewind())
                || KeyCodes.matches(keyId, KeyCodes.fastForward()) || KeyCodes.matches(keyId, setOf(KeyEvent.KEYCODE_MEDIA_PLAY))
            ) {
                // Rewind, fast forward and play all call enablePlayback and do nothing else.
                provider.enablePlayback()
            } else if (keyCode == 164 || keyCode == 91) {
                // Raw codes 164 and 91 reset the provider state and then show the overlay.
                provider.resetState()
                playerState.showOverlay(timeMs)
            } else if (keyCode == 229) {
                // Selects the previous group's program by its id, with null as the second
                // argument.
                val group = provider.previousChannel()
                // Nothing happens when there is no previous channel.
                if (group != null) {
                    provider.selectProgram(group.id, null)
                }
            } else {
                // Number keys 0-9 collect up to five digits for channel entry
                if (KeyEvent.KEYCODE_0 > keyCode || keyCode >= 17) {
                    // Codes below KEYCODE_0, or at 17 and above, return false and stay unhandled;
                    // the codes in between are the digit keys.
                    return false
                }
                // Once the buffer holds five characters, further digits are dropped but still
                // consumed.
                if (digitsOf(digitBuffer).length < 5) {
                    // Subtracting 7 maps KEYCODE_0 (value 7) to 0, so KEYCODE_5 (value 12) yields
                    // 5. The Int is concatenated as text, so a buffer of "12" becomes "125".
                    setDigits(digitBuffer, digitsOf(digitBuffer) + (keyCode - 7))
                }
            }
            return true
        } // ACTION_DOWN check
        // Releases reaching this point are not consumed.
        return false

    } // onKeyEvent

    // Confirm-key actions used by the dispatcher. They take all state as parameters instead of
    // reading the listener's fields.
    companion object {
        /**
         * Handles a confirm key outside list mode. It stops the player after too many retries,
         * resolves NavDirection.OK when idle, and otherwise acts by player mode and by the panel
         * registered for OK. Each branch returns or falls to the end, so at most one action runs.
         */
        fun handleKeyAction(
            provider: CandidateProvider,
            isIdle: Boolean,
            playerState: PlayerState,
            sheetSource: OsdState,
            playbackState: State<LivePlaybackStatus>,
            onRowSelect: () -> Unit,
            onAction: () -> Unit,
            timeMs: Long,
            onFallback: () -> Unit,
            scope: CoroutineScope,
            focusedItem: Channel?,
            onMenu: () -> Unit,
            lastSwitchTime: MutableLongState,
            selectedIndex: MutableIntState,
            sheetFlag: MutableState<Boolean>,
            sheetItems: List<Any?>,
            rowIndex: MutableIntState,
            trackIndex: MutableIntState,
            sheetOpen: MutableState<Boolean>,
            debounceFlag: MutableState<Boolean>,
            loadedFlag: MutableState<Boolean>,
            sleepFlag: MutableState<Boolean>,
            dialogOpen: MutableState<Boolean>,
            selectedType: MutableState<StreamInfoKind>,
            actions: FocusRequester,
            context: Context,
            infoFlag: MutableState<Boolean>,
            transportVisible: MutableState<Boolean>,
            autoHideFlag: MutableState<Boolean>,
            muteFlag: MutableState<Boolean>,
            pendingFlag: MutableState<String?>,
            visibleFlag: MutableState<Boolean>,
            setupFlag: MutableState<Boolean>,
            holder: State<Boolean>,
            resumeActions: FocusRequester,
            bufferedFlag: MutableState<Boolean>,
            streamTime: MutableLongState,
            streamList: List<Any?>,
        ) {
            // A pending key with more than 8 retries stops the monitor's player and ends handling:
            // 9 retries stops, 8 continues. When monitor.player is null the stop call is skipped,
            // but the function still returns.
            if (stateOf(playbackState).pendingKey != null && stateOf(playbackState).retryCount > 8) {
                provider.monitor.player?.stop()
                return
            }
            // When idle, the provider's mapping for NavDirection.OK is applied and nothing else
            // runs.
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
            // Header mode comes before the open-sheet check and every other mode.
            if (playerState.isHeaderMode()) {
                renderHeader(
                    playerState, selectedIndex, sheetOpen, debounceFlag, loadedFlag, sleepFlag, dialogOpen,
                    selectedType, actions
                )
                return
            }
            // While the sheet is open, the confirm key does nothing here.
            if (isSheetOpen(sheetOpen)) {
                return
            }
            if (playerState.isStreamMode()) {
                // trackIndex must be a valid index into TransportKeys.list(), and the entry there
                // must be a String. The selected transport key is then applied through
                // updateStreamUrl.
                val selectedKey = TransportKeys.list()[trackIndexOf(trackIndex)] as String
                updateStreamUrl(
                    provider, focusedItem, playbackState, streamTime, infoFlag, selectedKey
                )
            } else if (playerState.isChannelMode()) {
                // Channel mode switches to the row at rowIndex in streamList.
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
                // Otherwise the panel registered for OK decides: the side sheet resets playback,
                // and the tuning zapper opens with its own mode or BrowseOnly. Any other name, or
                // no panel, goes to forwardPlayerControls.
                val okPanel = PlayerPanelRegistry.instance.findLayout(OsdKey.OK, sheetSource, false)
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
                        okPanel?.mode ?: ZapperMode.BrowseOnly
                    )
                } else {
                    forwardPlayerControls(
                        playerState, timeMs, scope, lastSwitchTime, selectedIndex, sheetFlag, sheetItems
                    )
                }
            }
        }

        /**
         * Handles the dispatcher's second confirm-key action. When idle it resolves
         * NavDirection.LONG_OK and applies the result through bindPlayerState; otherwise it resets
         * playback.
         */
        fun handleMultiviewKey(
            isIdle: Boolean,
            provider: CandidateProvider,
            focusedItem: Channel?,
            overrideFlag: MutableState<Boolean>,
            onRowSelect: () -> Unit,
            playerState: PlayerState,
            onAction: () -> Unit,
            timeMs: Long,
            onFallback: () -> Unit,
            scope: CoroutineScope,
            onMenu: () -> Unit,
            lastSwitchTime: MutableLongState,
            selectedIndex: MutableIntState,
            sheetFlag: MutableState<Boolean>,
            sheetItems: List<Any?>,
            rowIndex: MutableIntState,
            trackIndex: MutableIntState,
            sheetOpen: MutableState<Boolean>,
            debounceFlag: MutableState<Boolean>,
            loadedFlag: MutableState<Boolean>,
            sleepFlag: MutableState<Boolean>,
            dialogOpen: MutableState<Boolean>,
            selectedType: MutableState<StreamInfoKind>,
            actions: FocusRequester,
            context: Context,
            infoFlag: MutableState<Boolean>,
            playbackState: State<LivePlaybackStatus>,
            transportVisible: MutableState<Boolean>,
            autoHideFlag: MutableState<Boolean>,
            muteFlag: MutableState<Boolean>,
            pendingFlag: MutableState<String?>,
            visibleFlag: MutableState<Boolean>,
            setupFlag: MutableState<Boolean>,
            holder: State<Boolean>,
            resumeActions: FocusRequester,
            bufferedFlag: MutableState<Boolean>,
        ) {
            if (isIdle) {
                val overrideValue = provider.resolveNavigation(NavDirection.LONG_OK)
                // When the resolved value is the ADD_TO_MULTIVIEW instance and an item is focused,
                // overrideFlag is set before bindPlayerState runs, so bindPlayerState already sees
                // it. This function only ever sets the flag true and never clears it.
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
