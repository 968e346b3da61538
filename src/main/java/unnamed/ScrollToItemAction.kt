/*
 * Wraps launchScrollToItem as a parameterless function. Invoking it scrolls the category list to
 * index, clamped into range, then focuses that row, using firstRequester for index 0.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

class ScrollToItemAction(
    private val index: Int,
    private val categories: List<String?>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val firstRequester: FocusRequester,
    private val requesters: MutableMap<Int, FocusRequester>,
) : () -> Unit {
    fun scrollToItem() {
        launchScrollToItem(categories, scope, listState, firstRequester, requesters, index)
    }

    override fun invoke() {
        scrollToItem()
    }
}
