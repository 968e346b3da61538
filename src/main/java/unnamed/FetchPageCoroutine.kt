/*
 * Suspend block that asks the controller for up to 100 channels following the loaded window and
 * merges them into pageState as one longer page.
 */
package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class FetchPageCoroutine(
    private val controller: CandidateProvider,
    private val key: String,
    private val window: ChannelPage,
    private val items: List<Channel>,
    private val keyState: State<String?>,
    private val pageState: MutableState<ChannelPage?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The request starts right after the loaded window; for example, offset 0 and count 100
        // ask for items from index 100.
        val start = window.offset + window.count
        val result = controller.fetchPage(key, start, 100)
        // Drop the page if the selection changed or the result no longer follows the loaded window.
        if (keyState.value != key) return
        // An empty result leaves the stored page unchanged.
        if (result.count == 0) return
        if (result.offset != window.offset + window.count) return
        val list = items + result.items
        val offset = window.offset
        val count = window.count
        // The new page keeps the old offset and adds the counts, so offset 0 and count 100 plus a
        // result of 100 gives count 200; other fields such as hasMore come from the result.
        setPage(
            pageState,
            result.copy(
                items = list,
                offset = offset,
                count = result.count + count,
            ),
        )
    }
}
