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
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LiveTvMultiview(
    channelSource: ChannelSource,
    players: PlayerPool,
    initialChannel: Channel?,
    showHint: Boolean = false,
    onHintDismissed: () -> Unit = {},
    onOpenChannel: (Channel) -> Unit,
    onExit: (Channel) -> Unit,
) {
    // Slots 0 and 1 start as a pair; slots 2 and 3 stay empty until added
    val slots = remember {
        // initialChannel may be null, which leaves slot 0 present but without a channel.
        mutableStateListOf<MultiviewSlot?>(MultiviewSlot(initialChannel), MultiviewSlot(null), null, null)
    }
    val focusedSlot = remember { mutableIntStateOf(0) }
    // Slot drawn wider than its row partner, -1 for none
    val enlargedSlot = remember { mutableIntStateOf(-1) }
    // Slot whose channel picker is open, -1 for none
    val pickerSlot = remember { mutableIntStateOf(-1) }
    // Slot whose action menu is open, -1 for none
    val menuSlot = remember { mutableIntStateOf(-1) }
    val menuExpanded = remember { mutableStateOf(false) }
    val menuMode = remember { mutableStateOf(PlaybackMode.AUTO) }
    val menuEnabled = remember { mutableStateOf(false) }
    // There is one requester per slot index, and all four exist even when a slot is empty.
    val focusRequesters = remember { List(4) { FocusRequester() } }
    val scope = rememberCoroutineScope()
    val longPressHandled = remember { mutableStateOf(false) }
    val longPressJob = remember { mutableStateOf<Job?>(null) }
    val hintVisible = remember { mutableStateOf(showHint) }
    val showTitle = remember { mutableStateOf(true) }
    val focusJob = remember { mutableStateOf<Job?>(null) }
    val hadFocus = remember { mutableStateOf(false) }
    val focusRestoreRequests = remember { mutableIntStateOf(0) }
    val isExiting = remember { mutableStateOf(false) }
    // Makes the next release of a select key be ignored
    val swallowEnterRelease = remember { mutableStateOf(false) }

    // The pooled players are released when this screen leaves composition.
    DisposableEffect(Unit) { releasePlayersOnDispose(players, this) }

    // Only the focused slot plays with sound
    LaunchedEffect(focusedSlot.intValue, slots.toList()) {
        slots.forEachIndexed { index, slot ->
            if (slot?.channel != null) {
                players.player(index).setVolume(if (index == focusedSlot.intValue) 1.0f else 0.0f)
            }
        }
    }

    // Drops the enlargement once either slot of the pair has no channel
    LaunchedEffect(slots.toList()) {
        if (enlargedSlot.intValue >= 0) {
            // Slots pair up by index: 0 with 1 and 2 with 3, so xor 1 gives the partner (2 xor 1 =
            // 3, 1 xor 1 = 0).
            val partner = enlargedSlot.intValue xor 1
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
        // The title is shown for the first 5 seconds only.
        delay(5000L)
        showTitle.value = false
    }

    LaunchedEffect(Unit) {
        if (!hintVisible.value) return@LaunchedEffect
        delay(2000L)
        // The check stops onHintDismissed from running twice when a select key already dismissed
        // the hint.
        if (hintVisible.value) {
            hintVisible.value = false
            onHintDismissed()
        }
    }

    LaunchedEffect(Unit) {
        requestTileFocus(scope, focusJob, focusRequesters, 0)
    }

    // Gives focus back to the focused tile after a frame, unless a menu or picker is open
    LaunchedEffect(focusRestoreRequests.intValue) {
        // Zero is the starting count, so nothing is restored on first composition.
        if (focusRestoreRequests.intValue == 0 || isExiting.value) return@LaunchedEffect
        if (menuSlot.intValue >= 0 || pickerSlot.intValue >= 0) return@LaunchedEffect
        // Waiting one frame lets a closing menu or picker leave composition first. The state is
        // then checked again, because it may have changed during that frame.
        withFrameNanos { }
        if (!isExiting.value && menuSlot.intValue < 0 && pickerSlot.intValue < 0) {
            val job = focusJob.value
            // A focus request that is still running is left alone rather than started a second
            // time.
            if (job != null && job.isActive) return@LaunchedEffect
            requestSlotFocus(slots, scope, focusJob, focusRequesters, focusedSlot.intValue)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.92f))
            .onFocusChanged { onRootFocusChanged(hadFocus, focusRestoreRequests, it) }
            .onPreviewKeyEvent { event ->
                if (pickerSlot.intValue < 0) {
                    // With the menu open, every key except Back KeyDown is passed on to the menu.
                    if (menuSlot.intValue < 0) {
                        val isSelectKey = event.key == Key.DirectionCenter ||
                            event.key == Key.Enter ||
                            event.key == Key.NumPadEnter
                        // A select key first dismisses the hint
                        if (isSelectKey && hintVisible.value) {
                            // Both KeyDown and KeyUp are consumed while the hint shows. Dismissing
                            // on KeyUp keeps that release from also opening the action menu.
                            if (event.type == KeyEventType.KeyUp) {
                                hintVisible.value = false
                                onHintDismissed()
                                longPressJob.value?.cancel()
                                longPressHandled.value = false
                            }
                            return@onPreviewKeyEvent true
                        }
                        // A fresh KeyDown clears the flag, so only the release of the press that
                        // picked a menu or picker entry is consumed. A new press still behaves
                        // normally.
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
                        if (event.key == Key.Back) {
                            if (event.type == KeyEventType.KeyDown) {
                                // Exit fires on KeyDown; the matching KeyUp is still consumed
                                // below.
                                exitMultiview(onExit, slots, isExiting, focusedSlot)
                            }
                        } else if (event.key == Key.DirectionLeft) {
                            if (event.type == KeyEventType.KeyDown) {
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
                            // Only the first KeyDown starts the long-press timer. Repeats fall
                            // through to the branch below and must not restart it.
                            if (event.nativeKeyEvent.repeatCount == 0) {
                                longPressHandled.value = false
                                longPressJob.value?.cancel()
                                longPressJob.value = scope.launch {
                                    awaitLongPress(longPressHandled, slots, players, focusedSlot, onExit, isExiting)
                                }
                            } else if (!longPressHandled.value) {
                                // Key auto-repeat counts as a long press
                                longPressJob.value?.cancel()
                                // This is set before exiting, so further repeats and the eventual
                                // KeyUp do nothing more than reset the flag.
                                longPressHandled.value = true
                                exitWithFocusedSlot(slots, players, focusedSlot, onExit, isExiting)
                            }
                        } else {
                            if (!isSelectKey || event.type != KeyEventType.KeyUp) {
                                return@onPreviewKeyEvent false
                            }
                            longPressJob.value?.cancel()
                            // Hold time comes from the platform event timestamps, not from the
                            // coroutine. A release at 550 ms or later counts as a long press even
                            // if the timer job has not fired yet.
                            val heldMillis = event.nativeKeyEvent.eventTime - event.nativeKeyEvent.downTime
                            // After a long press has already run, its KeyUp only clears the flag
                            // and must not open the menu.
                            if (longPressHandled.value) {
                                longPressHandled.value = false
                            } else if (heldMillis >= 550L) {
                                exitWithFocusedSlot(slots, players, focusedSlot, onExit, isExiting)
                            } else {
                                // Short press opens the action menu of the focused slot
                                val settings = players.slotSettings(focusedSlot.intValue)
                                menuMode.value = settings.mode
                                menuEnabled.value = settings.enabled
                                menuExpanded.value = false
                                // A pending tile focus request is cancelled here so it cannot take
                                // focus back from the menu that is about to open.
                                cancelFocusJob(focusJob)
                                menuSlot.intValue = focusedSlot.intValue
                            }
                        }
                        return@onPreviewKeyEvent true
                    }
                    // With the menu open, Back closes it
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Back) {
                        // Back closes the menu and sends focus back to the focused tile.
                        menuSlot.intValue = -1
                        menuExpanded.value = false
                        requestSlotFocus(slots, scope, focusJob, focusRequesters, focusedSlot.intValue)
                        return@onPreviewKeyEvent true
                    }
                    return@onPreviewKeyEvent false
                }
                // While the picker is open, no key is intercepted here; the dialog gets them all.
                false
            },
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (showTitle.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "Multiview", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                }
            }

            // Two slots per row; empty slots are left out and empty rows dropped
            val rows = (0 until 4).chunked(2)
                .map { row -> row.filter { slots[it] != null } }
                .filter { it.isNotEmpty() }
            rows.forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Enlarging needs both tiles of the row present and both with a channel;
                    // otherwise the tiles share the width equally.
                    val enlargePair = row.size == 2 &&
                        row.contains(enlargedSlot.intValue) &&
                        row.all { slots[it]?.channel != null }
                    row.forEach { index ->
                        val channel = slots.getOrNull(index)?.channel
                        MultiviewTile(
                            players,
                            index,
                            channel,
                            focusedSlot.intValue == index,
                            focusRequesters[index],
                            { selectSlot(index, focusedSlot) },
                            menuSlot.intValue < 0 && pickerSlot.intValue < 0,
                            Modifier
                                .weight(if (enlargePair && index == enlargedSlot.intValue) 3.0f else 1.0f)
                                .fillMaxHeight(),
                        )
                    }
                }
            }
        }

        // getOrNull(-1) is null, so no menu is drawn while menuSlot is -1 or points at an empty
        // slot.
        if (slots.getOrNull(menuSlot.intValue) != null) {
            val menuIndex = menuSlot.intValue
            val menuChannel = slots.getOrNull(menuIndex)?.channel
            // These are the present slots in the menu slot's row. For example, menuIndex 3 gives
            // row 1, which is slots 2 and 3.
            val rowSlots = (0..3).filter { it / 2 == menuIndex / 2 && slots[it] != null }
            val isPairFull = rowSlots.size == 2 && rowSlots.all { slots[it]?.channel != null }
            // This is true when either slot of a full pair is the enlarged one, so the menu can
            // offer a reset from both tiles.
            val isEnlarged = if (isPairFull) {
                if (enlargedSlot.intValue != menuIndex) {
                    enlargedSlot.intValue == rowSlots.first { it != menuIndex }
                } else {
                    true
                }
            } else {
                false
            }
            val canEnlarge = isPairFull && !isEnlarged && enlargedSlot.intValue != menuIndex
            val hasChannel = menuChannel != null
            val hasEmptySlot = slots.any { it == null }
            val hasMoreThanTwo = slots.count { it != null } > 2
            SlotMenuPanel(
                hasChannel,
                hasEmptySlot,
                hasMoreThanTwo,
                canEnlarge,
                isEnlarged,
                menuExpanded.value,
                modeLabel(menuMode.value),
                menuEnabled.value,
                { openMenuChannel(menuChannel, onOpenChannel, swallowEnterRelease, isExiting, menuSlot, menuExpanded) },
                { openPickerForSlot(menuIndex, swallowEnterRelease, focusJob, pickerSlot, menuSlot, menuExpanded) },
                {
                    exitFromMenu(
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
                { cycleSlotMode(players, menuIndex, menuChannel, menuMode, menuEnabled, focusedSlot) },
                { toggleSlotEnabled(players, menuIndex, menuChannel, menuEnabled, menuMode, focusedSlot) },
                { closeMenu(swallowEnterRelease, menuSlot, menuExpanded, slots, scope, focusJob, focusRequesters) },
                { backFromMenu(menuSlot, menuExpanded, focusedSlot, slots, scope, focusJob, focusRequesters) },
            )
        }

        val slotCount = slots.size
        val pickerIndex = pickerSlot.intValue
        // The picker is shown only for an index inside the four slots; -1 means closed.
        if (pickerIndex >= 0 && pickerIndex < slotCount) {
            ChannelPickerDialog(
                channelSource,
                { channel ->
                    assignPickedChannel(
                        players, slots, swallowEnterRelease, pickerSlot,
                        scope, focusJob, focusRequesters, channel,
                    )
                },
                { closePicker(swallowEnterRelease, pickerSlot, scope, focusJob, focusRequesters) },
            )
        }
    }
}
