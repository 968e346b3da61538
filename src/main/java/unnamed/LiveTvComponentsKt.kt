package unnamed

import android.content.ContextWrapper
import android.view.LayoutInflater
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.ImageRequest

// Ordinary forms of the live-TV components that only the hand-lowered LiveTvComponents.kt
// defines (LiveText is in LiveTvText.kt).

private val CellShape = RoundedCornerShape(4.dp)

/**
 * A channel logo [size] high and [alpha] times as wide (the callers' name for the width-to-height
 * ratio; 1.6 by default, 1 for a square). A missing URL or a failed load shows a small tinted
 * square with a TV icon instead.
 */
@Composable
fun ChannelLogo(
    url: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    alpha: Float = 1.6f,
) {
    // Width follows height, e.g. height 40 with the default ratio 1.6 gives 64.
    val width = size * alpha
    Box(modifier.size(width, size), contentAlignment = Alignment.Center) {
        if (url == null || url.isBlank()) {
            // No URL: no request is made.
            LogoPlaceholder(size, withIcon = true)
            return@Box
        }
        val context = LocalContext.current
        val density = LocalDensity.current
        val widthPx = with(density) { width.roundToPx() }
        val heightPx = with(density) { size.roundToPx() }
        if (widthPx <= 0 || heightPx <= 0) {
            // A side that rounds to 0 px cannot be decoded into, so no request is built.
            LogoPlaceholder(size, withIcon = false)
            return@Box
        }
        val request = remember(url, widthPx, heightPx, context) {
            // Keyed by the URL alone, so the same logo at another size is a cache hit.
            ImageRequest.Builder(context).data(url).size(widthPx, heightPx)
                .memoryCacheKey(url).diskCacheKey(url).build()
        }
        // The failure flag starts over whenever the URL changes.
        var failed by remember(url) { mutableStateOf(false) }
        if (failed) {
            LogoPlaceholder(size, withIcon = true)
        } else {
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding(1.dp),
                onState = { if (it is AsyncImagePainter.State.Error) failed = true },
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/** The stand-in for a missing logo: a square 0.6 of [height], with an icon 0.45 of it. */
@Composable
private fun LogoPlaceholder(height: Dp, withIcon: Boolean) {
    val colors = MaterialTheme.colorScheme
    Box(
        Modifier.size(height * 0.6f).clip(CellShape).background(colors.onSurface.copy(alpha = 0.25f)),
        contentAlignment = Alignment.Center,
    ) {
        if (withIcon) {
            Icon(Icons.Default.LiveTv, null, Modifier.size(height * 0.45f), tint = colors.outline)
        }
    }
}

/** The theme's surface variant, or a fixed dark grey when the theme's is nearly black. */
@Composable
private fun guideSurfaceVariant(): Color {
    val surface = MaterialTheme.colorScheme.surfaceVariant
    return if (surface.luminance() < 0.01f) Color(0xFF2B2B30) else surface
}

/**
 * A focusable guide row: [content] laid out 12 dp apart, told whether the row has focus. A
 * focused row turns primary; a [selected] one has the guide's surface variant behind it. Clicks
 * show no ripple, the focus colour being the only highlight. [onFocused] runs each time the row
 * gains focus, not when it loses it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LiveFocusRow(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    onFocused: (() -> Unit)? = null,
    content: @Composable RowScope.(focused: Boolean) -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val colors = MaterialTheme.colorScheme
    // Focus overrides the selected background.
    val container = when {
        focused -> colors.primary
        selected -> guideSurfaceVariant()
        else -> Color.Transparent
    }
    // The cell's border colour is transparent whether focused or not, so no border is drawn.
    Row(
        modifier
            .clip(CellShape)
            .background(container)
            .onFocusChanged {
                focused = it.isFocused
                if (it.isFocused) onFocused?.invoke()
            }
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content(focused)
    }
}

/**
 * A live-TV dialog: a rounded panel at least 320 dp and at most [width] wide, up to 620 dp high,
 * with [content] in a column. The key press that opened the dialog does not act inside it.
 */
@Composable
fun LiveDialog(onDismiss: () -> Unit, width: Dp = 520.dp, content: @Composable () -> Unit) {
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        // One filter for the dialog's lifetime, so it sees the whole of the opening key press.
        val keyFilter = remember { DialogKeyFilter() }
        Column(
            Modifier
                .onPreviewKeyEvent(keyFilter::filter)
                .widthIn(min = 320.dp, max = width)
                .heightIn(max = 620.dp)
                .clip(CellShape)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(horizontal = 20.dp, vertical = 16.dp),
        ) {
            content()
        }
    }
}

/**
 * Drops the repeats and the release of a key that was already held when the dialog opened, until
 * a fresh press (repeat count 0) is seen inside the dialog; from then on every event passes.
 */
private class DialogKeyFilter {
    private var freshKeyDown = false

    /** True consumes [event]. */
    fun filter(event: KeyEvent): Boolean = when (event.type) {
        KeyEventType.KeyDown -> {
            if (freshKeyDown || event.nativeKeyEvent.repeatCount <= 0) {
                freshKeyDown = true
                false
            } else {
                // An auto-repeat of the key held since before the dialog opened.
                true
            }
        }
        // A key-up before any fresh press belongs to the press that opened the dialog.
        KeyEventType.KeyUp -> !freshKeyDown
        else -> false
    }
}

/**
 * Shows [player] in a PlayerView (a TextureView one when [useTextureView]), with no controls,
 * scaled by [resizeMode] (a PlayerView resize mode), or fitted and then zoomed by [aspectMode]
 * through VideoScaling when one is set. [onPlayerAttached] runs each time another non-null player
 * is bound to the view, not on recompositions with the same one. A new [key] builds a new view.
 * Leaving composition unbinds the player but does not release it.
 */
@Composable
fun LivePlayerSurface(
    player: Player?,
    modifier: Modifier = Modifier,
    useTextureView: Boolean,
    resizeMode: Int = AspectRatioFrameLayout.RESIZE_MODE_FIT,
    onPlayerAttached: () -> Unit = {},
    key: Any? = null,
    aspectMode: AspectMode? = null,
) {
    key(key) {
        // The view the factory made, for the aspect effects below; null until then.
        var playerView by remember { mutableStateOf<PlayerView?>(null) }
        AndroidView(
            factory = { context ->
                if (useTextureView) {
                    LayoutInflater.from(context).inflate(R.layout.vod_player_texture_view, null) as PlayerView
                } else {
                    PlayerView(context).apply { useController = false }
                }.also { playerView = it }
            },
            modifier = modifier,
            update = { view ->
                if (view.player !== player) {
                    view.player = player
                    if (player != null) onPlayerAttached()
                }
                // While an aspect mode is set the view fits and VideoScaling does the rest.
                view.resizeMode = if (aspectMode != null) AspectRatioFrameLayout.RESIZE_MODE_FIT else resizeMode
            },
            onRelease = { view -> view.player = null },
        )
        val videoSize = rememberVideoSize(player)
        val currentAspect by rememberUpdatedState(aspectMode)
        LaunchedEffect(playerView, player, aspectMode, videoSize) {
            val view = playerView ?: return@LaunchedEffect
            // Posted to run after the view's pending layout. No mode re-applies ORIGINAL, which
            // undoes a zoom applied before.
            val mode = aspectMode ?: AspectMode.ORIGINAL
            view.post { VideoScaling.scaleVideo(view, mode) }
        }
        DisposableEffect(playerView, aspectMode != null) {
            val view = playerView
            if (view == null || aspectMode == null) {
                onDispose {}
            } else {
                // A new size re-applies the mode of that moment, posted until the bounds settle.
                val remove = VideoScaling.addLayoutListeners(view) { _, _, _, _, _, _, _, _, _ ->
                    currentAspect?.let { mode -> view.post { VideoScaling.scaleVideo(view, mode) } }
                }
                onDispose { remove() }
            }
        }
    }
}

/** [player]'s video size, as width * 100000 + height; 0 while none is known. */
@Composable
private fun rememberVideoSize(player: Player?): Int {
    var packed by remember(player) { mutableIntStateOf(player?.videoSize?.let { it.width * 100000 + it.height } ?: 0) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                packed = videoSize.width * 100000 + videoSize.height
            }
        }
        player?.addListener(listener)
        onDispose { player?.removeListener(listener) }
    }
    return packed
}

/**
 * Pauses live TV while the activity is stopped (the app in the background) and lets [playback]
 * resume it when the activity starts again.
 */
@Composable
fun PauseLiveTvInBackground(playback: LiveTvPlayback) {
    val context = LocalContext.current
    DisposableEffect(context, playback) {
        // The activity's lifecycle, not the screen's: leaving the screen is not going to the
        // background. A context with no lifecycle owner behind it has nothing to observe.
        var current = context
        while (current is ContextWrapper && current !is LifecycleOwner) {
            current = current.baseContext
        }
        val owner = current as? LifecycleOwner
        if (owner == null) {
            onDispose {}
        } else {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_STOP -> playback.pauseForBackground()
                    // Always called; playback resumes only what the stop paused.
                    Lifecycle.Event.ON_START -> playback.resumeFromBackground()
                    else -> {}
                }
            }
            owner.lifecycle.addObserver(observer)
            LifecycleObserverDisposer(owner, observer)
        }
    }
}
