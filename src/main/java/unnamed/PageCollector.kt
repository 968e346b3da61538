/*
 * Collects visible item indices and starts loading the next page when the window has more data and
 * the index is near the end. The previous fetch job in jobState is cancelled before the new one is
 * launched and stored, so jobState only holds the newest job. That job runs FetchPageCoroutine
 * with the same window and key state.
 */
package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class PageCollector(
    private val items: List<Channel>,
    private val scope: CoroutineScope,
    private val windowState: MutableState<ChannelPage?>,
    private val keyState: State<String?>,
    private val jobState: MutableState<Job?>,
    private val controller: CandidateProvider,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With no loaded window there is nothing to extend, so the index is ignored.
        val window = getGroupSelection(windowState) ?: return
        // Loads the next page once the visible index gets within ten items of the end.
        if (window.hasMore && value >= items.size - 10) {
            // With 100 items, indices 90 and above trigger a load; a null key skips it.
            val key = keyState.value ?: return
            val job: Job? = getSheetState(jobState)
            job?.cancel()
            putSheetState(
                jobState,
                scope.launch {
                    FetchPageCoroutine(
                        controller,
                        key,
                        window,
                        items,
                        keyState,
                        windowState,
                    ).invoke()
                },
            )
        }
    }
}
