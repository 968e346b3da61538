package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The pieces ChannelListPane (ChannelListPaneKt.kt) draws with that no other file of the build has.

/**
 * One row of the channel list: the channel, the logo to show for it, the title of the programme
 * now on ([program], null or blank when the guide has none) and how far that programme has run
 * ([progress], 0..1, null without a programme).
 */
data class ChannelRowItem(
    val channel: Channel,
    val logoUrl: String?,
    val program: String?,
    val progress: Float?,
)

/** Sizes of the compact channel list, the one drawn over the player without programme lines. */
object CompactPane {
    object Dimens {
        val width: Dp = 360.dp
        val itemSpacing: Dp = 2.dp
        val rowHeight: Dp = 48.dp
        val rowPaddingStart: Dp = 8.dp
        // Wide enough for four digits, so names line up whatever the numbers.
        val numberWidth: Dp = 46.dp
        val logoSize: Dp = 30.dp
    }

    object Type {
        val numberSize = 14.sp
        val nameSize = 15.sp
    }
}

/** Height of the title bar above the (non-compact) channel list. */
val PaneHeaderHeight: Dp = 56.dp

/** The user's UI size factor; row heights are multiplied by it. 1 without a provider. */
val LocalUiScale = compositionLocalOf { 1f }

/** What moving through the player's channel list does: only browse, or tune each channel reached. */
enum class ZapperMode { BrowseOnly, TuneOnMove }

/** The channel list's mode, set by the panel that shows it; browsing only without a provider. */
val LocalZapperMode = compositionLocalOf { ZapperMode.BrowseOnly }

/** The panes of the channel list, left to right. */
enum class PaneKind { GROUP, CHANNEL }

/**
 * A pane's fill: the theme surface, the group rail a little more opaque than the channel list so
 * the two read as layers over the video behind them.
 */
@Composable
fun paneBackground(kind: PaneKind): Color {
    val surface = MaterialTheme.colorScheme.surface
    return when (kind) {
        PaneKind.GROUP -> surface.copy(alpha = 0.96f)
        PaneKind.CHANNEL -> surface.copy(alpha = 0.92f)
    }
}

/** Secondary text on a row: the focused content colour, dimmed, or the theme's variant text colour. */
@Composable
fun paneSecondaryTextColor(focused: Boolean): Color =
    if (focused) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.78f) else MaterialTheme.colorScheme.onSurfaceVariant

/**
 * A thin bar showing how far a programme has run; [color] and [trackColor] default to the accent
 * and the theme's variant surface.
 */
@Composable
fun ProgramProgressBar(
    progress: Float,
    modifier: Modifier = Modifier,
    color: Color? = null,
    trackColor: Color? = null,
) {
    val shape = RoundedCornerShape(2.dp)
    Box(
        modifier
            .height(3.dp)
            .clip(shape)
            .background(trackColor ?: MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Box(
            Modifier
                .fillMaxHeight()
                // A programme's share can pass 1 once it overruns its end; the bar stays full.
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .background(color ?: MaterialTheme.colorScheme.primary),
        )
    }
}
