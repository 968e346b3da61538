/*
 * Keeps a paged, filterable list of VOD items in one state flow. Changing the catalog, category or
 * search updates the state, then calls reloadCurrentPage, which clears the list, fetches the first
 * page and replaces the items; loadMore appends later pages. Both paths share requestId, so a
 * result from an older request is dropped once a newer reload starts. Nothing loads until start()
 * syncs, refreshes categories and loads the first page; after that, every new repository import
 * version triggers a reload.
 */
package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Items requested per fetch; later pages start at the number of items already held.
 */
private const val PAGE_SIZE = 60

@HiltViewModel
class CatalogViewModel @Inject constructor(
    private val repository: VodRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(CatalogUiState())
    val uiState: StateFlow<CatalogUiState> = _uiState.asStateFlow()

    /**
     * Set once by start(); until then, import-version changes are ignored.
     */
    private var started = false
    /**
     * Generation counter: reloadCurrentPage increments it, and a reload or loadMore whose captured
     * value no longer matches discards its result.
     */
    private var requestId = 0
    private var loadJob: Job? = null

    init {
        viewModelScope.launch {
            // every finished import bumps the version; reload the current page once start() was called
            var lastVersion = repository.importVersion.value
            repository.importVersion.collect { version ->
                if (version == lastVersion) return@collect
                lastVersion = version
                if (started) reloadCurrentPage()
            }
        }
    }

    fun start() {
        if (started) return
        started = true
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            // Sync failures are swallowed, so the page still loads from whatever the repository
            // already holds.
            runCatching { repository.syncVod() }
            // Categories are refreshed before the first page, so a selected category that no
            // longer exists is cleared before the page query reads it.
            updateItems(_uiState.value.catalog)
            reloadCurrentPage()
        }
    }

    fun setCatalog(newCatalog: Catalog) {
        if (newCatalog.key == _uiState.value.catalogKey) return
        // Category and search are reset because they were chosen for the previous catalog.
        _uiState.update { it.copy(catalogKey = newCatalog.key, category = null, searchText = "", loadMoreError = null) }
        viewModelScope.launch {
            updateItems(newCatalog)
            reloadCurrentPage()
        }
    }

    fun setCategory(category: String?) {
        if (category == _uiState.value.category) return
        _uiState.update { it.copy(category = category, searchText = "", loadMoreError = null) }
        viewModelScope.launch {
            reloadCurrentPage()
        }
    }

    fun setSearchText(raw: String) {
        // After trimming, "abc " and "abc" count as the same query and do not reload twice.
        val normalized = raw.trim()
        if (normalized == _uiState.value.searchText) return
        _uiState.update { it.copy(searchText = normalized, loadMoreError = null) }
        viewModelScope.launch {
            reloadCurrentPage()
        }
    }

    fun retry() {
        viewModelScope.launch {
            reloadCurrentPage()
        }
    }

    fun loadMore() {
        val st = _uiState.value
        // isLoadingMore is set synchronously below, so a second call made before the coroutine
        // runs returns here.
        if (st.isLoading || st.isLoadingMore || !st.hasMore) return
        val catalog = st.catalog ?: return
        val category = st.category
        val search = st.searchText
        val offset = st.items.size

        // requestId is read without incrementing it, so loadMore never cancels a reload, but a
        // reload started meanwhile makes this result stale.
        val current = requestId
        _uiState.update { it.copy(isLoadingMore = true) }

        viewModelScope.launch {
            val res = runCatching { fetchPage(catalog, category, search, offset) }
            if (current != requestId) return@launch

            // A failure sets hasMore to false, which stops paging; retry() reloads from offset 0
            // and clears the error.
            res.onSuccess { page ->
                _uiState.update { s ->
                    val merged = (s.items + page.items).distinctBy { it.id }
                    // Example: with 60 items held, a page of 60 ids that are all already present
                    // leaves merged at 60. Paging then stops instead of refetching offset 60
                    // forever.
                    val stillMore = page.hasMore && merged.size > s.items.size
                    s.copy(
                        items = merged,
                        isLoadingMore = false,
                        loadMoreError = null,
                        hasMore = stillMore,
                    )
                }
            }.onFailure { err ->
                _uiState.update { it.copy(isLoadingMore = false, loadMoreError = err.toUserMessage(), hasMore = false) }
            }
        }
    }

    private suspend fun updateItems(catalog: Catalog?) {
        val categories = catalog?.let { fetchAllItems(it) } ?: emptyList()

        _uiState.update { s ->
            val selected = s.category
            // A selection that is missing from the new list falls back to null, meaning no
            // category filter.
            val keep = selected != null && categories.contains(selected)
            s.copy(categories = categories, category = if (keep) selected else null)
        }
    }

    private suspend fun fetchAllItems(catalog: Catalog): List<String> {
        return when (catalog) {
            is VodCatalog -> runCatching { repository.getCategories(catalog.kind) }.getOrDefault(emptyList())
        }
    }

    private fun reloadCurrentPage() {
        val st = _uiState.value
        val catalog = st.catalog ?: return
        val category = st.category
        val search = st.searchText

        // The counter is incremented before cancelling, so an older job that is still running sees
        // the mismatch.
        val current = ++requestId
        loadJob?.cancel()

        loadJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    items = emptyList(),
                    isLoading = true,
                    isLoadingMore = false,
                    errorMessage = null,
                    loadMoreError = null,
                    hasMore = false,
                    total = null,
                )
            }
            // runCatching also captures cancellation; the requestId check stops a cancelled job
            // from writing an error state.
            val res = runCatching { fetchPage(catalog, category, search, 0) }
            if (current != requestId) return@launch

            res.onSuccess { page ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        items = page.items,
                        total = page.total,
                        hasMore = page.hasMore,
                        errorMessage = null,
                    )
                }
            }.onFailure { err ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        items = emptyList(),
                        hasMore = false,
                        errorMessage = err.toUserMessage(),
                    )
                }
            }
        }
    }

    /**
     * Example: offset 60, 60 items, total 150 gives nextOffset 120, so hasMore is true. The page
     * at 120 returns 30 items, and since 150 is not below 150, paging stops.
     */
    private suspend fun fetchPage(catalog: Catalog, category: String?, search: String, offset: Int): PageResult {
        return when (catalog) {
            is VodCatalog -> {
                // A blank search uses the unfiltered listing and count.
                val hasSearch = search.isNotBlank()

                val items = if (hasSearch) {
                    repository.searchItems(catalog.kind, category, search, limit = PAGE_SIZE, offset = offset)
                } else {
                    repository.getItems(catalog.kind, category, limit = PAGE_SIZE, offset = offset)
                }

                val total = if (hasSearch) {
                    repository.countSearchResults(catalog.kind, category, search)
                } else {
                    repository.countItems(catalog.kind, category)
                }

                val nextOffset = offset + items.size
                PageResult(items = items, hasMore = nextOffset < total, total = total)
            }
        }
    }

    private class PageResult(
        val items: List<VodItem>,
        val hasMore: Boolean,
        val total: Int?,
    )

    /**
     * A null or blank exception message becomes a generic text.
     */
    private fun Throwable.toUserMessage(): String = message?.takeIf { it.isNotBlank() } ?: "Could not load this catalog"
}
