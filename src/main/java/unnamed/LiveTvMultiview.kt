/*
 * Shows up to four live channels as tiles in a two-by-two grid, each tile playing through its own
 * player from a shared pool, and lets a remote's arrow, select and Back keys move between tiles,
 * open a per-tile menu or channel picker, or leave. All state lives in remembered snapshot values
 * inside LiveTvMultiview and is handed to the top-level helpers below, which change it directly. A
 * single preview key handler on the root routes each key: arrows to moveFocus, a short select
 * press to SlotMenuPanel, a long press or Back to onExit. Focus moves only through
 * loadPageInScope, which cancels the previous request and retries each frame. When focus leaves
 * the grid, onRootFocusChanged bumps a counter, and an effect focuses the tile again once no menu
 * or picker is open.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * The first tile starts with initialChannel, which may be null. onExit receives the focused tile's
 * channel, or else the first tile's that has one. onOpenChannel is called from the menu's "Full
 * screen" with that slot's channel.
 */
@Composable
fun LiveTvMultiview(
    channelSource: CandidateProvider,
    players: PlayerPool,
    initialChannel: Channel?,
    showHint: Boolean = false,
    onHintDismissed: () -> Unit = {},
    onOpenChannel: (Channel) -> Unit,
    onExit: (Channel?) -> Unit,
) {
    // Slots 0 and 1 start as a pair; slots 2 and 3 stay empty until added
    val slots = remember {
        // Every write goes to an existing index, so the list always keeps four entries: null means
        // the slot is absent from the grid, while MultiviewSlot(null) is a present but empty tile.
        mutableStateListOf<MultiviewSlot?>(MultiviewSlot(initialChannel), MultiviewSlot(null), null, null)
    }
    // Index 0..3 of the tile that has focus; set by moveFocus and by each tile's onFocused
    // (clearSlot) when it gains focus, and it decides which player is audible.
    val focusedSlot = remember { mutableIntStateOf(0) }
    // Slot drawn wider than its row partner, -1 for none
    val enlargedSlot = remember { mutableIntStateOf(-1) }
    // Slot whose channel picker is open, -1 for none
    val pickerSlot = remember { mutableIntStateOf(-1) }
    // Slot whose action menu is open, -1 for none
    val menuSlot = remember { mutableIntStateOf(-1) }
    // The next three values hold the open menu's state: whether the playback options are shown,
    // and a copy of the pool's TrackState for that slot, loaded on a short press and in
    // showSlotOptions.
    val menuExpanded = remember { mutableStateOf(false) }
    val menuMode = remember { mutableStateOf(DecoderMode.AUTO) }
    val menuEnabled = remember { mutableStateOf(false) }
    // One FocusRequester per slot index, so focusRequesters[i] always belongs to the tile for
    // slots[i].
    val focusRequesters = remember { List(4) { FocusRequester() } }
    val scope = rememberCoroutineScope()
    // Set once a hold has already triggered an exit, so the following key release does nothing
    // more; longPressJob is the timer coroutine started on the first key down.
    val longPressHandled = remember { mutableStateOf(false) }
    val longPressJob = remember { mutableStateOf<Job?>(null) }
    // Starts from showHint; cleared either by the first select key or after two seconds.
    val hintVisible = remember { mutableStateOf(showHint) }
    val showTitle = remember { mutableStateOf(true) }
    // The running focus request coroutine; replaced by loadPageInScope and cancelled by
    // cancelFocusJob so that only one request fights for focus at a time.
    val focusJob = remember { mutableStateOf<Job?>(null) }
    // Whether the root subtree had focus at the last focus change, read by onRootFocusChanged to
    // notice when focus leaves the grid.
    val hadFocus = remember { mutableStateOf(false) }
    // Counts focus losses of the root; each increase restarts the restore effect below, and 0
    // means none has happened yet.
    val focusRestoreRequests = remember { mutableIntStateOf(0) }
    // Set just before leaving the multiview, so a focus loss caused by the exit does not pull
    // focus back to a tile.
    val isExiting = remember { mutableStateOf(false) }
    // Makes the next release of a select key be ignored
    val swallowEnterRelease = remember { mutableStateOf(false) }

    // The whole pool is released once, when this composable leaves composition; tiles only detach
    // their listeners.
    DisposableEffect(Unit) { releasePlayersOnDispose(players, this) }

    // Only the focused slot plays with sound
    LaunchedEffect(focusedSlot.intValue, slots.toList()) {
        // slots.toList() is a plain copy used as a key, so any slot change restarts this effect.
        // Only slots with a channel are touched, which may create their player. Example: channels
        // in 0, 1 and 2 with focus on 2 gives volumes 0, 0 and 1.
        slots.forEachIndexed { index, slot ->
            if (slot?.channel != null) {
                players.getOrCreatePlayer(index).setVolume(if (index == focusedSlot.intValue) 1.0f else 0.0f)
            }
        }
    }

    // Drops the enlargement once either slot of the pair has no channel
    LaunchedEffect(slots.toList()) {
        if (enlargedSlot.intValue >= 0) {
            // xor 1 pairs the two slots of a row: 0 with 1, 2 with 3.
            val partner = enlargedSlot.intValue xor 1
            // Example: slot 3 enlarged and slot 2 loses its channel, so the enlargement is reset
            // to -1; the same happens when slot 3 itself becomes empty or absent.
            if (slots.getOrNull(enlargedSlot.intValue)?.channel != null) {
                if (slots.getOrNull(partner)?.channel == null) {
                    enlargedSlot.intValue = -1
                }
            } else {
                enlargedSlot.intValue = -1
            }
        }
    }

    LaunchedEffect(Unit) {
        // The title row is shown for five seconds after the screen opens.
        delay(5000L)
        showTitle.value = false
    }

    LaunchedEffect(Unit) {
        // The select key path dismisses the hint and calls onHintDismissed itself, so the check
        // after the delay keeps the callback from running twice.
        if (!hintVisible.value) return@LaunchedEffect
        delay(2000L)
        if (hintVisible.value) {
            hintVisible.value = false
            onHintDismissed()
        }
    }

    LaunchedEffect(Unit) {
        // The first tile gets focus on open; retries cover the frames before it is laid out.
        loadPageInScope(scope, focusJob, focusRequesters, 0)
    }

    // Gives focus back to the focused tile after a frame, unless a menu or picker is open
    LaunchedEffect(focusRestoreRequests.intValue) {
        // Skips the initial run (counter 0) and any run while leaving.
        if (focusRestoreRequests.intValue == 0 || isExiting.value) return@LaunchedEffect
        if (menuSlot.intValue >= 0 || pickerSlot.intValue >= 0) return@LaunchedEffect
        // Waits one frame so a menu or picker opened in the same frame is seen by the check below
        // before focus is taken.
        withFrameNanos { }
        if (!isExiting.value && menuSlot.intValue < 0 && pickerSlot.intValue < 0) {
            val job = focusJob.value
            // A focus request still running is left alone instead of being replaced.
            if (job != null && job.isActive) return@LaunchedEffect
            loadPageOrFallback(slots, scope, focusJob, focusRequesters, focusedSlot.intValue)
        }
    }

    // The preview handler sees keys before any child. With the picker open it returns false so the
    // picker gets every key; with the menu open only Back is taken here.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.92f))
            .onFocusChanged { onRootFocusChanged(hadFocus, focusRestoreRequests, it) }
            .onPreviewKeyEvent { event ->
                if (pickerSlot.intValue < 0) {
                    if (menuSlot.intValue < 0) {
                        // The three keys treated as "OK": the D-pad centre, Enter and numpad
                        // Enter.
                        val isSelectKey = event.key == Key.DirectionCenter ||
                            event.key == Key.Enter ||
                            event.key == Key.NumPadEnter
                        // A select key first dismisses the hint
                        if (isSelectKey && hintVisible.value) {
                            // Both the down and the up event are consumed while the hint shows, so
                            // the down never starts the long-press timer; only the release hides
                            // the hint.
                            if (event.type == KeyEventType.KeyUp) {
                                hintVisible.value = false
                                onHintDismissed()
                                longPressJob.value?.cancel()
                                longPressHandled.value = false
                            }
                            return@onPreviewKeyEvent true
                        }
                        // Set by menu and picker actions triggered by a select key; that key's
                        // release then reaches the root after the menu has closed and would
                        // otherwise reopen it. A new key down clears the flag and is handled
                        // normally below.
                        if (isSelectKey && swallowEnterRelease.value) {
                            if (event.type == KeyEventType.KeyDown) {
                                swallowEnterRelease.value = false
                            } else if (event.type == KeyEventType.KeyUp) {
                                longPressJob.value?.cancel()
                                longPressHandled.value = false
                                swallowEnterRelease.value = false
                                return@onPreviewKeyEvent true
                            }
                        }
                        // Back, arrows and select all consume their up events too (through the
                        // return true at the end), even though they only act on key down.
                        if (event.key == Key.Back) {
                            if (event.type == KeyEventType.KeyDown) {
                                // Back leaves at once with the focused tile's channel, or else the
                                // first tile's that has one.
                                invokeWithFirstAvailablePage(onExit, slots, isExiting, focusedSlot)
                            }
                        } else if (event.key == Key.DirectionLeft) {
                            if (event.type == KeyEventType.KeyDown) {
                                // Arrows pass the step as dx and dy; moveFocus ignores steps that
                                // leave the two-by-two grid.
                                moveFocus(slots, focusedSlot, scope, focusJob, focusRequesters, -1, 0)
                            }
                        } else if (event.key == Key.DirectionRight) {
                            if (event.type == KeyEventType.KeyDown) {
                                moveFocus(slots, focusedSlot, scope, focusJob, focusRequesters, 1, 0)
                            }
                        } else if (event.key == Key.DirectionUp) {
                            if (event.type == KeyEventType.KeyDown) {
                                moveFocus(slots, focusedSlot, scope, focusJob, focusRequesters, 0, -1)
                            }
                        } else if (event.key == Key.DirectionDown) {
                            if (event.type == KeyEventType.KeyDown) {
                                moveFocus(slots, focusedSlot, scope, focusJob, focusRequesters, 0, 1)
                            }
                        } else if (isSelectKey && event.type == KeyEventType.KeyDown) {
                            // repeatCount 0 is the first down of a press; it starts a fresh timer
                            // and clears any state left from the last press.
                            if (event.nativeKeyEvent.repeatCount == 0) {
                                longPressHandled.value = false
                                longPressJob.value?.cancel()
                                longPressJob.value = scope.launch {
                                    awaitLongPress(longPressHandled, slots, players, focusedSlot, onExit, isExiting)
                                }
                            } else if (!longPressHandled.value) {
                                // Key auto-repeat counts as a long press
                                longPressJob.value?.cancel()
                                longPressHandled.value = true
                                // Exits through onExit with the focused or first available
                                // channel.
                                releaseSlot(slots, players, focusedSlot, onExit, isExiting)
                            }
                        } else {
                            // Only a select key's release goes on from here; every other key is
                            // passed on unhandled.
                            if (!isSelectKey || event.type != KeyEventType.KeyUp) {
                                return@onPreviewKeyEvent false
                            }
                            longPressJob.value?.cancel()
                            // Both times come from the Android key event in milliseconds. Example:
                            // down at 1000 and up at 1600 is 600 ms, at least 550, so the release
                            // exits even though the cancelled timer did not fire.
                            val heldMillis = event.nativeKeyEvent.eventTime - event.nativeKeyEvent.downTime
                            if (longPressHandled.value) {
                                longPressHandled.value = false
                            } else if (heldMillis >= 550L) {
                                releaseSlot(slots, players, focusedSlot, onExit, isExiting)
                            } else {
                                // Short press opens the action menu of the focused slot
                                val settings = players.getTrackState(focusedSlot.intValue)
                                menuMode.value = settings.resolution
                                menuEnabled.value = settings.useDecoder
                                menuExpanded.value = false
                                cancelFocusJob(focusJob)
                                menuSlot.intValue = focusedSlot.intValue
                            }
                        }
                        return@onPreviewKeyEvent true
                    }
                    // With the menu open, Back closes it
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Back) {
                        // Closing the menu this way sends focus back to the focused tile, or the
                        // nearest present one.
                        menuSlot.intValue = -1
                        menuExpanded.value = false
                        loadPageOrFallback(slots, scope, focusJob, focusRequesters, focusedSlot.intValue)
                        return@onPreviewKeyEvent true
                    }
                    // Other keys go on to the menu's rows.
                    return@onPreviewKeyEvent false
                }
                // While the picker is open no key is taken here.
                false
            },
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Shown only in the first five seconds.
            if (showTitle.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "Multiview", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                }
            }

            // Two slots per row; empty slots are left out and empty rows dropped
            val rows = (0 until 4).chunked(2)
                .map { row -> row.filter { slots[it] != null } }
                .filter { it.isNotEmpty() }
            // Each row gets weight 1, so the present rows share the height equally.
            rows.forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Enlargement applies only when both tiles of this row are present, have
                    // channels and one of them is the enlarged slot. Weights of 3 and 1 give the
                    // enlarged tile about three quarters of the row's width.
                    val enlargePair = row.size == 2 &&
                        row.contains(enlargedSlot.intValue) &&
                        row.all { slots[it]?.channel != null }
                    row.forEach { index ->
                        val channel = slots.getOrNull(index)?.channel
                        // Arguments are positional in MultiviewTile's order; tiles cannot take
                        // focus while a menu or picker is open.
                        MultiviewTile(
                            players,
                            index,
                            channel,
                            focusedSlot.intValue == index,
                            focusRequesters[index],
                            { clearSlot(index, focusedSlot) },
                            menuSlot.intValue < 0 && pickerSlot.intValue < 0,
                            Modifier
                                .weight(if (enlargePair && index == enlargedSlot.intValue) 3.0f else 1.0f)
                                .fillMaxHeight(),
                        )
                    }
                }
            }
        }

        // getOrNull(-1) is null, so the menu shows only when menuSlot points at a present slot.
        if (slots.getOrNull(menuSlot.intValue) != null) {
            val menuIndex = menuSlot.intValue
            val menuChannel = slots.getOrNull(menuIndex)?.channel
            // Present slots in the menu slot's row, since index / 2 is the row number.
            val rowSlots = (0..3).filter { it / 2 == menuIndex / 2 && slots[it] != null }
            val isPairFull = rowSlots.size == 2 && rowSlots.all { slots[it]?.channel != null }
            // True when the menu slot or its row partner is the enlarged one, but only when both
            // have channels. Example: menu on 1, slot 0 enlarged and full pair gives true, so the
            // menu offers "Equal size".
            val isEnlarged = if (isPairFull) {
                if (enlargedSlot.intValue != menuIndex) {
                    enlargedSlot.intValue == rowSlots.first { it != menuIndex }
                } else {
                    true
                }
            } else {
                false
            }
            // Enlarge is offered only for a full pair where neither tile is enlarged yet.
            val canEnlarge = isPairFull && !isEnlarged && enlargedSlot.intValue != menuIndex
            val hasChannel = menuChannel != null
            val hasEmptySlot = slots.any { it == null }
            // With more than two present slots, removing deletes the slot; otherwise it only
            // empties it.
            val hasMoreThanTwo = slots.count { it != null } > 2
            // Arguments are positional, so their order must match SlotMenuPanel's parameter list:
            // the three callbacks after the flags are open channel, pick channel and exit.
            SlotMenuPanel(
                hasChannel,
                hasEmptySlot,
                hasMoreThanTwo,
                canEnlarge,
                isEnlarged,
                menuExpanded.value,
                modeToLabel(menuMode.value),
                menuEnabled.value,
                { openMenuChannel(menuChannel, onOpenChannel, swallowEnterRelease, isExiting, menuSlot, menuExpanded) },
                { openPickerForSlot(menuIndex, swallowEnterRelease, focusJob, pickerSlot, menuSlot, menuExpanded) },
                {
                    // "Exit multiview": the release of the select key is swallowed, onExit runs
                    // and the menu closes.
                    applyPageUpdate(
                        swallowEnterRelease, slots, players, focusedSlot, onExit, isExiting,
                        menuSlot, menuExpanded, scope, focusJob, focusRequesters,
                    )
                },
                {
                    removeMenuSlot(
                        menuIndex, swallowEnterRelease, slots, players, focusedSlot,
                        scope, focusJob, focusRequesters, menuSlot, menuExpanded,
                    )
                },
                { enlargeSlot(menuIndex, enlargedSlot) },
                { resetEnlargedSlot(enlargedSlot) },
                { showSlotOptions(players, menuIndex, menuMode, menuEnabled, menuExpanded) },
                { cycleScaleMode(players, menuIndex, menuChannel, menuMode, menuEnabled, focusedSlot) },
                { toggleSlotEnabled(players, menuIndex, menuChannel, menuEnabled, menuMode, focusedSlot) },
                { closeMenu(swallowEnterRelease, menuSlot, menuExpanded, slots, scope, focusJob, focusRequesters) },
                { backFromMenu(menuSlot, menuExpanded, focusedSlot, slots, scope, focusJob, focusRequesters) },
            )
        }

        val slotCount = slots.size
        val pickerIndex = pickerSlot.intValue
        // The picker shows for any index 0..3; a choice fills that slot and its dismissal returns
        // focus to it.
        if (pickerIndex >= 0 && pickerIndex < slotCount) {
            ChannelPickerDialog(
                channelSource,
                { channel ->
                    applyLoadedPage(
                        players, slots, swallowEnterRelease, pickerSlot,
                        scope, focusJob, focusRequesters, channel,
                    )
                },
                { resetAndReload(swallowEnterRelease, pickerSlot, scope, focusJob, focusRequesters) },
            )
        }
    }
}

// ---- The multiview's slot, focus, menu and player helpers (LiveTvMultiviewKt.kt, LiveTvMultiview.kt, .4) ----

fun invokeWithFirstAvailablePage(
    callback: (Channel?) -> Unit,
    slots: SnapshotStateList<MultiviewSlot?>,
    slot: MutableState<Boolean>,
    focusCtrl: MutableIntState
) {
    // Marked as leaving before the callback runs, so a focus loss during the exit does not trigger
    // the restore effect.
    setFlag(slot, true)
    val focused = slots.getOrNull(getCurrentSlot(focusCtrl))?.channel
    // Example: focus on slot 2 which is empty, slot 1 playing B, so B is passed; with no channel
    // anywhere, null is passed.
    val fallback = focused ?: slots.firstNotNullOfOrNull { it?.channel }
    callback.invoke(fallback)
}

// Cancels the previous focus request and retries focusing the entry at [index] in a new coroutine.
fun loadPageInScope(
    scope: CoroutineScope,
    slot: MutableState<Job?>,
    slots: List<FocusRequester>,
    index: Int
) {
    // The old request is cancelled before the new one starts, so two requests never alternate
    // focus between tiles.
    getCurrentJob(slot)?.cancel()
    setCurrentJob(slot, scope.launch {
        // The job is stored so the next call or cancelFocusJob can stop it; it gives up after 12
        // attempts, about 12 frames.
        awaitPageRetries(slots[index], 12)
    })
}

fun loadPageOrFallback(
    slots: SnapshotStateList<MultiviewSlot?>,
    scope: CoroutineScope,
    slot: MutableState<Job?>,
    slots2: List<FocusRequester>,
    index: Int
) {
    // An absent target is replaced by the nearest present slot. Example: index 3 absent and only
    // slots 0 and 1 present gives 1, at distance 2 rather than 3.
    loadPageInScope(scope, slot, slots2, if (slots.getOrNull(index) == null) findNearestIndex(slots, index) else index)
}

/**
 * Same as retryPageLoad but always with the caller's limit.
 */
suspend fun awaitPageRetries(slot: FocusRequester, limit: Int): Boolean = retryPageLoad(slot, limit)

// Requests focus up to [limit] times, waiting one frame between failed attempts.
suspend fun retryPageLoad(slot: FocusRequester, limit: Int = 30): Boolean {
    repeat(limit) {
        // requestFocus reports nothing here, so success is read back: only a focused node can
        // capture focus (and it is freed at once).
        if (runCatching { slot.requestFocus() }.isSuccess && slot.captureFocus()) return slot.freeFocus()
        // Waits for the next frame before the next attempt, giving layout a chance to attach the
        // node.
        withFrameNanos { noOpLongCallback(it) }
    }
    // Reached after limit failed attempts; the default of 30 means about 30 frames.
    return false
}

/**
 * Frame callback whose time value is not needed.
 */
fun noOpLongCallback(arg: Long) {}

fun getCurrentJob(slot: MutableState<Job?>): Job? = slot.value as Job?

fun setCurrentJob(slot: MutableState<Job?>, value: Job) {
    slot.value = value
}

fun setFlagValue(slot: MutableState<Boolean>, value: Boolean) {
    slot.value = value
}

fun setPosition(focusCtrl: MutableIntState, value: Int) {
    focusCtrl.intValue = value
}

/**
 * Reads the int state; applyLoadedPage and resetAndReload use it to read the picker's slot index.
 */
fun getRemaining(focusCtrl: MutableIntState): Int = focusCtrl.intValue

/**
 * Writes the int state; the picker callbacks use it to close the picker with -1.
 */
fun setSlotIndex(focusCtrl: MutableIntState, value: Int) {
    focusCtrl.intValue = value
}

fun setOffset(focusCtrl: MutableIntState, value: Int) {
    updateIndex(focusCtrl, value)
}

fun setKeyValue(slot: MutableState<String?>, value: String?) {
    setStatusText(slot, value)
}

fun setLimit(focusCtrl: MutableIntState, value: Int) {
    focusCtrl.intValue = value
}

fun getSlotCount(focusCtrl: MutableIntState): Int = focusCtrl.intValue

fun isEnabledValue(slot: MutableState<Boolean>): Boolean = getSelectedValue(slot)

fun getSelectedValue(slot: MutableState<Boolean>): Boolean = slot.value

fun setActiveValue(slot: MutableState<Boolean>, value: Boolean) {
    setPendingValue(slot, value)
}

fun setPendingValue(slot: MutableState<Boolean>, value: Boolean) {
    slot.value = value
}

fun forwardPageResult(
    slots: SnapshotStateList<MultiviewSlot?>,
    controller: PlayerPool,
    focusCtrl: MutableIntState,
    callback: (Channel?) -> Unit,
    slot: MutableState<Boolean>
) {
    // Same as releaseSlot: leaves through the callback with the focused or first available
    // channel.
    releaseSlot(slots, controller, focusCtrl, callback, slot)
}

fun mapModeToFlag(mode: DecoderMode, autoEnabled: Boolean?): Boolean? {
    // AUTO passes the given flag through unchanged, which may be null; SOFTWARE maps to true and
    // HARDWARE to false.
    return when (mode) {
        DecoderMode.AUTO -> autoEnabled
        DecoderMode.SOFTWARE -> true
        DecoderMode.HARDWARE -> false
    }
}

fun resolveModeFlag(mode: DecoderMode, autoEnabled: Boolean?): Boolean? {
    return mapModeToFlag(mode, autoEnabled)
}

fun resolveModeFlagNullable(mode: DecoderMode): Boolean? = resolveAutoMode(mode)

fun resolveAutoMode(mode: DecoderMode): Boolean? {
    // Like mapModeToFlag, but AUTO always gives null.
    return when (mode) {
        DecoderMode.AUTO -> null
        DecoderMode.SOFTWARE -> true
        DecoderMode.HARDWARE -> false
    }
}

/**
 * The label shown in the menu row "Decoder: …".
 */
fun modeToLabel(mode: DecoderMode): String = when (mode) {
    DecoderMode.AUTO -> "Auto"
    DecoderMode.SOFTWARE -> "Software"
    DecoderMode.HARDWARE -> "Hardware"
}

fun createDataSource(
    controller: PlayerPool,
    cfg: DisposableEffectScope
): Runnable {
    // The returned task is run from onDispose in releasePlayersOnDispose.
    return ControllerReleaseTask(controller)
}

fun createPlayerSource(
    controller: ExoPlayer,
    scope: CoroutineScope,
    focusCtrl: MutableIntState,
    slots: PlayerPool,
    slotIndex: Int,
    channels: State<Channel>,
    controllerState: State<Boolean>,
    slot: MutableState<String?>,
    focusCtrl2: MutableIntState,
    cfg: DisposableEffectScope
): Runnable {
    // The listener gets the tile's retry counter, pool, slot index, current channel, audibility,
    // error text and playback state, so stream events can update the tile.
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
    // The listener is attached before the task is built, so the task returned for onDispose is
    // always paired with an attached listener.
    controller.addListener(listener)
    return PlayerReleaseTask(controller, listener)
}

fun applyLoadedPage(
    controller: PlayerPool,
    slots: SnapshotStateList<MultiviewSlot?>,
    slot: MutableState<Boolean>,
    focusCtrl: MutableIntState,
    scope: CoroutineScope,
    slot2: MutableState<Job?>,
    slots2: List<FocusRequester>,
    channel: Channel
) {
    // Sets the swallow flag, since the picker's choice comes from a select key whose release would
    // otherwise reach the grid.
    setFlagValue2(slot, true)
    val idx = getRemaining(focusCtrl)
    // The pool is given the channel before the slot list changes, so the tile created for the new
    // channel finds its media set.
    controller.setMediaItem(idx, channel)
    // A new MultiviewSlot object changes the list, which restarts the volume and enlargement
    // effects.
    slots[idx] = MultiviewSlot(channel)
    // Closing the picker before the focus request lets that request land on the tile rather than
    // the dialog.
    setSlotIndex(focusCtrl, -1)
    loadPageInScope(scope, slot2, slots2, idx)
}

fun getModeValue(slot: MutableState<DecoderMode>): DecoderMode = slot.value

fun setModeField(slot: MutableState<DecoderMode>, value: DecoderMode) {
    slot.value = value
}

fun getAutoValue(slot: MutableState<Boolean>): Boolean = slot.value

fun setReadyValue(slot: MutableState<Boolean>, value: Boolean) {
    slot.value = value
}

/**
 * The index only advances in the branch where hasFocus is false and the flag was set.
 */
fun onRootFocusChanged(slot: MutableState<Boolean>, focusCtrl: MutableIntState, pending: FocusState) {
    when {
        // hasFocus is also true when any child has focus, so moving between tiles never counts as
        // a loss. Example: counter 0 and focus leaves for a dialog gives 1, restarting the restore
        // effect.
        pending.hasFocus -> setBooleanState(slot, true)
        readFlag(slot) -> {
            setBooleanState(slot, false)
            setIndex(focusCtrl, getItemCount(focusCtrl) + 1)
        }
    }
}

fun clearSlot(slot: Int, currentSlot: MutableIntState) {
    // Stores the tile index as the focused slot; used as each tile's onFocused callback.
    setPosition(currentSlot, slot)
}

fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun setIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

fun cycleScaleMode(
    playerPool: PlayerPool,
    slot: Int,
    url: Channel?,
    scaleMode: MutableState<DecoderMode>,
    autoZoom: MutableState<Boolean>,
    currentSlot: MutableIntState,
) {
    // Each press steps the cycle AUTO, SOFTWARE, HARDWARE, then back to AUTO.
    val next = when (getModeValue(scaleMode)) {
        DecoderMode.AUTO -> DecoderMode.SOFTWARE
        DecoderMode.SOFTWARE -> DecoderMode.HARDWARE
        DecoderMode.HARDWARE -> DecoderMode.AUTO
    }
    setModeField(scaleMode, next)
    // The pool gets the new mode, the current fallback flag, the channel and whether this slot is
    // the focused one, so its volume can be set.
    playerPool.updateTrack(
        slot,
        next,
        getAutoValue(autoZoom),
        url,
        slot == getCurrentSlot(currentSlot),
    )
}

fun resetAndReload(
    mutateFlag: MutableState<Boolean>,
    currentSlot: MutableIntState,
    scope: CoroutineScope,
    loadJob: MutableState<Job?>,
    items: List<FocusRequester>,
) {
    // Picker dismissed: the swallow flag is cleared, the picker closes and focus goes back to the
    // slot it was opened for.
    setFlagValue2(mutateFlag, false)
    val pending = getRemaining(currentSlot)
    setSlotIndex(currentSlot, -1)
    loadPageInScope(scope, loadJob, items, pending)
}

fun getGroupSelection(state: MutableState<ChannelPage?>): ChannelPage? = state.value

fun putSheetState(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

fun applyPageUpdate(
    flagState: MutableState<Boolean>,
    loader: SnapshotStateList<MultiviewSlot?>,
    pool: PlayerPool,
    slotIndex: MutableIntState,
    callback: (Channel?) -> Unit,
    slotState: MutableState<Boolean>,
    selectedIndex: MutableIntState,
    readyState: MutableState<Boolean>,
    scope: CoroutineScope,
    pageState: MutableState<Job?>,
    list: List<FocusRequester>
) {
    // Parameters are the swallow flag, slots, pool, focused slot, exit callback, exiting flag,
    // menu slot, menu-expanded flag, scope, focus job and requesters; the menu is closed after
    // onExit has run.
    setFlagValue2(flagState, value = true)
    releaseSlot(loader, pool, slotIndex, callback, slotState)
    setIndex(selectedIndex, -1)
    setReadyValue(readyState, value = false)
    loadPageOrFallback(loader, scope, pageState, list, getCurrentSlot(slotIndex))
}

// Claims the first free slot among indices 0..3 and focuses its entry.
fun fillFirstEmptySlot(
    slots: SnapshotStateList<MultiviewSlot?>,
    scope: CoroutineScope,
    slot: MutableState<Job?>,
    slots2: List<FocusRequester>
) {
    // Example: slots [A, B, null, null] gives index 2, which becomes an empty present tile and
    // takes focus; with all four present nothing changes.
    val emptyIndex = (0 until 4).firstOrNull { slots[it] == null }
    if (emptyIndex == null) return
    slots[emptyIndex] = MultiviewSlot(null)
    loadPageInScope(scope, slot, slots2, emptyIndex)
}

// ---- The multiview's own types and steps that the helpers above use ----

/** One present tile of the multiview grid, with or without a [channel]. */
data class MultiviewSlot(val channel: Channel?)

/** How a slot's player picks its video decoder: as the player likes, software first, or hardware first. */
enum class DecoderMode { AUTO, SOFTWARE, HARDWARE }

/**
 * A slot's playback options in the pool: its decoder mode ([resolution]) and whether the player
 * may fall back to another decoder when the first fails ([useDecoder]).
 */
data class TrackState @JvmOverloads constructor(
    val resolution: DecoderMode = DecoderMode.AUTO,
    val useDecoder: Boolean = false,
)

/** The pooled players are released together when the multiview leaves composition. */
fun releasePlayersOnDispose(players: PlayerPool, scope: DisposableEffectScope): DisposableEffectResult {
    val task = createDataSource(players, scope)
    /**
     * The task is created once, when the effect starts, and runs only on dispose.
     */
    return scope.onDispose { task.run() }
}

fun setFlagValue2(slot: MutableState<Boolean>, value: Boolean) {
    slot.value = value
}

fun setFlag(slot: MutableState<Boolean>, value: Boolean) {
    slot.value = value
}

fun updateIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

fun setStatusText(slot: MutableState<String?>, value: String?) {
    slot.value = value
}

fun getSheetState(state: MutableState<Job?>): Job? = state.value

fun setPage(state: MutableState<ChannelPage?>, page: ChannelPage) {
    state.value = page
}

fun getStreamValue(state: State<Channel>): Channel = state.value

fun isFlagSet(state: State<Boolean>): Boolean = state.value

/** A held select key: after 550 ms without release, the multiview exits with the focused slot's channel. */
suspend fun awaitLongPress(
    handled: MutableState<Boolean>,
    slots: SnapshotStateList<MultiviewSlot?>,
    players: PlayerPool,
    focusedSlot: MutableIntState,
    onExit: (Channel?) -> Unit,
    isExiting: MutableState<Boolean>,
) = DelayedStartCoroutine(handled, slots, players, focusedSlot, onExit, isExiting).invoke()

fun getCurrentSlot(state: MutableIntState): Int = state.intValue

fun readFlag(slot: MutableState<Boolean>): Boolean = slot.value

fun getItemCount(state: MutableIntState): Int = state.intValue

/** The present slot nearest to [index] (the lower one on a tie); 0 when no slot is present. */
fun findNearestIndex(slots: List<MultiviewSlot?>, index: Int): Int =
    slots.indices.filter { slots[it] != null }.minByOrNull { abs(it - index) } ?: 0

/** Leaves the multiview with the focused slot's channel, or else the first slot's that has one. */
fun releaseSlot(
    slots: SnapshotStateList<MultiviewSlot?>,
    pool: PlayerPool,
    focusedSlot: MutableIntState,
    onExit: (Channel?) -> Unit,
    isExiting: MutableState<Boolean>,
) {
    // The pool itself is released when the screen leaves (releasePlayersOnDispose).
    invokeWithFirstAvailablePage(onExit, slots, isExiting, focusedSlot)
}

/**
 * Moves focus one tile by [dx] or [dy] in the 2 x 2 grid (slots 0 and 1 on top). Down from the
 * top row with no bottom row adds an empty slot there (fillFirstEmptySlot); a bottom row with one
 * tile takes focus from either column.
 */
fun moveFocus(
    slots: SnapshotStateList<MultiviewSlot?>,
    focusedSlot: MutableIntState,
    scope: CoroutineScope,
    focusJob: MutableState<Job?>,
    focusRequesters: List<FocusRequester>,
    dx: Int,
    dy: Int,
) {
    // Column is index % 2 and row is index / 2, so slot 3 is column 1, row 1.
    val col = focusedSlot.intValue % 2 + dx
    val row = focusedSlot.intValue / 2 + dy
    // Steps past an edge do nothing; focus never wraps around.
    if (col !in 0..1 || row !in 0..1) return
    // The target comes first, then the other tile of that row. Example: focus 1 moving down with
    // slot 3 absent and 2 present gives [2], so focus goes to 2.
    val rowSlots = listOf(row * 2 + col, row * 2 + 1 - col).filter { slots[it] != null }
    // Example: both bottom slots absent and down pressed adds an empty tile in the first free
    // slot; up or a sideways step into an empty row does nothing.
    if (rowSlots.isEmpty()) {
        if (dy > 0) fillFirstEmptySlot(slots, scope, focusJob, focusRequesters)
        return
    }
    // Sideways moves need the exact neighbour. Example: focus 2 alone in its row moving right
    // gives [2], whose first is not 3, so nothing happens.
    if (dy == 0 && rowSlots.first() != row * 2 + col) return
    focusedSlot.intValue = rowSlots.first()
    loadPageInScope(scope, focusJob, focusRequesters, rowSlots.first())
}

fun cancelFocusJob(focusJob: MutableState<Job?>) {
    // Cancelled and cleared, so the restore effect's job check no longer sees an active job.
    focusJob.value?.cancel()
    focusJob.value = null
}

/** The menu's "Full screen": leaves the multiview playing [channel] alone. */
fun openMenuChannel(
    channel: Channel?,
    onOpenChannel: (Channel) -> Unit,
    swallowEnterRelease: MutableState<Boolean>,
    isExiting: MutableState<Boolean>,
    menuSlot: MutableIntState,
    menuExpanded: MutableState<Boolean>,
) {
    // Menu state is cleared even when there is no channel, so the menu closes either way.
    swallowEnterRelease.value = true
    menuSlot.intValue = -1
    menuExpanded.value = false
    if (channel == null) return
    // Set before the callback so the focus loss that follows does not refocus a tile.
    isExiting.value = true
    onOpenChannel(channel)
}

/** The menu's "Choose channel": closes the menu and opens the picker for [index]. */
fun openPickerForSlot(
    index: Int,
    swallowEnterRelease: MutableState<Boolean>,
    focusJob: MutableState<Job?>,
    pickerSlot: MutableIntState,
    menuSlot: MutableIntState,
    menuExpanded: MutableState<Boolean>,
) {
    swallowEnterRelease.value = true
    // A pending tile focus request would take focus from the picker.
    cancelFocusJob(focusJob)
    menuSlot.intValue = -1
    menuExpanded.value = false
    pickerSlot.intValue = index
}

/**
 * The menu's "Remove": the slot's player and options leave the pool; with more than two slots the
 * slot leaves the grid, otherwise it stays, empty.
 */
fun removeMenuSlot(
    index: Int,
    swallowEnterRelease: MutableState<Boolean>,
    slots: SnapshotStateList<MultiviewSlot?>,
    players: PlayerPool,
    focusedSlot: MutableIntState,
    scope: CoroutineScope,
    focusJob: MutableState<Job?>,
    focusRequesters: List<FocusRequester>,
    menuSlot: MutableIntState,
    menuExpanded: MutableState<Boolean>,
) {
    swallowEnterRelease.value = true
    // Clears the slot's player and options in the pool before the slot itself changes.
    players.clearTrack(index)
    // Example: slots 0, 1 and 3 present and slot 3 removed gives null, so the bottom row
    // disappears; with only two present the slot becomes an empty tile.
    slots[index] = if (slots.count { it != null } > 2) null else MultiviewSlot(null)
    menuSlot.intValue = -1
    menuExpanded.value = false
    // focusedSlot may now point at an absent slot, in which case focus falls back to the nearest
    // present one.
    loadPageOrFallback(slots, scope, focusJob, focusRequesters, focusedSlot.intValue)
}

fun enlargeSlot(index: Int, enlargedSlot: MutableIntState) {
    // The enlargement effect resets it once the pair no longer has two channels.
    enlargedSlot.intValue = index
}

fun resetEnlargedSlot(enlargedSlot: MutableIntState) {
    enlargedSlot.intValue = -1
}

/** Shows or hides the menu's playback options, read afresh from the pool. */
fun showSlotOptions(
    players: PlayerPool,
    index: Int,
    menuMode: MutableState<DecoderMode>,
    menuEnabled: MutableState<Boolean>,
    menuExpanded: MutableState<Boolean>,
) {
    // Re-read each time so the rows show the pool's current values.
    val settings = players.getTrackState(index)
    menuMode.value = settings.resolution
    menuEnabled.value = settings.useDecoder
    // Each call flips whether the options rows are shown.
    menuExpanded.value = !menuExpanded.value
}

/** Turns the slot's decoder fallback on or off; the pool makes a new player when it must. */
fun toggleSlotEnabled(
    players: PlayerPool,
    index: Int,
    channel: Channel?,
    menuEnabled: MutableState<Boolean>,
    menuMode: MutableState<DecoderMode>,
    focusedSlot: MutableIntState,
) {
    // The state is flipped first, so the pool gets the new value together with the current decoder
    // mode.
    menuEnabled.value = !menuEnabled.value
    players.updateTrack(index, menuMode.value, menuEnabled.value, channel, index == focusedSlot.intValue)
}

/** The menu's "Close": focus goes back to the tile the menu was for. */
fun closeMenu(
    swallowEnterRelease: MutableState<Boolean>,
    menuSlot: MutableIntState,
    menuExpanded: MutableState<Boolean>,
    slots: SnapshotStateList<MultiviewSlot?>,
    scope: CoroutineScope,
    focusJob: MutableState<Job?>,
    focusRequesters: List<FocusRequester>,
) {
    swallowEnterRelease.value = true
    // Uses the slot the menu was opened for, not focusedSlot, as the refocus target.
    val index = menuSlot.intValue
    menuSlot.intValue = -1
    menuExpanded.value = false
    loadPageOrFallback(slots, scope, focusJob, focusRequesters, index)
}

fun backFromMenu(
    menuSlot: MutableIntState,
    menuExpanded: MutableState<Boolean>,
    focusedSlot: MutableIntState,
    slots: SnapshotStateList<MultiviewSlot?>,
    scope: CoroutineScope,
    focusJob: MutableState<Job?>,
    focusRequesters: List<FocusRequester>,
) {
    // Back sets no swallow flag, since its release is not a select key.
    menuSlot.intValue = -1
    menuExpanded.value = false
    loadPageOrFallback(slots, scope, focusJob, focusRequesters, focusedSlot.intValue)
}

/**
 * One tile: the slot's pooled player with the channel's name over it, or a prompt when empty.
 * Only the focused tile has sound; a failing stream is tried again (StreamPlayerListener).
 */
@Composable
fun MultiviewTile(
    players: PlayerPool,
    index: Int,
    channel: Channel?,
    focused: Boolean,
    focusRequester: FocusRequester,
    onFocused: () -> Unit,
    focusable: Boolean,
    modifier: Modifier,
) {
    // The tile's own scope, handed to its player listener.
    val scope = rememberCoroutineScope()
    // Retry counter, playback state and error text belong to this tile and are shared with its
    // listener.
    val retryCount = remember { mutableIntStateOf(0) }
    val playbackState = remember { mutableIntStateOf(Player.STATE_IDLE) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Updated on every recomposition without restarting the effects that read it.
    val audible = rememberUpdatedState(focused)
    Box(
        modifier
            .background(Color(0xFF1A1A1A))
            .border(if (focused) 3.dp else 1.dp, if (focused) Color.White else Color.DarkGray)
            .focusRequester(focusRequester)
            .onFocusChanged { if (it.isFocused) onFocused() }
            .focusable(focusable),
        contentAlignment = Alignment.Center,
    ) {
        // Empty tiles show only a prompt and get no player.
        if (channel == null) {
            Text("Press OK to choose a channel", color = Color.Gray, fontSize = 14.sp)
            return@Box
        }
        // Lets the listener always read the tile's latest channel.
        val current = rememberUpdatedState(channel)
        // A retry that drops the player counts up playerCount, so the tile takes the new one.
        val player = remember(channel.id, players.getPlayerCount()) { players.getOrCreatePlayer(index) }
        // Runs again when the channel or the player object changes, setting the stream and the
        // tile's current volume.
        LaunchedEffect(channel.id, player) {
            players.setMediaItem(index, channel)
            player.volume = if (audible.value) 1f else 0f
        }
        // A listener is attached to each player instance and its task runs when the player changes
        // or the tile leaves.
        DisposableEffect(player) {
            val task = createPlayerSource(player, scope, retryCount, players, index, current, audible, errorMessage, playbackState, this)
            onDispose { task.run() }
        }
        // Keyed by channel id, so a channel change recreates the surface.
        LivePlayerSurface(player, Modifier.fillMaxSize(), useTextureView = true, key = channel.id)
        Text(
            channel.name,
            Modifier.align(Alignment.TopStart).background(Color.Black.copy(alpha = 0.6f)).padding(8.dp, 4.dp),
            color = Color.White,
            fontSize = 14.sp,
        )
        // Shown over the video when the listener reports an error.
        errorMessage.value?.let { Text(it, color = Color.White, fontSize = 14.sp) }
    }
}

/**
 * The focused slot's menu, a panel over the grid: choose a channel, full screen, enlarge or reset,
 * remove, the playback options (decoder mode and fallback), exit and close. Back is the grid's.
 */
@Composable
fun SlotMenuPanel(
    hasChannel: Boolean,
    hasEmptySlot: Boolean,
    hasMoreThanTwo: Boolean,
    canEnlarge: Boolean,
    isEnlarged: Boolean,
    expanded: Boolean,
    modeLabel: String,
    enabled: Boolean,
    onOpenChannel: () -> Unit,
    onPickChannel: () -> Unit,
    onExit: () -> Unit,
    onRemove: () -> Unit,
    onEnlarge: () -> Unit,
    onResetSize: () -> Unit,
    onShowOptions: () -> Unit,
    onCycleMode: () -> Unit,
    onToggleEnabled: () -> Unit,
    onClose: () -> Unit,
    onBack: () -> Unit,
) {
    // The menu's first row, which takes focus when the panel opens.
    val firstRow = remember { FocusRequester() }
    // Up to 30 attempts, one per frame, until the first row can take focus.
    LaunchedEffect(Unit) { retryPageLoad(firstRow) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(360.dp).background(Color(0xF0202020)).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Local helper giving every menu row full width and white text.
            @Composable
            fun row(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) =
                LiveFocusRow(modifier.fillMaxWidth(), onClick = onClick) { LiveText(text, color = Color.White) }
            // Always present and always first, so the first-row focus request has a target.
            row(if (hasChannel) "Change channel" else "Choose channel", Modifier.focusRequester(firstRow), onPickChannel)
            if (hasChannel) row("Full screen", onClick = onOpenChannel)
            if (canEnlarge) row("Enlarge", onClick = onEnlarge)
            if (isEnlarged) row("Equal size", onClick = onResetSize)
            // Offered for a tile with a channel, or when more than two slots are present; the
            // label follows the count.
            if (hasChannel || hasMoreThanTwo) row(if (hasMoreThanTwo) "Remove slot" else "Remove channel", onClick = onRemove)
            if (hasChannel) row(if (expanded) "Hide playback options" else "Playback options", onClick = onShowOptions)
            // The decoder rows appear only while the options are expanded.
            if (hasChannel && expanded) {
                row("Decoder: $modeLabel", onClick = onCycleMode)
                row("Decoder fallback: " + if (enabled) "On" else "Off", onClick = onToggleEnabled)
            }
            // Exit and Close are always the last two rows.
            row("Exit multiview", onClick = onExit)
            row("Close", onClick = onClose)
        }
    }
}
