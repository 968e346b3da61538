/*
 * Draws the side rail of destination rows and shares where focus should land in it. SideRail picks
 * the active destination from the current route, or from a fallback, and after each composition
 * stores it, with one focus requester per destination, in SidebarFocusRegistry. Code outside the
 * rail then calls focusActive to move focus onto that row; until SideRail has composed, the
 * registry is empty and focusActive does nothing. Each row reports focus gain and loss, and
 * SideRail turns these into onExpandedChange calls, which set the rail's width and whether labels
 * show.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The side rail's destinations, in rail order; Settings stands apart at the bottom. */
enum class RailItem(val route: String, val label: String, val icon: ImageVector) {
    /**
     * The route strings are matched exactly against the navigation's current route, both for
     * highlighting a row and for the guide fallback.
     */
    HOME("home", "Home", Icons.Filled.Home),
    GUIDE("guide", "Guide", Icons.Filled.LiveTv),
    MOVIES("movies", "Movies", Icons.Filled.Movie),
    SHOWS("shows", "Shows", Icons.Filled.Tv),
    DISCOVER("discover", "Discover", Icons.Filled.Explore),
    LIBRARY("library", "Library", Icons.Filled.VideoLibrary),
    SEARCH("search", "Search", Icons.Filled.Search),
    SETTINGS("settings", "Settings", Icons.Filled.Settings),
}

object RailDefaults {
    /** The collapsed rail: icons only. */
    val width = 64.dp

    // The expanded width follows the widest label, within these bounds.
    val minExpandedWidth = 219.dp
    val maxExpandedWidth = 240.dp
    val rowHeight = 40.dp
    val rowSpacing = 8.dp
}

/** The rail's active row and the rows' focus targets, for whoever moves focus to the rail. */
object SidebarFocusRegistry {
    /**
     * Only update and clear change these two fields.
     */
    var activeItem: RailItem? = null
        private set
    var focusRequesters: Map<RailItem, FocusRequester> = emptyMap()
        private set

    fun update(item: RailItem?, requesters: Map<RailItem, FocusRequester>) {
        activeItem = item
        focusRequesters = requesters
    }

    /** Focuses the row of the current route, for Left out of a screen's first column. */
    fun focusActive() {
        // Does nothing when no active item is set or it has no requester; any exception from
        // requestFocus is caught and dropped, so a row not yet attached leaves focus where it was.
        activeItem?.let { focusRequesters[it] }?.let { runCatching { it.requestFocus() } }
    }

    fun clear() {
        activeItem = null
        focusRequesters = emptyMap()
    }
}

/**
 * The side rail: a row per destination with its icon, and its label while expanded; the row of
 * [currentRoute] is selected. A focused row expands the rail through [onExpandedChange].
 */
@Composable
fun SideRail(
    items: List<RailItem>,
    currentRoute: String?,
    isExpanded: Boolean,
    collapsedWidth: Dp,
    onItemClick: (RailItem) -> Unit,
    onExpandedChange: (Boolean) -> Unit,
) {
    // Settings goes in the bottom group only if the caller passed it, and the other items keep
    // their given order. For example, [HOME, SETTINGS, GUIDE] gives main [HOME, GUIDE] and ordered
    // [HOME, GUIDE, SETTINGS], which is also the order Up and Down follow.
    val bottomItems = remember(items) { listOf(RailItem.SETTINGS).filter { it in items } }
    val mainItems = items.filter { it !in bottomItems }
    val orderedItems = mainItems + bottomItems
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    // The widest label is measured at the rows' 15 sp, converted to dp, padded by 76 dp and
    // clamped. For example, a 120 dp label gives 196 dp, raised to 219 dp, and a 180 dp label
    // gives 256 dp, cut to 240 dp. An empty list measures 0 and ends at 219 dp.
    val expandedWidth = remember(items, density, measurer) {
        val widest = items.maxOfOrNull { measurer.measure(it.label, TextStyle(fontSize = 15.sp)).size.width } ?: 0
        (with(density) { widest.toDp() } + 76.dp).coerceIn(RailDefaults.minExpandedWidth, RailDefaults.maxExpandedWidth)
    }
    // Holds the row that last gained focus, so only that row's loss collapses the rail.
    val focusedItem = remember { mutableStateOf<RailItem?>(null) }
    val routeItem = orderedItems.firstOrNull { it.route == currentRoute }
    // Keeps the last route that matched a rail row. The effect never clears it, so on a route
    // outside the rail the previous destination stays active.
    var lastSelected by remember { mutableStateOf(routeItem) }
    LaunchedEffect(routeItem) { if (routeItem != null) lastSelected = routeItem }
    // Without a route match: the last selection still shown, then the guide, then the first row.
    val activeItem = routeItem ?: lastSelected?.takeIf { it in orderedItems }
        ?: orderedItems.firstOrNull { it.route == "guide" } ?: orderedItems.firstOrNull()
    // One requester per destination, kept when the items change.
    val focusRequesters = remember { RailItem.entries.associateWith { FocusRequester() } }
    // Runs after every successful composition, so the registry always holds this frame's active
    // item.
    SideEffect { SidebarFocusRegistry.update(activeItem, focusRequesters) }
    DisposableEffect(Unit) { SidebarFocusDisposable() }

    @Composable
    fun ItemRow(item: RailItem) {
        // Every row is drawn from orderedItems, so the index is found. Up from the first row and
        // Down from the last fall back to the default focus search.
        val index = orderedItems.indexOf(item).coerceAtLeast(0)
        val previous = orderedItems.getOrNull(index - 1)
        val next = orderedItems.getOrNull(index + 1)
        SidebarRow(
            item,
            // Only a route match highlights a row, not the fallback above.
            item.route == currentRoute,
            isExpanded,
            Modifier
                .focusRequester(focusRequesters.getValue(item))
                .focusProperties {
                    // The links cross the gap from the last main row to Settings, even though the
                    // two sit in separate columns.
                    up = previous?.let { focusRequesters[it] } ?: FocusRequester.Default
                    down = next?.let { focusRequesters[it] } ?: FocusRequester.Default
                },
            { onItemClick(item) },
        ) { focused ->
            if (focused) {
                // Any row gaining focus expands the rail, even when it is already expanded.
                focusedItem.value = item
                onExpandedChange(true)
            } else if (focusedItem.value == item) {
                // A late loss from a row that no longer holds focus changes nothing.
                focusedItem.value = null
                onExpandedChange(false)
            }
        }
    }

    Row(
        Modifier
            .fillMaxHeight()
            .width(if (isExpanded) expandedWidth else collapsedWidth)
            .background(AppTheme.colors.surface),
    ) {
        Box(Modifier.weight(1f).fillMaxHeight()) {
            Column(
                Modifier.fillMaxWidth().align(Alignment.TopStart).padding(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(RailDefaults.rowSpacing),
            ) {
                mainItems.forEach { ItemRow(it) }
            }
            // Pinned to the bottom of the same box, so Settings stays at the foot however many
            // main rows there are.
            Column(
                Modifier.align(Alignment.BottomStart).padding(bottom = 19.dp),
                verticalArrangement = Arrangement.spacedBy(RailDefaults.rowSpacing),
            ) {
                bottomItems.forEach { ItemRow(it) }
            }
        }
    }
}

/** One rail row: the focused row takes the accent, the selected one a lighter fill while expanded. */
@Composable
private fun SidebarRow(
    item: RailItem,
    selected: Boolean,
    isExpanded: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    onFocusChange: (Boolean) -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val colors = AppTheme.colors
    // When collapsed, no row has a fill. When expanded, focus takes precedence over selection.
    val background = when {
        !isExpanded -> Color.Transparent
        focused -> colors.accent
        selected -> colors.text.copy(alpha = 0.12f)
        else -> Color.Transparent
    }
    // A collapsed, unselected row is dimmed even while focused; focus expands the rail, though, so
    // the focused colours apply on the next frame.
    val content = when {
        isExpanded && focused -> colors.onAccent
        !isExpanded && !selected -> colors.text.copy(alpha = 0.35f)
        else -> colors.text
    }
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = if (isExpanded) 16.dp else 0.dp)
            .height(RailDefaults.rowHeight)
            .clip(RoundedCornerShape(4.dp))
            .background(background)
            .onFocusChanged {
                // Kept locally for the colours and also passed up, so SideRail can track which row
                // holds focus.
                focused = it.isFocused
                onFocusChange(it.isFocused)
            }
            .selectable(selected, remember { MutableInteractionSource() }, null, onClick = onClick)
            .padding(horizontal = if (isExpanded) 12.dp else 0.dp),
        horizontalArrangement = if (isExpanded) Arrangement.Start else Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label doubles as the icon's content description, so a collapsed row still has a
        // spoken name.
        Icon(item.icon, item.label, Modifier.size(20.dp), tint = content)
        if (isExpanded) {
            Spacer(Modifier.width(12.dp))
            // Label widths are bounded by the clamped rail width, so a label wider than 240 dp
            // minus padding is cut with an ellipsis.
            Text(item.label, color = content, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
