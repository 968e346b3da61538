/*
 * Slides a window of catalog items along as the grid scrolls. Each WindowPage reaching emit goes
 * to collectPage, which either loads 60 items before or after the window through
 * viewModel.loadPage or drops 60 from an end that is far out of view. It then updates the shared
 * items and windowOffset states.
 */
package unnamed

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Grows, shifts or trims the loaded window of items as the grid scrolls.
 */
class PagedItemCollector(
    private val viewModel: PlayerViewModel,
    private val kind: VodKind,
    private val query: MutableState<String?>,
    private val items: MutableState<List<VodItem>>,
    private val windowOffset: MutableIntState,
    private val totalCount: MutableIntState,
    private val loadingPage: MutableState<Boolean>,
) : FlowCollector<WindowPage> {
    override suspend fun emit(value: WindowPage) {
            collectPage(value)
        }

    suspend fun collectPage(page: WindowPage) {
        if (page.loadedCount == 0) return
        val end = page.offset + page.loadedCount
        if (page.firstVisible < 24 && page.offset > 0) {
            // Fetches up to 60 items that end at the current offset: offset 100 gives start 40 and
            // count 60, while offset 30 gives start 0 and count 30.
            val start = (page.offset - 60).coerceAtLeast(0)
            val loaded = viewModel.loadPage(kind, query.value, start, page.offset - start)
            if (loaded.isNotEmpty()) {
                items.value = loaded + items.value
                windowOffset.intValue = start
            }
        } else if (page.lastVisible >= page.loadedCount - 24 && end < totalCount.intValue) {
            loadingPage.value = true
            val list = items.value
            val loaded = viewModel.loadPage(kind, query.value, end, 60)
            items.value = list + loaded
            loadingPage.value = false
        } else {
            // Trimming: with 240 or more items above the view, the first 60 are dropped and the
            // offset advances by 60; with over 360 below, the last 60 are dropped.
            if (page.firstVisible >= 240) {
                items.value = items.value.drop(60)
                windowOffset.intValue = page.offset + 60
            } else if (page.loadedCount - 1 - page.lastVisible > 360) {
                items.value = items.value.dropLast(60)
            }
        }
    }
}
