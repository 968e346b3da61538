/*
 * Renders one labeled chip in a lazy list of label and description pairs. The chip shows a check
 * icon when the search query equals its label, and an add icon otherwise. Focus changes call
 * addSearchTerm with the row index, and a click passes the query state and label to setNameValue.
 */
package unnamed

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

public class LabeledItemContent(
    private val items: List<Pair<String, String>>,
    private val style: RowStyle,
    private val list: List<Any?>,
    private val query: MutableState<String>,
) {
    @Composable
    public fun renderLabeledItem(host: LazyItemScope, i: Int) {
        val iv = items[i]
        val text = iv.first
        val desc = iv.second
        // Exact match of the current search query against the label decides the icon.
        val highlighted = getSearchQuery(query) == text
        val icon = if (highlighted) Icons.Default.Check else Icons.Default.Add
        val colors = style
        // Minimum width of 104 dp. The focus callback runs on every focus change, whether the chip
        // gains or loses focus.
        val modifier = Modifier.widthIn(min = 104.dp)
            .onFocusChanged { addSearchTerm(i, list) }
        // The label itself is not drawn. Only the description goes to renderGuide, while the label
        // is used for matching and on click.
        val onQueryChange = { setNameValue(query, text) }
        renderGuide(
            icon,
            desc,
            colors,
            modifier,
            onQueryChange,
        )
    }

    @Composable
    public operator fun invoke(host: LazyItemScope, index: Int) {
        renderLabeledItem(host, index)
    }
}
