/*
 * Renders one option row in a lazy list of group and value pairs. It marks the row as highlighted
 * when the current query matches both ids, and gives the focus requester only to the selected row.
 * A tap invokes the select callback with the row's pair.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SelectableChipColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

public class HighlightedItemContent(
    private val items: List<Pair<OptionGroup, OptionValue>>,
    private val query: Pair<() -> String?, () -> String?>?,
    private val style: SelectableChipColors,
    private val focusRequester: FocusRequester,
    private val onSelect: (OptionGroup, OptionValue) -> Unit,
    private val selected: MutableIntState,
) {
    @Composable
    public fun renderHighlightedItem(host: LazyItemScope, i: Int) {
        val iv = items[i]
        // Both query suppliers are called and must match the group id and the value id. A null
        // query pair means no row is highlighted.
        val highlighted = query?.let { qp -> qp.first() == iv.first.id && qp.second() == iv.second.id } ?: false
        val colors = style
        // Only the row whose index equals the selected index gets the focus requester, so
        // requesting focus targets that one row.
        val itemMod = if (i == selected.intValue) Modifier.focusRequester(focusRequester) else Modifier
        // Keyed on the callback and the pair, so the tap handler is rebuilt only when either of
        // them changes.
        val onTap = remember(onSelect, iv) { PairInvoker(onSelect, iv) }
        renderMenuItem(
            iv,
            highlighted,
            colors,
            itemMod,
            onTap,
        )
    }

    @Composable
    public operator fun invoke(host: LazyItemScope, index: Int) {
        renderHighlightedItem(host, index)
    }
}
