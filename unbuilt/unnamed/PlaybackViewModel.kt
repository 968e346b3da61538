/*
 * Feeds saved items, positive playback positions and rail-count changes into contentState, and
 * runs page, episode and stream loads that give up when their generation value no longer matches.
 * Stream loading publishes partial batches as they arrive and then retries up to twice to collect
 * more ready streams.
 */
package unnamed

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class PlaybackViewModel {

    private val savedItemsCollector = FlowCollector<List<SavedItem>> { items -> applyItems(items) }

    private val lastPositionsCollector = FlowCollector<Map<String, Long>> { positions -> updateLastPositions(positions) }

    // Re-runs the pending rail selection whenever the rail count actually changes
    private fun railCountCollector(initialCount: Int): FlowCollector<Int> {
        var lastCount = initialCount
        return FlowCollector { count ->
            if (count == lastCount) return@FlowCollector
            lastCount = count
            // Acts only while auto-select is enabled and the default selection is shown.
            if (autoSelectRailEnabled && contentState.value.selection is DefaultSelection) {
                autoSelectPendingRail()
            }
        }
    }

    private fun updateLastPositions(positions: Map<String, Long>) {
        // Zero positions are dropped, and an unchanged result causes no state update.
        val filtered = positions.filterValues { it > 0L }
        if (filtered == lastPositionsMap) return
        lastPositionsMap = filtered
        contentState.update { it.copy(lastPositions = filtered) }
    }

    private suspend fun applyItems(items: List<SavedItem>) {
        // If ids repeat, the map keeps the last item while the published list keeps them all.
        val nextMap = LinkedHashMap<String, SavedItem>(items.size.coerceAtLeast(16))
        items.forEach { nextMap[it.id] = it }
        savedItemsMap = nextMap
        contentState.update { it.copy(savedItems = items) }
    }

    private fun autoSelectPendingRail() {
        val index = pendingRailIndex ?: return
        // An index outside the current rails is discarded without selecting anything.
        if (index < 0 || index >= contentState.value.rails.size) {
            pendingRailIndex = null
            return
        }
        pendingRailIndex = null
        contentState.update {
            it.copy(selectedRailIndex = index, selectedCategoryId = null, searchMode = false, showSearchBar = false, categoriesExpanded = false, collapseRailsOnError = true, selectedItem = null)
        }
        loadSelection(Generation, index, reset = true)
    }

    private suspend fun loadPage(resumeId: Int, request: StreamRequest, itemId: String, categoryId: String, page: Int) {
        val result = runCatching { fetchStreamPage(request, itemId, categoryId, page) }
        if (resumeId != pageGeneration) return
        result.onSuccess { loadedPage ->
            contentState.update {
                // Rows are deduplicated by key; canLoadMore needs the page to add new rows, so a
                // page of only duplicates stops paging.
                val newRows = (it.rows + loadedPage.items).distinctBy { row -> row.key }
                it.copy(rows = newRows, isLoading = false, errorMessage = null, canLoadMore = loadedPage.hasMore && newRows.size > it.rows.size, isFallback = loadedPage.isFallback)
            }
        }.onFailure { error ->
            contentState.update { it.copy(isLoading = false, canLoadMore = false, errorMessage = errorMessageOf(error)) }
        }
    }

    private suspend fun fetchEpisodes(resumeId: Int, itemRequest: ItemRequest, item: VideoItem) {
        val result = runCatching {
            repository.loadEpisodes(itemRequest)
        }
        if (resumeId != Generation) return
        result.onSuccess { episodes ->
            val resolvedEpisode = if (item.season != null && item.episode != null) {
                episodes.find { ep ->
                    ep.seasonNumber == item.season && ep.episode == item.episode
                }
            } else {
                episodes.firstOrNull()
            }
            selectedStreamState.update {
                it?.copy(loading = false, error = null, episodes = episodes, episode = resolvedEpisode)
            }
        }.onFailure { error ->
            selectedStreamState.update {
                it?.copy(loading = false, error = errorMessageOf(error))
            }
        }
    }

    private suspend fun loadStreams(resumeId: Int, sourceItem: VideoItem?, details: MetaDetails, threeMinPoolEnabled: Boolean) {
        val streamTitle = sourceItem?.let { item -> searchTitleFor(details, item) } ?: details.title
        // Full fetch first, publishing partial results as they arrive
        val initial = runCatching {
            addonRepository.fetchStreams(details.id, streamTitle, threeMinPoolEnabled) { partial ->
                applyState(resumeId, partial)
            }
        }
        if (resumeId != Generation) return
        // Partial batches already published are replaced by the full first result.
        initial.onSuccess { publishState(it) }
        // If fewer than two ready streams came back, retry after 3s and again after 10s
        val initialBatch = initial.getOrNull()
        if (initialBatch != null) {
            val initialReady = initialBatch.items.count { it.isReady }
            if (initialReady < 2) {
                var best = initialBatch
                for (delayMs in longArrayOf(3_000L, 10_000L)) {
                    delay(delayMs)
                    if (resumeId != Generation) break
                    val retryRun = runCatching {
                        addonRepository.fetchStreams(details.id, streamTitle, true)
                    }.getOrNull()
                    // A failed retry is skipped and the next delay still runs.
                    if (retryRun == null) continue
                    if (resumeId != Generation) break
                    val retryReady = retryRun.items.count { it.isReady }
                    val bestReady = best.items.count { it.isReady }
                    // A retry is shown only when it has more ready streams than the best so far.
                    if (retryReady > bestReady) {
                        publishState(retryRun)
                        best = retryRun
                    }
                    if (best.items.count { it.isReady } >= 2) break
                }
            }
        }
        // Only a failed first fetch is reported; failed retries leave the published streams as
        // they are.
        initial.exceptionOrNull()?.let { error ->
            selectedStreamState.update { it?.copy(streams = emptyList(), streamsLoading = false, streamsError = errorMessageOf(error)) }
        }
    }

    private fun applyState(resumeId: Int, partial: StreamBatch) {
        // Empty partial batches are ignored so they don't clear streams already shown.
        if (resumeId != Generation || partial.items.isEmpty()) return
        selectedStreamState.update { it?.copy(streams = partial.items, streamsLoading = false, streamsError = partial.hasMore) }
    }

    private fun publishState(batch: StreamBatch) {
        selectedStreamState.update {
            it?.copy(streams = batch.items, streamsLoading = false, streamsError = batch.hasMore)
        }
    }

    // Access-ordered cache that keeps only the four most recently used entries
    private class LruMap : LinkedHashMap<String, CachedNextStreams>(4, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedNextStreams>?): Boolean
            = size > 4
    }
}
