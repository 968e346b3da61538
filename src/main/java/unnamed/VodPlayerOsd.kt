/*
 * Draws the player's on-screen parts in Compose: the video surface, the header chips, the round
 * OSD buttons, the seek bar, the audio, subtitle and speed sheets, and the poster card shown while
 * a stream opens. PlayerOverlay hands everything to VodPlayerScreen after putting the view model's
 * stream fallback ahead of the route's failure handler. Focus comes from FocusRequesters passed in
 * by the caller. Each button names its up and down neighbours, and each sheet attaches its
 * requester to the row that should take focus when it opens. Both track sheets and the speed sheet
 * are built from SheetPanel and SheetRow.
 */
package unnamed

import android.view.LayoutInflater
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

/**
 * The player over a route: [entry] plays until [onClose]. [onPlayNext] moves to the next episode
 * when the route has no [onAddonFallback] for it. A stream that fails as expired goes on to the
 * next of the title's streams, then to [onFailure]; false from it lets the player show its error.
 */
@Composable
fun PlayerOverlay(
    entry: VodInfo,
    onClose: () -> Unit,
    onPlayNext: () -> Unit,
    onAddonFallback: (() -> Unit)? = null,
    onFailure: (suspend (Long) -> Boolean)? = null,
    viewModel: PlayerViewModel = hiltViewModel(),
) {
    // The failure callback first asks the view model for the title's next stream. The route's
    // onFailure runs only when that returns false, and a null onFailure counts as false. Because
    // || short-circuits, the route never sees a failure that another stream of the title could
    // still recover from.
    VodPlayerScreen(
        entry,
        onClose,
        onPlayNext,
        onAddonFallback,
        { positionMs -> viewModel.playNextStream(positionMs) || onFailure?.invoke(positionMs) == true },
        viewModel,
    )
}

/** True once [value] has stayed true for [delayMillis]; false at once when it turns false. */
@Composable
fun rememberDelayedTrue(value: Boolean, delayMillis: Long): Boolean {
    // Remembered across recompositions, so the latched value holds until the effect changes it.
    var delayed by remember { mutableStateOf(false) }
    // Keyed on value, so each change cancels the running effect and a pending delay from an
    // earlier true never completes. Example: with delayMillis 500, value turns true at 0 ms and
    // false at 300 ms. The delay is cancelled and delayed stays false.
    LaunchedEffect(value) {
        if (!value) {
            delayed = false
            return@LaunchedEffect
        }
        delay(delayMillis)
        delayed = true
    }
    // On the frame where value turns false the effect has not run yet, so value is checked too.
    return value && delayed
}

/** The player's picture: a PlayerView without its own controls, the OSD draws those. */
@Composable
fun VideoSurface(player: ExoPlayer, modifier: Modifier, useTextureView: Boolean, contentScale: Int) {
    // factory builds the view once. update runs on recomposition and compares players by identity,
    // so the same player is not attached again. The resize mode is set each time from
    // contentScale, one of PictureSize's modes. onRelease clears the player, so a released view no
    // longer holds it.
    AndroidView(
        factory = { context ->
            val view = if (useTextureView) {
                // The texture variant is inflated from a layout, so its settings come from that
                // layout. Only the plain variant turns the controller off in code.
                LayoutInflater.from(context).inflate(R.layout.vod_player_texture_view, null) as PlayerView
            } else {
                PlayerView(context).apply { useController = false }
            }
            view
        },
        modifier = modifier,
        update = { view ->
            if (view.player !== player) view.player = player
            view.resizeMode = contentScale
        },
        onRelease = { view -> view.player = null },
    )
}

/** A small label of the OSD header: year, rating (highlighted), runtime, genre. */
@Composable
fun MetaChip(text: String, highlighted: Boolean = false) {
    val colors = MaterialTheme.colorScheme
    // Rating chips use the primary colour. Every chip shares a translucent white pill, clipped
    // before the background so the fill takes the rounded shape.
    Text(
        text = text,
        color = if (highlighted) colors.primary else colors.onSurface,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Color.White.copy(alpha = 0.12f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/**
 * One OSD control, an [icon] or a short [text]; [label] names it for accessibility. Up leads to
 * [upFocus], down to [downFocus].
 */
@Composable
fun OsdButton(
    label: String,
    onClick: () -> Unit,
    focusRequester: FocusRequester,
    icon: ImageVector?,
    text: String?,
    upFocus: FocusRequester,
    downFocus: FocusRequester,
) {
    // Set by onFocusChanged below. When focused, the pill turns solid white and its icon or text
    // turns black.
    var focused by remember { mutableStateOf(false) }
    val content = if (focused) Color.Black else Color.White
    Box(
        Modifier
            .height(44.dp)
            .widthIn(min = 44.dp)
            .focusRequester(focusRequester)
            .focusProperties {
                // These explicit targets replace the default geometric search for vertical moves,
                // so up and down from any button go to the given requesters. Left and right still
                // use the default search.
                up = upFocus
                down = downFocus
            }
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(22.dp))
            .background(if (focused) Color.White else Color.White.copy(alpha = 0.14f))
            .clickable(onClick = onClick)
            .semantics { contentDescription = label }
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The icon wins when both are given. With neither, the pill is drawn empty.
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = content, modifier = Modifier.size(24.dp))
        } else if (text != null) {
            Text(text, color = content, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * The progress bar: played and buffered parts of [durationMs]. Focused, left and right preview a
 * seek of ten seconds through [onSeek], their release commits it, OK plays or pauses.
 */
@Composable
fun VodSeekBar(
    positionMs: Long,
    durationMs: Long,
    bufferedMs: Long,
    focused: Boolean,
    onSeek: (Long) -> Unit,
    onSeekCommit: () -> Unit,
    onTogglePlay: () -> Unit,
    modifier: Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // Both are fractions of the bar, clamped to 0 to 1, and a duration of zero or less draws empty
    // bars. Example: 30 minutes played of 120 gives 0.25, so the played part spans a quarter of
    // the width.
    val played = if (durationMs > 0L) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    val buffered = if (durationMs > 0L) (bufferedMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    Box(
        modifier
            .height(20.dp)
            .onKeyEvent { event ->
                val left = event.key == Key.DirectionLeft
                val right = event.key == Key.DirectionRight
                // Each left or right KeyDown, including the repeats sent while the key is held,
                // adds a preview step of 10 s in that direction, and the KeyUp commits once. OK
                // acts only on KeyUp. Its KeyDown falls to else and returns false, so it is not
                // consumed here.
                when {
                    (left || right) && event.type == KeyEventType.KeyDown -> {
                        onSeek(if (left) -10_000L else 10_000L)
                        true
                    }
                    (left || right) && event.type == KeyEventType.KeyUp -> {
                        onSeekCommit()
                        true
                    }
                    isConfirmKey(event.key) && event.type == KeyEventType.KeyUp -> {
                        onTogglePlay()
                        true
                    }
                    else -> false
                }
            }
            .focusable()
            .semantics { contentDescription = "Seek bar" },
    ) {
        val playedColor = colors.primary
        // Layers are drawn track first, then buffered, then played, so the played part covers the
        // buffered one.
        Canvas(Modifier.fillMaxSize()) {
            // The bar thickens from 4 to 6 dp under focus and stays centred in the 20 dp box: for
            // 4 dp, top is 8 dp. A corner radius of half the height rounds the ends fully.
            val barHeight = (if (focused) 6.dp else 4.dp).toPx()
            val top = (size.height - barHeight) / 2
            val radius = CornerRadius(barHeight / 2)
            drawRoundRect(Color.White.copy(alpha = 0.22f), Offset(0f, top), Size(size.width, barHeight), radius)
            drawRoundRect(Color.White.copy(alpha = 0.4f), Offset(0f, top), Size(size.width * buffered, barHeight), radius)
            drawRoundRect(playedColor, Offset(0f, top), Size(size.width * played, barHeight), radius)
            // The thumb marks the position while the bar has focus.
            if (focused) drawCircle(Color.White, 7.dp.toPx(), Offset(size.width * played, size.height / 2))
        }
    }
}

/** The audio or subtitle sheet; subtitles can also be turned off (a null track). */
@Composable
fun TrackSheet(
    kind: TrackKind,
    tracks: List<Track>,
    onSelect: (Track?) -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier,
) {
    SheetPanel(if (kind == TrackKind.AUDIO) "Audio" else "Subtitles", modifier) {
        if (kind == TrackKind.SUBTITLES) {
            // Off is checked when no subtitle track is selected. It takes the focus requester
            // then, and also when the list is empty, so the requester still has a row to attach
            // to.
            val off = tracks.none { it.isSelected }
            SheetRow("Off", off, { onSelect(null) }, if (off || tracks.isEmpty()) focusRequester else null)
        }
        // Focus lands on the track playing, or on the first one when none is.
        val focusIndex = tracks.indexOfFirst { it.isSelected }
            .takeIf { it >= 0 || kind == TrackKind.AUDIO }?.coerceAtLeast(0)
        // For subtitles with nothing selected, indexOfFirst gives -1 and takeIf turns it into
        // null, so no track row takes the requester and Off keeps it. For audio, -1 is raised to
        // 0, so focus lands on the first track. Example: subtitles English and French, with French
        // selected, give focusIndex 1.
        tracks.forEachIndexed { index, track ->
            SheetRow(track.label, track.isSelected, { onSelect(track) }, if (index == focusIndex) focusRequester else null)
        }
    }
}

/** The playback speeds, the current one checked. */
@Composable
fun SpeedSheet(current: Float, onSelect: (Float) -> Unit, focusRequester: FocusRequester, modifier: Modifier) {
    SheetPanel("Playback speed", modifier) {
        for (speed in PLAYBACK_SPEEDS) {
            // Floats are compared exactly. A current speed outside the list, such as 1.1, leaves
            // every row unchecked and none holding the focus requester.
            val selected = speed == current
            SheetRow(formatSpeed(speed), selected, { onSelect(speed) }, if (selected) focusRequester else null)
        }
    }
}

/**
 * Listed top to bottom. formatSpeed labels them 0.5x, 0.75x, 1x, 1.25x, 1.5x and 2x.
 */
private val PLAYBACK_SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

/**
 * A fixed 360 dp card at 96% opacity, holding the bold title and then the caller's rows, spaced 4
 * dp apart.
 */
@Composable
private fun SheetPanel(title: String, modifier: Modifier, rows: @Composable () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier
            .width(360.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colors.surface.copy(alpha = 0.96f))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            title,
            color = colors.onSurface,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 14.dp, top = 4.dp, bottom = 6.dp),
        )
        rows()
    }
}

/** A sheet row as the live-TV track dialog draws it: a check mark before the chosen entry. */
@Composable
private fun SheetRow(label: String, selected: Boolean, onClick: () -> Unit, focusRequester: FocusRequester?) {
    val colors = MaterialTheme.colorScheme
    var focused by remember { mutableStateOf(false) }
    // Only rows given a requester attach one, and the rest can still be focused through clickable.
    // A focused row is painted primary with onPrimary text. The chosen entry is prefixed with a
    // check mark and two spaces.
    Text(
        text = (if (selected) "\u2713  " else "") + label,
        color = if (focused) colors.onPrimary else colors.onSurface,
        fontSize = 16.sp,
        maxLines = 1,
        modifier = Modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(4.dp))
            .background(if (focused) colors.primary else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
    )
}

/** The title's poster and name over a black screen while the stream opens. */
@Composable
fun VodPosterOverlay(vod: VodInfo, visible: Boolean, modifier: Modifier) {
    // Only the exit is animated: a 300 ms fade reveals the video when visible turns false.
    AnimatedVisibility(visible = visible, modifier = modifier, exit = fadeOut(tween(300))) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            // The episode's poster is preferred over the series' or movie's. With neither, only
            // the black screen and the text show.
            val poster = vod.episode?.poster ?: vod.origin.poster
            if (poster != null) {
                // Cropped to fill the screen and drawn at 35% opacity, so the white title and
                // spinner stay readable over it.
                AsyncImage(
                    model = poster,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    alpha = 0.35f,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(vod.origin.title, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                val episode = vod.episode
                if (episode != null) {
                    Text(episode.title, color = Color.White.copy(alpha = 0.75f), fontSize = 16.sp, maxLines = 1)
                }
                // A 20 dp gap between the titles and the spinner.
                Box(Modifier.height(20.dp))
                CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color.White, strokeWidth = 3.dp)
            }
        }
    }
}
