/*
 * Shows a full-screen dialog with a dimmed scrim and a fixed-width column pinned to the end edge,
 * holding a one-line title, an optional subtitle and a scrolling list of items. Divider items
 * render as section headers, and every other item renders as a focusable row. A shared
 * SideSheetFocusState supplies one focus requester per item index and is told which index gains
 * focus. When the sheet opens, an effect moves focus to the selectable item nearest the state's
 * index. Key events inside the column pass through SideSheetKeyHandler before the rows see them.
 */
package unnamed

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

/**
 * Sheet dimensions come from Dimens; rows multiply RowHeight by LocalUiScale, while the header
 * height is used unscaled.
 */
val DefaultSheetWidth: Dp = Dimens.SideSheet.width
val HeaderHeight: Dp = Dimens.SideSheet.headerHeight
val RowHeight: Dp = Dimens.SideSheet.rowHeight

@Composable
fun LiveSideSheet(
    visible: Boolean,
    title: String,
    subtitle: String? = null,
    items: List<SideSheetItem>,
    focusState: SideSheetFocusState,
    modifier: Modifier = Modifier,
    width: Dp = DefaultSheetWidth,
    scrimAlpha: Float = 0.28f,
    onDismiss: () -> Unit
) {
    if (!visible) return

    // Retries moving focus to the preferred selectable item until the sheet's content accepts it.
    LaunchedEffect(visible, items.size) {
        if (!visible || items.isEmpty()) return@LaunchedEffect
        // The stored index may point at a divider or past the end; for example, with items
        // [divider, A, B] and index 0, focus goes to 1.
        val index = nearestSelectableIndex(items, focusState.index)
        if (index < 0) return@LaunchedEffect
        var focused = false
        // Up to six attempts, each after a 40 ms wait, so the effect gives up about 240 ms after
        // opening. Only a thrown exception counts as a failed attempt. This covers a requester
        // whose row is not yet attached. After one success, the remaining iterations skip both the
        // delay and the request.
        repeat(6) {
            if (!focused) {
                delay(40)
                focused = runCatching {
                    focusState.requesterAt(index).requestFocus()
                }.isSuccess
            }
        }
    }

    // usePlatformDefaultWidth = false lets the content fill the window so the scrim covers the
    // whole screen; clicks outside the sheet do not dismiss it.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        Box(modifier = modifier.fillMaxSize()) {
            // The scrim is drawn first so the sheet column paints over it.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = scrimAlpha))
            )

            // The key handler is remembered per focusState and onDismiss, so a recomposition keeps
            // the same handler instance unless one of those changes.
            Column(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(width)
                    .background(MaterialTheme.colorScheme.surface)
                    .onPreviewKeyEvent(
                        remember(focusState, onDismiss) { SideSheetKeyHandler(focusState, onDismiss) }
                    )
            ) {
                // The header has a fixed height; both lines are capped at one line, and the title
                // ellipsizes.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(HeaderHeight)
                        .padding(horizontal = 24.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Column {
                        Text(
                            text = title,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = AppTheme.typography.title.copy(
                                fontSize = Dimens.Typography.titleSize,
                                lineHeight = Dimens.Typography.titleLineHeight
                            )
                        )
                        if (subtitle != null) {
                            Text(
                                text = subtitle,
                                color = MaterialTheme.colorScheme.outline,
                                maxLines = 1,
                                style = AppTheme.typography.caption.copy(fontSize = 13.sp)
                            )
                        }
                    }
                }

                // The index passed to requesterAt is the position in items, dividers included, so
                // it lines up with the index chosen by nearestSelectableIndex.
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState())
                ) {
                    items.forEachIndexed { index, item ->
                        if (item.isDivider) {
                            // Dividers get no focus requester, so they cannot take focus, which is
                            // why the initial focus search skips them.
                            SideSheetSectionHeader(item.label)
                        } else {
                            SideSheetRowItem(
                                item = item,
                                modifier = Modifier
                                    .padding(horizontal = 8.dp)
                                    .focusRequester(focusState.requesterAt(index))
                                    .onFocusChanged {
                                        // Each row that gains focus reports its list index back to
                                        // the shared focus state.
                                        if (it.isFocused) focusState.onItemFocused(index)
                                    },
                                onClick = item.onClick
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The row keeps its own focus flag to switch between the primary-container highlight and a
 * transparent background, and its colours follow that flag. The caller's modifier and
 * onFocusChanged sit before combinedClickable in the chain, so the focus requester and the focus
 * observer both act on the clickable's focus target. Click indication is disabled, so the focus
 * highlight is the only visual feedback. Start padding shrinks from 16 dp to 8 dp when an icon is
 * present, because the icon brings its own width.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SideSheetRowItem(
    item: SideSheetItem,
    modifier: Modifier,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val contentColor = if (focused) {
        MaterialTheme.colorScheme.onPrimaryContainer
    } else {
        MaterialTheme.colorScheme.onSurface
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(RowHeight * LocalUiScale.current)
            .clip(RoundedCornerShape(4.dp))
            .background(if (focused) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
            .onFocusChanged { focused = it.isFocused }
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(
                start = if (item.icon != null) 8.dp else 16.dp,
                end = 16.dp
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is 20 dp with a 4 dp gap before the label.
        item.icon?.let { icon ->
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = contentColor
            )
            Spacer(Modifier.width(4.dp))
        }
        // The label takes all remaining width, so a trailing subtitle keeps its natural width and
        // the label ellipsizes first.
        Text(
            text = item.label,
            modifier = Modifier.weight(1f),
            color = contentColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = AppTheme.typography.body.copy(fontSize = 16.sp)
        )
        item.subtitle?.let { value ->
            Spacer(Modifier.width(12.dp))
            Text(
                text = value,
                color = if (focused) {
                    // On a focused row, the subtitle uses the highlight's content colour at 72%
                    // alpha, so it stays readable but secondary.
                    MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.72f)
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTheme.typography.caption.copy(fontSize = 14.sp)
            )
        }
    }
}

/**
 * The 8 dp outer padding plus the 16 dp text start gives a 24 dp inset, matching the header's
 * horizontal padding.
 */
@Composable
fun SideSheetSectionHeader(label: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .height(28.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp),
            color = MaterialTheme.colorScheme.primary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = AppTheme.typography.caption.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        )
    }
}

/**
 * Public entry point that delegates to the internal search.
 */
fun nearestSelectableIndex(
    items: List<SideSheetItem>,
    preferredIndex: Int
): Int {
    return findNearestSelectableIndex(items, preferredIndex)
}

/**
 * Searches forward from the preferred index, then backward, for the nearest non-divider item.
 */
internal fun findNearestSelectableIndex(
    items: List<SideSheetItem>,
    preferredIndex: Int
): Int {
    if (items.isEmpty()) return -1
    // Out-of-range preferences are clamped. With five items and a preference of 9, the start is 4;
    // with a preference of -3, the start is 0.
    val start = preferredIndex.coerceIn(0, items.lastIndex)
    // The forward search wins ties. For [A, divider, B] with preference 1, it returns 2 rather
    // than 0.
    for (i in start..items.lastIndex) if (!items[i].isDivider) return i
    // This runs only if nothing from start onward is selectable. For [A, divider, divider] with
    // preference 2, it returns 0. It returns -1 when every item is a divider.
    for (i in start downTo 0) if (!items[i].isDivider) return i
    return -1
}

@Composable
fun rememberSideSheetFocusState(): SideSheetFocusState {
    // The state survives the caller's recompositions but is created anew when the caller leaves
    // and re-enters composition.
    return remember { SideSheetFocusState() }
}
