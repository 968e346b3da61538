package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks

// Ordinary forms of the live player's panels that only hand-lowered files draw: the quality and
// track dialogs (QualityListItem.kt, QualityDialogRow.kt, IndexedStringItem.kt,
// QualityLabelContent.kt, LazyItemContent.2.kt, TrackDialogRow.kt), the OSD's "TV guide" tile
// (PlayerOsdComposables.java) and the zapper pane (ZapperPaneKt.java).

/** The mark before the chosen row's label. */
private const val CHECK = "✓  "

/** Primary text on a dialog row: the focused content colour, or the theme's text colour. */
@Composable
private fun rowTextColor(focused: Boolean): Color =
    if (focused) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface

@Composable
private fun DialogTitle(text: String) {
    LiveText(text, Modifier.padding(bottom = 8.dp), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Counts the changes of [player]'s tracks and track selection, so the lists read from it are read
 * again after each; a dialog stays open while the choice it made takes effect.
 */
@Composable
private fun rememberTracksVersion(player: Player?): Int {
    var version by remember(player) { mutableIntStateOf(0) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) {
                version++
            }

            override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {
                version++
            }
        }
        player?.addListener(listener)
        onDispose { player?.removeListener(listener) }
    }
    return version
}

/** The live player's tracks of media3 track [type] (1 audio, 3 text), read again as they change. */
@Composable
fun rememberLiveTracks(playback: LiveTvPlayback, type: Int): List<Track> {
    val player = playback.player
    val version = rememberTracksVersion(player)
    return remember(player, version, type) { player?.let { tracksOfType(it, type) }.orEmpty() }
}

/**
 * The quality dialog: the playing stream's qualities from the live player (Auto, then each video
 * track, label over detail), the chosen one marked; choosing one plays it. Below them, the
 * channel's [streams], where [selectedStream] counts from one and [onSelectStream] is told the
 * one-based place of the stream chosen.
 */
@Composable
fun StreamQualityDialog(
    playback: LiveTvPlayback,
    onDismiss: () -> Unit,
    streams: List<String> = emptyList(),
    selectedStream: Int = 0,
    onSelectStream: (Int) -> Unit = {},
) {
    val player = playback.player
    val version = rememberTracksVersion(player)
    val options = remember(player, version) { player?.let { qualityOptions(it) }.orEmpty() }
    val selectedKey = remember(player, version) { player?.let { selectedQualityKey(it) } }
    LiveDialog(onDismiss) {
        DialogTitle("Quality")
        LazyColumn {
            items(options) { option ->
                val selected = option.key == selectedKey
                val onClick = remember(playback, option) { SelectQualityAction(playback, option) }
                LiveFocusRow(Modifier.fillMaxWidth(), selected, onClick) { focused ->
                    Column {
                        LiveText((if (selected) CHECK else "") + option.label, color = rowTextColor(focused))
                        LiveText(option.detail, color = paneSecondaryTextColor(focused), fontSize = 13.sp)
                    }
                }
            }
            itemsIndexed(streams) { index, label ->
                val selected = selectedStream == index + 1
                val onClick = remember(onSelectStream, index) { SelectIndexAction(onSelectStream, index) }
                LiveFocusRow(Modifier.fillMaxWidth(), selected, onClick) { focused ->
                    LiveText((if (selected) CHECK else "") + label, color = rowTextColor(focused))
                }
            }
        }
    }
}

/**
 * The track dialog: [tracks] (see rememberLiveTracks), each chosen one marked; choosing a row
 * hands its track to [onSelect]. Focus starts on the chosen track, unless the dialog is [multi]
 * (several may be chosen).
 */
@Composable
fun TrackDialog(
    title: String,
    tracks: List<Track>,
    onSelect: (Track) -> Unit,
    onDismiss: () -> Unit,
    multi: Boolean = false,
) {
    val current = if (multi) null else tracks.firstOrNull { it.isSelected }
    val focusRequester = remember { FocusRequester() }
    LiveDialog(onDismiss) {
        DialogTitle(title)
        LazyColumn {
            items(tracks) { track ->
                val modifier = Modifier.fillMaxWidth()
                val onClick = remember(onSelect, track) { TrackSelectAction(onSelect, track) }
                LiveFocusRow(
                    if (track == current) modifier.focusRequester(focusRequester) else modifier,
                    track.isSelected,
                    onClick,
                ) { focused ->
                    LiveText((if (track.isSelected) CHECK else "") + track.label, color = rowTextColor(focused))
                }
            }
        }
        LaunchedEffect(Unit) {
            // No row carries the requester when no track is chosen.
            if (current != null) runCatching { focusRequester.requestFocus() }
        }
    }
}

/**
 * The live player's OSD: [channel]'s number, logo and name over the programme on now, its times
 * and progress at [now], and the "TV guide" tile, which runs [onOpenGuide].
 */
@Composable
fun LiveOsd(
    channel: Channel,
    program: EpgItem?,
    onOpenGuide: () -> Unit,
    modifier: Modifier = Modifier,
    now: Long = System.currentTimeMillis(),
    use24Hour: Boolean = true,
) {
    val colors = MaterialTheme.colorScheme
    Box(modifier.fillMaxSize()) {
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(colors.surface.copy(alpha = 0.92f))
                .padding(horizontal = 32.dp, vertical = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChannelLogo(channel.logo, 56.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                val number = if (channel.number > 0) "${channel.number}  " else ""
                LiveText(number + channel.name, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                if (program != null) {
                    val times = formatClock(program.startMs, use24Hour) + " – " + formatClock(program.endMs, use24Hour)
                    LiveText(program.title, fontSize = 18.sp)
                    LiveText(times, color = colors.onSurfaceVariant, fontSize = 14.sp)
                    val length = (program.endMs - program.startMs).coerceAtLeast(1L)
                    ProgramProgressBar((now - program.startMs).toFloat() / length, Modifier.fillMaxWidth())
                }
            }
            TvGuideTile(onOpenGuide)
        }
    }
}

/** The OSD's "TV guide" tile: a 50 dp guide icon over its 14 sp label, primary while focused. */
@Composable
private fun TvGuideTile(onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    val content = if (focused) colors.onPrimary else colors.onSurface
    Box(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) colors.primary else colors.surfaceVariant)
            .onFocusChanged { focused = it.isFocused }
            .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.DateRange, null, Modifier.size(50.dp), tint = content)
            LiveText("TV guide", color = content, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/** Whether the zapper's panels show over the picture; false without a ZapperPane. */
val LocalZapperVisible = compositionLocalOf { false }

/**
 * The zapper's frame: [content] fills the screen and reads [zapperMode] and [zapperVisible]
 * through LocalZapperMode and LocalZapperVisible rather than as parameters.
 */
@Composable
fun ZapperPane(
    zapperMode: ZapperMode,
    modifier: Modifier = Modifier,
    zapperVisible: Boolean = false,
    content: @Composable () -> Unit,
) {
    Box(modifier.fillMaxSize()) {
        CompositionLocalProvider(LocalZapperMode provides zapperMode, LocalZapperVisible provides zapperVisible) {
            content()
        }
    }
}
