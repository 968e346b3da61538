/*
 * Returns a lazy-list item body that shows items[index] as a labeled MenuItem that passes that
 * item to onClick.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun lazyItemContent(
    items: List<FocusableListItem>,
    onClick: (FocusableListItem) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val label = item.label
    MenuItem(label) { onClick(item) }
}
