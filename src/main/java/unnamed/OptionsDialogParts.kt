package unnamed

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// The pieces the options-dialog rows (HighlightedItemContent.kt, PairInvoker.kt,
// LazyItemContent.kt) use that no other file of the build has.

/** A group of choices in an options dialog, known by its [id]. */
data class OptionGroup(val id: String)

/** One choice of an [OptionGroup]: its [id] and the [label] shown. */
data class OptionValue(val id: String, val label: String)

/** A plain entry of a menu list, shown by its [label]. */
data class FocusableListItem(val label: String)

/** A menu row: [label] on a focusable, full-width button. */
@Composable
fun MenuItem(label: String, onClick: () -> Unit) {
    TvButton(Modifier.fillMaxWidth(), onClick) { TvText(label) }
}

/** An option of a group as a chip, marked when it is the current choice ([highlighted]). */
@Composable
fun renderMenuItem(
    entry: Pair<OptionGroup, OptionValue>,
    highlighted: Boolean,
    colors: SelectableChipColors,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    FilterChip(
        selected = highlighted,
        onClick = onClick,
        label = { Text(entry.second.label) },
        modifier = modifier,
        colors = colors,
    )
}
