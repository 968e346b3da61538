package unnamed

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** How many cards a catalog or category row asks for. */
private const val ROW_LIMIT = 20

/**
 * Home: rows of continue watching, favourite and recent channels, the installed addons' catalogs
 * and the provider's categories ("iptv:" rows). Each row loads on its own, so a failing one shows
 * Retry while the others fill. The row collectors keep the rows in step with the
 * stores: each decides which row a change touches and calls [loadRow] (reload that row),
 * [recomputeRowsFor] (rebuild the list) or [publishStateFor] (publish as is).
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    @ApplicationContext context: Context,
    private val overrides: ChannelOverrides,
    private val addons: AddonRepository,
    private val channelStore: LiveTvChannelStore,
    /** Provider titles: categories, pages, episodes, and where each title was left. */
    val contentSource: VodRepository,
    /** The addon titles the user continues. */
    val installedAddons: ContinueWatchingStore,
) : ViewModel() {
    private val prefs = context.getSharedPreferences("home_rows", Context.MODE_PRIVATE)

    private val _rows = MutableStateFlow<List<HomeRow>>(emptyList())

    /** The rows Home shows, in order. */
    val rows: StateFlow<List<HomeRow>> = _rows.asStateFlow()

    // Loaded rows by key; rows without an entry yet show as loading.
    private val loaded = mutableMapOf<String, HomeRow>()
    private val jobs = mutableMapOf<String, Job>()
    private var addonRows = emptyList<HomeRow>()
    private var iptvRows = emptyList<HomeRow>()

    // The rows as last rebuilt, published by publishStateFor.
    private var visibleRows = emptyList<HomeRow>()

    /** Every row key Home defines, hidden ones too. */
    val rowKeys: List<String> get() = listOf("continue", "favorites", "recent") + addonRows.map { it.key } + iptvRows.map { it.key }

    /** Continue-watching entries of addon titles, one per title. */
    var catalogItems: List<ChannelItem> = emptyList()

    /** Where each provider title was left, by id. */
    var positions: Map<String, Any?> = emptyMap()

    /** The user's channel changes: favourites, recent channels. */
    var filters = ChannelList()

    var playbackSettings = LiveTvSettings()

    /** While Home is being edited, hidden rows stay in the list so they can be shown again. */
    var showUnavailable = false

    /** Row flags (key → hidden) as last applied, and as last stored. */
    var rowStates: Map<String, Any?> = emptyMap()
    var pendingRowStates: Map<String, Any?> = emptyMap()

    /** The channel names the user gave, and the names last published. */
    var genreSelections: Map<String, Any?> = emptyMap()
    var rowData: Map<String, Any?> = emptyMap()

    /** Each source's logo setting, by source id. */
    var searchSelections: Map<String, String> = emptyMap()

    private val rowFlags = MutableStateFlow(readFlags())

    init {
        val scope = viewModelScope
        scope.launch { rowFlags.collect(MapCollector(this@HomeViewModel)) }
        scope.launch { overrides.liveTvSettingsFlow.collect(StateCollector(this@HomeViewModel)) }
        scope.launch { installedAddons.entriesFlow.collect(ListCollector(this@HomeViewModel)) }
        scope.launch { overrides.cacheFlow().collect(MapContinueCollector(this@HomeViewModel)) }
        scope.launch { overrides.observeChannelList().collect(ProfileCollector(this@HomeViewModel)) }
        scope.launch { ProfileMapFlow(overrides.observeChannelList()).collect(MapUpdateCollector(this@HomeViewModel)) }
        scope.launch { overrides.playlistsFlow().collect(ChannelListCollector(this@HomeViewModel)) }
        scope.launch { channelStore.channels.map { it.hashCode() }.collect(IntCollector(IntHolder(0), this@HomeViewModel)) }
        scope.launch {
            addons.addons.collect { list ->
                addonRows = list.filter { it.isReady }.flatMap { addon ->
                    // Catalogs that need an extra (a genre, a search) cannot be shown as a plain row.
                    addon.manifest!!.catalogs.filter { it.requiredExtras.isEmpty() }.map { catalog ->
                        HomeRow("addon:${addon.id}|${catalog.type}|${catalog.id}", "${catalog.name} · ${addon.name}", RowShape.POSTER)
                    }
                }
                recomputeRowsFor()
                addonRows.forEach { if (it.key !in loaded) loadRow(it.key) }
                ListContinueCollector(this@HomeViewModel).emit(list)
            }
        }
        scope.launch {
            // An import failure still shows the categories stored before.
            runCatching { contentSource.syncVod() }
            contentSource.importVersion.collect { version ->
                iptvRows = VodKind.entries.flatMap { kind ->
                    runCatching { contentSource.getCategories(kind) }.getOrDefault(emptyList()).map { category ->
                        HomeRow("iptv:${kind.name}:$category", category, RowShape.POSTER)
                    }
                }
                recomputeRowsFor()
                IptvFilterCollector(IntHolder(-1), this@HomeViewModel).emit(version)
            }
        }
        listOf("continue", "favorites", "recent").forEach(::loadRow)
    }

    /** Marks the row loading again, clearing its error. */
    fun markRowLoading(key: String) {
        loaded[key] = (loaded[key] ?: return).copy(loading = true, error = null)
        recomputeRowsFor()
    }

    /** Retry: loads the row again, showing it as loading meanwhile. */
    fun reloadRow(key: String) {
        markRowLoading(key)
        loadRow(key)
    }

    /** Reloads the row's cards in the background; the old cards stay until the new ones come. */
    fun loadRow(key: String) {
        jobs[key]?.cancel()
        jobs[key] = viewModelScope.launch {
            val result = runCatching { loadItems(key) }
            ensureActive()
            val base = loaded[key] ?: definition(key) ?: return@launch
            loaded[key] = result.fold(
                { base.copy(items = it, loading = false, error = null) },
                { base.copy(loading = false, error = it.message?.takeIf(String::isNotBlank) ?: "Could not load this row") },
            )
            recomputeRowsFor()
        }
    }

    /** Hides the row, or shows a hidden one again. */
    fun toggleRowFlag(key: String) {
        val hidden = rowFlags.value[key] == true
        rowFlags.value = if (hidden) rowFlags.value - key else rowFlags.value + (key to true)
        prefs.edit().putStringSet("hidden", rowFlags.value.keys).apply()
    }

    /** Switches a catalog row between posters and wide cards. */
    fun updateRowShape(key: String) {
        val row = loaded[key] ?: return
        val shape = when (row.shape) {
            RowShape.POSTER -> RowShape.WIDE
            RowShape.WIDE -> RowShape.POSTER
            else -> return
        }
        loaded[key] = row.copy(shape = shape)
        recomputeRowsFor()
    }

    /** One continue-watching entry per title: the newest, as the store sorts them. */
    fun dedupeFor(items: List<ChannelItem>): List<ChannelItem> = items.distinctBy { it.metaId }

    /** Rebuilds the list of rows from their definitions, what has loaded and the row flags. */
    fun recomputeRowsFor() {
        visibleRows = rowKeys.mapNotNull { key ->
            val hidden = rowStates[key] == true
            if (hidden && !showUnavailable) return@mapNotNull null
            val row = loaded[key] ?: definition(key)?.copy(loading = true) ?: return@mapNotNull null
            val shown = if (key == "continue") row.copy(items = continueAddonItems() + row.items.filterIsInstance<ChannelEvent.Refresh>()) else row
            // Rows with nothing to show are left out once loaded; a failed row stays for its Retry.
            if (shown.items.isEmpty() && !shown.loading && shown.error == null && !showUnavailable) null else shown.copy(hidden = hidden)
        }
        publishStateFor()
    }

    /** Publishes the rows as last rebuilt, and notes the channel names they were published with. */
    fun publishStateFor() {
        rowData = genreSelections
        _rows.value = visibleRows
    }

    private fun definition(key: String): HomeRow? = when {
        key == "continue" -> HomeRow(key, "Continue watching", RowShape.CONTINUE)
        key == "favorites" -> HomeRow(key, "Favorite channels", RowShape.CHANNELS)
        key == "recent" -> HomeRow(key, "Recent channels", RowShape.CHANNELS)
        else -> (addonRows + iptvRows).firstOrNull { it.key == key }
    }

    private fun continueAddonItems(): List<ChannelEvent> = catalogItems.map { entry ->
        val position = (positions[entry.id] as? Long) ?: 0L
        ChannelEvent.Filter(
            entry, entry.id, "continue", entry.metaId, position, entry.id.takeIf { entry.season != null }, entry.addonId,
            listOfNotNull(entry.name, entry.episodeLabel).joinToString(" · "), entry.poster ?: entry.background,
            if (entry.durationMs > 0) (position.toFloat() / entry.durationMs).coerceIn(0f, 1f) else null,
        )
    }

    private suspend fun loadItems(key: String): List<ChannelEvent> = when {
        key == "continue" -> positions.mapNotNull { (id, value) ->
            // Provider titles left part way; addon titles come from catalogItems.
            val position = value as? Long ?: return@mapNotNull null
            when (val found = contentSource.findVodItem(id)) {
                is VodLookup.Movie -> ChannelEvent.Refresh(found.item, null, found.item, position, found.item.title, found.item.poster,
                    if (found.item.durationMs > 0) (position.toFloat() / found.item.durationMs).coerceIn(0f, 1f) else null)
                is VodLookup.Episode -> ChannelEvent.Refresh(found.series, found.episode, found.series, position,
                    "${found.series.title} · S${found.episode.season}E${found.episode.number}", found.episode.poster ?: found.series.poster,
                    if (found.episode.durationMs > 0) (position.toFloat() / found.episode.durationMs).coerceIn(0f, 1f) else null)
                null -> null
            }
        }
        key == "favorites" || key == "recent" -> {
            val byId = channelStore.channels.value.associateBy { it.id }
            val ids = if (key == "favorites") filters.favorites.toList() else filters.recent.distinct()
            ids.mapNotNull { byId[it] }.map { ChannelEvent.Select(it.id, it.name, it.logo) }
        }
        key.startsWith("addon:") -> {
            val (addonId, type, catalogId) = key.removePrefix("addon:").split('|', limit = 3)
            val addon = addons.findAddon(addonId) ?: return emptyList()
            val catalog = addon.manifest?.catalogs?.firstOrNull { it.type == type && it.id == catalogId } ?: return emptyList()
            addons.fetchCatalog(addon, catalog, null, 0).items.take(ROW_LIMIT)
                .map { ChannelEvent.Item(key, it.id, it.name, it.poster) }
        }
        key.startsWith("iptv:") -> {
            val (kind, category) = key.removePrefix("iptv:").split(':', limit = 2)
            contentSource.getItems(VodKind.valueOf(kind), category, ROW_LIMIT, 0).map { ChannelEvent.Refresh(it, null, it, 0L, it.title, it.poster) }
        }
        else -> emptyList()
    }

    private fun readFlags(): Map<String, Any?> = prefs.getStringSet("hidden", emptySet())!!.associateWith { true }
}
