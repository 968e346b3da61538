/*
 * Renders a remote-friendly channel list: an optional rail of channel groups beside a titled
 * column of channel rows. All data, selection ids, scroll states and focus requesters come from
 * the caller. Focus changes are the main input. A group row that gains focus selects its group
 * once the rail has settled on the selected row. A channel row that gains focus reports its
 * channel, and in tune-on-move mode also tunes to it. The compact flag chooses between two row
 * styles and two sets of sizes and backgrounds. The caller's focus requesters only work on rows
 * the lazy lists have composed.
 */
package unnamed

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException

/**
 * The channel column uses ExpandedWidth when compact is true and CollapsedWidth otherwise.
 */
private val ExpandedWidth: Dp = CompactPane.Dimens.width
private val CollapsedWidth: Dp = 300.dp
/**
 * This is the base height of a non-compact row; it is multiplied by LocalUiScale where it is used.
 */
private val ChannelRowHeight: Dp = 62.dp
private val GroupPanelWidth: Dp = 190.dp
/**
 * In compact mode this sets the header's height, not a width.
 */
private val ExpandedZapperWidth: Dp = 64.dp

/**
 * Stateless apart from per-row focus flags: the pane draws what it is given and reports focus and
 * clicks through onChannelFocused, onChannelClick and onGroupSelected.
 */
@Composable
fun ChannelListPane(
    title: String,
    groups: List<ChannelGroup>,
    selectedGroupId: String,
    channels: List<ChannelRowItem>,
    playingChannelId: String?,
    focusChannelId: String?,
    showGroups: Boolean,
    showNumbers: Boolean,
    showLogos: Boolean = true,
    showGroupCounts: Boolean = true,
    // False while something covers the list (the settings sheet over the guide).
    groupsActive: Boolean = true,
    compact: Boolean = false,
    channelListState: LazyListState,
    groupListState: LazyListState,
    channelFocusRequester: FocusRequester,
    firstChannelFocusRequester: FocusRequester,
    lastChannelFocusRequester: FocusRequester,
    groupFocusRequester: FocusRequester,
    firstGroupFocusRequester: FocusRequester,
    lastGroupFocusRequester: FocusRequester,
    onChannelClick: (Channel) -> Unit,
    onChannelFocused: (Channel) -> Unit = {},
    tuneOnMove: Boolean = LocalZapperMode.current == ZapperMode.TuneOnMove,
    onGroupSelected: (ChannelGroup) -> Unit,
    // The guide's keys for the channel column (KeyHandler); they see each key before the rows do.
    channelKeys: (KeyEvent) -> Boolean = { false },
) {
    Box(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxHeight()) {
            // With showGroups false, the rail is never composed, so the four group focus
            // requesters are attached to no row.
            if (showGroups) {
                ChannelPaneGroupRail(
                    groups = groups,
                    selectedGroupId = selectedGroupId,
                    active = groupsActive,
                    width = GroupPanelWidth,
                    showCounts = showGroupCounts,
                    listState = groupListState,
                    selectedFocusRequester = groupFocusRequester,
                    firstFocusRequester = firstGroupFocusRequester,
                    lastFocusRequester = lastGroupFocusRequester,
                    onSelect = onGroupSelected,
                )
            }

            // Because onPreviewKeyEvent runs before the focused child's handlers, channelKeys sees
            // each key first. Returning true consumes the key before any row reacts to it.
            Column(
                modifier = Modifier
                    .width(if (compact) ExpandedWidth else CollapsedWidth)
                    .fillMaxHeight()
                    .onPreviewKeyEvent(channelKeys)
                    .background(if (compact) Color.Transparent else paneBackground(PaneKind.CHANNEL)),
            ) {
                // In compact mode the header is transparent and ExpandedZapperWidth tall;
                // otherwise it uses PaneHeaderHeight and the surfaceVariant colour.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(if (compact) ExpandedZapperWidth else PaneHeaderHeight)
                        .background(if (compact) Color.Transparent else MaterialTheme.colorScheme.surfaceVariant)
                        .padding(start = if (compact) 12.dp else 18.dp, end = if (compact) 8.dp else 18.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    LiveText(
                        text = title,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = if (compact) 16.sp else 17.sp,
                        fontWeight = if (compact) FontWeight.Bold else FontWeight.SemiBold,
                        checked = true,
                    )
                }

                // weight(1f) gives the list all the column height left under the header, so it
                // scrolls within that space.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(bottom = 12.dp),
                    state = channelListState,
                    verticalArrangement = Arrangement.spacedBy(if (compact) CompactPane.Dimens.itemSpacing else 0.dp),
                ) {
                    // Keying by channel id ties each row's remembered focus flag to its channel
                    // when the list changes. Two rows with the same id would break LazyColumn's
                    // unique-key rule.
                    itemsIndexed(channels, key = { _, item -> item.channel.id }) { index, item ->
                        val playing = item.channel.id == playingChannelId
                        // This flag only drives the row's colours. It is set from onFocusChanged,
                        // which reports losing focus as well as gaining it.
                        var focused by remember { mutableStateOf(false) }
                        // A null focusChannelId matches no row, so channelFocusRequester stays
                        // unattached and requesting focus on it would fail.
                        val isFocusTarget = focusChannelId != null && item.channel.id == focusChannelId
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .onFocusChanged {
                                    focused = it.isFocused
                                    // On focus gain, onChannelFocused always runs before the
                                    // tune-on-move click. In that mode, moving focus through ten
                                    // rows calls onChannelClick ten times, once per row reached.
                                    if (it.isFocused) {
                                        onChannelFocused(item.channel)
                                        // Tune straight to the focused channel when moving through the list.
                                        if (tuneOnMove) {
                                            onChannelClick(item.channel)
                                        }
                                    }
                                }
                                .then(if (index == 0) Modifier.focusRequester(firstChannelFocusRequester) else Modifier)
                                .then(
                                    if (index == channels.lastIndex) {
                                        Modifier.focusRequester(lastChannelFocusRequester)
                                    } else {
                                        Modifier
                                    }
                                )
                                .then(if (isFocusTarget) Modifier.focusRequester(channelFocusRequester) else Modifier),
                        ) {
                            // The compact style hides the program line and scales CompactPane's
                            // row height by LocalUiScale.
                            if (compact) {
                                ChannelPaneRow(
                                    item = item,
                                    showNumber = showNumbers,
                                    playing = playing,
                                    focused = focused,
                                    height = (CompactPane.Dimens.rowHeight.value * LocalUiScale.current).dp,
                                    showProgram = false,
                                    onClick = { onChannelClick(item.channel) },
                                )
                            } else {
                                // highlighted keeps the target row tinted even when focus is
                                // elsewhere. Height example: 62dp at a LocalUiScale of 1.25 gives
                                // 77.5dp.
                                ZapperPaneRow(
                                    item = item,
                                    showNumber = showNumbers,
                                    showLogo = showLogos,
                                    playing = playing,
                                    focused = focused,
                                    highlighted = isFocusTarget,
                                    height = (ChannelRowHeight.value * LocalUiScale.current).dp,
                                    onClick = { onChannelClick(item.channel) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Brings the selected group into view and focus whenever the rail becomes active or its groups
 * arrive. It also decides when a focus move may change the group.
 */
@Composable
private fun ChannelPaneGroupRail(
    groups: List<ChannelGroup>,
    selectedGroupId: String,
    active: Boolean,
    width: Dp,
    showCounts: Boolean,
    listState: LazyListState,
    selectedFocusRequester: FocusRequester,
    firstFocusRequester: FocusRequester,
    lastFocusRequester: FocusRequester,
    onSelect: (ChannelGroup) -> Unit,
) {
    // When the selected id is not among the groups, row 0 takes over the selected requester, so
    // focus still has a target.
    val hasSelection = groups.any { it.id == selectedGroupId }
    // Until the selected row has been focused, focus on a row is the window's first focus (its
    // first row, Search), not the user's move, and selects nothing. The same holds while the rail
    // is inactive and until it focuses its selected row again: a sheet over it that drops its
    // focused row (a page opened or closed, the sheet closed) hands the window's focus to Search.
    var settled by remember(active) { mutableStateOf(false) }
    // Runs when the rail enters composition, when active changes, when its groups first load (the
    // rail is composed before them) and when the selected group first shows among them. A later
    // change of selectedGroupId does not re-run it.
    LaunchedEffect(active, groups.isNotEmpty(), hasSelection) {
        // This early return skips the finally block, so settled stays false while the rail is
        // inactive or empty. Meanwhile, focus on any row selects nothing.
        if (!active || groups.isEmpty()) return@LaunchedEffect
        // A missing selection falls back to index 0, which matches row 0 holding
        // selectedFocusRequester in that case.
        val index = groups.indexOfFirst { it.id == selectedGroupId }.let { if (it < 0) 0 else it }
        // Scrolling three rows above the selection brings the target row into composition with
        // context above it, e.g. index 10 scrolls to 7 and index 2 scrolls to 0. A failed scroll
        // is swallowed so the focus attempts below still run; cancellation ends the effect.
        runCatching { listState.scrollToItem((index - 3).coerceAtLeast(0)) }
            .onFailure { if (it is CancellationException) throw it }
        // The selected row may not be composed yet; retry focusing it for a few frames.
        try {
            // At most ten attempts, each after one frame, give the lazy list time to compose the
            // row the scroll brought into range.
            repeat(10) {
                // A requester not yet attached to a composed row throws, which counts as not
                // focused; a success ends the effect.
                val focused = runCatching { selectedFocusRequester.requestFocus() }.isSuccess
                // Returning here still runs the finally block, so a successful focus marks the
                // rail settled.
                if (focused) return@LaunchedEffect
                // Suspends until the next frame, letting composition and layout catch up before
                // the next attempt.
                withFrameNanos { }
            }
        } finally {
            // This runs on success, after ten failed attempts and when the effect is cancelled.
            // After ten failures, focus moves start selecting groups even though the selected row
            // never took focus.
            settled = true
        }
    }
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(width)
            .background(paneBackground(PaneKind.GROUP))
            .padding(start = 14.dp, top = 14.dp, end = 8.dp, bottom = 10.dp),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Group ids serve as keys, so each row keeps its own remembered focus state as the
            // list changes.
            itemsIndexed(groups, key = { _, group -> group.id }) { index, group ->
                val selected = group.id == selectedGroupId
                // Each row gets at most one requester, in this order of precedence. If the
                // selected row is first or last, it carries only the selected requester, and
                // firstFocusRequester or lastFocusRequester is attached to no row.
                val focusModifier = when {
                    selected || (!hasSelection && index == 0) -> Modifier.focusRequester(selectedFocusRequester)
                    index == 0 -> Modifier.focusRequester(firstFocusRequester)
                    index == groups.lastIndex -> Modifier.focusRequester(lastFocusRequester)
                    else -> Modifier
                }
                ChannelPaneGroupRow(
                    group = group,
                    selected = selected,
                    showCount = showCounts,
                    modifier = Modifier.fillMaxWidth().then(focusModifier),
                    onClick = { if (!selected) onSelect(group) },
                    onFocus = { if (!selected && settled) onSelect(group) },
                )
            }
        }
    }
}

/**
 * Tracks its own focus to choose colours and calls onFocus on each focus gain. The click has no
 * indication; focus colours show state instead of a ripple.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChannelPaneGroupRow(
    group: ChannelGroup,
    selected: Boolean,
    showCount: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    onFocus: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(6.dp)
    // The base colours mark the selected group; focusColors then adjusts them for focus.
    val colors = focusColors(
        focused = focused,
        background = if (selected) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent,
        content = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
    )

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(colors.background, shape)
            .then(
                if (colors.border == Color.Transparent) {
                    Modifier
                } else {
                    Modifier.border(2.dp, colors.border, shape)
                }
            )
            .onFocusChanged {
                focused = it.isFocused
                if (it.isFocused) {
                    onFocus()
                }
            }
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(start = 10.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        LiveText(
            text = group.name,
            modifier = Modifier.weight(1f),
            color = colors.content,
            fontSize = 15.sp,
            fontWeight = FontWeight.Normal,
            checked = focused,
        )
        // The group whose id is "__search__" never shows a count, even when showCount is true.
        if (showCount && group.id != "__search__") {
            LiveText(
                text = group.count.toString(),
                color = paneSecondaryTextColor(focused),
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Draws a compact channel row: number, logo, name, an optional program line and a play marker. Its
 * focus flag comes from the parent's onFocusChanged, because this row has no focus handler of its
 * own.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChannelPaneRow(
    item: ChannelRowItem,
    showNumber: Boolean,
    playing: Boolean,
    focused: Boolean,
    height: Dp,
    showProgram: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(4.dp)
    val colors = focusColors(focused = focused, background = Color.Transparent)
    val accent = MaterialTheme.colorScheme.primary
    // The program line fades the focused content colour to 78% alpha, so it stays secondary to the
    // name.
    val programColor = if (focused) {
        colors.content.copy(alpha = 0.78f)
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .background(colors.background, shape)
            .then(
                if (colors.border == Color.Transparent) {
                    Modifier
                } else {
                    Modifier.border(2.dp, colors.border, shape)
                }
            )
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(start = CompactPane.Dimens.rowPaddingStart, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The Spacer takes the number's width, so names stay aligned when numbers are hidden.
        if (showNumber) {
            LiveText(
                text = item.channel.number.toString(),
                modifier = Modifier.width(CompactPane.Dimens.numberWidth),
                color = when {
                    // Focus outranks playing: the focused row's number uses the focus colour even
                    // when that channel is playing.
                    focused -> colors.content
                    playing -> accent
                    else -> MaterialTheme.colorScheme.secondary
                },
                fontSize = CompactPane.Type.numberSize,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End,
            )
        } else {
            Spacer(Modifier.width(CompactPane.Dimens.numberWidth))
        }
        Spacer(Modifier.width(15.dp))
        ChannelLogo(url = item.logoUrl, size = CompactPane.Dimens.logoSize, alpha = 1f)
        Spacer(Modifier.width(2.dp))
        Column(modifier = Modifier.weight(1f)) {
            LiveText(
                text = item.channel.name,
                color = if (focused) colors.content else if (playing) accent else colors.content,
                fontSize = CompactPane.Type.nameSize,
                fontWeight = FontWeight.SemiBold,
                checked = focused,
            )
            // The program line appears only when showProgram is true and the text is non-null and
            // not blank. The only call here passes false.
            if (showProgram) {
                item.program
                    ?.takeIf { it.isNotBlank() }
                    ?.let {
                        Spacer(Modifier.height(2.dp))
                        LiveText(
                            text = it,
                            color = programColor,
                            fontSize = 12.sp,
                        )
                    }
            }
        }
        // A play glyph in the accent colour marks the playing channel, after a 4dp gap.
        if (playing) {
            Spacer(Modifier.width(4.dp))
            LiveText(
                text = "\u25B6",
                color = accent,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Draws a full channel row: number, logo, name, program line or fallback text, an optional
 * progress bar and a play icon. Background tint comes from focus or the caller's highlight.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ZapperPaneRow(
    item: ChannelRowItem,
    showNumber: Boolean,
    showLogo: Boolean,
    playing: Boolean,
    focused: Boolean,
    highlighted: Boolean = false,
    height: Dp,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(6.dp)
    // The 8% white tint shows for the focused row and for the highlighted target row; every other
    // row stays transparent.
    val colors = focusColors(
        focused = focused,
        background = if (!focused && !highlighted) Color.Transparent else Color.White.copy(alpha = 0.08f),
    )
    // On a focused row the accent turns white, recolouring the program text and play icon
    // together.
    val accent = if (focused) Color.White else MaterialTheme.colorScheme.primary

    // The padding before background insets the tinted rounded shape within the row. The padding
    // after the click modifier only spaces the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .padding(horizontal = 8.dp, vertical = 3.dp)
            .background(colors.background, shape)
            .then(
                if (colors.border == Color.Transparent) {
                    Modifier
                } else {
                    Modifier.border(2.dp, colors.border, shape)
                }
            )
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Unlike the compact row, nothing takes the number's place when showNumber is false.
        if (showNumber) {
            LiveText(
                text = item.channel.number.toString(),
                modifier = Modifier.width(36.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
        // Hiding logos also drops the 8dp gap after the logo, so names start flush.
        if (showLogo) {
            ChannelLogo(url = item.logoUrl, size = 32.dp)
            Spacer(Modifier.width(8.dp))
        }
        Column(modifier = Modifier.weight(1f)) {
            LiveText(
                text = item.channel.name,
                modifier = Modifier.fillMaxWidth(),
                color = colors.content,
                fontSize = 15.sp,
                checked = focused,
            )
            val program = item.program
            // Blank program text counts as missing, so the row shows the fallback message instead.
            val hasProgram = program != null && !program.isBlank()
            LiveText(
                text = if (hasProgram) program!! else "No program information",
                color = when {
                    // Real program text always uses the accent. The fallback is 80% white when
                    // focused and the outline colour otherwise.
                    hasProgram -> accent
                    focused -> Color.White.copy(alpha = 0.8f)
                    else -> MaterialTheme.colorScheme.outline
                },
                fontSize = 13.sp,
                checked = focused,
            )
            // A null progress omits both the bar and its 3dp spacer. The bar gets explicit white
            // colours only when focused and null ones otherwise.
            item.progress?.let { progress ->
                Spacer(Modifier.height(3.dp))
                ProgramProgressBar(
                    progress = progress.toFloat(),
                    modifier = Modifier.fillMaxWidth(),
                    color = if (focused) Color.White else null,
                    trackColor = if (focused) Color.White.copy(alpha = 0.35f) else null,
                )
            }
        }
        // The play icon carries a content description, so accessibility services can announce the
        // playing channel.
        if (playing) {
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = "Playing",
                modifier = Modifier.size(20.dp),
                tint = accent,
            )
        }
    }
}
