package unnamed

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Layout of a poster card: a poster box on top, then a fixed-height title box and a one-line
// meta row.
private val ContentPadding = 6.dp
private val MetaRowTopSpacing = 2.dp
private val SpacerHeight = 6.dp
private val TitlePaddingTop = 3.dp
private val TitlePaddingBottom = 2.dp
private val OutlineWidth = 6.dp
private val CornerRadius = 3.dp
private val MetaRowHeight = 34.dp

/** Puts a star in front of a rating, with no trimming or parsing: "7.5" becomes "⭐ 7.5". */
fun String.formatRating(): String = "⭐ $this"

/** The box behind a poster while it loads, or when there is none. */
@Composable
fun placeholderColor(): Color = MaterialTheme.colorScheme.surfaceVariant

/**
 * A poster card: [content] fills a 2:3 poster box, under it the title (up to two lines) and a
 * meta row with [subtitle] on the left and [badge] at the end. The whole card turns primary when
 * focused; the ripple is off because that focus colour is the card's only highlight.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PosterCard(
    title: String,
    subtitle: String?,
    badge: String?,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester,
    enabled: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    val background = if (focused) colors.primary else colors.surfaceVariant
    val titleColor = if (focused) colors.onPrimary else colors.onSurface
    val metaColor = if (focused) colors.onPrimary.copy(alpha = 0.78f) else colors.onSurfaceVariant
    Column(
        modifier
            .focusRequester(focusRequester)
            .clip(RoundedCornerShape(OutlineWidth))
            .background(background)
            .onFocusChanged { focused = it.isFocused }
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .padding(ContentPadding),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(CornerRadius))
                .background(placeholderColor()),
            contentAlignment = Alignment.Center,
            content = content,
        )
        Spacer(Modifier.height(SpacerHeight))
        Column(Modifier.fillMaxWidth().padding(horizontal = MetaRowTopSpacing)) {
            // A fixed height, so cards line up whether the title takes one line or two.
            Box(Modifier.fillMaxWidth().height(MetaRowHeight)) {
                Text(
                    title,
                    Modifier.fillMaxWidth(),
                    color = titleColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            PosterCardMetaRow(
                subtitle,
                badge,
                metaColor,
                Modifier.padding(top = TitlePaddingTop, bottom = TitlePaddingBottom),
            )
        }
    }
}

/**
 * [primary] on the left and [secondary] at the end of one row; blank counts as missing. With
 * neither there is no row at all.
 */
@Composable
private fun PosterCardMetaRow(primary: String?, secondary: String?, color: Color, modifier: Modifier) {
    val shownPrimary = primary?.takeUnless { it.isBlank() }
    val shownSecondary = secondary?.takeUnless { it.isBlank() }
    if (shownPrimary == null && shownSecondary == null) return
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a primary text an empty weighted spacer keeps the secondary text at the end.
        if (shownPrimary != null) {
            Text(shownPrimary, Modifier.weight(1f), color, 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        } else {
            Spacer(Modifier.weight(1f))
        }
        if (shownSecondary != null) {
            Text(shownSecondary, color = color, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * A provider title's card: its poster, title, year and starred rating. In the first column of
 * the grid ([firstColumn]) Left goes to [onMoveLeft], which focuses the category list; a click
 * chooses the title.
 */
@Composable
fun PosterCard(
    item: VodItem,
    modifier: Modifier,
    focusRequester: FocusRequester,
    firstColumn: Boolean,
    onMoveLeft: () -> Unit,
    onClick: () -> Unit,
) {
    PosterCard(
        title = item.title,
        subtitle = item.year?.toString(),
        badge = item.rating?.takeUnless { it.isBlank() }?.formatRating(),
        modifier = modifier.onKeyEvent { event ->
            if (firstColumn && event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
                onMoveLeft()
                true
            } else {
                false
            }
        },
        focusRequester = focusRequester,
        enabled = true,
        onClick = onClick,
        onLongClick = {},
    ) {
        PosterImage(item)
    }
}

/** The title's poster, or with none a placeholder icon: a film for movies, a TV for series. */
@Composable
internal fun PosterImage(item: VodItem) {
    val poster = item.poster
    if (poster != null && !poster.isBlank()) {
        AsyncImage(
            model = poster,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    } else {
        Icon(
            if (item.kind == VodKind.MOVIE) Icons.Default.Movie else Icons.Default.Tv,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = MaterialTheme.colorScheme.outline,
        )
    }
}
