/*
 * Wraps small state reads and writes, creates per-key action holders on demand, hands a page's
 * items to a list scope, and extends the loaded channel page by one adjacent window of up to 100
 * entries. prefetchPageWindow cancels any pending job and launches a fetch. It drops stale or
 * non-adjacent results, merges the rest into pageState, and then updates the content kind and
 * channel selection. The launched job is stored in jobState, so the next call can cancel it.
 */
package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Helpers for paged channel loading, page-result merging and small state accessors.
fun getCurrentIndex2(state: IndexState): Int {
    return state.value
}

fun isAttached(state: MutableState<Boolean?>): Boolean {
    return getBoolValue(state)
}

fun getOrCreateBucket(
    map: MutableMap<String, ActionHolder>,
    key: String
): ActionHolder {
    // An absent key gets a new ActionHolder stored in the map, so later calls with that key return
    // the same instance.
    return map[key] ?: run {
        ActionHolder().also { map[key] = it }
    }
}

fun setCurrentIndex(
    state: IndexState,
    index: Int
) {
    state.value = index
}

fun isDetached(state: MutableState<Boolean?>): Boolean {
    return getReadyValue(state)
}

fun renderPageItems(
    list: List<GroupItem>,
    provider: CandidateProvider,
    reader: StateReader,
    map: MutableMap<String, ActionHolder>,
    selectedState: MutableState<Int?>,
    flagState: MutableState<Boolean?>,
    listScope: ny2
) {
    // Each row's key comes from its index and item through resolveValue.
    val keyOf: (Int, ItemScope) -> Any? = { index, item -> resolveValue(index, item) }
    listScope.a(
        list.size,
        IndexedItemMapper(keyOf, list),
        NullItemLookup(list),
        be0.b(
            2039820996,
            true,
            ItemsIndexedRowContent(
                list,
                provider,
                reader,
                map,
                selectedState,
                flagState
            )
        )
    )
}

// Loads the page after (forward) or before the current one and merges it into the current page.
fun prefetchPageWindow(
    scope: CoroutineScope,
    pageState: MutableState<PageResult?>,
    reader: StateReader,
    jobState: MutableState<Job?>,
    provider: CandidateProvider,
    kindState: MutableState<Int?>,
    pickerState: MutableState<ChannelPicker?>,
    itemsState: MutableState<List<GroupItem>?>,
    idsState: MutableState<HashSet<String>?>,
    flagState: MutableState<Boolean?>,
    forward: Boolean
) {
    // With no current page there is nothing to extend, so the call does nothing.
    val page = getPageResult(pageState) ?: return
    // The id is captured before launching so the result can be checked against the reader once
    // loading ends.
    val key = readCurrentState(reader).id
    // Cancelling the previous job keeps an older fetch from merging after a newer one starts.
    getPendingJob(jobState)?.cancel()

    setPendingJob(
        jobState,
        scope.launch {

            val loaded =
                if (forward) {
                    provider.fetchPage(key, page.startIndex + page.count, 100)
                } else {
                    // The backward window ends where the page starts: startIndex 250 fetches 100
                    // entries from 150, while startIndex 40 fetches 40 entries from 0.
                    provider.fetchPage(
                        key,
                        (page.startIndex - 100).coerceAtLeast(0),
                        minOf(100, page.startIndex)
                    )
                }

            // A reader that moved to another id during the fetch makes the result stale.
            if (toStateFlow(reader).id != key) return@launch

            if (loaded.count == 0) return@launch

            // A forward load must begin exactly at the page end; a page at 0 with count 100 needs
            // startIndex 100.
            if (forward && loaded.startIndex != page.startIndex + page.count) return@launch

            // A backward load must begin before the current page.
            if (!forward && loaded.startIndex >= page.startIndex) return@launch

            val merged =
                if (forward) page.items + loaded.items
                else loaded.items + page.items

            // The merged page starts at the earlier of the two starts, and its count is the sum of
            // both counts.
            val min = minOf(page.startIndex, loaded.startIndex)

            val pageCount = page.count

            setSelection(
                pageState,
                page.copy(
                    items = merged,
                    startIndex = min,
                    count = loaded.count + pageCount,
                    hasPrevious =
                        if (forward) page.hasPrevious else loaded.hasPrevious,
                    hasNext =
                        if (forward) loaded.hasNext else page.hasNext
                )
            )

            storeScrollState(
                kindState,
                ContentKind.Channels
            )

            // This picks the loaded item next to the old page boundary: the first item of a
            // forward load, or the last item of a backward load.
            val id =
                if (forward) loaded.items.firstOrNull()?.id
                else loaded.items.lastOrNull()?.id

            if (id != null) {
                resetChannelStateWithDefaults(
                    pickerState,
                    itemsState,
                    idsState,
                    kindState,
                    flagState,
                    id,
                    forward
                )
            }
        }
    )
}

fun getLoadJob2(state: MutableState<Job?>): Job? {
    return state.value
}

fun getPageToken(state: MutableState<String?>): String {
    return getNameValue(state)
}
