/*
 * Runs a debounced two-section search for movies and series, and publishes the text, the progress
 * flags and the results through a state flow. `search` stores the typed text and cancels any
 * pending job. Queries under two trimmed characters clear the results; longer ones start
 * `loadResults` after a 350 ms delay. Each section merges repository hits with addon catalog hits.
 * A shared generation counter stops a superseded query from writing results. If the repository
 * starts with no items, a sync runs once, then repeats the active query if the user has not
 * changed it.
 */
package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

@HiltViewModel
class IptvSearchViewModel @Inject constructor(
    private val repository: VodRepository,
    private val client: AddonRepository,
) : ViewModel() {
    private val state = MutableStateFlow(IptvSearchUiState())
    val uiState: StateFlow<IptvSearchUiState> = state.asStateFlow()
    private var searchJob: Job? = null
    /**
     * Both `search` and each `loadResults` increment this counter. A section result is written
     * only while the counter still equals the value its `loadResults` captured.
     */
    private var generation = 0

    init {
        if (repository.vodCounts.value == 0 && repository.seriesCounts.value == 0) {
            viewModelScope.launch {
                runCatching { repository.syncVod() }
                    .onSuccess {
                        // Repeats the search only when the active query has at least two
                        // characters and still matches the trimmed text field.
                        state.value
                            .takeIf { it.activeQuery.length >= 2 && it.query.trim() == it.activeQuery }
                            ?.activeQuery
                            ?.let { query ->
                                searchJob?.cancel()
                                searchJob = viewModelScope.launch { loadResults(query) }
                            }
                    }
            }
        }
    }

    fun search(value: String) {
        val query = value.trim()
        // The raw value is kept for the text field, while the trimmed copy drives the search:
        // typing " ab " stores " ab " but searches "ab".
        state.update { it.copy(query = value) }
        searchJob?.cancel()
        generation += 1

        if (query.length < 2) {
            state.update {
                it.copy(
                    activeQuery = "",
                    movies = emptyList(),
                    series = emptyList(),
                    loading = false,
                    searching = false,
                )
            }
            return
        }

        searchJob = viewModelScope.launch {
            // Each keystroke cancels the previous job during this delay, so only a 350 ms pause in
            // typing reaches the network.
            delay(350)
            loadResults(query)
        }
    }

    private suspend fun loadResults(query: String) {
        // For example, if `search` sets the counter to 5, this sets it to 6; a newer `search` then
        // makes it 7, so the pending writes from 6 are skipped.
        val currentGeneration = ++generation
        state.update {
            it.copy(
                loading = true,
                searching = true,
                activeQuery = query,
                movies = emptyList(),
                series = emptyList(),
            )
        }
        val addons = client.addons.value
        coroutineScope {
            val movies = async { loadSection(VodKind.MOVIE, query, addons) }
            val series = async { loadSection(VodKind.SERIES, query, addons) }
            // The movies result clears `loading` and the series result clears `searching`, so each
            // section appears as soon as its own data arrives.
            launch {
                val moviesResult = movies.await()
                if (currentGeneration == generation) state.update { it.copy(movies = moviesResult, loading = false) }
            }
            launch {
                val seriesResult = series.await()
                if (currentGeneration == generation) state.update { it.copy(series = seriesResult, searching = false) }
            }
        }
    }

    private suspend fun loadSection(
        kind: VodKind,
        query: String,
        addons: List<Addon>,
    ): List<MovieItem> {
        val merged = linkedMapOf<String, MovieItem>()
        // A repository failure leaves this section with addon hits only, but cancellation is
        // rethrown so a cancelled job still stops.
        val found = try {
            repository.searchItems(kind, categoryId = null, query = query, offset = 0, limit = DISCOVERY_LIMIT)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        // The prefixes keep repository ids and addon ids from colliding, and the repository hits
        // stay first in insertion order.
        found.forEach { merged["iptv:${it.id}"] = MovieItem.Request(it) }

        val searchType = if (kind == VodKind.MOVIE) "movie" else "series"

        val results = coroutineScope {
            addons
                .asSequence()
                .filter { addon -> addon.isReady }
                .mapNotNull { addon ->
                    addon.pickSource(searchType)?.let { source ->
                        async { addon.fetchItems(source, query) }
                    }
                }
                .toList()
                .awaitAll()
        }

        // Take items round-robin so every addon contributes before the cap is reached.
        val longest = results.maxOfOrNull { it.size } ?: 0
        for (index in 0 until longest) {
            for (items in results) {
                // The cap is checked before each item: 20 repository hits leave room for 20 addon
                // items.
                if (merged.size >= MAX_RESULTS) return merged.values.take(MAX_RESULTS)
                // Non-entry items are skipped, and a channel id already taken by an earlier addon
                // keeps its first entry.
                val item = items.getOrNull(index) as? MovieItem.Entry ?: continue
                val key = "addon:${item.channel.id}"
                if (!merged.containsKey(key)) merged[key] = item
            }
        }

        return merged.values.take(MAX_RESULTS)
    }

    private fun Addon.pickSource(searchType: String): CatalogDef? {
        val candidates = manifest?.catalogsFor(searchType).orEmpty().filter { it.supportsSearch }
        // A catalog with the id "top", in any case, wins; otherwise the first searchable catalog
        // is used. Null makes the caller skip this addon.
        return candidates.firstOrNull { it.id.equals("top", ignoreCase = true) }
            ?: candidates.firstOrNull()
    }

    private suspend fun Addon.fetchItems(catalog: CatalogDef, query: String): List<MovieItem> =
        try {
            // Each addon gets at most eight seconds to answer.
            withTimeout(8000L) {
                val items = mutableListOf<MetaPreview>()
                val seen = linkedSetOf<String>()
                var skip = 0
                var pages = 0
                // Stops on an empty page, on no further pages, when the catalog cannot skip, or
                // after two pages or 20 unique items.
                while (true) {
                    val page = client.fetchCatalog(this@fetchItems, catalog, selection = null, skip = skip, query = query)
                    if (page.items.isEmpty()) break
                    page.items.forEach { item ->
                        if (seen.add(item.id)) items += item
                    }
                    pages += 1
                    if (!page.hasMore || !catalog.supportsSkip) break
                    skip += page.items.size
                    if (pages >= 2 || items.size >= 20) break
                }
                items.take(20).map { MovieItem.Entry(addon = id, channel = it) }
            }
        } catch (e: TimeoutCancellationException) {
            // This catch must come before the `CancellationException` one, because a timeout is a
            // subclass and would otherwise be rethrown.
            emptyList()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }

    companion object {
        /**
         * Page size for the repository search; `MAX_RESULTS` caps each merged section.
         */
        private const val DISCOVERY_LIMIT = 20
        private const val MAX_RESULTS = 40
    }
}
