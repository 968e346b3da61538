/*
 * Backs a catalog browser and a title detail screen with three state flows: the catalog list, the
 * meta preview being opened and the selected movie or episode with its streams. startPlayback
 * syncs the VOD repository and then runs loadDiscoverType, which builds the sources, picks one,
 * loads its genres and fetches the first page. loadAndSelect loads meta into playerState.
 * selectVideo then fetches streams and episode details, and playStream turns a stream into a
 * PlaybackRequest while saving continue-watching data and prefetching the next episode's streams.
 * Each async path captures a counter (catalogVersion, requestVersion or version) and drops its
 * result if the counter has moved on. Catalog and genre choices are persisted per addon type in
 * streamStore.
 */
package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Drives the discover catalog browser and the addon preview / stream selection. */
@HiltViewModel
class PlaybackViewModel @Inject constructor(
    private val repository: VodRepository,
    private val addonRepository: AddonRepository,
    private val streamStore: AddonStore,
    private val progressTracker: ContinueWatchingStore,
    private val eventSink: AddonStreamProfileStore,
) : ViewModel()
{

    /**
     * Episode-selection counter, incremented by selectVideo and clearEpisodeSelection; stream and
     * episode-detail loads drop their results when the value they captured differs.
     */
    private var version = 0
    /**
     * Preview counter, incremented by loadAndSelect, retryPreview and clearDetail; loadPreview
     * publishes only while its captured value is still current.
     */
    private var requestVersion = 0
    /**
     * Saved position to apply to the next playback request for a matching meta, season and
     * episode; buildPlaybackRequest clears it once a positive position is used.
     */
    private var pendingResume: PendingAddonResume? = null
    /**
     * Episode to open automatically once the meta requested by loadAndSelect has loaded; cleared
     * when applied or when the detail is closed.
     */
    private var pendingAutoRail: PendingAutoRail? = null
    /**
     * Video last selected or played. nextEpisode, reloadSelectedVideo and findFallbackStream
     * prefer it over selectedStreamState's video, so prepareNextEpisode can advance it without
     * touching the UI selection.
     */
    private var selectedStream: MetaVideo? = null
    /**
     * Incremented only by loadCatalog; loadMore captures it without incrementing, so starting a
     * fresh first page discards any page still loading.
     */
    private var catalogVersion = 0
    /**
     * First-page load in flight, cancelled when loadCatalog starts another.
     */
    private var loadJob: Job? = null
    /**
     * Set once by startPlayback; until then addon changes only replace the source list and import
     * revisions trigger no reload.
     */
    private var initialized = false

    private val contentState = MutableStateFlow(ContentState())
    val contentFlow: StateFlow<ContentState> = contentState.asStateFlow()
    /**
     * Null while no detail is open.
     */
    private val playerState = MutableStateFlow<PreviewState?>(null)
    val playerFlow: StateFlow<PreviewState?> = playerState.asStateFlow()
    /**
     * Null while no movie or episode is selected.
     */
    private val selectedStreamState = MutableStateFlow<SelectedStream?>(null)
    val selectedStreamFlow: StateFlow<SelectedStream?> = selectedStreamState.asStateFlow()

    /**
     * Playback positions keyed by continue-watching entry id, mirrored from repository.cache for
     * preparePendingResume.
     */
    private var lastPositions: Map<String, Long> = emptyMap()
    /**
     * One stream list per meta id, tagged with the request id it was fetched for, so a lookup for
     * a different episode misses.
     */
    private val cachedStreams = LruMap()
    /**
     * Prefetch job per meta id; a new prefetch for the same meta cancels the previous one.
     */
    private val pendingLoads = HashMap<String, Job>()

    init {
        // All three collectors run for the life of viewModelScope.
        viewModelScope.launch {
            addonRepository.addons.collect { addons ->
                refreshSources(addons)
            }
        }
        viewModelScope.launch {
            repository.cache.collect { positions ->
                lastPositions = positions
            }
        }
        viewModelScope.launch {
            // The StateFlow replays its current value on collect, so recording it first lets only
            // later revisions trigger a reload.
            var lastRevision: Int = repository.importVersion.value
            repository.importVersion.collect { revision ->
                if (revision == lastRevision) return@collect
                lastRevision = revision
                // Reloads sources, genres and the first page, but only after startPlayback has
                // run.
                if (initialized) loadDiscoverType(contentState.value.selectedSource)
            }
        }
    }

    /** Re-selects the current video so its streams are fetched again; false when no meta is loaded. */
    fun reloadSelectedVideo(): Boolean {
        // selectVideo silently does nothing without a Ready preview, so the same check here
        // decides the return value.
        if (playerState.value !is PreviewState.Ready) return false
        // forceRefresh bypasses cachedStreams for episodes; a null video reloads the movie-level
        // streams under meta.id.
        selectVideo(selectedStream ?: selectedStreamState.value?.video, true)
        return true
    }

    private suspend fun loadDiscoverType(type: DiscoverType) {
        val addons = addonRepository.addons.value
        // Shows an empty, loading list straight away, because probing sources below can take
        // several network calls.
        contentState.update {
            it.copy(
                selectedSource = type,
                filter = "",
                isSearchResult = false,
                items = emptyList(),
                loading = true,
                loadingMore = false,
                loadingSources = true,
                error = null,
                loadMoreError = null,
                hasMore = false,
                totalCount = null,
            )
        }
        val sources = buildSources(type, addons)
        // May probe each addon's first catalog over the network, up to eight seconds each.
        val source = pickInitialSource(sources, streamStore.getDiscoverCatalog(type.addonType))
        val genres = loadGenres(source)
        // The saved genre is reused only if the chosen source still offers it.
        val genre = resolveGenre(source, genres, streamStore.getDiscoverGenre(type.addonType))
        streamStore.saveDiscoverCatalog(type.addonType, source.key)
        streamStore.saveDiscoverGenre(type.addonType, genre)
        contentState.update {
            it.copy(
                sources = sources,
                selectedStreamKey = source.key,
                genres = genres,
                selectedGenre = genre,
                filter = "",
                isSearchResult = false,
                loadingSources = false,
            )
        }
        // loadCatalog reads the source, genre and filter from contentState, so it must run after
        // the update above.
        loadCatalog()
    }

    /** Remembers a saved playback position for the given meta/video so the next stream resumes there. */
    private fun preparePendingResume(meta: MetaDetails, video: MetaVideo?) {
        // Movies resume with null season and episode; episodes default missing numbers to 1, e.g.
        // season null and episode 3 becomes season 1, episode 3.
        val season = if (video == null) null else video.season ?: 1
        val episode = if (video == null) null else video.episode ?: 1
        val current = pendingResume
        // Keeps an already pending resume for the same target, such as an explicit position passed
        // to loadAndSelect, instead of replacing it from the tracker.
        if (current != null && current.metaId == meta.id && current.season == season && current.episode == episode) {
            return
        }
        // The newest matching entry by updatedAt wins when several exist.
        val entry = progressTracker.entriesFlow.value.asSequence()
            .filter { matchesEntry(meta, video, season, episode, it) }
            .maxByOrNull { it.updatedAt }
        // An entry without a stored position gives 0, which clears pendingResume.
        val positionMs = entry?.let { lastPositions[it.id] } ?: 0L
        pendingResume = if (positionMs > 0L) PendingAddonResume(meta.id, season, episode, positionMs) else null
    }

    private fun matchesEntry(
        meta: MetaDetails,
        video: MetaVideo?,
        season: Int?,
        episode: Int?,
        entry: ChannelItem,
    ): Boolean {
        // For a movie, the entry must carry no season or episode; for an episode, nulls on either
        // side count as 1, so an entry with season null matches a video in season 1.
        if (entry.metaId != meta.id) return false
        if (video == null) {
            return entry.season == null && entry.episode == null
        }
        if ((entry.season ?: 1) != (season ?: 1)) return false
        if ((entry.episode ?: 1) != (episode ?: 1)) return false
        return true
    }

    fun reloadCatalog() {
        viewModelScope.launch { loadCatalog() }
    }

    fun retryPreview() {
        // Nothing to retry when no detail is open.
        val state = playerState.value ?: return
        clearEpisodeSelection()
        playerState.value = PreviewState.Loading(state.addonId, state.preview)
        // Passes forceRefresh true under a new requestVersion, so any earlier load still running
        // is ignored.
        loadPreview(state.addonId, state.preview, true, ++requestVersion)
    }

    /** Picks a catalog of the same type that supports search, preferring the "top" catalog. */
    private fun findSearchCatalog(addon: Addon, catalog: CatalogDef): CatalogDef? {
        if (catalog.supportsSearch) return catalog
        val catalogs = addon.manifest?.catalogsFor(catalog.type) ?: emptyList()
        val searchable = catalogs.filter { it.supportsSearch }
        // With searchable ids "popular" and "Top", the case-insensitive match returns "Top"; with
        // no searchable catalog the result is null and loadCatalogPage filters locally.
        return searchable.firstOrNull { it.id.equals("top", ignoreCase = true) } ?: searchable.firstOrNull()
    }

    fun selectCatalog(source: CatalogSource) {
        // Reselecting the current source does nothing.
        if (source.key == contentState.value.selectedStreamKey) return
        val type = contentState.value.selectedSource
        // Persists the catalog and clears the saved genre at once, before the genres load.
        streamStore.saveDiscoverCatalog(type.addonType, source.key)
        streamStore.saveDiscoverGenre(type.addonType, null)
        viewModelScope.launch {
            val genres = loadGenres(source)
            // With no saved genre, a genre is chosen only when the catalog requires one.
            val genre = resolveGenre(source, genres, null)
            streamStore.saveDiscoverGenre(type.addonType, genre)
            contentState.update {
                it.copy(
                    selectedStreamKey = source.key,
                    genres = genres,
                    selectedGenre = genre,
                    filter = "",
                    isSearchResult = false,
                    loadMoreError = null,
                )
            }
            loadCatalog()
        }
    }

    fun selectGenre(genre: String?) {
        // Picking the same genre again does nothing; otherwise any filter is cleared.
        if (genre == contentState.value.selectedGenre) return
        streamStore.saveDiscoverGenre(contentState.value.selectedSource.addonType, genre)
        contentState.update {
            it.copy(
                selectedGenre = genre,
                filter = "",
                isSearchResult = false,
                loadMoreError = null,
            )
        }
        viewModelScope.launch { loadCatalog() }
    }

    fun selectType(type: DiscoverType) {
        if (type == contentState.value.selectedSource) return
        viewModelScope.launch { loadDiscoverType(type) }
    }

    fun setFilter(raw: String) {
        // Input is trimmed, so "abc " after "abc" causes no reload.
        val value = raw.trim()
        if (value == contentState.value.filter) return
        contentState.update { it.copy(filter = value, loadMoreError = null) }
        viewModelScope.launch { loadCatalog() }
    }

    fun startPlayback() {
        // Only the first call has any effect.
        if (initialized) return
        initialized = true
        viewModelScope.launch {
            contentState.update { it.copy(loading = true, loadingSources = true) }
            // Sync failures are ignored; the catalog still loads from whatever the repository
            // already holds.
            runCatching { repository.syncVod() }
            loadDiscoverType(contentState.value.selectedSource)
        }
    }

    private fun streamRequestId(meta: MetaDetails, video: MetaVideo): String {
        // An id already prefixed with the meta id is used as is, e.g. meta "tt1" with video
        // "tt1:2:5"; otherwise video "x9" with season null and episode 4 becomes "tt1:1:4".
        if (video.id.startsWith(meta.id)) {
            return video.id
        }
        return meta.id + ":" + (video.season ?: 1) + ":" + (video.episode ?: 1)
    }

    private fun buildSources(type: DiscoverType, addons: List<Addon>): List<CatalogSource> =
        addons.asSequence()
            .filter { it.enabled }
            .flatMap { addon -> addonCatalogs(type, addon) }
            .distinctBy { it.key }
            .toList() + VodCatalogSource(type.vodType)

    private fun addonCatalogs(type: DiscoverType, addon: Addon): Sequence<AddonCatalogSource> {
        val manifest = addon.manifest ?: return emptySequence()
        return manifest.catalogsFor(type.addonType).asSequence()
            .filter { isBrowsable(it) }
            .map { AddonCatalogSource(addon.id, manifest.name, it) }
    }

    /** A catalog is browsable when every extra it requires is one the app can supply. */
    private fun isBrowsable(catalog: CatalogDef): Boolean =
        catalog.requiredExtras.all { it in supportedCatalogExtras }

    private fun buildPlaybackRequest(
        state: PreviewState.Ready,
        video: MetaVideo?,
        stream: StreamInfo,
        applyResume: Boolean,
    ): PlaybackRequest? {
        // External links and blank or non-HTTP(S) URLs produce no request.
        if (stream.externalUrl != null) return null
        val url = stream.url?.takeUnless { it.isBlank() } ?: return null
        if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) {
            return null
        }
        val meta = state.detail
        // The same URL always yields the same id, since it combines the manifest id (or meta id)
        // with the hex hash of the URL.
        val itemId = "addon:" + (if (stream.addonManifestId.isNullOrBlank()) meta.id else stream.addonManifestId) +
            ":" + Integer.toHexString(url.hashCode())
        // Takes the first four characters, so "2019–2021" gives 2019 and non-numeric text gives
        // null.
        val year = meta.releaseInfo?.take(4)?.toIntOrNull()
        val sourceId = "addon:" + (if (stream.addonManifestId.isNullOrBlank()) meta.id else stream.addonManifestId)
        val type = if (video == null) VodKind.MOVIE else VodKind.SERIES
        val genres = meta.genres.joinToString(", ").takeUnless { it.isBlank() }
        val item = VodItem(
            itemId,
            sourceId,
            type,
            meta.name,
            null,
            meta.poster,
            year,
            rating = meta.rating,
            0L,
            plot = meta.description,
            genres,
            url,
            null,
            stream.headers,
        )
        val episode = if (video != null) {
            // Episode ids append season and episode to the item id, e.g. itemId + ":1:3", with
            // missing numbers counting as 1.
            val episodeId = StringBuilder(itemId)
                .append(":").append(video.season ?: 1)
                .append(":").append(video.episode ?: 1)
                .toString()
            val title = video.title?.takeUnless { it.isBlank() } ?: ("Episode " + (video.episode ?: 1))
            val thumbnail = video.thumbnail?.takeUnless { it.isBlank() } ?: meta.poster
            EpisodeRecord(
                episodeId,
                title,
                video.season ?: 1,
                video.episode ?: 1,
                0L,
                video.overview,
                thumbnail,
                url,
                stream.headers,
            )
        } else {
            null
        }
        val requestInfo = StreamRequestInfo(
            stream.name?.takeUnless { it.isBlank() },
            streamUserAgent(stream.headers),
            streamReferer(stream.headers),
            streamHeaderList(stream.headers),
        )
        // Continue-watching is saved and the request info is registered under the episode or item
        // id before the resume position is worked out.
        saveContinueWatching(state, item, episode, video, meta.releaseInfo)
        StreamRequestRegistry.register(episode?.id ?: item.id, requestInfo)
        val resumePositionMs = if (applyResume) {
            // The pending resume applies only to the same meta, with null season and episode for a
            // movie or equal numbers for an episode.
            pendingResume?.takeIf { resume ->
                resume.metaId == meta.id && if (video == null) {
                    resume.season == null && resume.episode == null
                } else {
                    resume.season == (video.season ?: 1) && resume.episode == (video.episode ?: 1)
                }
            }?.positionMs ?: 0L
        } else {
            0L
        }
        if (resumePositionMs > 0L) {
            // A position is used once, so later requests start from 0.
            pendingResume = null
        }
        return PlaybackRequest(item, episode, resumePositionMs)
    }

    /** Uses the saved catalog if it has items, otherwise the first non-empty one (one per addon). */
    private suspend fun pickInitialSource(sources: List<CatalogSource>, savedKey: String?): CatalogSource {
        // Catalogs are tried in this order: the saved one if it has items, then the first catalog
        // of each addon in list order, then the VOD source.
        val saved = sources.firstOrNull { it.key == savedKey }
        if (saved != null && hasContent(saved)) {
            return saved
        }
        val checkedAddons = HashSet<String>()
        for (source in sources) {
            // Only each addon's first catalog is probed; its later catalogs are skipped even if
            // the first is empty.
            if (source is AddonCatalogSource && !checkedAddons.add(source.addonId)) continue
            if (hasContent(source)) return source
        }
        // Falls back to the VOD source even when it has no items.
        return sources.firstOrNull { it is VodCatalogSource } ?: sources.first()
    }

    fun clearDetail() {
        clearEpisodeSelection()
        // Makes any preview load still running discard its result.
        requestVersion++
        pendingResume = null
        pendingAutoRail = null
        selectedStream = null
        playerState.value = null
    }

    fun clearEpisodeSelection() {
        // Makes any stream or episode-detail load still running discard its result.
        version++
        selectedStream = null
        selectedStreamState.value = null
    }

    private fun resolveGenre(source: CatalogSource, genres: List<String>, saved: String?): String? {
        // The saved genre is kept only if still offered; otherwise the first genre is chosen only
        // for catalogs that require one.
        if (saved != null && genres.contains(saved)) {
            return saved
        }
        return if (source is AddonCatalogSource && source.catalog.requiredExtras.contains("genre")) {
            genres.firstOrNull()
        } else {
            null
        }
    }

    private suspend fun fetchStreams(
        meta: MetaDetails,
        requestId: String,
        onPartial: ((List<StreamInfo>) -> Unit)? = null,
    ): List<StreamInfo>? =
        try {
            // Stops after six seconds. Timeouts and errors both return null, while cancellation is
            // rethrown so the calling coroutine still stops.
            withTimeoutOrNull(6000L) {
                // Adapts each partial batch to its stream list for the onPartial callback.
                addonRepository.fetchStreams(meta.type, requestId, callback = onPartial?.let { show -> { show(it.streams) } }).streams
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }

    private suspend fun loadCatalogPage(
        source: CatalogSource,
        genre: String?,
        query: String,
        offset: Int,
    ): CatalogPageResult {
        when (source) {
            is VodCatalogSource -> {
                val items = if (query.isBlank()) {
                    // VOD pages hold 60 items. hasMore is offset + size < total, e.g. offset 60
                    // with 60 items and total 150 gives true, while total 120 gives false.
                    repository.getItems(source.type, genre, limit = 60, offset = offset)
                } else {
                    repository.searchItems(source.type, genre, query, limit = 60, offset = offset)
                }
                val total = if (query.isBlank()) {
                    repository.countItems(source.type, genre)
                } else {
                    repository.countSearchResults(source.type, genre, query)
                }
                return CatalogPageResult(
                    items.map { CatalogItem.Vod(it) },
                    offset + items.size < total,
                    total,
                )
            }
            is AddonCatalogSource -> {
                val addon = addonRepository.findAddon(source.addonId)
                    ?: throw AddonException("This addon is no longer installed")
                if (!addon.enabled) {
                    throw AddonException("This addon is turned off")
                }
                val searchCatalog = if (!query.isBlank()) findSearchCatalog(addon, source.catalog) else null
                val catalog = searchCatalog ?: source.catalog
                val searchSupported = !query.isBlank() && searchCatalog != null
                val page = addonRepository.fetchCatalog(
                    addon,
                    catalog,
                    if (query.isBlank()) genre else null,
                    offset,
                    if (searchSupported) query else null,
                )
                // Without a searchable catalog the query is applied locally to the fetched page.
                if (!query.isBlank() && !searchSupported) {
                    // Only this one page is filtered, and hasMore false stops further paging of
                    // the filtered result.
                    val matches = page.items.filter { it.name.contains(query, ignoreCase = true) }
                    return CatalogPageResult(
                        matches.map { CatalogItem.Addon(source.addonId, it) },
                        false,
                        null,
                        true,
                    )
                }
                return CatalogPageResult(
                    page.items.map { CatalogItem.Addon(source.addonId, it) },
                    page.hasMore && catalog.supportsSkip,
                    null,
                )
            }
        }
    }

    private fun errorMessage(error: Throwable): String =
        error.message?.takeUnless { it.isBlank() } ?: "Could not load this catalog"

    private suspend fun loadGenres(source: CatalogSource): List<String> =
        when (source) {
            is VodCatalogSource -> runCatching { repository.getCategories(source.type) }.getOrDefault(emptyList())
            is AddonCatalogSource -> source.catalog.genres
        }

    private suspend fun hasContent(source: CatalogSource): Boolean {
        when (source) {
            is VodCatalogSource -> {
                return runCatching { repository.countItems(source.type, null) }.getOrDefault(0) > 0
            }
            is AddonCatalogSource -> {
                val addon = addonRepository.findAddon(source.addonId)?.takeIf { it.enabled } ?: return false
                // Eight seconds at most; timeouts, errors and missing or disabled addons all count
                // as empty.
                return withTimeoutOrNull(8000L) {
                    runCatching {
                        addonRepository.fetchCatalog(addon, source.catalog, null, 0).items.isNotEmpty()
                    }.getOrDefault(false)
                } ?: false
            }
        }
    }

    /**
     * forceRefresh is passed through to fetchMetadata. retryPreview sets it and loadAndSelect does
     * not.
     */
    private fun loadPreview(addonId: String, preview: MetaPreview, forceRefresh: Boolean, request: Int) {
        viewModelScope.launch {
            val addon = addonRepository.findAddon(addonId)
            // Checked after each suspension, because another preview may have been opened in the
            // meantime.
            if (request != requestVersion) return@launch
            if (addon == null) {
                playerState.value = PreviewState.Error(addonId, preview, "This addon is no longer installed")
                return@launch
            }
            val result = runCatching {
                addonRepository.fetchMetadata(addon, preview.type, preview.id, forceRefresh)
            }
            if (request != requestVersion) return@launch
            val state: PreviewState = result.fold(
                onSuccess = { meta -> PreviewState.Ready(addonId, preview, meta, findVodItem(meta)) },
                onFailure = { error -> PreviewState.Error(addonId, preview, errorMessage(error)) },
            )
            playerState.value = state
            if (state is PreviewState.Ready) {
                // The automatic episode opens only when the meta loaded successfully.
                applyPendingAutoRail(state)
            }
        }
    }

    /**
     * Loads the next page once the last title laid out is within 24 (four rows of the six-column
     * grid) of the end, as the movies grid does; [loadMore] skips it while a load runs or at the end.
     */
    fun loadMoreIfNeeded(lastVisible: Int, total: Int) {
        if (lastVisible >= total - 24) loadMore()
    }

    fun loadMore() {
        val state = contentState.value
        // Skips while the first page or another page is loading, or after the last page.
        if (state.loading || state.loadingMore || !state.hasMore) return
        val source = state.currentSource ?: return
        val genre = state.selectedGenre
        val query = state.filter
        // The next offset is the number of items already shown.
        val offset = state.items.size
        val request = catalogVersion
        // Set before launching, so repeated calls return early until this page settles.
        contentState.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            val result = runCatching { loadCatalogPage(source, genre, query, offset) }
            if (request != catalogVersion) return@launch
            result.fold(
                onSuccess = { page ->
                    contentState.update {
                        it.copy(
                            items = it.items + page.items,
                            hasMore = page.hasMore,
                            totalCount = page.totalCount ?: it.totalCount,
                            loadingMore = false,
                        )
                    }
                },
                onFailure = { error ->
                    contentState.update { it.copy(loadingMore = false, loadMoreError = errorMessage(error)) }
                },
            )
        }
    }

    private fun loadCatalog() {
        val state = contentState.value
        val source = state.currentSource ?: return
        val genre = state.selectedGenre
        val query = state.filter
        // Incremented before cancelling, so even if runCatching catches the cancellation the old
        // job's result fails the version check.
        val request = ++catalogVersion
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            contentState.update {
                it.copy(
                    isSearchResult = false,
                    items = emptyList(),
                    loading = true,
                    loadingMore = false,
                    error = null,
                    loadMoreError = null,
                    hasMore = false,
                    totalCount = null,
                )
            }
            val result = runCatching { loadCatalogPage(source, genre, query, 0) }
            // Discards results of a superseded load or of one whose source, genre or filter has
            // since changed.
            if (request != catalogVersion) return@launch
            result.onSuccess { page ->
                contentState.update {
                    it.copy(
                        isSearchResult = page.isSearchResult,
                        items = page.items,
                        loading = false,
                        error = null,
                        hasMore = page.hasMore,
                        totalCount = page.totalCount,
                    )
                }
            }
            result.onFailure { error ->
                contentState.update {
                    it.copy(
                        isSearchResult = false,
                        items = emptyList(),
                        loading = false,
                        error = errorMessage(error),
                        hasMore = false,
                    )
                }
            }
        }
    }

    private fun loadEpisodeDetails(item: VodItem?, video: MetaVideo?, request: Int) {
        // Episode details come from the VOD repository only when a matched VodItem and an episode
        // are both present; otherwise only the loading flag is cleared.
        if (item != null && video != null) {
            viewModelScope.launch {
                val episodes = runCatching { repository.loadEpisodes(item) }.getOrDefault(emptyList())
                if (request != version) return@launch
                // Load errors become an empty list, and pickEpisode then returns null.
                val episode = pickEpisode(episodes, video.season, video.episode)
                selectedStreamState.update { it?.copy(episode = episode, isDetailsLoading = false) }
            }
            return
        }
        selectedStreamState.update { it?.copy(isDetailsLoading = false) }
    }

    private fun loadEpisodeStreams(meta: MetaDetails, video: MetaVideo?, request: Int, forceRefresh: Boolean) {
        // Each addon's streams show as soon as it answers; loading ends with the last one.
        val showPartial = { partial: List<StreamInfo> ->
            if (request == version) selectedStreamState.update { it?.copy(streams = partial) }
        }
        viewModelScope.launch {
            val streams = when {
                // Movies fetch under meta.id, forced refreshes fetch directly, and other episodes
                // may be served from cachedStreams without partial updates.
                video == null -> fetchStreams(meta, meta.id, showPartial)
                forceRefresh -> fetchStreams(meta, streamRequestId(meta, video), showPartial)
                else -> loadStreamsFor(meta, video)
            }
            if (request != version) return@launch
            // A timeout or error leaves an empty stream list.
            selectedStreamState.update { it?.copy(streams = streams.orEmpty(), isStreamsLoading = false) }
        }
    }

    private suspend fun findVodItem(meta: MetaDetails): VodItem? =
        runCatching {
            // "series" or "tv" in any case counts as a series; every other type is looked up as a
            // movie.
            val type = if (meta.type.equals("series", ignoreCase = true) || meta.type.equals("tv", ignoreCase = true)) {
                VodKind.SERIES
            } else {
                VodKind.MOVIE
            }
            val year = meta.releaseInfo?.take(4)?.toIntOrNull()
            repository.findMatch(type, meta.name, year)
        }.getOrNull()

    /** Next episode in the same season, else the first episode of the next season that has one. */
    private fun findNextVideo(meta: MetaDetails, current: MetaVideo): MetaVideo? {
        val season = current.season ?: 1
        val episode = current.episode ?: 1
        // Skips videos with no season, season 0 or no episode number; the current video's missing
        // season counts as 1.
        val videos = meta.videos.filter { (it.season ?: 0) > 0 && it.episode != null }
        // With current S1E3 and videos S1E5, S1E4 and S2E1, this gives S1E4; from S1E5 it falls
        // through to S2E1.
        val sameSeason = videos.asSequence()
            .filter { isLaterInSeason(season, episode, it) }
            .minByOrNull { it.episode ?: Int.MAX_VALUE }
        if (sameSeason != null) {
            return sameSeason
        }
        val nextSeason = videos.asSequence()
            .mapNotNull { it.season }
            .filter { it > season }
            .minOrNull() ?: return null
        return videos
            .filter { it.season == nextSeason }
            .minByOrNull { it.episode ?: Int.MAX_VALUE }
    }

    private fun isLaterInSeason(season: Int, episode: Int, video: MetaVideo): Boolean =
        (video.season ?: 1) == season && (video.episode ?: 0) > episode

    suspend fun prepareNextEpisode(): PlaybackRequest? {
        val state = playerState.value as? PreviewState.Ready ?: return null
        val next = nextEpisode() ?: return null
        val meta = state.detail
        // Only titles with a stream already recorded by saveStreamProfile can advance
        // automatically.
        val profile = eventSink.getProfile(meta.id) ?: return null
        // Usually served from the cache filled by prefetchNextStreams.
        val streams = loadStreamsFor(meta, next) ?: return null
        val stream = selectPreferredStream(streams, profile) ?: return null
        // No resume is applied to the next episode.
        val request = buildPlaybackRequest(state, next, stream, false) ?: return null
        // Advances selectedStream only, so repeated calls keep moving forward while the visible
        // selection stays put.
        selectedStream = next
        saveStreamProfile(state, stream)
        prefetchNextStreams(meta, next)
        return request
    }

    fun nextEpisode(): MetaVideo? {
        val state = playerState.value as? PreviewState.Ready ?: return null
        val current = selectedStream ?: selectedStreamState.value?.video ?: return null
        return findNextVideo(state.detail, current)
    }

    private suspend fun loadStreamsFor(meta: MetaDetails, video: MetaVideo): List<StreamInfo>? {
        val requestId = streamRequestId(meta, video)
        val cached = cachedStreams[meta.id]
        // A single slot per meta, so fetching another episode replaces the cached one; failures
        // are not cached.
        if (cached != null && cached.requestId == requestId) {
            return cached.streams
        }
        val streams = fetchStreams(meta, requestId) ?: return null
        cachedStreams[meta.id] = CachedNextStreams(requestId, streams)
        return streams
    }

    private suspend fun refreshSources(addons: List<Addon>) {
        val state = contentState.value
        val sources = buildSources(state.selectedSource, addons)
        if (!initialized) {
            contentState.update { it.copy(sources = sources) }
            return
        }
        // While the selected source survives, only the source list and genres are refreshed, and a
        // genre no longer offered is dropped without reloading the list.
        if (sources.any { it.key == state.selectedStreamKey }) {
            val current = sources.firstOrNull { it.key == state.selectedStreamKey }
            val genres = if (current != null) loadGenres(current) else state.genres
            contentState.update { latest ->
                latest.copy(
                    sources = sources,
                    genres = genres,
                    selectedGenre = latest.selectedGenre?.takeIf { it in genres },
                )
            }
            return
        }
        val source = pickInitialSource(sources, streamStore.getDiscoverCatalog(state.selectedSource.addonType))
        val genres = loadGenres(source)
        // Falls back to the current genre if the newly chosen source offers it.
        val genre = resolveGenre(source, genres, state.selectedGenre)
        streamStore.saveDiscoverCatalog(state.selectedSource.addonType, source.key)
        streamStore.saveDiscoverGenre(state.selectedSource.addonType, genre)
        contentState.update {
            it.copy(
                sources = sources,
                selectedStreamKey = source.key,
                genres = genres,
                selectedGenre = genre,
                filter = "",
                isSearchResult = false,
            )
        }
        loadCatalog()
    }

    fun loadAndSelect(
        addonId: String,
        preview: MetaPreview,
        positionMs: Long = 0L,
        season: Int? = null,
        episode: Int? = null,
        autoRail: Boolean = false,
    ) {
        clearEpisodeSelection()
        selectedStream = null
        // An explicit position, such as one from continue-watching, resumes the given season and
        // episode.
        pendingResume = if (positionMs > 0L) PendingAddonResume(preview.id, season, episode, positionMs) else null
        pendingAutoRail = if (autoRail) PendingAutoRail(preview.id, season, episode) else null
        playerState.value = PreviewState.Loading(addonId, preview)
        loadPreview(addonId, preview, false, ++requestVersion)
    }

    /** Opens the episode requested by [loadAndSelect] once its meta has loaded. */
    private fun applyPendingAutoRail(state: PreviewState.Ready) {
        val rail = pendingAutoRail
        // Applies only to the meta it was requested for, and only once.
        if (rail == null || rail.metaId != state.detail.id) return
        pendingAutoRail = null
        val season = rail.season
        val episode = rail.episode
        // Both numbers are needed; otherwise the movie-level selection is opened.
        if (season != null && episode != null) {
            val entry = progressTracker.findLatestEntry(state.detail.id)
                ?.takeIf { it.season == season && it.episode == episode }
            val video = state.detail.videos.firstOrNull {
                (it.season ?: 1) == season && (it.episode ?: 1) == episode
            }
            selectVideo(
                video ?: MetaVideo(
                    state.detail.id + ":" + season + ":" + episode,
                    season,
                    episode,
                    entry?.episodeTitle,
                    null,
                    null,
                    null,
                    null,
                ),
            )
            return
        }
        selectVideo(null)
    }

    fun selectVideo(video: MetaVideo?, forceRefresh: Boolean = false) {
        val state = playerState.value as? PreviewState.Ready ?: return
        val meta = state.detail
        val title = if (video == null) {
            meta.name
        } else {
            video.title?.takeUnless { it.isBlank() } ?: ("Episode " + (video.episode ?: 1))
        }
        // Runs before selectedStream changes so the resume matches the new video.
        preparePendingResume(meta, video)
        selectedStream = video
        // Both loads share this counter value, so a later selection or clear makes them discard
        // their results.
        val request = ++version
        selectedStreamState.value = SelectedStream(
            video = video,
            title = title,
            isDetailsLoading = true,
            vodItem = state.match,
            isStreamsLoading = true,
        )
        loadEpisodeStreams(meta, video, request, forceRefresh)
        loadEpisodeDetails(state.match, video, request)
    }

    private fun pickEpisode(episodes: List<EpisodeRecord>, season: Int?, episode: Int?): EpisodeRecord? {
        // Tries an exact season and number match, then the same number in any season, then the
        // first episode; e.g. S2E3 with only S1E3 present gives S1E3.
        if (episodes.isEmpty()) return null
        if (episode == null) return episodes.first()
        if (season != null) {
            val exact = episodes.firstOrNull { it.season == season && it.number == episode }
            if (exact != null) return exact
        }
        return episodes.firstOrNull { it.number == episode } ?: episodes.first()
    }

    fun playStream(stream: StreamInfo): PlaybackRequest? {
        val state = playerState.value as? PreviewState.Ready ?: return null
        val video = selectedStreamState.value?.video
        // Uses the pending resume if it matches this video.
        val request = buildPlaybackRequest(state, video, stream, true) ?: return null
        selectedStream = video
        saveStreamProfile(state, stream)
        prefetchNextStreams(state.detail, video)
        return request
    }

    private fun prefetchNextStreams(meta: MetaDetails, video: MetaVideo?) {
        if (video == null) return
        val next = findNextVideo(meta, video) ?: return
        val requestId = streamRequestId(meta, next)
        // Nothing to do when the next episode's streams are already cached.
        if (cachedStreams[meta.id]?.requestId == requestId) return
        pendingLoads.remove(meta.id)?.cancel()
        pendingLoads[meta.id] = viewModelScope.launch {
            val streams = fetchStreams(meta, requestId) ?: return@launch
            cachedStreams[meta.id] = CachedNextStreams(requestId, streams)
        }
    }

    private fun saveContinueWatching(
        state: PreviewState.Ready,
        item: VodItem,
        episode: EpisodeRecord?,
        video: MetaVideo?,
        fallbackReleased: String?,
    ) {
        val meta = state.detail
        val preview = state.preview
        // Keyed by the episode id for series and the item id for movies, so each episode gets its
        // own entry.
        val contentId = episode?.id ?: item.id
        // Meta fields fall back to the preview's, and blank values are stored as null.
        val name = meta.name.takeUnless { it.isBlank() } ?: preview.name
        val poster = (meta.poster ?: preview.poster)?.takeUnless { it.isBlank() }
        val background = (meta.background ?: preview.background)?.takeUnless { it.isBlank() }
        val releaseInfo = (meta.releaseInfo ?: preview.releaseInfo)?.takeUnless { it.isBlank() }
        val description = (meta.description ?: preview.description)?.takeUnless { it.isBlank() }
        // e.g. "S1E2 · Pilot".
        val episodeLabel = episode?.let { "S" + it.season + "E" + it.number + " \u00b7 " + it.title }
        progressTracker.replaceEntry(
            ChannelItem(
                contentId,
                state.addonId,
                meta.id,
                meta.type,
                name,
                poster,
                background,
                releaseInfo,
                description,
                episodeLabel,
                episode?.season,
                episode?.number,
                episode?.title,
                parseReleaseDate(video?.released ?: fallbackReleased),
                System.currentTimeMillis(),
            ),
        )
    }

    private fun saveStreamProfile(state: PreviewState.Ready, stream: StreamInfo) {
        // Streams without a name are recorded under the addon id.
        val label = stream.name?.takeUnless { it.isBlank() } ?: state.addonId
        eventSink.recordStream(state.detail.id, state.addonId, label, stream)
    }

    /** Looks for another matching stream for the current video, skipping the one that failed. */
    suspend fun findFallbackStream(failedUrl: String?): PlaybackRequest? {
        val state = playerState.value as? PreviewState.Ready ?: return null
        val video = selectedStream ?: selectedStreamState.value?.video
        val meta = state.detail
        // Uses the same request id rules as stream selection.
        val requestId = if (video == null) meta.id else streamRequestId(meta, video)
        val streams = try {
            // Fetched again with the third argument true and no timeout; errors give no fallback,
            // while cancellation is rethrown.
            addonRepository.fetchStreams(meta.type, requestId, true).streams
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
        val profile = eventSink.getProfile(meta.id) ?: return null
        // Drops external links, blank URLs and the URL that failed.
        val candidates = streams.filter { stream ->
            stream.externalUrl == null &&
                !stream.url.isNullOrBlank() &&
                (failedUrl == null || stream.url != failedUrl)
        }
        val stream = selectPreferredStream(candidates, profile) ?: return null
        // No resume for fallback streams; buildPlaybackRequest still rejects non-HTTP(S) URLs.
        return buildPlaybackRequest(state, video, stream, false)
    }

    data class CachedNextStreams(
        val requestId: String,
        val streams: List<StreamInfo>,
    )

    /**
     * totalCount is null for addon pages; isSearchResult marks locally filtered results.
     */
    class CatalogPageResult(
        val items: List<CatalogItem>,
        val hasMore: Boolean,
        val totalCount: Int?,
        val isSearchResult: Boolean = false,
    )

    /**
     * Null season and episode mean a movie.
     */
    data class PendingAddonResume(
        val metaId: String,
        val season: Int?,
        val episode: Int?,
        val positionMs: Long,
    )

    data class PendingAutoRail(
        val metaId: String,
        val season: Int?,
        val episode: Int?,
    )

    private class LruMap : LinkedHashMap<String, CachedNextStreams>()

}
