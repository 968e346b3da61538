package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

// The guide's EPG grid: ordinary forms of what the hand-lowered ChannelProgramRow.kt,
// ProgramSlotItem.kt, DateHeaderItem.kt and LiveTvComposables.java draw, which stay out of the
// build, around ItemsIndexedContent's channel rows.

private const val HALF_HOUR_MS = 30 * 60_000L
private const val DAY_MS = 24 * 60 * 60_000L

/** How far past either end of the visible time line a row still composes cells, so focus can move onto them. */
private const val OFFSCREEN_MS = 3 * 60 * 60_000L

private val DayColumnWidth = 120.dp
private const val CHANNEL_COLUMN_WIDTH = 260f

/** Width of half an hour on the time line, in dp. */
private const val SLOT_WIDTH = 180f

private val CellShape = RoundedCornerShape(6.dp)

/** Which part of the selected guide row is selected: its channel cell or one of its programmes. */
enum class ProgramKind { CHANNEL, PROGRAM }

/** The span of time the guide's time line covers, and whether its times read on a 24-hour clock. */
data class GuideTimeline(val startMs: Long, val endMs: Long, val use24Hour: Boolean)

/** The channel the guide marks as playing; [id] is null while nothing plays. */
data class ChannelOrder(val id: String?)

/** The programme of [channel] on at [time] (start inclusive, end exclusive), or null. */
fun loadCachedMap(programs: Map<String, List<EpgItem>>, channel: Channel, time: Long): EpgItem? =
    programs[channel.id]?.firstOrNull { time >= it.startMs && time < it.endMs }

/** Whether [program] has ended and lies within the [channel]'s archive days, so it can play from the archive. */
fun isInArchive(channel: Channel, program: EpgItem, now: Long): Boolean {
    val catchup = channel.catchup ?: return false
    return program.endMs <= now && program.startMs >= now - catchup.days * DAY_MS
}

private fun floorHalfHour(time: Long): Long = time - Math.floorMod(time, HALF_HOUR_MS)

private fun dayStart(time: Long): Long = Calendar.getInstance().run {
    timeInMillis = time
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
    timeInMillis
}

/** The first moment of each day from [timeline]'s start to its end. */
private fun guideDays(timeline: GuideTimeline): List<Long> {
    val days = mutableListOf<Long>()
    val calendar = Calendar.getInstance().apply { timeInMillis = dayStart(timeline.startMs) }
    while (calendar.timeInMillis < timeline.endMs) {
        days += calendar.timeInMillis
        // By calendar day rather than 24 h, so a daylight-saving change keeps midnight.
        calendar.add(Calendar.DAY_OF_MONTH, 1)
    }
    return days
}

/**
 * The current time in whole minutes, refreshed at each minute's turn: the `now` the guide is drawn
 * with.
 */
@Composable
fun rememberGuideNow(): Long {
    val now = remember { mutableLongStateOf(System.currentTimeMillis() / 60000L * 60000L) }
    LaunchedEffect(Unit) {
        flow {
            while (true) {
                emit(System.currentTimeMillis())
                delay(60000L - System.currentTimeMillis() % 60000L)
            }
        }.collect(MinuteRoundingCollector(FlowCollector { now.longValue = it }))
    }
    return now.longValue
}

/**
 * The guide's EPG grid: the day headers down the left, the details of the selected programme on
 * top, and one row per channel, each its channel cell and its programmes laid over a time line
 * that marks [now]. Focus selects; a click on a channel cell or a programme calls back with it.
 * The time line follows focus half an hour at a time, and a day header moves it to that day.
 */
@Composable
fun GuideGrid(
    channels: List<Channel>,
    programs: Map<String, List<EpgItem>>,
    now: Long,
    playingChannelId: String?,
    onChannelClick: (Channel) -> Unit,
    onProgramClick: (Channel, EpgItem) -> Unit,
    modifier: Modifier = Modifier,
    favoriteIds: Set<String> = emptySet(),
    use24Hour: Boolean = true,
    // The screen's favourites edit and reorder mode, which the rows show; the grid offers neither.
    favoritesMode: MutableState<Boolean> = remember { mutableStateOf(false) },
    favoriteIdsState: MutableState<Set<String>> = remember { mutableStateOf(emptySet()) },
    movingId: MutableState<String?> = remember { mutableStateOf(null) },
    // Takes focus into the rows, for the screen's guide key.
    rowsFocusRequester: FocusRequester = remember { FocusRequester() },
) {
    val timeline = remember(programs, now, use24Hour) {
        val all = programs.values.flatten()
        // From the earliest programme (or now) to the latest (or two hours ahead).
        GuideTimeline(
            floorHalfHour(minOf(all.minOfOrNull { it.startMs } ?: now, now)),
            maxOf(all.maxOfOrNull { it.endMs } ?: now, now + 4 * HALF_HOUR_MS),
            use24Hour,
        )
    }
    val selectedIndex = remember { mutableIntStateOf(-1) }
    val programKind = remember { mutableStateOf<ProgramKind?>(null) }
    val focusTime = remember { mutableLongStateOf(now) }
    // The time at the time line's left edge.
    val timeOffset = remember { mutableLongStateOf(floorHalfHour(now)) }
    // A row shows its selection as a tint only while focus is outside the rows (the day headers, a
    // dialog's owner, another pane); inside, focus itself shows it.
    val rowsFocused = remember { mutableStateOf(false) }
    val windowFocused = remember { mutableStateOf(false) }
    val currentTime = remember { mutableLongStateOf(now) }
    val programsState = rememberUpdatedState(programs)
    val timelineState = rememberUpdatedState(timeline)
    val orderState = rememberUpdatedState(ChannelOrder(playingChannelId))
    val isWindowFocused = LocalWindowInfo.current.isWindowFocused
    SideEffect {
        currentTime.longValue = now
        windowFocused.value = isWindowFocused
    }
    BoxWithConstraints(modifier) {
        val timeWidth = (maxWidth - DayColumnWidth).value - CHANNEL_COLUMN_WIDTH
        val spanMs = (timeWidth / SLOT_WIDTH * HALF_HOUR_MS).toLong()
        val select: (Int, ProgramKind, EpgItem?) -> Unit = { index, kind, program ->
            selectedIndex.intValue = index
            programKind.value = kind
            if (program != null) {
                focusTime.longValue = program.startMs
                val left = timeOffset.longValue
                // A programme out of sight, or starting in the last half hour shown, brings the time
                // line to the half hour it starts in.
                if (program.endMs <= left || program.startMs >= left + spanMs - HALF_HOUR_MS) {
                    timeOffset.longValue = floorHalfHour(program.startMs).coerceAtLeast(timeline.startMs)
                }
            }
        }
        val rowContent = ItemsIndexedContent(
            channels, favoriteIds, CHANNEL_COLUMN_WIDTH, timeWidth, SLOT_WIDTH, timeline.startMs,
            selectedIndex, programKind, programsState, focusTime, timeOffset, rowsFocused, windowFocused,
            timelineState, currentTime, orderState, favoritesMode, favoriteIdsState, movingId,
            select, onChannelClick, onProgramClick,
        )
        // The selected row's programme, as that row's ProgramActionSupplier finds it; before any
        // selection, the playing (or first) channel's programme now on.
        val detailChannel = channels.getOrNull(selectedIndex.intValue)
            ?: channels.firstOrNull { it.id == playingChannelId } ?: channels.firstOrNull()
        val detailProgram = detailChannel?.let {
            if (channels.getOrNull(selectedIndex.intValue) == it) {
                ProgramActionSupplier(
                    selectedIndex.intValue, it, selectedIndex, programKind, programsState, focusTime, timeOffset,
                ).invoke()
            } else {
                loadCachedMap(programs, it, now)
            }
        }
        Column {
            ProgramDetails(detailChannel, detailProgram, now, use24Hour)
            Row {
                val today = dayStart(now)
                val shownDay = dayStart(timeOffset.longValue)
                val dayFormat = remember { SimpleDateFormat("EEE d MMM") }
                LazyColumn(Modifier.width(DayColumnWidth).fillMaxHeight()) {
                    items(guideDays(timeline)) { day ->
                        DateHeader(day, day == shownDay, today, dayFormat, onClick = {
                            // Today opens at the current half hour, another day at its start.
                            timeOffset.longValue = floorHalfHour(if (day == today) now else day)
                                .coerceIn(timeline.startMs, timeline.endMs)
                        })
                    }
                }
                Column(Modifier.focusRequester(rowsFocusRequester).onFocusChanged { rowsFocused.value = it.hasFocus }) {
                    TimeLineHeader(timeOffset.longValue, timeWidth, now, use24Hour)
                    LazyColumn {
                        itemsIndexed(channels, key = { _, channel -> channel.id }) { index, _ ->
                            rowContent(this, index)
                        }
                    }
                }
            }
        }
    }
}

/** The half-hour marks of the visible time line and a line at [now]. */
@Composable
private fun TimeLineHeader(timeOffset: Long, timeWidth: Float, now: Long, use24Hour: Boolean) {
    val msPerDp = HALF_HOUR_MS / SLOT_WIDTH
    val end = timeOffset + (timeWidth * msPerDp).toLong()
    Row(Modifier.height(28.dp)) {
        Spacer(Modifier.width(CHANNEL_COLUMN_WIDTH.dp))
        Box(Modifier.width(timeWidth.dp).fillMaxHeight().clipToBounds()) {
            var mark = floorHalfHour(timeOffset)
            while (mark < end) {
                LiveText(
                    formatClock(mark, use24Hour),
                    Modifier.absoluteOffset(x = ((mark - timeOffset) / msPerDp).dp).padding(start = 6.dp),
                    MaterialTheme.colorScheme.onSurfaceVariant,
                    13.sp,
                )
                mark += HALF_HOUR_MS
            }
            if (now in timeOffset until end) {
                NowLine(((now - timeOffset) / msPerDp).dp.value)
            }
        }
    }
}

@Composable
private fun NowLine(x: Float) {
    Box(Modifier.absoluteOffset(x = x.dp - 1.dp).width(2.dp).fillMaxHeight().background(MaterialTheme.colorScheme.primary))
}

/** The selected programme: its title, channel and time, and the start of its description. */
@Composable
private fun ProgramDetails(channel: Channel?, program: EpgItem?, now: Long, use24Hour: Boolean) {
    val scheme = MaterialTheme.colorScheme
    Column(Modifier.fillMaxWidth().height(96.dp).padding(horizontal = 16.dp, vertical = 8.dp)) {
        if (channel == null) return@Column
        LiveText(program?.title ?: "No program information", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        val time = program?.let {
            "  \u00b7  " + formatTimeWithDay(it.startMs, now, use24Hour) + " - " + formatClock(it.endMs, use24Hour)
        }
        LiveText(channel.name + (time ?: ""), color = scheme.onSurfaceVariant, fontSize = 14.sp)
        program?.description?.let {
            LiveText(it, color = scheme.onSurfaceVariant, fontSize = 13.sp, maxLines = 2)
        }
    }
}

/**
 * One channel's row of the grid, as ItemsIndexedContent hands it over: the channel cell
 * [channelWidth] dp wide, then the programmes over the [timeWidth] dp of time line that starts at
 * [timeOffset], half an hour to [slotWidth] dp, with a line at [currentTime]. [selected] and
 * [selectedKind] say whether the channel cell or the [selectedProgram] cell is selected;
 * [marquee] scrolls the selected row's long texts. [isNotFavorite] and [isMoving] belong to the
 * screen's favourites and move modes, which draw nothing here.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun GuideChannelRow(
    channel: Channel,
    programs: List<EpgItem>,
    timeline: GuideTimeline,
    channelWidth: Float,
    timeWidth: Float,
    slotWidth: Float,
    currentTime: Long,
    baseTimeMs: Long,
    timeOffset: Long,
    isFavorite: Boolean,
    isPlaying: Boolean,
    selectedKind: ProgramKind?,
    selectedProgram: EpgItem?,
    isNotFavorite: Boolean?,
    isMoving: Boolean,
    marquee: Boolean,
    modifier: Modifier?,
    selected: Boolean,
    onFocused: (ProgramKind, EpgItem?) -> Unit,
    onChannelClick: (Channel) -> Unit,
    onProgramClick: (Channel, EpgItem) -> Unit,
) {
    val msPerDp = HALF_HOUR_MS / slotWidth
    val end = timeOffset + (timeWidth * msPerDp).toLong()
    Row((modifier ?: Modifier).height(62.dp)) {
        ChannelProgramRow(
            channel,
            programs.firstOrNull { currentTime >= it.startMs && currentTime < it.endMs },
            currentTime,
            selected && selectedKind == ProgramKind.CHANNEL,
            isFavorite,
            isPlaying,
            marquee,
            onClick = { onChannelClick(channel) },
            onFocused = { onFocused(ProgramKind.CHANNEL, null) },
            modifier = Modifier.width(channelWidth.dp),
        )
        Box(Modifier.width(timeWidth.dp).fillMaxHeight().clipToBounds()) {
            for (program in programs) {
                if (program.endMs <= maxOf(baseTimeMs, timeOffset - OFFSCREEN_MS) ||
                    program.startMs >= minOf(timeline.endMs, end + OFFSCREEN_MS)
                ) {
                    continue
                }
                key(program.startMs) {
                    ProgramSlot(
                        program,
                        currentTime,
                        selected && selectedKind == ProgramKind.PROGRAM && program == selectedProgram,
                        isPlaying,
                        timeline.use24Hour,
                        onClick = { onProgramClick(channel, program) },
                        onFocused = { onFocused(ProgramKind.PROGRAM, program) },
                        // Unbounded, so a cell reaching past the time line keeps its width and is clipped.
                        modifier = Modifier
                            .wrapContentWidth(Alignment.Start, unbounded = true)
                            .absoluteOffset(x = ((program.startMs - timeOffset) / msPerDp).dp)
                            .width(((program.endMs - program.startMs) / msPerDp).dp)
                            .fillMaxHeight(),
                    )
                }
            }
            if (currentTime in timeOffset until end) {
                NowLine(((currentTime - timeOffset) / msPerDp).dp.value)
            }
        }
    }
}

/**
 * A channel's cell: number, logo, name with its catch-up and favourite marks, the [program] now on
 * with its progress, and a play mark while the channel plays. [selected] tints it; focus fills it.
 */
@Composable
fun ChannelProgramRow(
    channel: Channel,
    program: EpgItem?,
    currentTime: Long,
    selected: Boolean,
    isFavorite: Boolean,
    isPlaying: Boolean,
    marquee: Boolean,
    onClick: () -> Unit,
    onFocused: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    val scheme = MaterialTheme.colorScheme
    val pal = focusColors(focused, if (selected) Color.White.copy(alpha = 0.08f) else Color.Transparent)
    // The accent for the programme title and the play mark; white on the focus fill.
    val tag = if (focused) Color.White else scheme.primary
    Row(
        modifier
            .fillMaxWidth()
            .height(62.dp)
            .padding(horizontal = 8.dp, vertical = 3.dp)
            .background(pal.background, CellShape)
            .guideFocusTarget(onClick) {
                focused = it
                if (it) onFocused()
            }
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LiveText(channel.number.toString(), Modifier.width(36.dp), scheme.onSurfaceVariant, 13.sp)
        ChannelLogo(channel.logo, 32.dp)
        Spacer(Modifier.width(8.dp))
        // Takes the width the number, logo and play mark leave over.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                LiveText(channel.name, Modifier.weight(1f, fill = false), pal.content, 15.sp, checked = marquee)
                if (channel.catchup != null) {
                    Spacer(Modifier.width(4.dp))
                    Icon(
                        Icons.Default.History,
                        "Catch-up",
                        Modifier.size(13.dp),
                        tint = if (focused) Color.White else scheme.onSurfaceVariant,
                    )
                }
                if (isFavorite) {
                    LiveText("  \u2605", color = if (focused) Color.White else scheme.tertiary, fontSize = 12.sp)
                }
            }
            val programColor = when {
                program != null -> tag
                focused -> Color.White.copy(alpha = 0.8f)
                else -> scheme.outline
            }
            LiveText(program?.title ?: "No program information", color = programColor, fontSize = 13.sp, checked = marquee)
            if (program != null) {
                Spacer(Modifier.height(3.dp))
                val progress = ((currentTime - program.startMs).toFloat() / (program.endMs - program.startMs))
                    .coerceIn(0f, 1f)
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth(),
                    color = if (focused) Color.White else ProgressIndicatorDefaults.linearColor,
                    trackColor = if (focused) Color.White.copy(alpha = 0.35f) else ProgressIndicatorDefaults.linearTrackColor,
                    gapSize = 0.dp,
                    drawStopIndicator = {},
                )
            }
        }
        if (isPlaying) {
            Icon(Icons.Default.PlayArrow, "Playing", Modifier.size(20.dp), tint = tag)
        }
    }
}

/**
 * A programme's cell: its start time and title, a play mark on the playing channel's programme
 * now on, and a LIVE badge on any channel's programme now on. A past programme is greyed.
 */
@Composable
fun ProgramSlot(
    program: EpgItem,
    currentTime: Long,
    selected: Boolean,
    isPlayingChannel: Boolean,
    use24Hour: Boolean,
    onClick: () -> Unit,
    onFocused: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    val scheme = MaterialTheme.colorScheme
    // Half-open [start, end): a programme ending now is past, so two neighbours are never both on.
    val isCurrent = currentTime >= program.startMs && currentTime < program.endMs
    val isPast = program.endMs <= currentTime
    val pal = focusColors(
        focused,
        if (selected) Color.White.copy(alpha = 0.08f) else Color.Transparent,
        if (isPast) scheme.onSurfaceVariant else scheme.onSurface,
    )
    Row(
        modifier
            .padding(horizontal = 2.dp, vertical = 3.dp)
            .background(pal.background, CellShape)
            .guideFocusTarget(onClick) {
                focused = it
                if (it) onFocused()
            }
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LiveText(formatClock(program.startMs, use24Hour), Modifier.width(80.dp), pal.content, 14.sp)
        LiveText(program.title, Modifier.weight(1f), pal.content, 14.sp, checked = focused)
        if (isCurrent && isPlayingChannel) {
            Icon(
                Icons.Default.PlayArrow,
                null,
                Modifier.size(18.dp),
                tint = if (focused) Color.White else scheme.primary,
            )
        }
        if (isCurrent) {
            Spacer(Modifier.width(6.dp))
            LiveText("LIVE", Modifier.padding(horizontal = 5.dp, vertical = 1.dp), pal.content, 10.sp, FontWeight.Bold)
        }
    }
}

/**
 * A day of the guide, named by [format]. The day at the time line's left edge is [selected]; the
 * [currentDay] takes the accent unless it has focus.
 */
@Composable
fun DateHeader(
    time: Long,
    selected: Boolean,
    currentDay: Long,
    format: SimpleDateFormat,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    val pal = focusColors(focused, if (selected) Color.White.copy(alpha = 0.1f) else Color.Transparent)
    Box(
        modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(horizontal = 8.dp, vertical = 3.dp)
            .background(pal.background, CellShape)
            .guideFocusTarget(onClick) { focused = it },
        contentAlignment = Alignment.Center,
    ) {
        LiveText(
            format.format(Date(time)),
            color = if (time == currentDay && !focused) MaterialTheme.colorScheme.primary else pal.content,
            fontSize = 13.sp,
            maxLines = 2,
            textAlign = TextAlign.Center,
        )
    }
}

/** Focusable and clickable, telling [onFocus] each change; focus is the only highlight, so no ripple. */
@Composable
private fun Modifier.guideFocusTarget(onClick: () -> Unit, onFocus: (Boolean) -> Unit): Modifier =
    clip(CellShape)
        .onFocusChanged { onFocus(it.isFocused) }
        .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onClick)

/**
 * The guide's programme menu. A programme on now offers "Watch", and "Watch from the beginning"
 * when the channel has archive; a past one within the archive offers "Play from archive" and
 * "Watch channel now"; any other (past without archive, or still to come) "Watch channel now".
 * "Cancel" and Back close it.
 */
@Composable
fun ProgramMenu(
    channel: Channel,
    program: EpgItem,
    now: Long,
    onWatch: () -> Unit,
    onPlayFromArchive: () -> Unit,
    onWatchFromBeginning: () -> Unit,
    onDismiss: () -> Unit,
    use24Hour: Boolean = true,
) {
    val isLive = now >= program.startMs && now < program.endMs
    val firstRequester = remember { FocusRequester() }
    LiveDialog(onDismiss) {
        LiveText(program.title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        LiveText(
            channel.name + "  \u00b7  " + formatTimeWithDay(program.startMs, now, use24Hour) + " - " +
                formatClock(program.endMs, use24Hour),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(12.dp))
        // The first row takes focus, so the remote acts on the menu at once.
        val first = Modifier.focusRequester(firstRequester)
        when {
            isLive -> MenuRow("Watch", onWatch, first)
            isInArchive(channel, program, now) -> {
                MenuRow("Play from archive", onPlayFromArchive, first)
                MenuRow("Watch channel now", onWatch)
            }
            else -> MenuRow("Watch channel now", onWatch, first)
        }
        if (isLive && channel.catchup != null) {
            MenuRow("Watch from the beginning", onWatchFromBeginning)
        }
        MenuRow("Cancel", onDismiss)
    }
    LaunchedEffect(Unit) {
        // The dialog's window attaches a frame later.
        withFrameNanos { }
        runCatching { firstRequester.requestFocus() }
    }
}

@Composable
internal fun MenuRow(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    LiveFocusRow(modifier.fillMaxWidth(), onClick = onClick) { focused ->
        LiveText(label, color = if (focused) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface)
    }
}
